/*
 * Shows the phone-contact groups held in the application object as a list, marks the current group
 * with a highlighted icon, and lets the user pick another one. displayListGroup builds a fresh
 * adapter from _AppData.sPhoneGroupArray each time it runs. Every change, whether a row is picked
 * or a group is added through a result, calls it again. calcListInfo runs once in onCreate, before
 * the first display, so the first row can show the unregistered and registered counts. Leaving
 * sends a broadcast to the phone page: back and Home send a refresh message, while the update
 * button sends an update message instead.
 */
package com.obvora.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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

public class PhonePage_Setting extends SherlockFragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private ObvoRa_Data _AppData;
	private ListAdapter listAdapter;
	private ListView listView;
	/**
	 * Counts drawn on the first row; calcListInfo fills them before any row is built.
	 */
	private int iTotal, iRegist;
	
	/** Group Display */
	private void displayListGroup() {
		// Posted to the UI thread so it can be called from any thread. The adapter is replaced
		// rather than updated, so the count the new ListAdapter captures always matches the array
		// at this moment.
		runOnUiThread(new Runnable() {
			public void run() {
				int iCount = _AppData.sPhoneGroupArray.size();
				String[] sGroup = _AppData.sPhoneGroupArray.toArray(new String[iCount]);
				ArrayList<ListData> arrayList = new ArrayList<ListData>();
				
				for (int i = 0; i < iCount; i++) {
					int iIcon = R.drawable.person2;
					// An empty sPhoneGroup means the first group is the current one; otherwise the
					// row whose trimmed title equals sPhoneGroup is lit. For example, sPhoneGroup
					// "" lights row 0 only.
					if ((i == 0 && _AppData.sPhoneGroup.equals("")) || _AppData.sPhoneGroup.equals(sGroup[i].trim()))
						iIcon = R.drawable.person2_on;
					arrayList.add(new ListData(iIcon, sGroup[i].trim()));
				}
				listAdapter = new ListAdapter(PhonePage_Setting.this, R.layout.menuframe_item, arrayList); 
				
				/* Adapter Set */
				if (listAdapter != null)
					listView.setAdapter(listAdapter);				
			}
		});
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Goes through onBackPressed so the Home arrow also sends the refresh broadcast.
            	onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (resultCode) {
		// A result code of 1 carries a new group name under "Data"; it is appended and the list
		// redrawn, so the new row appears at the end.
		case 1:	/* Add Group */
			_AppData.sPhoneGroupArray.add(data.getStringExtra("Data"));
			displayListGroup();
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		/** Hide Soft Keyboard */
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);		
		setContentView(R.layout.phonepage_set);

		/** Data Definition */
		_AppData = (ObvoRa_Data)getApplication();	
		
		/** ActionBar Set */
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.user_set_info));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		/** Listview OnItemClick Set */
		listView = (ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
				
		/** Button OnClick Set */
		Button btnUpdate = (Button)findViewById(R.id.btnUpdate);
		// The update button and back both leave the page but send different messages; see onClick.
		btnUpdate.setOnClickListener(this);		
		
		/* Calculate List Data */
		calcListInfo();
		
		/* Display Group */
		displayListGroup();
	}
	
	/** Calculate Total & Regist User List */
	private void calcListInfo() {
		int iCount = 0;
		try {
			// The stored number list is parsed only to count its entries; if it does not parse,
			// the count stays 0.
			iCount = new JSONArray(_AppData.getAppData("Phone Number List")).length();
		} catch (JSONException e) {}
		
		iRegist = 0;
		if (_AppData.jUserList != null)	  /* 등록회원 */
			iRegist = _AppData.jUserList.length();
		// Counts everyone in the number list who is not in jUserList. For example, 10 numbers with
		// 3 registered users gives iTotal 7 and iRegist 3.
		iTotal = iCount - iRegist;	/* 미등록회원 */			
	}
	
	@Override
	public void onBackPressed() {		
		// Sent before leaving so the phone page redraws with the group chosen here.
		_AppData.sendBroadcast("PhonePage.Receiver", "MsgType", "Refresh Screen");	
		super.onBackPressed();
	}	
	
	/**
	 * One row: the icon resource chosen in displayListGroup and the group title.
	 */
	private class ListData {
		int iIcon;
		String sTitle;
		public ListData(int iIcon, String sTitle) {
			this.iIcon = iIcon;
			this.sTitle = sTitle;
		}
	}
	
	/**
	 * The child views of a row, stored as the row's tag so recycled rows skip findViewById.
	 */
	private class ListHolder {
		public ImageView imgView;
		public TextView sTitle, sInfo;		
	}
	
	private class ListAdapter extends BaseAdapter {
		int layoutId;
		ListHolder listHolder;
		ListData listData;
		Context context;
		ArrayList<ListData> dataArray;
		LayoutInflater inflater;		
		/**
		 * Size captured at construction. The list is not changed afterwards, because
		 * displayListGroup builds a new list and adapter on each redraw.
		 */
		int iArraySize;
		
		ListAdapter(Context _context, int _layoutId, ArrayList<ListData> _dataArray) {
			context = _context; 		/* Application Context */
			layoutId = _layoutId;		/* List Layout Resource id */
			dataArray = _dataArray;
			
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			iArraySize = 0;
			if (dataArray != null)
				iArraySize = dataArray.size();
		}
		
		@Override
		public int getCount() {
			return iArraySize;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public ListData getItem(int position) {
			return (dataArray == null)?null:dataArray.get(position);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			listData = getItem(position);
			
			/* Reuse Row View */
			if (convertView == null) {
				// A new row is inflated only when the ListView has no recycled one to hand back.
				convertView = inflater.inflate(layoutId, null);
				listHolder = new ListHolder();
				listHolder.imgView = (ImageView)convertView.findViewById(R.id.imgView);
				listHolder.sTitle = (TextView)convertView.findViewById(R.id.txtMenu);
				listHolder.sInfo = (TextView) convertView.findViewById(R.id.txtInfo);
				convertView.setTag(listHolder);
			} else {
				listHolder = (ListHolder)convertView.getTag();
			}
			
			// Rows with an empty title stay in the list but show no icon or title.
			if (_AppData.isNull(listData.sTitle).equals("")) {
				/* Invisible */
				listHolder.imgView.setVisibility(View.GONE);
				listHolder.sTitle.setVisibility(View.GONE);
			} else {
				/* Visible */			
				listHolder.imgView.setVisibility(View.VISIBLE);
				listHolder.sTitle.setVisibility(View.VISIBLE);
				listHolder.imgView.setImageResource(listData.iIcon);
				listHolder.sTitle.setText(listData.sTitle);			
				
				if (position == 0) {			
					// Only the first row carries the totals, in the form unregistered /
					// registered.
					listHolder.sInfo.setText("총 : " + String.valueOf(iTotal) + " / " + String.valueOf(iRegist) + " 명");
				} else listHolder.sInfo.setText("");
			}
			
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked row's title becomes the current group, and the redraw moves the highlight to
		// it.
		_AppData.sPhoneGroup = _AppData.isNull(listAdapter.getItem(position).sTitle); 
		/* Display Group */
		displayListGroup();			
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnUpdate:
			_AppData.sendBroadcast("PhonePage.Receiver", "MsgType", "Update Data");
			// Calls the superclass directly so this class's onBackPressed is bypassed and only
			// "Update Data" is broadcast, not "Refresh Screen" as well.
			super.onBackPressed();
			break;
		}
	}		
}
