/*
 * Shows a list in one of two modes, held in iViewMode. Mode 0 lists the current user first, then
 * entries from the shared user list that pass the story-group filter. Mode 1 lists one person's
 * content records, newest first, as screen images. A tap in mode 0 while the shared sort setting
 * is 0 switches to mode 1 for that person, and onBackPressed switches back; otherwise a tap passes
 * the row's record to a viewer activity. Every reload goes through getListData, which runs on the
 * UI thread and builds a new adapter, and a "Refresh Screen" broadcast triggers the same reload.
 */
package com.obvora;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvora.activity.ObvoRa_View;
import com.obvora.common.ObvoRa_Data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryPage extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    private View rootView;
	private FragmentActivity mainActivity;
	private Context context;
	private ActionBar actionBar;

	private ListView listView;
	private ListAdapter listAdapter;

	private ObvoRa_Data _AppData;
    /**
     * Filled from the tapped row in onItemClick and stamped onto every record row by
     * readPersonalList; sViewNo starts as the current user's index, so starting directly in mode 1
     * lists the user's own records.
     */
    private String sViewNo, sViewPhone, sViewName, sViewStatus, sViewGroup, sViewInfo, sViewPicture;
    /**
     * iViewMode picks both layout and data (0 people list, 1 one person's records); iViewWidth and
     * iViewHeight size each mode 1 row and are set once in onCreateView.
     */
    public int iViewWidth, iViewHeight, iViewMode;

    /**
     * Reads the mode again from the shared sort setting before reloading, so a changed setting
     * switches lists, then has the host activity refresh its title; the cast requires the host to
     * be an ObvoRa.
     */
    private BroadcastReceiver storyPageReceiver = new  BroadcastReceiver ()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                String sMsgType = intent.getStringExtra("MsgType");

                if (_AppData.isNull(sMsgType).equals("Refresh Screen"))
                {
                    iViewMode = _AppData.iFriendSort;

                    getListData();
                    ((ObvoRa) mainActivity).updateTitle();
                }
            }
        }
    };

    /**
     * One list row; jsonObj is null for people rows and holds the content record for mode 1 rows.
     */
    private class ListData
    {
        String sID;
        String sPhone;
        String sName;
        String sStatus;
        String sGroup;
        String sInfo;
        String sPicture;
        JSONObject jsonObj;

        ListData(String sIDString, String sPhoneString, String sNameString, String sStatusString, String sGroupString, String sInfoString, String sPictureString, JSONObject jsonObject)
        {
            this.sID      = sIDString;
            this.sPhone   = sPhoneString;
            this.sName    = sNameString;
            this.sStatus  = sStatusString;
            this.sGroup   = sGroupString;
            this.sInfo    = sInfoString;
            this.sPicture = sPictureString;
            this.jsonObj  = jsonObject;
        }
    }

    /**
     * Caches view lookups for one row; only the mode 0 fields or only the mode 1 fields are
     * filled, depending on the mode when the row was inflated.
     */
    private class ListHolder
    {
        public LinearLayout lLayout;
        public ImageView imgFS, imgView;
        public ImageView imgOpen, imgWrite;
        public TextView  sName, sStatus, sInfo;
        public TextView  sGroup, sTitle, sTail;
        public EditText  editTail;
    }

    /**
     * Holds a fixed snapshot: the count is taken once in the constructor, so each reload builds a
     * new adapter rather than changing this one's list.
     */
    private class ListAdapter extends BaseAdapter
    {
	    Context context = null;
	    LayoutInflater inflater = null;

        int iArraySize, layoutId;
	    /**
	     * Alternating row backgrounds chosen by position parity, e.g. position 3 gives 3 % 2 = 1,
	     * the second colour.
	     */
	    final int[] colors = new int[] { 0x40FFFFFF, 0x40F0F0F0 };
        ArrayList<ListData> dataArray = null;
        ListData listData;
        ListHolder listHolder;
        JSONObject jsonObject;
	    SimpleDateFormat dbDateFormat, showDateFormat;

	    String sName, sFolder, sFilePath, sRootPath;

	    ListAdapter(Context _context, int _layoutId, ArrayList<ListData> _dataArr)
	    {
	        context     = _context;
	        layoutId    = _layoutId;
	        dataArray   = _dataArr;
	        inflater    = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            iArraySize  = 0;
            // A null list gives a count of 0, so the list shows nothing.
            if (dataArray != null) iArraySize = dataArray.size();

	        dbDateFormat    = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        // dbDateFormat parses stored timestamps; showDateFormat takes its pattern from a
	        // string resource for display.
	        showDateFormat    = new SimpleDateFormat(getString(R.string.date_format));
	        sRootPath   = ObvoRa_Data.sSystemURL + "/android/image/user/";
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

	    /**
	     * A new row is inflated and its holder stored as the view's tag; a recycled row reuses
	     * that tag, and the fill step below reads the same iViewMode that chose the fields.
	     */
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        listData = getItem(position);

	        if (convertView == null)
	        {
	            convertView = inflater.inflate(layoutId, parent, false);
	            listHolder = new ListHolder();

				//// Fill Out List Holder ////
                if (iViewMode == 0)
                {
                    listHolder.imgView = (ImageView)  convertView.findViewById(R.id.imgView);
                    listHolder.sName   = (TextView)   convertView.findViewById(R.id.txtName);
                    listHolder.sStatus = (TextView)   convertView.findViewById(R.id.txtStatus);
                    listHolder.sGroup  = (TextView)   convertView.findViewById(R.id.txtGroup);
                    listHolder.sInfo   = (TextView)   convertView.findViewById(R.id.txtInfo);
                    listHolder.imgFS   = (ImageView)  convertView.findViewById(R.id.imgFS);

                    // The people list never shows imgFS.
                    listHolder.imgFS.setVisibility(View.GONE);
                }
                else
                {
                    listHolder.lLayout = (LinearLayout) convertView.findViewById(R.id.bodyLayout);
                    // Forces the body to iViewWidth by iViewHeight so each record keeps the paper
                    // aspect ratio computed in onCreateView.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)listHolder.lLayout.getLayoutParams();
                    params.width  = iViewWidth;
                    params.height = iViewHeight;
                    listHolder.lLayout.setLayoutParams(params);

                    listHolder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
                    listHolder.sTitle  = (TextView)  convertView.findViewById(R.id.txtTitle);
                    listHolder.sTail   = (TextView)  convertView.findViewById(R.id.txtTail);
                    listHolder.imgOpen = (ImageView) convertView.findViewById(R.id.btnOpen);
                    listHolder.imgWrite = (ImageView) convertView.findViewById(R.id.btnWrite);
                    listHolder.editTail = (EditText)  convertView.findViewById(R.id.editTail);
                }

	            convertView.setTag(listHolder);
	        }
	        else
	        {
	            listHolder = (ListHolder) convertView.getTag();
	        }

	        //// Fill Out Data ////
            if (iViewMode == 0)
            {
                listHolder.sName.setText(listData.sName);
                listHolder.sStatus.setText(listData.sStatus);

                // A group such as "Family" shows as "[Family]"; an empty group clears the text so
                // a recycled row does not keep an old label. sGroup must be non-null, and the own
                // row passes "".
                if (!listData.sGroup.equals(""))
                        listHolder.sGroup.setText("["+listData.sGroup+"]");
                else    listHolder.sGroup.setText("");

                listHolder.sInfo.setText(listData.sInfo);

                //// Get Picture ////
                if (!_AppData.isNull(listData.sPicture).equals(""))
                {
                    // Images are bucketed by id: id 1500 gives 1500/1024 = 1, then (1 + 1) * 1024
                    // = 2048, so the path is root/2048/1500/<phone>.jpg; ids 0 to 1023 land in
                    // 1024.
                    long index       = Long.valueOf(listData.sID);
                    long lFolder       = (index/1024 + 1)*1024;
                    sFolder          = String.valueOf(lFolder);
                    sFilePath        = sRootPath + sFolder + "/" + listData.sID + "/" + listData.sPhone + ".jpg";

	                _AppData.imgLoader.displayImage(sFilePath, listHolder.imgView);
                }
                else listHolder.imgView.setImageResource(R.drawable.person1_on);

                // Applied only in mode 0; mode 1 rows keep their layout's background.
                convertView.setBackgroundColor(colors[position % colors.length]);
            }
            else if (iViewMode == 1)
            {
                // A missing field or unparseable date skips the rest of this row's filling.
                try
                {
                    jsonObject = listData.jsonObj;

                    // Reformats the stored date from the database pattern to the display pattern.
                    listHolder.sTitle.setText(showDateFormat.format(dbDateFormat.parse(jsonObject.getString("fd_date"))));

					//// Check Secure ////
					if (jsonObject.getInt("fd_open") == 0) listHolder.imgOpen.setImageResource(R.drawable.secure_on);
					else listHolder.imgOpen.setImageResource(R.drawable.not_secure_on);

		            // The image name is fd_date as epoch milliseconds, parsed in the default time
		            // zone, followed by "_Screen.jpg".
		            sName            = String.valueOf(dbDateFormat.parse(jsonObject.getString("fd_date")).getTime());
	                // Same folder bucket rule as above, keyed by the record owner's number.
	                long index       = jsonObject.getLong("fd_userno");
	                long lFolder       = (index/1024 + 1)*1024;
	                sFolder          = String.valueOf(lFolder);
                    sFilePath        = sRootPath + sFolder + "/" + jsonObject.getString("fd_userno") + "/" + sName + "_Screen.jpg";

					_AppData.setImageBitmap(listHolder.imgView, sFilePath);
                }
                catch (ParseException pe) {}
                catch (JSONException je) {}
	        }

	        return convertView;
	    }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView     = inflater.inflate(R.layout.storypage, container, false);
        mainActivity = getActivity();

        // Keeps the soft keyboard hidden when the page opens.
        mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        context      = inflater.getContext();
        actionBar    = mainActivity.getActionBar();

        _AppData = (ObvoRa_Data)mainActivity.getApplication();
        // Paired with unregisterReceiver in onDestroyView, so refreshes arrive only while the view
        // exists.
        mainActivity.registerReceiver(storyPageReceiver, new IntentFilter("StoryPage.Receiver"));

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // Row width is the screen width less 10 dp; the height multiplies before dividing so
        // integer division keeps the paper ratio as closely as possible.
        iViewWidth  = _AppData.iScreenWidth - _AppData.convertDpToPixel(10.0F);
        iViewHeight = (iViewWidth * ObvoRa_Data.PAPER_HEIGHT) / ObvoRa_Data.PAPER_WIDTH;

        iViewMode = _AppData.iFriendSort;
        sViewNo   = String.valueOf(_AppData.iDBIndex);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

		// Loads the shared user list on first use so readFriendList has entries to show.
		if (_AppData.jUserList == null)
			_AppData.readUserList(true);

        getListData();
	}

    /**
     * Not a Fragment callback, so the host must call it; it leaves mode 1 only when the sort
     * setting is 0, which is the case onItemClick drills in from, and otherwise hands back to the
     * activity.
     */
    public void onBackPressed()
    {
        if (_AppData.iFriendSort == 0 && iViewMode == 1)
        {
            iViewMode = 0;

            actionBar.setDisplayHomeAsUpEnabled(false);
            getListData();
        }
		else mainActivity.onBackPressed();
	}

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mainActivity.unregisterReceiver(storyPageReceiver);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Copies the tapped row's person fields so readPersonalList can attach them to each
        // record.
        sViewNo      = listAdapter.getItem(position).sID;
        sViewPhone   = listAdapter.getItem(position).sPhone;
        sViewName    = listAdapter.getItem(position).sName;
        sViewStatus  = listAdapter.getItem(position).sStatus;
        sViewGroup   = listAdapter.getItem(position).sGroup;
        sViewInfo    = listAdapter.getItem(position).sInfo;
        sViewPicture = listAdapter.getItem(position).sPicture;

		// Sort 0 drills into the person's records and shows the Up arrow, which onBackPressed
		// hides again.
		if (_AppData.iFriendSort == 0)
        {
			iViewMode = 1;
			getListData();

            actionBar.setDisplayHomeAsUpEnabled(true);
		}
        else
        {
	        Intent intent = new Intent(mainActivity, ObvoRa_View.class);

	        if (intent != null)
	        {
	        	// The record travels as its JSON text under the "ObvoRa" extra.
	        	intent.putExtra("ObvoRa", listAdapter.getItem(position).jsonObj.toString());
	            startActivity(intent);
	        }
	    }
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        boolean bHandled = false;

        // Row 0 is never offered for deletion; in the people list it is the current user.
        if (position > 0)
        {
	        final int iPosition = position;
	
	        AlertDialog.Builder ab = new AlertDialog.Builder(mainActivity);
	        ab.setTitle("\"" + listAdapter.getItem(iPosition).sName + "\"" + getString(R.string.system_user_del));
	        ab.setPositiveButton(R.string.choice_yes,  new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	            	// Removes the link between the current user and the tapped person, reloads the
	            	// user list, rebuilds this list and tells the phone page to update.
	            	ObvoRa_Data.httpExecSQL("Delete From FS_List Where fl_userno = " + _AppData.iDBIndex + " And fl_linkno = " + listAdapter.getItem(iPosition).sID);
	                _AppData.readUserList(true);

	                getListData();
                    _AppData.sendBroadcast("PhonePage.Receiver", "MsgType", "Update Data");
	            }
	        });
	        ab.setNegativeButton(R.string.choice_no, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	            }
	        });
	        ab.show(); 

	    	// Returning true consumes the long press so no click follows it.
	    	bHandled = true;
        }

    	return bHandled;
    }
    
    /**
     * For each row, counts that person's content records with one query per row, writes "label :
     * count" into sInfo, then redraws the visible rows.
     */
    public void getListStatus()
    {
        if (mainActivity != null)
        {
            mainActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                	JSONArray jArray;
                	String sWhere;
                	int iAllCount, iLength;
                	
                    iAllCount = listAdapter.getCount();
                    
                    for (int i = 0; i < iAllCount; i++)
                    {				    	
				    	sWhere       = " Where fd_userno = " + listAdapter.getItem(i).sID;
				    	jArray       = _AppData.ReadContentData(sWhere);

				    	iLength = 0;
				        if (jArray != null)
				        	iLength = jArray.length();

			    		listAdapter.getItem(i).sInfo = getString(R.string.phone_page) + " : " + String.valueOf(iLength);
                    }
                    
                    listView.invalidateViews();
                }
            });
        }
    }

    /**
     * Row 0 is always the current user, with a default name when none is set; an empty story group
     * admits every entry, otherwise only matching groups. Any exception ends the loop, keeping the
     * rows added so far.
     */
    public void readFriendList()
    {
		JSONObject jsonUser;
		String sGroup;

        ArrayList<ListData> dataArray = new ArrayList<ListData>();
		dataArray.add(new ListData(String.valueOf(_AppData.iDBIndex), _AppData.sPhoneNumber, (_AppData.isNull(_AppData.sPhoneName).equals("") ? getString(R.string.phone_me) : _AppData.sPhoneName), _AppData.sPhoneStatus, "", "", _AppData.sPhonePicture, null));

    	try
    	{
	        if (_AppData.jUserList != null)
	        {
	            int iCount = _AppData.jUserList.length();
	            for (int i = 0; i < iCount; i++)
	            {
	                jsonUser = _AppData.jUserList.getJSONObject(i);
	                sGroup   = jsonUser.getString("fl_group");

	                if (_AppData.sStoryGroup.equals("") || _AppData.sStoryGroup.equals(sGroup))
	                    dataArray.add(new ListData(jsonUser.getString("fb_no"), jsonUser.getString("fb_phone"), jsonUser.getString("fb_name"), jsonUser.getString("fb_status"), sGroup, "", jsonUser.getString("fb_picture"), null));
	            }
	        }
    	}
    	catch (Exception e) {}

		listAdapter = new ListAdapter(context, (iViewMode == 0) ? R.layout.phonepage_list : R.layout.storypage_item, dataArray);
        if (listAdapter != null)
        	listView.setAdapter(listAdapter);

        // Counts are filled in after the adapter is set, then the views are redrawn.
        getListStatus();
    }

    /**
     * Lists sViewNo's records newest first; every row carries the same person fields plus its own
     * record, and a null result gives an empty list.
     */
    public void readPersonalList()
    {
	    JSONArray jArray;
	    String sWhere;

    	try
    	{
	    	sWhere  = " Where fd_userno = " + sViewNo + " Order by fd_date DESC";
	    	jArray  = _AppData.ReadContentData(sWhere);

	        	ArrayList<ListData> dataArray = new ArrayList<ListData>();

	        	int iLength = (jArray != null) ? jArray.length() : 0;
		    	for (int i = 0; i < iLength; i++)
		    		dataArray.add(new ListData(sViewNo, sViewPhone, sViewName, sViewStatus, sViewGroup, sViewInfo, sViewPicture, jArray.getJSONObject(i)));

		        listAdapter = new ListAdapter(context, (iViewMode == 0) ? R.layout.phonepage_list : R.layout.storypage_item, dataArray);
                if (listAdapter != null)
                	listView.setAdapter(listAdapter);
    	}
    	catch (JSONException je) {}
    }

    /**
     * Does nothing before onCreateView has set mainActivity; otherwise clears the image loader's
     * disk cache on every reload, then builds the list for the current mode.
     */
    public void getListData()
    {
        if (mainActivity != null)
        {
            mainActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                	_AppData.imgLoader.clearDiskCache();

    				if (iViewMode == 0)
    				    readFriendList();
    				else if (iViewMode == 1)
    				    readPersonalList();
                }
            });
        }
    }
}
