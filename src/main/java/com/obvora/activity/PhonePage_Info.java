/*
 * Shows a user's name and phone from the launching Intent. When a DB extra is present, it also
 * loads the user's picture and lists the story groups. Tapping a group sets sGroup and rebuilds
 * the list so only the chosen group shows the highlighted icon. The add button asks for
 * confirmation, then checks FS_List for a row linking the current account to this user. When none
 * exists, it inserts one carrying sGroup. In that case it reloads the user list and broadcasts
 * refreshes to the phone and story pages. After Yes, the activity closes through onBackPressed
 * whether or not a row was inserted.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;

import java.util.ArrayList;

import org.json.JSONArray;

public class PhonePage_Info extends SherlockFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ObvoRa_Data _AppData;
	
	/**
	 * sGroup is "" for the all-data choice. displayListGroup reads it to pick highlighted rows,
	 * and the insert stores it as fl_group.
	 */
	private String	sGroup,
					sName,
					sPhone,
					sDB;
	
	private LinearLayout 	lLayout1,
							lLayout2,
							lLayout3;
	private ImageView	 	imgPicture;
	private TextView 		txtName,
							txtPhone;
	
	private ListView 	listView;
	private ListAdapter	listAdapter;
	
	/**
	 * The whole list is rebuilt from _AppData.sStoryGroupArray on each call, inside runOnUiThread,
	 * so the selection icons always reflect the current sGroup.
	 */
	private void displayListGroup() {
		runOnUiThread(new Runnable() {
			public void run() {
				final int iCount = _AppData.sStoryGroupArray.size();
				
				String[] sGroupArray = _AppData.sStoryGroupArray.toArray(new String[iCount]);
				ArrayList<ListData> arrayList = new ArrayList<ListData>();
				int iIcon = 0;
				for (int i = 0; i < iCount; i++) {
					// With no group chosen, the first entry is highlighted. Any other entry is
					// highlighted only when its trimmed name equals sGroup, so a name with spaces
					// around it still matches.
					if (i == 0 && sGroup.equals("")) {
						iIcon = R.drawable.person2_on;
					} else {
						iIcon = sGroup.equals(sGroupArray[i].trim()) ? R.drawable.person2_on : R.drawable.person2;				
					}
					arrayList.add(new ListData(iIcon, sGroupArray[i].trim()));
				}
				listAdapter = new ListAdapter(PhonePage_Info.this, R.layout.menuframe_item, arrayList);
				
				if (listAdapter != null) {
					listView.setAdapter(listAdapter);
				}
			}
		});
	}
	
	
	/**
	 * sTitle is only the dialog title. The Yes handler works from sDB, sGroup and
	 * _AppData.iDBIndex, and No just dismisses the dialog.
	 */
	public void alertDialogProc(final String sTitle) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(sTitle);
		
		ab.setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// A link for this account and user is looked up first. Any matching row makes
					// the handler leave at once, so the same link is not inserted twice.
					JSONArray	jsonArray = _AppData.httpQuerySQL("Select * From FS_List Where fl_userno = " + _AppData.iDBIndex + " And fl_linkno = " + sDB);
					if (jsonArray != null) {
						int iCount = jsonArray.length();
						if (iCount > 0) {
							onBackPressed();
							return;
						}
					}
					
					StringBuilder sbSQL = new StringBuilder();
					sbSQL.append("Insert Into FS_List (fl_userno, fl_linkno, fl_group) ");
					sbSQL.append("Values (" + _AppData.iDBIndex + ", " + sDB + ", '");
					// Single quotes in the group are doubled to fit inside the SQL string literal.
					// For example, O'Neil is written as 'O''Neil'.
					sbSQL.append(sGroup.replace("'", "''") + "')");
					ObvoRa_Data.httpExecSQL(sbSQL.toString());
					
					// The user list is reread before the broadcasts so the receivers refresh from
					// data that includes the new row.
					_AppData.readUserList(true);
					
					_AppData.sendBroadcast("PhonePage.Receiver", "MsgType", "Update Data");
					_AppData.sendBroadcast("StoryPage.Receiver", "MsgType", "Refresh Screen");
				} catch (Exception e) { }
				
				onBackPressed();
			}
		});
		
		ab.setNegativeButton(R.string.choice_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		
		ab.show();
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
		}
		// Home closes the screen, and every item is then passed on to the superclass, whose result
		// is returned.
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		setContentView(R.layout.phonepage_info);
		_AppData = (ObvoRa_Data)getApplication();
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.user_info));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		imgPicture = (ImageView)findViewById(R.id.imgPicture);
		
		txtName = (TextView)findViewById(R.id.txtName);
		txtPhone = (TextView)findViewById(R.id.txtPhone);

		lLayout1 = (LinearLayout)findViewById(R.id.lLayout1);
		// Only lLayout1 is visible at first. When a DB value is present, lLayout2 and lLayout3
		// replace it, and the list and add button are enabled.
		lLayout1.setVisibility(View.VISIBLE);

		lLayout2 = (LinearLayout)findViewById(R.id.lLayout2);
		lLayout2.setVisibility(View.GONE);

		lLayout3 = (LinearLayout)findViewById(R.id.lLayout3);
		lLayout3.setVisibility(View.GONE);
		
		Button btnAdd = (Button)findViewById(R.id.btnAdd);
		btnAdd.setVisibility(View.GONE);
		btnAdd.setOnClickListener(this);

		sGroup = "";
		sName = "";
		sPhone = "";
		sDB = "";
		
		Intent intent = getIntent();
		if (intent != null) {
			sDB = intent.getStringExtra("DB");
			sPhone = intent.getStringExtra("Phone");
			sName = intent.getStringExtra("Name");
			txtName.setText(sName);
			txtPhone.setText(sPhone);
			
			// Without a DB value, the screen stops after showing name and phone, so listView stays
			// unset and the add button stays hidden.
			if (_AppData.isNull(sDB).equals("")) {
				return;
			}
			
			// Display Image...
			String sFolder = String.valueOf((Long.parseLong(sDB) / 1024 + 1) * 1024);
			
			// The picture path combines the folder, the DB value and the phone number under the
			// system URL.
			String sFilePath = ObvoRa_Data.sSystemURL + "/android/image/user/" + sFolder + "/" + sDB + "/" + sPhone + ".jpg";
			_AppData.imgLoader.displayImage(sFilePath, imgPicture);
			
			lLayout1.setVisibility(View.GONE);
			lLayout2.setVisibility(View.VISIBLE);
			lLayout3.setVisibility(View.VISIBLE);
			
			// List Setting...
			listView = (ListView)findViewById(R.id.listView);
			listView.setOnItemClickListener(this);
			btnAdd.setVisibility(View.VISIBLE);
			
			displayListGroup();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnAdd:
				alertDialogProc("\"" + sName + "\"" + getString(R.string.system_user_add));
				break;
			default:
				break;
		}
	}
	
	
	// ListView Setting...
	private class ListData {
		int		iIcon;
		String	sTitle;
		
		ListData(int _icon, String _title) {
			iIcon = _icon;
			sTitle = _title;
		}
	}
	
	private class ListHolder {
		public TextView 	sTitle,
							sInfo;
		public ImageView	imgView;
	}
	
	/**
	 * listHolder and listData are scratch fields rewritten on every getView call.
	 */
	private class ListAdapter extends BaseAdapter {
		Context					context;
		int						layoutId;
		ArrayList<ListData>		dataArray;
		LayoutInflater			inflater;
		ListHolder				listHolder;
		ListData				listData;
		
		int	iArraySize;
		
		ListAdapter(Context _context, int _layoutId, ArrayList<ListData> _dataArray) {
			context = _context;
			layoutId = _layoutId;
			dataArray = _dataArray;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			iArraySize = 0;
			if (dataArray != null) {
				iArraySize = dataArray.size();
			}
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
			return dataArray == null ? null : dataArray.get(position);
		}
		
		/**
		 * Inflates with a null parent, so layout parameters from the row's XML root are not
		 * applied.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			listData = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);
				
				listHolder = new ListHolder();
				listHolder.imgView = (ImageView)convertView.findViewById(R.id.imgView);
				listHolder.sTitle = (TextView)convertView.findViewById(R.id.txtMenu);
				listHolder.sInfo = (TextView)convertView.findViewById(R.id.txtInfo);
				
				convertView.setTag(listHolder);
			} else {
				listHolder = (ListHolder)convertView.getTag();
			}
			
			// An empty title hides the icon and title. Otherwise the row shows the icon chosen in
			// displayListGroup and the title.
			if (_AppData.isNull(listData.sTitle).equals("")) {
				listHolder.imgView.setVisibility(View.GONE);
				listHolder.sTitle.setVisibility(View.GONE);
			} else {
				listHolder.imgView.setVisibility(View.VISIBLE);
				listHolder.sTitle.setVisibility(View.VISIBLE);
				listHolder.imgView.setImageResource(listData.iIcon);
				listHolder.sTitle.setText(listData.sTitle);
				// Only row 0 shows a count, the number of entries in _AppData.jUserList followed
				// by a fixed suffix. Other rows clear the text because recycled views may still
				// carry it.
				if (position == 0 && _AppData.jUserList != null) {
					listHolder.sInfo.setText(_AppData.jUserList.length() + " 명");
				} else listHolder.sInfo.setText("");
			}
			
			return convertView;
		}
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long rowid) {
		// The label that matches R.string.all_data is stored as "", so the first row is
		// highlighted again and an insert stores an empty group.
		sGroup = _AppData.isNull(listAdapter.getItem(position).sTitle);
		if (sGroup.equals(getString(R.string.all_data))) {
			sGroup = "";
		}
		
		displayListGroup();
	}
}
