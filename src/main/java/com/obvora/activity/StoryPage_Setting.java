/*
 * Lets the user pick, add and remove story groups and set a friend sort order. All of these are
 * kept as fields on the shared application object. displayListGroup rebuilds the list from
 * sStoryGroupArray, marks the current group (sStoryGroup) with the "on" icon, and pairs each group
 * with a member count from readUserGroup. A tap selects a group. A long press removes a group not
 * in sGroupList after a confirm dialog. onActivityResult with result code 1 appends a group name
 * from the "Data" extra. Leaving with back broadcasts "Refresh Screen" under "StoryPage.Receiver"
 * before the activity closes.
 */
package com.obvora.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryPage_Setting extends SherlockFragmentActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ObvoRa_Data _AppData;

	private EditText		editSearch;
	private ImageButton		btnSearch;

	private RadioGroup		radioSort;
	private RadioButton		radioFriend;
	private RadioButton		radioDate;

	private ImageButton		btnNew;
	private ListView listView;

	private ListAdapter listAdapter;
	/**
	 * Cached views of one row, stored as the row view's tag.
	 */
	private class ListHolder
	{
		public ImageView imgView;
		public TextView sTitle;
		public TextView sInfo;
	}
	private class ListData
	{
        int iIcon;
        String sTitle;
        String sInfo;
		ListData(int _iIcon, String _sTitle, String _sInfo)
		{
		      iIcon 			= _iIcon;
			  sTitle			= _sTitle;
			  sInfo	 			= _sInfo;
		}
	}

	/**
	 * The whole rebuild, including the readUserGroup call, runs inside runOnUiThread. Called from
	 * the UI thread, it runs at once. The group names are copied to an array first, so the loops
	 * index a fixed snapshot.
	 */
	private void displayListGroup() {
		runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			JSONArray jArray = _AppData.readUserGroup();
                int jCount = 0;
                int iCount = _AppData.sStoryGroupArray.size();
                if(jArray != null) {
                    jCount = jArray.length();
                }

                String[] sGroup = _AppData.sStoryGroupArray.toArray(new String[iCount]);

                int i, j, iIcon, iGroupCount;
                ArrayList<ListData> dataArray = new ArrayList<ListData>();
                for(i=0; i<iCount; i++) {
                    // An empty sStoryGroup marks row 0 as current; otherwise names are compared
                    // after trimming. Example: sStoryGroup "" with groups [A, B] gives A
                    // person2_on and B person2.
                    if((i == 0 && _AppData.sStoryGroup.equals("")) ||
                            _AppData.sStoryGroup.equals(sGroup[i].trim())) {
                        iIcon = R.drawable.person2_on;
                    }
                    else iIcon = R.drawable.person2;

                    iGroupCount = 0;
                    if(jArray != null) {
                        // Linear search for the first fl_group equal to the trimmed name. With no
                        // match the count stays 0. An entry that fails to parse is skipped and the
                        // search goes on.
                        for(j=0;j<jCount;j++) {
                            try {
                                JSONObject jsonObj = jArray.getJSONObject(j);
                                if(sGroup[i].trim().equals(jsonObj.getString("fl_group"))) {
                                	iGroupCount = jsonObj.getInt("fl_count");
                                    break;
                                }
                            } catch (JSONException e) {}
                        }
                    }
                    dataArray.add(new ListData(iIcon, sGroup[i].trim(), String.valueOf(iGroupCount)));
                }

                listAdapter = new ListAdapter(StoryPage_Setting.this, R.layout.menuframe_item, dataArray);
                if(listAdapter != null) {
                	listView.setAdapter(listAdapter);
                }

    		}
    	});

	}

    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case android.R.id.home:
    			onBackPressed();
    			break;
    	}
    	return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		// The switch is on resultCode, not requestCode. Code 1 carries a new group name, which is
		// appended as is. A name already present becomes a second row.
		switch(resultCode) {
            case 1:
            {
                // 등록하기
                _AppData.sStoryGroupArray.add(data.getStringExtra("Data"));
                displayListGroup();
                break;
            }
            default:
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

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.storypage_set);
		_AppData = (ObvoRa_Data)getApplication();

		ActionBar actionBar = getSupportActionBar();
	    actionBar.setTitle(getString(R.string.story_info));
	    actionBar.setDisplayHomeAsUpEnabled(true);

        editSearch = (EditText)findViewById(R.id.editSearch);
		btnSearch = (ImageButton)findViewById(R.id.btnSearch);
		radioSort	= (RadioGroup)findViewById(R.id.radioSort);
		radioFriend	= (RadioButton)findViewById(R.id.radioFriend);
		radioFriend.setOnClickListener(this);
		radioDate 	= (RadioButton)findViewById(R.id.radioDate);
		radioDate.setOnClickListener(this);

		btnNew = (ImageButton)findViewById(R.id.btnNew);
        btnNew.setOnClickListener(this);

		listView			= (ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

		// Sets the radio to the stored sort; onClick writes any later choice back.
		if(_AppData.iFriendSort == 0 ) radioSort.check(R.id.radioFriend);
        else radioSort.check(R.id.radioDate);

		displayListGroup();
    }

    @Override
	public void onBackPressed() {
		// The broadcast is sent before super.onBackPressed finishes the activity.
		_AppData.sendBroadcast("StoryPage.Receiver", "MsgType", "Refresh Screen");
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.radioFriend:
				// iFriendSort 0 means the friend sort and 1 means the date sort, matching the
				// check in onCreate.
				_AppData.iFriendSort = 0;
				break;

			case R.id.radioDate:
				_AppData.iFriendSort = 1;
				break;

            case R.id.btnNew:
            {
                // 새 그룹 입력
                _AppData.inputData(this, 1, getString(R.string.system_input_group), "",
                        "http://board.example/bbs/board.php?bo_table=AppHelp&wr_id=3");
                break;
            }
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A title equal to story_group1 is stored as "". displayListGroup treats "" as row 0 being
		// current.
		_AppData.sStoryGroup = _AppData.isNull(listAdapter.getItem(position).sTitle);
		if(_AppData.sStoryGroup.equals(getString(R.string.story_group1))) _AppData.sStoryGroup = "";
        displayListGroup();
	}

    @Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final String sGroup = listAdapter.getItem(position).sTitle;
        // Groups listed in sGroupList are built in and only get a toast; any other group needs a
        // confirm first.
        if(Arrays.asList(_AppData.sGroupList).contains(sGroup)) {
            Toast.makeText(this, getString(R.string.system_remove_notgroup), Toast.LENGTH_LONG).show();
        }
        else {
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle("[" + sGroup + "] " + getString(R.string.system_remove_group));
            ab.setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // remove(Object) drops only the first equal name. sGroup is final so the
                    // listener can capture it.
                    _AppData.sStoryGroupArray.remove(sGroup);
                    displayListGroup();
                }
            });
            ab.setNegativeButton(R.string.choice_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            ab.show();
        }
        // Returning true consumes the long press, so onItemClick does not also fire and change the
        // selection.
        return true;
    }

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
			if(convertView == null){
				convertView = inflater.inflate(layoutId, null);

				listHolder = new ListHolder();
				listHolder.imgView = (ImageView)convertView.findViewById(R.id.imgView);
				listHolder.sTitle = (TextView)convertView.findViewById(R.id.txtMenu);
                listHolder.sInfo = (TextView)convertView.findViewById(R.id.txtInfo);

				convertView.setTag(listHolder);
			}
			else {
				listHolder = (ListHolder)convertView.getTag();
			}

			// A blank title (isNull gives "") hides the icon and title.
			if(_AppData.isNull(listData.sTitle).equals("")) {
				listHolder.imgView.setVisibility(View.GONE);
				listHolder.sTitle.setVisibility(View.GONE);
			}
			else {
				listHolder.imgView.setVisibility(View.VISIBLE);
				listHolder.sTitle.setVisibility(View.VISIBLE);
				listHolder.imgView.setImageResource(listData.iIcon);
				listHolder.sTitle.setText(listData.sTitle);
				// Row 0 shows the total from jUserList instead of its group count. Example: 12
				// entries give "12" followed by the " 명" suffix, and a null list gives "0 명".
				if(position == 0) {
                    if(_AppData.jUserList != null) {
                        listHolder.sInfo.setText(String.valueOf(_AppData.jUserList.length()) + " 명");
                    }
                    else {
                        listHolder.sInfo.setText("0 명");
                    }
                }
                else listHolder.sInfo.setText(listData.sInfo + " 명");
			}

			return convertView;
		}
	}
}
