/*
 * Shows a grid of background thumbnails fetched from the server and lets the user set or clear the
 * current page's background. onCreate sizes the grid cells, sets up a right-side sliding menu,
 * clears the image loader's disk cache, then calls readImageDirectory. That method fetches the
 * file list on a worker thread and hands the adapter to the grid on the UI thread. Tapping a cell,
 * or pressing back while a background is set, opens a yes/no dialog; "yes" writes the shared page
 * contents, broadcasts a refresh and closes the screen.
 */
package com.obvora.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obvora.Make_BackMenu;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Make_Background extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {

	/**
	 * Assigned in onCreateOptionsMenu; the sliding menu's open and close listeners read it to swap
	 * the submenu icon.
	 */
	private Menu menu;
	private SlidingMenu slidingMenu;
	private ObvoRa_Data _AppData;
	private String sUrlCMD;
	private String sBackPath;
	private ListAdapter listAdapter;
	private GridView gridView;
	/**
	 * Cell size in pixels, computed in onCreate and applied by the adapter only when it inflates a
	 * new cell.
	 */
	private int iWidth;
	private int iHeight;
	
	private class ListData {
		String sFilePath;
		
		ListData(String sFilePath) {
			this.sFilePath = sFilePath;
		}
	}
	
	private class ListHolder {
		public String sFilePath;
		public ImageView imgView;
	}
	
	public void readImageDirectory() {
		new Thread(new Runnable() {
			public void run() {
				JSONArray jArray;
				// The folder path passed here matches the prefix the adapter and the dialog use to
				// build image URLs.
				jArray = _AppData.getWebFile(sUrlCMD, sBackPath + "/" + _AppData.sBackgroundFolder);
				if(jArray != null) {
					ArrayList<ListData> arrayList = new ArrayList<ListData>();
					try {
						// A JSONException ends the loop early, so the grid still shows any names
						// read before it; a null result leaves the grid without an adapter.
						int iCount = jArray.length();
						for(int i = 0; i < iCount; i++) {
							arrayList.add(new ListData(jArray.getString(i)));
						}
					} catch (JSONException e) {
					}
					// The adapter is built off the UI thread; only setAdapter is posted back,
					// because views may only be touched on the UI thread.
					listAdapter = new ListAdapter(Make_Background.this, R.layout.make_background_item, arrayList);
					runOnUiThread(new Runnable() {
						public void run() {
							if(listAdapter != null) {
								gridView.setAdapter(listAdapter);
							}
						}
					});
				}
			}
		}).start();
	}
	
	private class ListAdapter extends BaseAdapter {
		Context context;
		int layoutId;
		ArrayList<ListData> dataArray;
		LayoutInflater inflater;
		int iArraySize;

		/**
		 * Scratch fields reused by every getView call rather than locals.
		 */
		ListData listData;
		ListHolder listHolder;
		
		ListAdapter(Context _context, int _layoutId, ArrayList<ListData> _dataArray) {
			context = _context;
			layoutId = _layoutId;
			dataArray = _dataArray;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The count is fixed at construction, so later changes to dataArray are not reflected
			// in getCount.
			iArraySize = 0;
			if(dataArray != null) {
				iArraySize = dataArray.size();
			}
		}

		public int getCount() {
			return iArraySize;
		}

		public long getItemId(int position) {
			return position;
		}

		public ListData getItem(int position) {
			return dataArray == null ? null : dataArray.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			listData = getItem(position);
			if(convertView == null) {
				// Only a freshly inflated cell gets the holder and the fixed size; a recycled view
				// reuses the holder stored in its tag.
				convertView = inflater.inflate(layoutId, parent, false);
				listHolder = new ListHolder();
				listHolder.imgView = (ImageView) convertView.findViewById(R.id.imgPicture);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listHolder.imgView.getLayoutParams();
				lp.width = iWidth;
				lp.height = iHeight;
				listHolder.imgView.setLayoutParams(lp);
				convertView.setTag(listHolder);
			} else {
				listHolder = (ListHolder) convertView.getTag();
			}
			// Entries whose name comes back empty from isNull get no image; a recycled view keeps
			// whatever image it showed before.
			if(!_AppData.isNull(listData.sFilePath).equals("")) {
				// Thumbnails live in a Thumbs subfolder, e.g. "a.jpg" loads from sSystemURL +
				// "/android/image/background/" + folder + "/Thumbs/a.jpg".
				listHolder.sFilePath = ObvoRa_Data.sSystemURL + 
						sBackPath + "/" + _AppData.sBackgroundFolder + 
						"/Thumbs/" + listData.sFilePath;
				_AppData.imgLoader.displayImage(listHolder.sFilePath, listHolder.imgView);
			}
			return convertView;
		}
	}
	
	/**
	 * The iAction argument selects the action: 1 clears the page background, 2 sets it to the
	 * full-size image of grid item iChoice, which is only read in that case. On "yes" the page is
	 * told to refresh and this screen closes; on "no" nothing changes and the screen stays open.
	 */
	public void alertDialogProc(final int iAction, final int iChoice, String sTitle) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(sTitle);
		ab.setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(iAction == 1) {
					_AppData.pContents.sBackground = "";
				} else if(iAction == 2) {
					// The chosen background is the full-size file in the folder itself, not the
					// thumbnail.
					_AppData.pContents.sBackground = 
						ObvoRa_Data.sSystemURL +
						sBackPath + "/" + _AppData.sBackgroundFolder + "/" + listAdapter.getItem(iChoice).sFilePath;
				}
			    // The broadcast goes out before finish so the page screen redraws with the new
			    // value.
			    _AppData.sendBroadcast("MakePage.Receiver", "MsgType", "Refresh Screen");
				finish();
			}
		});
		ab.setNegativeButton(R.string.choice_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		ab.show();
	}
	
	/**
	 * Returns true only when it hid an open menu, letting callers treat that as the whole back or
	 * toggle action.
	 */
	public boolean closeMenuFrame() {
		boolean bClose = false;
		if (slidingMenu != null) {
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent();
				bClose = true;
			}
		}
		return bClose;
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	
	@Override
	public void onBackPressed() {
		if(!closeMenuFrame()) {
			// With a background set, back first offers to remove it; choosing "no" keeps the
			// screen open.
			if(!_AppData.pContents.sBackground.equals("")) {
				alertDialogProc(1, 0, getString(R.string.system_remove_back));
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.make_background);
		_AppData = (ObvoRa_Data)getApplication();
		sUrlCMD = ObvoRa_Data.sSystemURL + "/android/background.php";
		sBackPath = "/android/image/background";

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.choice_background));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// configure the SlidingMenu
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setFadeDegree(0.35f);
		// Integer division runs first, e.g. a 1080-pixel width gives 216 * 3 = 648.
		slidingMenu.setBehindOffset((_AppData.iScreenWidth / 5) * 3);
		slidingMenu.setMenu(R.layout.menuframe);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMode(SlidingMenu.RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		slidingMenu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				menu.findItem(R.id.submenu).setIcon(R.drawable.forward_on);
			}
		});
		slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			
			@Override
			public void onClose() {
	            menu.findItem(R.id.submenu).setIcon(R.drawable.back_on);
			}
		});
		getSupportFragmentManager().beginTransaction().replace(R.id.menuFrame, new Make_BackMenu()).commit();

		gridView = (GridView)findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);
		
		// Two columns after 40 pixels of spacing, e.g. 720 gives (720 - 40) / 2 = 340; the height
		// then follows the paper's height-to-width ratio.
		iWidth = (_AppData.iScreenWidth - 40) / 2;
		iHeight = ((ObvoRa_Data.PAPER_HEIGHT * iWidth) / ObvoRa_Data.PAPER_WIDTH);

		
		// Clearing the cache before loading makes the thumbnails download again.
		_AppData.imgLoader.clearDiskCache();
		readImageDirectory();
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		alertDialogProc(2, position, getString(R.string.system_background));
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu _menu) {
		menu = _menu;
		getSupportMenuInflater().inflate(R.menu.sliding, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
	        onBackPressed();
        	break;
        case R.id.submenu:
			if (!closeMenuFrame()) {
				if(slidingMenu != null) {
					slidingMenu.showMenu();
				}
			}
			break;
	    default :
	           super.onOptionsItemSelected(item);
        }
		// Every item, including unhandled ones, is reported as consumed.
		return true;
	}
}
