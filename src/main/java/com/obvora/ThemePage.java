/*
 * Shows open content records as a grid of screen images, or a web page instead when the theme page
 * setting is 2 or more. displayList makes that choice; it runs in onActivityCreated and on each
 * "Refresh Screen" broadcast, and it recomputes the cell size from the column count before
 * reloading. getListData fetches up to iThemeTotal open records, most viewed first, and installs a
 * new adapter, and tapping a cell passes its record to the viewer activity. The broadcast receiver
 * is registered from onCreateView until onDestroyView.
 */
package com.obvora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvora.activity.ObvoRa_View;
import com.obvora.common.ObvoRa_Data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemePage extends Fragment implements AdapterView.OnItemClickListener
{
	private View rootView;
	private FragmentActivity mainActivity;
	private Context context;
	private WebView webView;

	private GridView gridView;
	private ListAdapter listAdapter;

	private ObvoRa_Data _AppData;
    /**
     * Cell size read by the adapter when it inflates a cell; displayList updates it before each
     * reload.
     */
    private int iWidth, iHeight;

	private BroadcastReceiver themePageReceiver = new  BroadcastReceiver ()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        if (intent != null)
	        {
	            String sMsgType = intent.getStringExtra("MsgType");

	            if (_AppData.isNull(sMsgType).equals("Refresh Screen"))
	            	displayList();
	        }
	    }
	};

	/**
	 * One grid cell, holding its content record.
	 */
	private class ListData
	{
		JSONObject jsonObj;

		ListData(JSONObject jsonObject)
		{
			this.jsonObj = jsonObject;
		}
	}

	private class ListHolder
	{
		public ImageView  imgView;
	}

	/**
	 * Fixed snapshot of records; the count is taken once in the constructor and a new adapter is
	 * built per reload.
	 */
	private class ListAdapter extends BaseAdapter
	{
	    Context context = null;
	    LayoutInflater inflater = null;
        ArrayList<ListData> dataArray = null;
		
        ListData  listData;
		ListHolder listHolder;
		JSONObject jsonObject;

		int   iArraySize;
		int   layoutId;
	    SimpleDateFormat dbDateFormat;

	    String sName, sFolder, sFilePath, sRootPath;
		
	    ListAdapter(Context _context, int _layoutId, ArrayList<ListData> _dataArray)
	    {
	        context   = _context;
	        layoutId  = _layoutId;
	        dataArray = _dataArray;
	        inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			iArraySize = 0;
			if (dataArray != null) iArraySize = dataArray.size();
	        dbDateFormat   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sRootPath  = ObvoRa_Data.sSystemURL + "/android/image/user/";
	    }

	    public int getCount()
	    {
	        return iArraySize;
	    }

	    public long getItemId(int position)
	    {
	        return position;
	    }

	    public ListData getItem(int position)
	    {
	        return dataArray == null ? null : dataArray.get(position);
	    }

	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        listData = getItem(position);

	        if (convertView == null)
	        {
	            convertView = inflater.inflate(layoutId, parent, false);
				listHolder  = new ListHolder();

				listHolder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
				// The cell size is applied only when a cell is inflated; recycled cells keep the
				// size they were given then.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)listHolder.imgView.getLayoutParams();
				params.width  = iWidth;
				params.height = iHeight;

				listHolder.imgView.setLayoutParams(params);
	            convertView.setTag(listHolder);
	        }
	        else
	        {
	            listHolder = (ListHolder) convertView.getTag();
	        }

			//// Get Picture ////
            try
            {
                jsonObject = listData.jsonObj;
	            // Image name is fd_date as epoch milliseconds in the default time zone; a JSON or
	            // parse error leaves the cell's image unchanged.
	            sName            = String.valueOf(dbDateFormat.parse(jsonObject.getString("fd_date")).getTime());
	            long index       = jsonObject.getLong("fd_userno");
	            // Same folder bucket as the story page: owner 1500 gives (1500/1024 + 1) * 1024 =
	            // 2048.
	            long lFolder       = (index/1024 + 1)*1024;
	            sFolder          = String.valueOf(lFolder);
	            sFilePath        = sRootPath + sFolder + "/" + jsonObject.getString("fd_userno") + "/" + sName + "_Screen.jpg";

				_AppData.setImageBitmap(listHolder.imgView, sFilePath);
	        }
			catch (ParseException pe) {}
			catch (JSONException je) {}
				
	        return convertView;
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    rootView = inflater.inflate(R.layout.themepage, container, false);
	    	    
	    mainActivity = getActivity();
        
        mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        context = inflater.getContext();
        
	    _AppData = (ObvoRa_Data) mainActivity.getApplication();
        mainActivity.registerReceiver(themePageReceiver, new IntentFilter("ThemePage.Receiver"));

		// Cell width splits the screen evenly, e.g. 1080 px over 3 columns gives 360; the height
		// follows the paper ratio.
		iWidth  = (_AppData.iScreenWidth / _AppData.iThemeColumn);
		iHeight = (iWidth * ObvoRa_Data.PAPER_HEIGHT) / ObvoRa_Data.PAPER_WIDTH;

		gridView = (GridView) rootView.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(this);

        webView  = (WebView) rootView.findViewById(R.id.webView);
	    // Uses the web view returned by SetWebView, hidden until displayList selects web mode.
	    webView  = _AppData.SetWebView(webView, false);
		webView.setVisibility(View.GONE);

	    return rootView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
		displayList();
	}

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mainActivity.unregisterReceiver(themePageReceiver);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
		String sData;
	    Intent intent;

		sData = listAdapter.getItem(position).jsonObj.toString();

		// The viewer opens only when the record text is not empty.
		if (!_AppData.isNull(sData).equals(""))
		{
		    intent = new Intent(mainActivity, ObvoRa_View.class);

		    if (intent != null)
		    {
		        intent.putExtra("ObvoRa", sData);
				startActivity(intent);
			}
		}
    }

	public void displayList()
	{
		// Settings of 2 or more show the web page and hide the grid; lower values show the grid.
		if (_AppData.iThemePage >= 2)
		{
			webView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);

            webView.loadUrl("http://board.example/bbs/board.php?bo_table=AppLink&wr_id=4");
		}
		else
		{
			webView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);

			// Recomputed here so a changed column count takes effect on the next inflated cells.
			iWidth  = (_AppData.iScreenWidth / _AppData.iThemeColumn);
			iHeight = (iWidth * ObvoRa_Data.PAPER_HEIGHT) / ObvoRa_Data.PAPER_WIDTH;

			getListData();
		}
	}

    public void getListData()
    {
        if (mainActivity != null)
        {
            mainActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    JSONArray jArray;
                    String sWhere;
                    int iLength;

                    // -------------------------------------------------------- //
                    // - get list data
                    // -------------------------------------------------------- //
                    try
                    {
                        // Only records with fd_open = 1, ordered by view count, ties broken by
                        // newest date, capped at iThemeTotal.
                        sWhere = " Where fd_open = 1 Order by fd_view DESC, fd_date DESC Limit " + String.valueOf(_AppData.iThemeTotal);
                        jArray = _AppData.ReadContentData(sWhere);

                        // A null result leaves the previous adapter in place.
                        if (jArray != null)
                        {
                            iLength = jArray.length();
                            ArrayList<ListData> dataArray = new ArrayList<ListData>();

                            for (int i = 0; i < iLength; i++)
                                dataArray.add(new ListData(jArray.getJSONObject(i)));

                            listAdapter = new ListAdapter(context, R.layout.themepage_item, dataArray);
                            if (listAdapter != null)
                                gridView.setAdapter(listAdapter);

							// The column count is set to match the cell width computed from the
							// same setting.
							gridView.setNumColumns(_AppData.iThemeColumn);
                        }
                    }
                    catch (JSONException je) {}
                }
            });
        }
    }
}
