/*
 * Shows a two-level expandable menu of template groups and sub-templates, built from rows of a
 * code table that are cached on the shared application object. onCreateView captures the activity,
 * context, application object and list view, and onActivityCreated then calls getListData. That
 * method groups the rows on a worker thread and hands a new adapter to the list on the UI thread.
 * Group and child clicks write the chosen names into sRootTemplate and sSubTemplate on the
 * application object, and the adapter reads them to pick highlighted icons. A child click also
 * closes the menu frame of the hosting Make_Template activity and asks it to load that child's
 * data.
 */
package com.obvora;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvora.activity.Make_Template;
import com.obvora.common.ObvoRa_Data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Make_TempMenu extends Fragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener{
	private FragmentActivity mainActivity;
	private Context context;
	private View rootView;
	
	/**
	 * Application object cast in onCreateView; it holds the cached query rows and the current
	 * selection shared with the hosting activity.
	 */
	private ObvoRa_Data _AppData;
	/**
	 * Replaced on every getListData call from the worker thread; the click handlers read it, so
	 * clicks assume a list has already been bound.
	 */
	public BaseExpandableAdapter exListAdapter;
	public ExpandableListView exListView;
	
	/**
	 * Builds the menu on a thread of its own, sets it on the UI thread, and does nothing until
	 * onCreateView has set mainActivity.
	 * The query runs only while _AppData.jTemplateList is null, so later calls reuse the cached
	 * rows.
	 */
	public void getListData() {
		if (mainActivity!=null) {
		new Thread(new Runnable() {
			public void run() {
				int iTotalCount = 0;
				ArrayList<String> bsGroupList = new ArrayList<String>();
				ArrayList<ArrayList<String>> bsSubGroupList = new ArrayList<ArrayList<String>>();
				String sGroup, sSubGroup;
				try {
					if (_AppData.jTemplateList==null) {
						_AppData.jTemplateList = _AppData.httpQuerySQL("Select fc_group2, fc_child2 From FS_Code Where fc_type = 1 Order by fc_type ASC, fc_group1 ASC, fc_child1 ASC");
					}
					if (_AppData.jTemplateList != null) {
						iTotalCount = _AppData.jTemplateList.length();
						ArrayList<String> sSubItemList = null;
						// Rows arrive ordered by group and then child; a row with an empty
						// fc_child2 starts a new group, and later rows with a child value join it.
						// Example: rows (A,""), (A,"x"), (A,"y"), (B,"") give groups [A, B] and
						// children [[x, y], []].
						for (int i = 0; i < iTotalCount; i++) {
							JSONObject json_data = _AppData.jTemplateList.getJSONObject(i);
							sGroup = json_data.getString("fc_group2");
							sSubGroup = json_data.getString("fc_child2");
							if (_AppData.isNull(sSubGroup).equals("")) {
								// The previous group's child list is pushed only when the next
								// header appears, which keeps group index i aligned with subList
								// index i.
								if (sSubItemList != null) bsSubGroupList.add(sSubItemList);
								bsGroupList.add(sGroup);
								sSubItemList = new ArrayList<String>();
							} else
								sSubItemList.add(sSubGroup);
						}
						// Pushes the last group's children, since no later header will push them.
						if (sSubItemList != null)
							bsSubGroupList.add(sSubItemList);
					}
				} catch (JSONException e) {}

				// The adapter is built off the UI thread but attached only inside runOnUiThread,
				// because views may be touched only from the UI thread.
				exListAdapter = new BaseExpandableAdapter(context, R.layout.menuframe_item, bsGroupList, bsSubGroupList);
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (exListView!=null && exListAdapter!=null) exListView.setAdapter(exListAdapter);
					}});
			}}).start();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.menuframe_list2, container, false);
		mainActivity = getActivity();
		context = inflater.getContext();

		_AppData = (ObvoRa_Data) mainActivity.getApplication();

		exListView = (ExpandableListView) rootView.findViewById(R.id.exListView);
		exListView.setOnGroupClickListener(this);
		exListView.setOnChildClickListener(this);

        return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getListData();
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
		// -- select template group --
		_AppData.sRootTemplate = exListAdapter.getGroup(groupPosition);
		
		// Redraws so getGroupView gives the open_on icon to the group whose name now equals
		// sRootTemplate.
		exListAdapter.notifyDataSetChanged();
		// Returning false leaves the ExpandableListView to do its default expand or collapse of
		// the group.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		// -- select template child --
		_AppData.sRootTemplate = exListAdapter.getGroup(groupPosition);
		// Both names are stored, so the group highlight follows the parent of the chosen child.
		_AppData.sSubTemplate = exListAdapter.getChild(groupPosition, childPosition);
		
		exListAdapter.notifyDataSetChanged();

		((Make_Template)mainActivity).closeMenuFrame();
		
		((Make_Template)mainActivity).getListData(groupPosition, childPosition);
		// Returning true marks the click as handled.
		return true;
	}
	
	// ---- BaseExpandableAdapter Class ----
	public class BaseExpandableAdapter extends BaseExpandableListAdapter {
		/**
		 * iArraySize is fixed at construction, so the group count does not follow later changes to
		 * groupList.
		 */
		int layoutId, iArraySize;
		Context context;
		LayoutInflater inflater;
		/**
		 * Field shared across getGroupView calls, whereas getChildView uses a local holder.
		 */
		ListHolder listHolder;
		ArrayList<String> groupList;
		ArrayList<ArrayList<String>> subList;

		public BaseExpandableAdapter(Context _context, int _layoutId, ArrayList<String> _groupList, ArrayList<ArrayList<String>> _subList) {
			context = _context;
			layoutId = _layoutId;
			groupList = _groupList;
			subList = _subList;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			iArraySize = 0;
			if (groupList!=null) iArraySize = groupList.size();
		}
		// --- Group Section ---
		@Override
        public String getGroup(int groupPosition) {
        	return groupList.get(groupPosition);
        }
        @Override
        public int getGroupCount() {
            return iArraySize;
        }
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        	// A holder is created once per inflated row and kept as the view's tag, so recycled
        	// rows skip the findViewById lookups.
        	if (convertView==null) {
	        	convertView = inflater.inflate(layoutId, parent, false);
	        	// --- set item view ---
	        	listHolder = new ListHolder();
	        	listHolder.imgIcon = (ImageView) convertView.findViewById(R.id.imgView);
	        	listHolder.sTitle = (TextView) convertView.findViewById(R.id.txtMenu);
				listHolder.imgIcon.setImageResource(R.drawable.open);
	        	convertView.setTag(listHolder);
        	} else
        		listHolder = (ListHolder) convertView.getTag();
        	listHolder.sTitle.setText(getGroup(groupPosition));
        	// Highlighting compares by name, so every group with the chosen name is lit;
        	// sRootTemplate must be non-null because equals is called on it.
        	listHolder.imgIcon.setImageResource(_AppData.sRootTemplate.equals(getGroup(groupPosition)) ? R.drawable.open_on : R.drawable.open);
        	return convertView;
        }
        // --- Child Section ---
        @Override
        public String getChild(int groupPosition, int childPosition) {
            return subList.get(groupPosition).get(childPosition);
        }
        @Override
        public int getChildrenCount(int groupPosition) {
            return subList.get(groupPosition).size();
        }
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        	ListHolder listHolder;
        	if (convertView==null) {
	        	convertView = inflater.inflate(layoutId, parent, false);
	        	// --- set item view ---
	        	listHolder = new ListHolder();
	        	// -- Linear Layout --
	        	LinearLayout lLayout = (LinearLayout) convertView.findViewById(R.id.lLayout);
	        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lLayout.getLayoutParams();
	        	// Gives child rows a margin of 2 above and below, set once when the row is
	        	// inflated and kept when it is recycled.
	        	params.bottomMargin = 2;
	        	params.topMargin = 2;
	    		lLayout.setLayoutParams(params);
	    		// -- Icon / Text View --
	        	listHolder.imgIcon = (ImageView) convertView.findViewById(R.id.imgView);
	        	listHolder.sTitle = (TextView) convertView.findViewById(R.id.txtMenu);
				listHolder.imgIcon.setImageResource(R.drawable.accept);
	        	convertView.setTag(listHolder);
        	} else
        		listHolder = (ListHolder) convertView.getTag();

        	String sSubTitle = getChild(groupPosition, childPosition);
        	// readTemplateList is called with 1-based indexes, so group 0, child 0 asks for (1,
        	// 1); when it returns an array, its length is appended, e.g. "Intro" with three
        	// entries shows "Intro - 3".
        	JSONArray jsonArray = _AppData.readTemplateList(groupPosition+1, childPosition+1);
			if (jsonArray!=null) sSubTitle += " - "+String.valueOf(jsonArray.length());
	        listHolder.sTitle.setText(sSubTitle);
        	// Compares by child name only, so a child with the same name in another group is also
        	// shown with accept_on; sSubTemplate must be non-null here.
        	listHolder.imgIcon.setImageResource(_AppData.sSubTemplate.equals(getChild(groupPosition, childPosition)) ? R.drawable.accept_on : R.drawable.accept);
        	return convertView;
        }
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }
        // --- List Holder Class ---
		class ListHolder {
			public ImageView imgIcon;
			public TextView sTitle;
		}
	}
	
}
