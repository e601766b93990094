/*
 * Lists the folder paths held in the shared ObvoRa_Data.sRootFileList and marks the folder named
 * by sRootPath with the picture_on icon. onCreateView caches the views and the app data, and
 * onActivityCreated then builds the adapter through getListData. A tap writes the chosen path back
 * to sRootPath and asks the hosting Custom_Gallery to close the menu and reread images.
 * iCurrentPos records which row carries the highlighted icon, so that a tap can clear it.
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

import com.obvora.activity.Custom_Gallery;
import com.obvora.common.ObvoRa_Data;

import java.util.ArrayList;

public class Custom_GalleryMenu extends Fragment implements AdapterView.OnItemClickListener
{
	private View rootView;
	private FragmentActivity mainActivity;
	private Context context;
	private ObvoRa_Data _AppData;
	/**
	 * Index of the row drawn with picture_on; it is reset to 0 in onCreateView and moved by
	 * getListData and onItemClick.
	 */
	private int iCurrentPos;
	private ListAdapter listAdapter;
	private ListView listView;
	
	/**
	 * Holds a row's cached views; it is stored as the row's tag so recycled rows skip
	 * findViewById.
	 */
	private class ListHolder
	{
        public ImageView imgView;
		public TextView sTitle;
	}
	
	private class ListData
	{
		public String sTitle;
       	/**
       	 * Not final, because onItemClick changes it in place to move the highlight.
       	 */
       	public int iconRes;
   	 	
       	public ListData(String title, int icon)
       	{
       		sTitle = title;
       		iconRes = icon;
       	}
	}
	
	private class ListAdapter extends BaseAdapter
	{
		private int layoutId;
        private ArrayList<ListData> dataArray;
        private LayoutInflater inflater;
        /**
         * Fixed when the adapter is built; getListData makes a new adapter rather than changing
         * this list.
         */
        private int iArraySize;
        private Context context;
        private ListHolder listHolder;
        private ListData listData;
        private String [] sPathParts;

        ListAdapter(Context _context, int _layoutId, ArrayList<ListData> _dataArray)
        {
        	context = _context;
            layoutId = _layoutId;
            dataArray = _dataArray;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            iArraySize = 0;
    		if (dataArray != null)
    			iArraySize = dataArray.size();
        }
        
        @Override
        public int getCount()
        {
        	return iArraySize;
        }
        		
        @Override
        public long getItemId(int position)
        {
        	return position;
        }

        @Override
        public ListData getItem(int position)
        {
    		return (dataArray == null) ? null : dataArray.get(position);
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{ 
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
			// Only the last path segment is shown, so "/storage/DCIM/Camera" shows "Camera"; split
			// drops trailing empty parts, so "/a/b/" shows "b".
			sPathParts = listData.sTitle.split("/");
			
			listHolder.imgView.setImageResource(listData.iconRes);
			listHolder.sTitle.setText(sPathParts[sPathParts.length-1]);
			// The full path travels with the row as the title view's tag.
			listHolder.sTitle.setTag(listData.sTitle);
			
		    return convertView; 
		}
	}
	  
	public void getListData()
	{
		if(mainActivity != null)
		{
			// Called from onActivityCreated on the UI thread, where runOnUiThread runs the body at
			// once.
			mainActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
			    	ArrayList<ListData> dataArray = new ArrayList<ListData>();
			    	String sFilePath;
			    	int iCount;
			    	
			    	iCount = Custom_GalleryMenu.this._AppData.sRootFileList.size();
			    	for(int i=0; i<iCount; i++)
			    	{
			    		sFilePath = Custom_GalleryMenu.this._AppData.sRootFileList.get(i);
			    		// With an empty sRootPath the first entry matches and becomes the root,
			    		// after which sRootPath is no longer empty: for ["/x/A", "/x/B"] only
			    		// "/x/A" gets picture_on and iCurrentPos is 0. If sRootPath matches no
			    		// entry, iCurrentPos keeps its old value and no row is highlighted.
			    		if(Custom_GalleryMenu.this._AppData.sRootPath.equals("") || Custom_GalleryMenu.this._AppData.sRootPath.equals(sFilePath))
			    		{
			    			iCurrentPos = i;
			    			Custom_GalleryMenu.this._AppData.sRootPath = sFilePath;
			    		}
			    		// This test runs after any update above, so the row just chosen as root
			    		// gets picture_on.
			    		dataArray.add(new ListData(sFilePath, Custom_GalleryMenu.this._AppData.sRootPath.equals(sFilePath) ?  R.drawable.picture_on : R.drawable.picture));
			    	}
			    	listAdapter = new ListAdapter(Custom_GalleryMenu.this.context, R.layout.menuframe_item, dataArray);
			    	if(listAdapter != null)
			    	{
			    		listView.setAdapter(listAdapter);
			    	}
				}
			});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.menuframe_list, container, false);
		mainActivity = Custom_GalleryMenu.this.getActivity();
		context = inflater.getContext();
		// The application object must be an ObvoRa_Data.
		_AppData = (ObvoRa_Data)mainActivity.getApplication();
		iCurrentPos = 0;
		rootView.findViewById(R.id.imgAD).setVisibility(View.GONE);
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);	
		getListData();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// sRootPath is set before the host is asked to close the menu and reread images, so the
		// new value is already in place for those calls. The host must be a Custom_Gallery, or the
		// casts below throw ClassCastException.
		_AppData.sRootPath = listAdapter.getItem(position).sTitle;
		// The old row is cleared before the new one is set, so tapping the row that is already
		// current leaves it highlighted.
		listAdapter.getItem(iCurrentPos).iconRes = R.drawable.picture;
		listAdapter.getItem(position).iconRes = R.drawable.picture_on;
		listAdapter.notifyDataSetChanged();
		iCurrentPos = position;
		((Custom_Gallery)mainActivity).closeMenuFrame();
		((Custom_Gallery)mainActivity).readImageDirectory();
	}
}
