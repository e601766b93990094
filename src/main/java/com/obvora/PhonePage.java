/*
 * Lists the device's contact phone numbers together with the matching server user data.
 * readPhoneList reads the contacts provider, normalises each number, asks the application object
 * to load matching users and the friend list, and stores two JSON lists in preferences: phone with
 * name, and phone with user number, status and group. getListData loads those lists into arrays
 * cached on the application object, joins each number to its name and binds a ListAdapter on the
 * UI thread. A receiver registered in onCreateView and unregistered in onDestroyView triggers
 * redraws or full rebuilds. Tapping a row opens PhonePage_Info with that row's user number, phone
 * and name.
 */
package com.obvora;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvora.activity.PhonePage_Info;
import com.obvora.common.ObvoRa_Data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonePage extends Fragment implements AdapterView.OnItemClickListener {
	private FragmentActivity mainActivity;
	private View rootView;
	Context context;
	ListView listView;
	/**
	 * Rebuilt on every getListData call; onItemClick reads rows from the current instance.
	 */
	ListAdapter listAdapter;
	ContentResolver contentResolver;
	ObvoRa_Data _AppData;

	/**
	 * Builds both stored lists from the address book: each contact phone in the app's format with its name, and
	 * the server's user with that phone (index and status) and my group for that user when they are my friend.
	 */
	private void readPhoneList() {
		JSONArray jNumberList = new JSONArray(), jNameList = new JSONArray();
		String sArray = "";

		// Both lists are reset each time so that index i in phoneList and nameList refers to the
		// same cursor row.
		_AppData.phoneList = new ArrayList<String>();
		_AppData.nameList = new ArrayList<String>();
		// The query yields one row per phone number, so a contact with two numbers produces two
		// entries with the same name.
		Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String sPhone = _AppData.convertPhoneNumber(cursor.getString(0));
				_AppData.phoneList.add(sPhone);
				_AppData.nameList.add(cursor.getString(1));
				// Builds a quoted, comma-separated string with single quotes doubled, e.g. numbers
				// a and b'c give 'a','b''c'.
				sArray += (sArray.equals("") ? "'" : ",'") + sPhone.replace("'", "''") + "'";
			}
			cursor.close();
		}
		// The matching-user lookup runs only when the address book produced at least one number.
		if (!sArray.equals("")) _AppData.readArrayUserList(true, sArray);
		_AppData.readUserList(false);

		try {
			for (int i = 0; i < _AppData.phoneList.size(); i++) {
				String sPhone = _AppData.phoneList.get(i), sDB = "", sStatus = "", sGroup = "";
				// Scans every server user; if several share the phone, the last match wins, and
				// with no server data sDB and sStatus stay empty.
				for (int j = 0; _AppData.jAllUserList != null && j < _AppData.jAllUserList.length(); j++) {
					JSONObject jUser = _AppData.jAllUserList.getJSONObject(j);
					if (sPhone.equals(jUser.getString("fb_phone"))) {
						sDB = jUser.getString("fb_no");
						sStatus = jUser.getString("fb_status");
					}
				}
				// The group is taken from the friend row whose fb_no equals the user number found
				// above.
				for (int j = 0; _AppData.jUserList != null && j < _AppData.jUserList.length(); j++)
					if (sDB.equals(_AppData.jUserList.getJSONObject(j).getString("fb_no")))
						sGroup = _AppData.jUserList.getJSONObject(j).getString("fl_group");
				jNameList.put(new JSONObject().put("fc_phone", sPhone).put("fc_name", _AppData.nameList.get(i)));
				jNumberList.put(new JSONObject().put("fc_phone", sPhone).put("fc_fs_db", sDB).put("fc_status", sStatus).put("fc_group", sGroup).put("fc_info", ""));
			}
		} catch (JSONException e) {}
		// Both lists are written even if the loop ended early on a JSON error, holding whatever
		// entries were built up to that point.
		_AppData.setAppData("Phone Name List", jNameList.toString());
		_AppData.setAppData("Phone Number List", jNumberList.toString());
	}

	/**
	 * bFlag true re-reads both lists from preferences; false reuses the cached arrays once loaded.
	 * With the default "[{}]", the one entry has no fc_phone, getString throws, and the list comes
	 * out empty. Lists not stored yet (first start, or deleted by "Update Data") are first built from the
	 * address book.
	 */
	public void getListData(final boolean bFlag) {
		if (mainActivity!=null) {
		// The whole body, including readPhoneList when it is needed, runs on the UI thread, so the
		// adapter can be bound directly at the end.
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				String sPhone, sName;
				int iTotalCount = 0;
				ArrayList<ListData> dataArray = new ArrayList<ListData>();

				try {
					if (_AppData.getAppData("Phone Number List").equals("")) readPhoneList();
					if (_AppData.jPhoneNumberList==null) {
						_AppData.jPhoneNumberList = new JSONArray(_AppData.getPreferences("Phone Number List", "[{}]"));
						_AppData.jPhoneNameList = new JSONArray(_AppData.getPreferences("Phone Name List", "[{}]"));
					}
					if (bFlag) {
						_AppData.jPhoneNumberList = new JSONArray(_AppData.getPreferences("Phone Number List", "[{}]"));
						_AppData.jPhoneNameList = new JSONArray(_AppData.getPreferences("Phone Name List", "[{}]"));
					}
					if (_AppData.jPhoneNumberList != null) {
						iTotalCount = _AppData.jPhoneNumberList.length();
						for (int i = 0; i < iTotalCount; i++) {
							JSONObject json_data = _AppData.jPhoneNumberList.getJSONObject(i);
							sPhone = json_data.getString("fc_phone");
							// Entries with an empty phone show "Empty"; otherwise the name array
							// is scanned in order, the first match wins, and a fixed text is shown
							// when none matches.
							if (!sPhone.equals("")) {
								sName = "Can't find the name!";
								for (int j = 0; j < _AppData.jPhoneNameList.length(); j++) {
									// The inner try means a malformed name entry skips only itself
									// rather than ending the whole list.
									try {
										JSONObject json_dataName = _AppData.jPhoneNameList.getJSONObject(j);
										// sPhone is reused as scratch here; the row itself takes
										// fc_phone again from json_data.
										sPhone = json_dataName.getString("fc_phone");
										if (sPhone.equals(json_data.getString("fc_phone"))) {
											sName = json_dataName.getString("fc_name");
											break;
										}
								    } catch (JSONException e) {}
								}
							} else
								sName = "Empty";
							// A number entry missing any of these keys throws and ends the loop,
							// leaving only the rows added before it.
							dataArray.add(new ListData(json_data.getString("fc_fs_db"), json_data.getString("fc_phone"), sName, json_data.getString("fc_status"), json_data.getString("fc_group"), json_data.getString("fc_info")));
						}
					}
				} catch (JSONException e) {}

				listAdapter = new ListAdapter(context, R.layout.phonepagelist_item, dataArray);
		       	if (listView!=null && listAdapter!=null) listView.setAdapter(listAdapter);
			}
		});
		}
	}
	
	/**
	 * "Refresh Screen" redraws from the cached arrays and updates the ObvoRa title. "Update
	 * Data" deletes both stored lists first and then forces a re-read.
	 */
	private BroadcastReceiver phonePageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String sMsgType = intent.getStringExtra("MsgType");
				// isNull lets a missing MsgType extra fall through both comparisons without
				// throwing.
				if (_AppData.isNull(sMsgType).equals("Refresh Screen")) {
					getListData(false);
					((ObvoRa) mainActivity).updateTitle();
				} else if (_AppData.isNull(sMsgType).equals("Update Data")) {
					_AppData.deletePreferences("Phone Number List");
					_AppData.deletePreferences("Phone Name List");
					getListData(true);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.phonepage, container, false);
		mainActivity = getActivity();
		// Keeps the soft keyboard hidden when the page is shown.
		mainActivity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		context = inflater.getContext();
		contentResolver = context.getContentResolver();
		// Listens for broadcasts with the action "PhonePage.Receiver"; this registration is paired
		// with the unregister in onDestroyView.
		mainActivity.registerReceiver(phonePageReceiver, new IntentFilter("PhonePage.Receiver"));

		_AppData = (ObvoRa_Data) mainActivity.getApplication();
		listView = (ListView) rootView.findViewById(R.id.phoneList);
		listView.setOnItemClickListener(this);
		
        return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The first load passes false, so already cached arrays are reused instead of being parsed
		// again.
		getListData(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mainActivity.unregisterReceiver(phonePageReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(mainActivity, PhonePage_Info.class);
		if (intent != null) {
			intent.putExtra("DB", listAdapter.getItem(position).sDB);
			intent.putExtra("Phone", listAdapter.getItem(position).sPhone);
			intent.putExtra("Name", listAdapter.getItem(position).sName);
			startActivity(intent);
		}
	}
	
	// ---------- List Data ----------
	class ListData {
		String sDB, sPhone, sName, sStatus, sGroup, sInfo;
		
		ListData(String sDB, String sPhone, String sName, String sStatus, String sGroup, String sInfo) {
			this.sDB = sDB;
			this.sPhone = sPhone;
			this.sName = sName;
			this.sStatus = sStatus;
			this.sGroup = sGroup;
			this.sInfo = sInfo;
		}
	}
	
	class ListAdapter extends BaseAdapter {
		/**
		 * Translucent alternating row backgrounds chosen by position parity: even rows use the
		 * first colour, odd rows the second.
		 */
		final int[] colors = new int[] { 0x40FFFFFF, 0x40F0F0F0 };
		String sRootPath, sFilePath, sFolder;
		int layoutId, iArraySize;
		Context context;
		LayoutInflater inflater;
		ListHolder listHolder;
		ArrayList<ListData> arrayData;
		ListData listData;

		ListAdapter(Context _context, int _layoutId, ArrayList<ListData> _dataArray){
			context = _context;
			layoutId = _layoutId;
			arrayData = _dataArray;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			iArraySize = 0;
			if (arrayData!=null) iArraySize = arrayData.size();

    		// Base URL that each row's image path is appended to.
    		sRootPath = ObvoRa_Data.sSystemURL+"/android/image/user/";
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
			return arrayData == null ? null : arrayData.get(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Kept in a field that is overwritten on every getView call.
			listData = getItem(position);
			
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, parent, false);
	    		listHolder = new ListHolder();
				listHolder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
				listHolder.sName = (TextView) convertView.findViewById(R.id.txtName);
				listHolder.sStatus = (TextView) convertView.findViewById(R.id.txtStatus);
				listHolder.sGroup = (TextView) convertView.findViewById(R.id.txtGroup);
				listHolder.sInfo = (TextView) convertView.findViewById(R.id.txtInfo);
				listHolder.imgFS = (ImageView) convertView.findViewById(R.id.imgFS);
				convertView.setTag(listHolder);
			} else
				listHolder = (ListHolder) convertView.getTag();

			listHolder.sName.setText(listData.sName);
            listHolder.sStatus.setText(listData.sStatus);
            listHolder.sGroup.setText(listData.sGroup);
            listHolder.sInfo.setText(listData.sInfo);
			// Rows with a server user number show the marker icon and a remote photo; the others
			// hide the marker and show a default drawable.
			if (!_AppData.isNull(listData.sDB).equals("")) {
				listHolder.imgFS.setVisibility(View.VISIBLE);
				// images are stored in folders of 1024 ids each
				sFolder = String.valueOf(((Long.valueOf(listData.sDB)/1024)+1)*1024);
				// The full path is root/folder/user number/phone.jpg.
				sFilePath = sRootPath+sFolder+"/"+listData.sDB+"/"+listData.sPhone+".jpg"; 
				_AppData.imgLoader.displayImage(sFilePath, listHolder.imgView);
	    	} else {
	    		listHolder.imgFS.setVisibility(View.GONE);
	    		listHolder.imgView.setImageResource(R.drawable.person1_on);
	    	}
            convertView.setBackgroundColor(colors[position % colors.length]);
			return convertView;
		}
	}
	
	private class ListHolder {
		public ImageView imgFS, imgView;
		public TextView sName, sStatus, sGroup, sInfo;
	}
}
