/*
 * A menu fragment that lists background image folders and lets the user pick the one the hosting
 * Make_Background screen shows. The folder list comes from the server on a worker thread and is
 * kept in the shared application object, and the chosen folder is stored there too as
 * sBackgroundFolder. onCreateView must set the request URL and path before onActivityCreated calls
 * getListData. A click moves the highlight, then has the host close the menu and reread its
 * images.
 */
package com.obvora;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvora.activity.Make_Background;
import com.obvora.common.ObvoRa_Data;

import java.util.ArrayList;

import org.json.JSONException;

public class Make_BackMenu extends Fragment implements AdapterView.OnItemClickListener 
{
	private	View		rootView;
	private	Context		context;
	private	ListView	listView;
	private	ListAdapter	listAdapter;
    private FragmentActivity mainActivity;
    private ObvoRa_Data _AppData;
	
	/**
	 * Request URL and folder path handed to getFileList; both are set in onCreateView.
	 */
	private String sUrlCMD;
	private String sBackPath;
	/**
	 * Position of the highlighted row; reset to 0 on each view creation and moved by getListData
	 * and onItemClick.
	 */
	private int	iCurrentPos;

	/**
	 * The folder list is fetched from the server, on a thread of its own, only while
	 * jBackgroundList is null, so later openings reuse the cached list.
	 */
	public void getListData() {
		if (mainActivity != null)
		{
			new Thread(new Runnable() {
			@Override
			public void run() {
		      	try 	{
		      		ArrayList<ListData>	arrayList = new ArrayList<ListData>();
					if (_AppData.jBackgroundList == null)	{	// 첫번째만 수신
						_AppData.jBackgroundList = _AppData.getFileList(sUrlCMD, sBackPath, true);
					}
		 			if (_AppData.jBackgroundList != null)	{	// 어레이리스트 값만큼 루프
		 				int iCount= _AppData.jBackgroundList.length();
		 				for (int i=0; i<iCount; i++)	{
		 					String sFilePath = _AppData.jBackgroundList.getString(i);
							// With no folder chosen yet, the first entry is taken, after which
							// only an exact match hits. For entries A, B, C: an empty folder
							// selects A at position 0, a stored B gives position 1, and a folder
							// not in the list leaves no row highlighted and iCurrentPos at its
							// last value.
							if (_AppData.sBackgroundFolder.equals("") || _AppData.sBackgroundFolder.equals(sFilePath))	{
								iCurrentPos = i;
								_AppData.sBackgroundFolder = ((_AppData.sBackgroundFolder.equals("")) ? sFilePath : _AppData.sBackgroundFolder);
							}
							arrayList.add(new ListData(sFilePath, (_AppData.sBackgroundFolder.equals(sFilePath) ? R.drawable.picture_on : R.drawable.picture)));
						}
		 			}
		 			listAdapter = new ListAdapter(context, R.layout.menuframe_item, arrayList);
		 			// The adapter is built off the UI thread, but attaching it touches the
		 			// ListView, so that step is posted to the UI thread.
		 			mainActivity.runOnUiThread(new Runnable() {
		 				@Override
		 				public void run() {
		 					if (listAdapter != null)
		 					{
		 						listView.setAdapter(listAdapter);
		 					}
		 				}
		 			});
				} catch (JSONException e)	{
				}
			}
			}).start();
		}
	}
	
   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.menuframe_list, container, false);
    	mainActivity = getActivity();
    	context = inflater.getContext();
    	_AppData = (ObvoRa_Data) mainActivity.getApplication();	// 전역변수 접근 설정.
    	
    	iCurrentPos = 0;
    	sUrlCMD = ObvoRa_Data.sSystemURL + "/android/background.php";
    	sBackPath = "/android/image/background";	
		// The list layout is shared with the page menu; its image area is hidden here.
		rootView.findViewById(R.id.imgAD).setVisibility(View.GONE);
		
      	// 리스트뷰 초기화
    	listView = (ListView) rootView.findViewById(R.id.listView);		// 리스트 뷰 생성
    	listView.setOnItemClickListener(this);							// 아이템 클릭 이벤트 설정
		
		return rootView;
    }
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// BackGround를 바꾼다.
		_AppData.sBackgroundFolder = listAdapter.getItem(position).sTitle;
		// The old row is switched off before the new one is switched on, so clicking the row
		// already selected leaves it highlighted.
		listAdapter.getItem(iCurrentPos).iconRes = R.drawable.picture;
		listAdapter.getItem(position).iconRes = R.drawable.picture_on;
		listAdapter.notifyDataSetChanged();
		iCurrentPos = position;
		((Make_Background) mainActivity).closeMenuFrame();
		((Make_Background) mainActivity).readImageDirectory();
	}
	
	private class ListAdapter extends BaseAdapter 
	{
		Context							context;
		ListData						listData;
		int								iArraySize;
		ArrayList<ListData>				dataArray;
		int 							layoutId;
		LayoutInflater					inflater;
		ListHolder						listHolder;
		
		ListAdapter(Context _context, int _layoutId, ArrayList<ListData> _dataArray)
		{
			context = _context;
			layoutId = _layoutId;
			dataArray = _dataArray;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			iArraySize = 0;
			if (dataArray != null)
			{
				iArraySize = dataArray.size();
			}
		}
		
		@Override
		public int getCount() { // Return the number of items in the adapter 
			return iArraySize; 
		}
		
		@Override
		public long getItemId(int position) { return position; }
		
		@Override
		public ListData getItem(int position)	{
			return (dataArray == null) ? null: dataArray.get(position); 
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
			{
				convertView = inflater.inflate(layoutId, null);
				listHolder = new ListHolder();
				listHolder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
		 		listHolder.sTitle = (TextView) convertView.findViewById(R.id.txtMenu);
				convertView.setTag(listHolder);
			}
			else
			{
				listHolder = (ListHolder) convertView.getTag();
			}
			listData = getItem(position);
			// Rows with an empty title hide both views; both branches set visibility because
			// recycled row views keep the state of the row they last showed.
			if (_AppData.isNull(listData.sTitle).equals(""))
			{
				listHolder.imgView.setVisibility(View.GONE);
				listHolder.sTitle.setVisibility(View.GONE);
			}
			else
			{
				listHolder.imgView.setVisibility(View.VISIBLE);
				listHolder.sTitle.setVisibility(View.VISIBLE);
				listHolder.imgView.setImageResource(listData.iconRes);
				listHolder.sTitle.setText(listData.sTitle);
			}
			return convertView;
		}
	}

	private class ListHolder 
	{
		public	ImageView	imgView;
		public	TextView	sTitle;
	}

	private class ListData 
	{
		public String sTitle;
		public int iconRes;
		
		public ListData(String str, int res) 
		{
			sTitle = str;
			iconRes = res;
		}
	}
}
