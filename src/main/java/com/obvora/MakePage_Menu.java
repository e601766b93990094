/*
 * A slide-in menu for the page editor whose rows toggle the page's security setting, open the
 * background, template and load screens, or, after a yes/no dialog, reset or save the page. The
 * menu texts are read from resources into sGroup when the view is created, and getListData then
 * builds the rows in a fixed order that onItemClick, alertDialogProc and updateOpenType address by
 * index. The security row mirrors _AppData.sSecurity, which these methods share with the rest of
 * the app through the application object. The fragment reports page changes as "MakePage.Receiver"
 * broadcasts and listens on "MakePageMenu.Receiver" to redraw the security row.
 */
package com.obvora;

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
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvora.activity.MakePage_Load;
import com.obvora.activity.Make_Background;
import com.obvora.activity.Make_Template;
import com.obvora.common.ObvoRa_Data;

import java.util.ArrayList;

public class MakePage_Menu extends Fragment implements AdapterView.OnItemClickListener 
{
	private	View		rootView;
	private	Context		context;
	private	ListView	listView;
	private	ListAdapter	listAdapter;
    private FragmentActivity mainActivity;
    private ObvoRa_Data _AppData;
	
    /**
     * Resource ids of the menu texts; their order fixes sGroup's indices, so sGroup[1] and
     * sGroup[2] are the two labels the security row switches between.
     */
    private int[] iGroup = {
    		R.string.make_menu01,
    		R.string.make_menu02,
    		R.string.make_menu03,
    		R.string.make_menu04,
    		R.string.make_menu05,
    		R.string.make_menu06,
    		R.string.make_menu07,
    		R.string.make_menu08,
    		R.string.make_menu09,
    		R.string.make_menu10,
    		R.string.make_menu11
    };
    /**
     * Filled in onCreateView, so the list builders and the receiver rely on view creation having
     * run first.
     */
    private	String[] sGroup; 
    
	/**
	 * Only the "Open Type Change" message is handled, and it just redraws the security row through
	 * updateOpenType.
	 */
	private	BroadcastReceiver   makePageMenuReceiver = new BroadcastReceiver()	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null)
			{
				String sMsgType = intent.getStringExtra("MsgType");
				if (_AppData.isNull(sMsgType).equals("Open Type Change"))
				{
					updateOpenType();
				}
			}
		}
	};
	
	/**
	 * The dialog's action depends on iProc: on "yes", 1 drops the page contents and sets the
	 * security row to sGroup[2], 3 closes the menu and asks the page to save, and 99 clears the
	 * background; on "no", only 2 closes the menu. Other codes do nothing on either button.
	 */
	public void alertDialogProc(String sTitle, final int iProc) {
		AlertDialog.Builder ab = new AlertDialog.Builder(mainActivity);
		
		ab.setTitle(sTitle);
		ab.setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (iProc == 1)
				{
					_AppData.pContents	 = null;
					_AppData.sSecurity = sGroup[2];
					
					// Index 1 is the security row in getListData's order, so its icon and title
					// are brought back in line with the new sSecurity.
					listAdapter.getItem(1).iconRes = R.drawable.secure_on;
					listAdapter.getItem(1).sTitle = _AppData.sSecurity;
					listAdapter.notifyDataSetChanged();
					_AppData.sendBroadcast("MakePage.Receiver", "MsgType", "Refresh Screen");
				}
				else if (iProc == 3)
				{
					((ObvoRa) mainActivity).closeMenuFrame();
					_AppData.sendBroadcast("MakePage.Receiver", "MsgType", "Save Data");
				}
				else if (iProc == 99)
				{	// 백그라운드 삭제
					// The long click on row 3 is what sends code 99; blanking the background and
					// then broadcasting "Refresh Screen" lets the page redraw without it.
					_AppData.pContents.sBackground = "";
					((ObvoRa) mainActivity).closeMenuFrame();
					_AppData.sendBroadcast("MakePage.Receiver", "MsgType", "Refresh Screen");
				}
			}
		});
		ab.setNegativeButton(R.string.choice_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (iProc == 2)
				{	// close버튼 눌렀을경우 메뉴창을 닫아준다.
					((ObvoRa) mainActivity).closeMenuFrame();
				}
			}
		});
		ab.show();
	}

	/**
	 * Builds the rows on the UI thread because it sets the ListView's adapter. Row positions here
	 * are the ones onItemClick switches on: 1 security, 3 background, 4 template, 6 new page, 7
	 * and 9 load screens, 8 save.
	 */
	public void getListData() {
		if (mainActivity != null)
		{
			mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The security row shows sGroup[1] with not_secure_on only when sSecurity equals
				// sGroup[1]; any other value shows sGroup[2] with secure_on.
				boolean bSecurity = _AppData.isNull(_AppData.sSecurity).equals(sGroup[1]);
				ArrayList<ListData>	arrayList = new ArrayList<ListData>();

				// Icon 0 marks a text-only row that getView draws small with its end characters
				// cut; rows 0, 2 and 5 are built this way and onItemClick gives them no action.
				arrayList.add(new ListData(sGroup[0], 0));
				arrayList.add(new ListData(bSecurity ? sGroup[1] : sGroup[2], bSecurity ? R.drawable.not_secure_on : R.drawable.secure_on));
				arrayList.add(new ListData(sGroup[3], 0));
				arrayList.add(new ListData(sGroup[4], R.drawable.picture_on));
				arrayList.add(new ListData(sGroup[5], R.drawable.today_on));
				arrayList.add(new ListData(sGroup[6], 0));
				arrayList.add(new ListData(sGroup[7], R.drawable.list_on));
				arrayList.add(new ListData(sGroup[8], R.drawable.open_on));
				arrayList.add(new ListData(sGroup[9], R.drawable.save_on));
				arrayList.add(new ListData(sGroup[10], R.drawable.discard_on));
				// A fresh adapter replaces any earlier one, so later edits through getItem reach
				// only the rows built by the latest call.
				listAdapter = new ListAdapter(context, R.layout.menuframe_item, arrayList);
				if (listAdapter != null)
				{
					listView.setAdapter(listAdapter);
				}
				}
			});
		}
	}
	
	/**
	 * Called by the receiver; it dereferences listAdapter, so it needs getListData to have run.
	 * The row title is copied straight from sSecurity, while the icon follows the same sGroup[1]
	 * test as getListData.
	 */
	public void updateOpenType()
	{	// Message를 받으면 Lock Icon Setting
		if (_AppData.isNull(_AppData.sSecurity).equals(sGroup[1]))
		{
			listAdapter.getItem(1).iconRes = R.drawable.not_secure_on;
			listAdapter.getItem(1).sTitle = _AppData.sSecurity;
		}
		else
		{
			listAdapter.getItem(1).iconRes = R.drawable.secure_on;
			listAdapter.getItem(1).sTitle = _AppData.sSecurity;
		}
		listAdapter.notifyDataSetChanged();
	}
	
   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	final	int iLength;
    	rootView = inflater.inflate(R.layout.menuframe_list, container, false);
    	mainActivity = getActivity();
    	context = inflater.getContext();
    	_AppData = (ObvoRa_Data) mainActivity.getApplication();	// 전역변수 접근 설정.
    	// Registered on every view creation and unregistered in onDestroyView, so each
    	// registration is paired with one removal.
    	mainActivity.registerReceiver(makePageMenuReceiver, new IntentFilter("MakePageMenu.Receiver"));	// 리시버를 등록한다.
    	
    	iLength = iGroup.length;
    	sGroup = new String[iLength];
    	for (int i=0; i<iLength; i++)
    	{
    		sGroup[i] = getString(iGroup[i]);
    	}
    	
      	// 리스트뷰 초기화
    	listView = (ListView) rootView.findViewById(R.id.listView);		// 리스트 뷰 생성
    	listView.setOnItemClickListener(this);							// 아이템 클릭 이벤트 설정
    	listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()	{	// 아이템 롱클릭 이벤트 설정
    		@Override
    		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)	{							
    			boolean bFlag = false;
    			
    			// Only row 3 reacts to a long press; returning true there marks the press as
    			// consumed.
    			if (position == 3)	{
                	alertDialogProc(getString(R.string.system_remove_back), 99);
   					bFlag = true;
    			}
    			return bFlag;
    		}
    	});
    	
		final ImageView imgAD = (ImageView) rootView.findViewById(R.id.imgAD);
		final LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.lLayout);
		// The container's width is only known after layout, so the image is sized here: its height
		// is three quarters of the width, computed as width*3/4 in integer math, so a 480 px wide
		// layout gives 360 px. The listener removes itself so this runs once.
		linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
		    @Override
		    public void onGlobalLayout()
		    {
			    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgAD.getLayoutParams();
			    params.height = linearLayout.getWidth() * 3/4;
			    imgAD.setLayoutParams(params);
			    _AppData.imgLoader.displayImage("http://media.example/img/about.jpg", imgAD);
			    
			    // 기존 리스너 해제
				linearLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    }
		});
		
		return rootView;
    }
   
   @Override
	public void onDestroyView() {
		super.onDestroyView();
		mainActivity.unregisterReceiver(makePageMenuReceiver);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list is built here rather than in onCreateView's caller chain because it needs
		// listView and sGroup, both set in onCreateView.
		getListData();
	}

	/**
	 * Rows that open another screen or a dialog set bFlag so the menu closes afterwards; the
	 * security toggle leaves bFlag false and keeps the menu open. For rows 6 and 8 the menu closes
	 * while the confirmation dialog is still showing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		boolean bFlag = false;
		
		switch(position)	{
		case 1:
			// Security
			if (_AppData.isNull(_AppData.sSecurity).equals(sGroup[1]))
			{
				_AppData.sSecurity = sGroup[2];
				listAdapter.getItem(position).iconRes = R.drawable.secure_on;
				listAdapter.getItem(position).sTitle = _AppData.sSecurity;
			}
			else
			{
				_AppData.sSecurity = sGroup[1];
				listAdapter.getItem(position).iconRes = R.drawable.not_secure_on;
				listAdapter.getItem(position).sTitle = _AppData.sSecurity;
			}
			listAdapter.notifyDataSetChanged();
			break;
		case 3:
		  	// 백그라운드 설정
			bFlag = true;
			if (mainActivity != null)	{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(mainActivity, Make_Background.class);		   					
						if (intent != null)
						{
							startActivity(intent);
						}
					}
				});
			}
			break;
		case 4:
			// 템플릿 선택
			bFlag = true;
			if (mainActivity != null)	{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(mainActivity, Make_Template.class);		   					
						if (intent != null)
						{
							// The template screen gets Type 1 and row 7's load screen gets Type 2,
							// while row 9 opens the same load screen with no Type extra.
							intent.putExtra("Type", 1);
							startActivity(intent);
						}
					}
				});
			}
			break;
		case 6:
			// New Page
			bFlag = true;
			alertDialogProc(getString(R.string.system_new_page), 1);
			break;
		case 7:
			bFlag = true;
			if (mainActivity != null)	{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(mainActivity, MakePage_Load.class);		   					
						if (intent != null)
						{
							intent.putExtra("Type", 2);
							startActivity(intent);
						}
					}
				});
			}
			break;
		case 8:
			// Save Data
			bFlag = true;
			alertDialogProc(getString(R.string.system_save_data), 3);
			break;
		case 9:
			bFlag = true;
			if (mainActivity != null)	{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(mainActivity, MakePage_Load.class);		   					
						if (intent != null)
						{
							startActivity(intent);
						}
					}
				});
			}
			break;
		default:
			break;
		}
		if (bFlag)	{
			((ObvoRa) mainActivity).closeMenuFrame();
		}
	}
	
	/**
	 * The row count is taken once in the constructor, so rows are changed only in place through
	 * getItem and redrawn with notifyDataSetChanged.
	 */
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
			// Row views are recycled through the ListHolder stored as the view's tag, so both
			// branches below set visibility and text size to undo whatever a previous row left.
			listData = getItem(position);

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
			if (listData.iconRes == 0)
			{	// 아이콘이 없는 항목은 양끝 문자를 떼어낸 작은 글씨로 표시
				listHolder.imgView.setVisibility(View.GONE);
				listHolder.sTitle.setTextSize(10);
				// A five-character title, for example, is shown as its middle three characters.
				listHolder.sTitle.setText(listData.sTitle.substring(1, listData.sTitle.length()-1));
			}
			else
			{
				listHolder.imgView.setVisibility(View.VISIBLE);
				listHolder.sTitle.setTextSize(13);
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

	/**
	 * Mutable row model; onItemClick, alertDialogProc and updateOpenType change its fields
	 * directly.
	 */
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
