/*
 * Lists the current user's saved pages, newest first, and lets the user load or delete one after a
 * yes/no dialog. onCreate wires the views, hides the load or delete button according to the "Type"
 * extra, and fills the list through getListData. Tapping a row stores its position in iCurrent and
 * shows that page's saved screen image. Load and delete both take the record at iCurrent from the
 * adapter, update fields on the shared ObvoRa_Data application object and close the activity. Load
 * also rebuilds pContents and broadcasts "Load Screen" to "MakePage.Receiver", while leaving by
 * back broadcasts "Refresh Screen".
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
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;
import com.obvora.common.PageContents;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakePage_Load extends SherlockFragmentActivity implements 
	View.OnClickListener, AdapterView.OnItemClickListener
{
	private ObvoRa_Data _AppData;
	private ListView listFile;
	private ImageView imgView;
	private LinearLayout lLayout;
	private Context context = null;
	private ListAdapter listAdapter;
	private int iViewWidth, iViewHeight;
	private ImageView btnDelete, btnLoad;
	
	/**
	 * Row chosen in the list, or INVALID_POSITION while nothing is selected; load and delete do nothing then.
	 */
	private int iCurrent;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home arrow goes through onBackPressed, so it sends the same "Refresh Screen"
				// broadcast as the hardware back key.
				onBackPressed();
				break;
    		default:
    			break;
    	}		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _intent){
		super.onActivityResult(_requestCode, _resultCode, _intent);		
	}    
	
	@Override
	public void onConfigurationChanged(Configuration _config) {
		super.onConfigurationChanged(_config);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    	
    	setContentView(R.layout.makepage_load);
    	// The application object holds the state shared with the other MakePage screens: user
    	// index, template fields and the loaded pContents.
    	_AppData = (ObvoRa_Data)getApplication();
    	
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.make_menu09));
        actionBar.setDisplayHomeAsUpEnabled(true);
    
        
        
        // This context is later handed to the adapter and to PageContents when loading or
        // deleting.
        context = getLayoutInflater().getContext();
        
        lLayout = (LinearLayout)findViewById(R.id.lLayout);
        lLayout.setOnClickListener(this);
        
        ViewTreeObserver viewTO = lLayout.getViewTreeObserver(); 
        // The width is only known after the first layout pass, so the height is derived here. It
        // is the width scaled by the paper's height-to-width ratio, multiplying before dividing to
        // keep integer precision.
        viewTO.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	@SuppressWarnings("deprecation")
        	@Override
        	public void onGlobalLayout() {
        		iViewWidth = lLayout.getWidth();
        		iViewHeight = iViewWidth * ObvoRa_Data.PAPER_HEIGHT / ObvoRa_Data.PAPER_WIDTH;
        		ViewTreeObserver obs = lLayout.getViewTreeObserver(); 
        		// The listener removes itself, so the size is computed once and not on every later
        		// layout.
        		obs.removeGlobalOnLayoutListener(this);
        	}
        });
        
        imgView = (ImageView)findViewById(R.id.imgView);
        imgView.setOnClickListener(this);
        
        listFile = (ListView)findViewById(R.id.listFile);
        listFile.setOnItemClickListener(this); 
        
        btnDelete = (ImageView)findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        
        btnLoad = (ImageView)findViewById(R.id.btnLoad);
        btnLoad.setOnClickListener(this);
        
        // Nothing is selected until a row is tapped, so load and delete stay inert at first.
        iCurrent = AdapterView.INVALID_POSITION;
        
    	
        Intent _intent = getIntent();
        if (_intent != null)
        {
        	// A missing extra counts as 1, which hides Load and leaves only Delete. Type 2 hides
        	// Delete, and any other value shows both buttons.
        	int iType = _intent.getIntExtra("Type", 1);
        	
        	if (iType == 1)
        		btnLoad.setVisibility(View.GONE);
        	if (iType == 2)
        		btnDelete.setVisibility(View.GONE);
        }
        
        getListData();
    }
	
	public void getListData()
	{
		// Called from onCreate on the UI thread, so the runnable runs at once and the list is
		// filled before the first draw.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
                
				ArrayList<ListData> arrayData = new ArrayList<ListData>();
				
				// The WHERE and ORDER BY clause is built from the current user's DB index, and
				// rows come back newest date first.
				String sQuery = " Where fd_userno = " + String.valueOf(_AppData.iDBIndex) + " Order by fd_date DESC";
				
				JSONArray jsonArray = _AppData.ReadContentData(sQuery);
				
				if (jsonArray != null) 
		        {
		    		Date makeDate; String sDate, sTime;
		    		// fd_date is stored as "yyyy-MM-dd HH:mm:ss". It is split into a date line and
		    		// an hour-and-minute line for the two text views of each row.
		    		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");			
					SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat formatTime = new SimpleDateFormat("HH시 mm분");
		    		
		    		int iCount = jsonArray.length();
					// The first row that fails JSON access or date parsing ends the loop, so only
					// the rows read before it are listed.
					for (int i = 0; i < iCount; i++)
					{
						JSONObject jsonObject;
						try {
							jsonObject = jsonArray.getJSONObject(i);
							
				    		String sData = jsonObject.getString("fd_date");
	
							try {
								makeDate = sdFormat.parse(sData);
								sDate = formatDate.format(makeDate);
					    		sTime = formatTime.format(makeDate);
								
					    		arrayData.add(new ListData(sDate, sTime, jsonObject));					    		
							} catch (ParseException e) {break;}					
						} catch (JSONException e) {break;}
					}
					
					// The adapter is only created when the query returned an array. Without one no
					// rows exist, so no item click can reach listAdapter.
					listAdapter = new ListAdapter(context, R.layout.makepage_load_item, arrayData);		 		 
			        if (listAdapter != null) listFile.setAdapter(listAdapter);
				}
			}
		});
	}
	
    @Override
    public void onBackPressed() {
    	// The broadcast is sent before super.onBackPressed() closes the activity.
    	_AppData.sendBroadcast("MakePage.Receiver", "MsgType", "Refresh Screen");
		super.onBackPressed();
    }
	
	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.imgView:				
			// A tap on the preview image falls through to the Load button and opens the same
			// confirmation.
			case R.id.btnLoad:
			{
				if (iCurrent != AdapterView.INVALID_POSITION)
				{
					AlertDialog.Builder ab = new AlertDialog.Builder(this);
			    	ab.setTitle(getString(R.string.system_load_data));
			    	
			    	ab.setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			            	JSONObject jsonObject;
			            	// iCurrent is read when Yes is pressed, so it is the row selected at
			            	// that moment.
			            	jsonObject = listAdapter.getItem(iCurrent).jsonObject;
			            	
			            	try {
								JSONArray jsonArray = _AppData.readTemplateList(jsonObject.getInt("fd_tempno"));
								
								// The name is cleared first, so a failed or empty template lookup
								// does not leave the previous page's template name behind.
								_AppData.sTemplateName = "";
								if (jsonArray != null)
									_AppData.sTemplateName = jsonArray.getJSONObject(0).getString("ft_data");
								// If fd_tempno or the template lookup throws, this line is skipped
								// and sTemplate keeps its earlier value.
								_AppData.sTemplate = jsonObject.getString("fd_tempno");
							} catch (JSONException e) { }
			            	
			            	// The page is rebuilt at the app's current make size (iMakeWidth by
			            	// iMakeHeight), replacing whatever pContents held before.
			            	_AppData.pContents = PageContents.loadPageData(context,
			            			_AppData, jsonObject, _AppData.iMakeWidth, _AppData.iMakeHeight);
			            	
			            	try {
			            		// On a parse or JSON failure lCurrentTime keeps whatever
			            		// loadPageData set.
			            		_AppData.pContents.lCurrentTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(jsonObject.getString("fd_date")).getTime();
							} catch (ParseException e) { } catch (JSONException e) { }
							
							_AppData.pContents.applyOpenFlag();
							
							// The broadcast comes after pContents, its time and open flag are set,
							// so the receiver sees the loaded page.
							_AppData.sendBroadcast("MakePage.Receiver", "MsgType", "Load Screen");
			            	finish();			            	
			            }
			        });
			    	
			    	ab.setNegativeButton(R.string.choice_no, new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int whichButton) { } });
			        ab.show();					
				}
				break;
			}
			case R.id.btnDelete:
			{
				if (iCurrent != AdapterView.INVALID_POSITION)
				{
					AlertDialog.Builder ab = new AlertDialog.Builder(this);
			    	ab.setTitle(getString(R.string.system_delete_data));
			    	
			    	ab.setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			            	JSONObject jsonObject;
							// Delete also refreshes sTemplateName from the record's template
							// number before removing the page data.
							jsonObject = listAdapter.getItem(iCurrent).jsonObject;
							
							try {
								JSONArray jsonArray = _AppData.readTemplateList(jsonObject.getInt("fd_tempno"));
								
								_AppData.sTemplateName = "";
								if (jsonArray != null)
									_AppData.sTemplateName = jsonArray.getJSONObject(0).getString("ft_data");
							} catch (JSONException e) { }
							
			            	PageContents.deletePageData(context, _AppData, jsonObject);
			            	// finish() does not pass through onBackPressed, so no "Refresh Screen"
			            	// broadcast is sent from this path.
			            	finish();
			            }
			        });
			    	
			    	ab.setNegativeButton(R.string.choice_no, new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int whichButton) { } });
			        ab.show();					
				}
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> _viewGroup, View _view, int _iPosition, long _iID) {
		// The selection is stored before the image path is built, so it stands even when the date
		// or user number cannot be read.
		iCurrent = _iPosition;
		
		String sName, sFolder, sFilePath;
		JSONObject jsonObject = listAdapter.getItem(_iPosition).jsonObject;
		
		try {	
			// The file name is the fd_date instant in epoch milliseconds, parsed in the device's
			// default time zone.
			sName = String.valueOf((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(jsonObject.getString("fd_date")).getTime());
			// user images are grouped into folders of 1024 users each
			sFolder = String.valueOf((jsonObject.getLong("fd_userno") / 1024 + 1) * 1024);
			sFilePath = ObvoRa_Data.sSystemURL + "/android/image/user/" + sFolder + "/" + jsonObject.getString("fd_userno") + "/" + sName + "_Screen.jpg";
			
			// The disk cache is cleared first, so the screen image is fetched again rather than
			// taken from an earlier cached copy at the same path.
			_AppData.imgLoader.clearDiskCache();
			_AppData.setImageBitmap(imgView, sFilePath);
		} catch (ParseException e) {
		} catch (JSONException e) {
		}
	}		
	
	/**
	 * One list row: preformatted date and time strings plus the full database record used for
	 * loading, deleting and the preview path.
	 */
	private class ListData{
		ListData(String _sDate, String _sTime, JSONObject _jsonObject){
			sDate = _sDate;
			sTime = _sTime;
			jsonObject = _jsonObject;
		}
		
		String sDate, sTime;
		JSONObject jsonObject;
	}	
	
	private class ListHolder{
		public TextView txtDate, txtTime;
	};
	
	/**
	 * Row count is fixed when the adapter is built, so changes to the list afterwards are not
	 * reflected without a new adapter.
	 */
	private class ListAdapter extends BaseAdapter{
		
		final int[] colors = new int[] { 0x40FFFFFF, 0x40F0F0F0 };
		
		ListHolder listHolder;
		ListData listData;
		
		Context context;
		int layoutId;
		ArrayList<ListData> arrayData;
		LayoutInflater inflater;
		int iArraySize=0;
		
		ListAdapter(Context _context, int _layoutId, ArrayList<ListData> _dataArray){
			this.context = _context;
			this.layoutId = _layoutId;
			this.arrayData = _dataArray;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (this.arrayData != null)
				iArraySize = arrayData.size();
		}
				
		@Override
		public int getCount() {
			return iArraySize;
		}

		@Override
		public long getItemId(int _position) {
			return _position;
		}
		
		@Override
		public ListData getItem(int _position){
			// A null list yields null here, but getCount is then 0, so the list view never asks
			// for a position.
			return arrayData == null ? null : arrayData.get(_position);
		}
		
		@Override
		public View getView(int _position, View _convertView, ViewGroup _parent){
			View view = _convertView;
			listData = getItem(_position);
			// New row views get a holder that caches both text views in the tag, and recycled
			// views reuse it instead of searching again.
			if (_convertView == null){
				view = inflater.inflate(this.layoutId, _parent, false);
				listHolder = new ListHolder();
				listHolder.txtDate = (TextView)view.findViewById(R.id.txtDate);
				listHolder.txtTime = (TextView)view.findViewById(R.id.txtTime);
				
				view.setTag(listHolder);
			}else
				listHolder = (ListHolder)view.getTag();				
			
			listHolder.txtDate.setText(listData.sDate);
		    listHolder.txtTime.setText(listData.sTime);
	    	// Backgrounds alternate by position: even rows use the first color, odd rows the
	    	// second. Row 3 gives 3 % 2 = 1, the second color.
	    	view.setBackgroundColor(colors[_position % colors.length]);
						
			return view;
		}		
	}
}
