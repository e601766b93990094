/*
 * Lists up to 50 notice posts and shows the chosen one in a WebView. onCreate binds the views,
 * registers this activity as the list's click listener and calls readBoardList. readBoardList
 * queries through the application object on a worker thread and builds ListData rows, each an id
 * plus a "[date part] subject" label. It then posts to the UI thread, which installs the adapter
 * and clicks row 0 by code. onItemClick turns the tapped row's wr_id into a board page address for
 * the WebView. The listAdapter field is written on the worker thread and read on the UI thread.
 */
package com.obvora.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the list's OnItemClickListener, real taps and the code-driven first-row click both end in
 * onItemClick.
 */
public class SettingPage_Web extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {
	private ObvoRa_Data _AppData;

	private ListView listView;
	private WebView webView;

	private ListAdapter	listAdapter;
	/**
	 * Per-row view cache, kept as the row view's tag so a recycled row skips findViewById.
	 */
	private class ListHolder
	{
		public int iIndex;
		public TextView txtItem;
	}
	/**
	 * One notice row: the post id used to build the page address, and the label shown in the list.
	 */
	private class ListData
	{
		int iIndex;
		String sItem;
		ListData(int _iIndex, String _sItem)
		{
			iIndex			= _iIndex;
			sItem			= _sItem;
		}
	}

	public void readBoardList() {
		// The query runs on a new thread, and no view is touched until runOnUiThread, because
		// views may only be changed on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String sSQL = "Select wr_id, wr_datetime, wr_subject From g4_write_AppNotice Order by wr_datetime DESC Limit 50";
				JSONArray jArray = _AppData.readBoardList("BindStory", sSQL);
				// A null result leaves the list with no adapter, so nothing is shown and no page
				// loads.
				if(jArray != null) {
					ArrayList<ListData> dataArray = new ArrayList<ListData>();
					try {
						for(int i=0;i<jArray.length();i++) {
							JSONObject jsonObj = jArray.getJSONObject(i);
							// The label takes characters 5 to 9 of wr_datetime (end index 10 is
							// exclusive). For a "yyyy-MM-dd ..." layout that is the month and day.
							dataArray.add(new ListData(jsonObj.getInt("wr_id"),
									"[" + jsonObj.getString("wr_datetime").substring(5,10) + "] " +
											jsonObj.getString("wr_subject")));
						}

					} catch (JSONException e) {	}

					// The adapter is assigned before the post, so the UI runnable reads the
					// finished field.
					listAdapter = new ListAdapter(SettingPage_Web.this, R.layout.listview_item, dataArray);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(listAdapter != null) {
								listView.setAdapter(listAdapter);
								// Show the first notice, if there is one
								if(listAdapter.getCount() > 0) {
									// The row view is inflated only to fill performItemClick's
									// view argument. The call goes through onItemClick, so the
									// first notice loads without a tap.
									listView.performItemClick(listAdapter.getView(0, null, null),
											0, listAdapter.getItemId(0));
								}
							}
						}
					});
				}

			}
		}).start();
	}

    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case android.R.id.home:
    			// Up/home acts like the back key; the result of the superclass call is still
    			// returned.
    			super.onBackPressed();
    			break;
    	}
    	return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.settingpage_web);
		// The cast requires the app's Application class to be ObvoRa_Data.
		_AppData = (ObvoRa_Data)getApplication();

		ActionBar actionBar = getSupportActionBar();
	    actionBar.setTitle(getString(R.string.notice_info));
	    actionBar.setDisplayHomeAsUpEnabled(true);

		this.webView			= (WebView)findViewById(R.id.webView);
		this.listView			= (ListView)findViewById(R.id.listView);
		// The listener is set before readBoardList starts, so the automatic first-row click finds
		// it in place.
		this.listView.setOnItemClickListener(this);

		readBoardList();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Get the ListView selected item
        webView.loadUrl("http://board.example/bbs/board.php?bo_table=AppNotice&page=0&wr_id=" +
        		listAdapter.getItem(position).iIndex);
	}

	/**
	 * Row count is fixed when the adapter is built, and item ids are just positions.
	 */
	private class ListAdapter	extends BaseAdapter {
		ListHolder		listHolder;
		ListData		listData;
		ArrayList<ListData> dataArray;
		Context	context;
		int		layoutId;
		LayoutInflater inflater;
		int		iArraySize;
		ListAdapter(Context _context, int _layoutId, ArrayList<ListData> _dataArray) {
			context		= _context;
			layoutId	= _layoutId;
			dataArray	= _dataArray;
			inflater	= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			iArraySize	= 0;
			if(dataArray != null) iArraySize	= dataArray.size();
		}
		public int	getCount()	{return iArraySize;}
		public long	getItemId(int position) {return position;}
		public ListData	getItem(int position) {
			return dataArray == null? null : dataArray.get(position);
		}

		public View	getView(int position, View convertView, ViewGroup parent) {
			listData = getItem(position);
			// A null convertView means a new row to inflate and tag. Otherwise the holder is taken
			// from the recycled row's tag.
			if(convertView == null){
				convertView = inflater.inflate(layoutId, null);

				listHolder = new ListHolder();
				listHolder.txtItem = (TextView)convertView.findViewById(R.id.txtItem);
				convertView.setTag(listHolder);
			}
			else {
				listHolder = (ListHolder)convertView.getTag();
			}

			listHolder.iIndex = listData.iIndex;
			listHolder.txtItem.setText(listData.sItem);

			return convertView;
		}
	}

}
