/*
 * Shows a two-column grid of page templates read from the application object and lets the user
 * choose one. getListData reads the list off the UI thread, builds a ListAdapter and attaches it
 * to the grid on the UI thread. Each cell renders its layout data as a scaled preview. The cell
 * size comes from iWidth and iHeight, which onCreate computes before the first load. Tapping a
 * cell opens a confirmation dialog. On confirm, the choice is written into ObvoRa_Data, a refresh
 * broadcast is sent and the activity finishes. A right-side sliding menu hosts Make_TempMenu, and
 * Back closes that menu before it leaves the screen.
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
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obvora.Make_TempMenu;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;
import com.obvora.common.PageContents;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Make_Template extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {
	private ObvoRa_Data _AppData;
	
	/**
	 * Pixel size of one preview cell. It is set in onCreate before the first getListData call, and
	 * every getView and PageContents.setViewSize reads it.
	 */
	private int	iWidth,
				iHeight;
	
	private GridView	gridView;
	private ListAdapter	listAdapter;
	
	private SlidingMenu	slidingMenu;
	/**
	 * Menu captured in onCreateOptionsMenu. The sliding-menu open and close listeners use it to
	 * swap the submenu icon, so it stays null until the options menu has been created.
	 */
	private Menu		menu;
	
	/**
	 * Takes zero-based group and child indexes. It replaces listAdapter with a freshly built one
	 * and reattaches it, so each call discards the previous list rather than appending to it.
	 */
	public void getListData(final int iGroup, final int iChild) {
		new Thread(new Runnable() {
			public void run() {
				ArrayList<ListData> arrayList = new ArrayList<ListData>();
				// readTemplateList is called with one-based indexes, so onCreate's getListData(0,
				// 0) asks for group 1, child 1.
				JSONArray _jArray = _AppData.readTemplateList(iGroup + 1, iChild + 1);
				if (_jArray != null) {
					// A JSONException ends the loop at the failing entry. Entries already added
					// stay in the list and the rest are dropped without notice.
					try {
						int	iCount = _jArray.length();
						JSONObject _jObject;
						for (int i=0; i<iCount; i++) {
							_jObject = _jArray.getJSONObject(i);
							arrayList.add(new ListData(_jObject.getInt("ft_no"), _jObject.getString("ft_title"), _jObject.getString("ft_data")));
				        }
					} catch (JSONException e) { }
				}
				
				// The adapter is built even when the read returned null or nothing parsed, so the
				// grid then shows no cells instead of keeping an older list.
				listAdapter = new ListAdapter(getApplicationContext(), R.layout.make_template_item, arrayList);
				
				// setAdapter runs through runOnUiThread because the grid view may only be changed
				// on the UI thread, while the list above was built on the worker thread.
				runOnUiThread(new Runnable() {
					public void run() {
						if (listAdapter != null) {
							gridView.setAdapter(listAdapter);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * position indexes the current listAdapter. The Yes handler reads the item when it is pressed,
	 * not when the dialog opens, and No only dismisses the dialog.
	 */
	public void alertDialogProc(final int position) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(getString(R.string.system_template));
		ab.setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The template number is stored as a decimal string, for example ft_no 7 becomes
				// "7", and sTemplateName receives the item's layout data, not its title.
				_AppData.sTemplate = String.valueOf(listAdapter.getItem(position).iIndex);
				_AppData.sTemplateName = listAdapter.getItem(position).sLayoutData;
				// The broadcast runs before finish() so the receiver registered under
				// "MakePage.Receiver" can redraw with the values just stored.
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
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu _menu) {
		menu = _menu;
		
		getSupportMenuInflater().inflate(R.menu.sliding, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item. Home behaves like Back, and the submenu item closes the
		// sliding menu if it is showing, otherwise opens it.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.submenu:
				if (!this.closeMenuFrame()) {
					if (slidingMenu != null) {
						slidingMenu.showMenu();
					}
				}
				break;
			default:
				super.onOptionsItemSelected(item);
				break;
		}
		return true;
	}
	
	/**
	 * Returns true only when the sliding menu was showing and has just been closed. onBackPressed
	 * and the submenu toggle both use this to make closing the menu take priority.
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
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		setContentView(R.layout.make_template);
		_AppData = (ObvoRa_Data)getApplication();
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.template_set));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setFadeDegree(0.35f);
		// Integer division runs before multiplication. A 1080-pixel-wide screen gives 1080 / 5 * 3
		// = 648.
		slidingMenu.setBehindOffset(_AppData.iScreenWidth / 5 * 3);
		slidingMenu.setMenu(R.layout.menuframe);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMode(SlidingMenu.RIGHT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// The icon listeners need menu from onCreateOptionsMenu, because findItem is called on it
		// when the menu opens or closes.
		slidingMenu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
			public void onOpen() {
				menu.findItem(R.id.submenu).setIcon(R.drawable.forward_on);
			}
		});
		slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			public void onClose() {
				menu.findItem(R.id.submenu).setIcon(R.drawable.back_on);
			}
		});
		
		// Fills the sliding menu's frame with Make_TempMenu. The frame comes from
		// R.layout.menuframe set just above.
		getSupportFragmentManager().beginTransaction().replace(R.id.menuFrame, new Make_TempMenu()).commit();
		
		
		gridView = (GridView)findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);
		
		// Two columns share the screen width minus a 20dp allowance. For example, a 1080-pixel
		// screen where 20dp converts to 40 pixels gives (1080 - 40) / 2 = 520 pixels per cell.
		iWidth = (_AppData.iScreenWidth - _AppData.convertDpToPixel(20)) / 2;
		// Multiplying before dividing keeps the cell at the paper's height-to-width ratio without
		// losing the fraction that integer division would drop first.
		iHeight = (ObvoRa_Data.PAPER_HEIGHT * iWidth) / ObvoRa_Data.PAPER_WIDTH;
		
		getListData(0, 0);
	}
	
	@Override
	public void onBackPressed() {
		if (!closeMenuFrame()) {
			super.onBackPressed();
		}
	}
	
	
	// ListView Setting...
	private class ListData {
		int		iIndex;
		String 	sTitle,
				sLayoutData;
		
		ListData(int _no, String _title, String _layoutData) {
			iIndex = _no;
			sTitle = _title;
			sLayoutData = _layoutData;
		}
	}
	
	private class ListHolder {
		public LinearLayout	lLayout;
		public TextView		txtTitle;
		public ImageView	imgView;
	}
	
	/**
	 * Row holder and row data are scratch fields rewritten on each getView call, not state kept
	 * per row.
	 */
	private class ListAdapter extends BaseAdapter {
		Context					context;
		int						layoutId;
		ArrayList<ListData>		dataArray;
		LayoutInflater			inflater;
		ListHolder				listHolder;
		ListData				listData;
		PageContents			pContents;
		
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
		 * The holder is created once per inflated row view, and recycled views reuse it through
		 * the tag. The preview inside is rebuilt on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			listData = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, parent, false);
				
				listHolder = new ListHolder();
				listHolder.lLayout = (LinearLayout)convertView.findViewById(R.id.bodyLayout);
				// Sizing is applied only when the view is first inflated. Recycled views keep the
				// iWidth by iHeight size, with a 5dp bottom margin.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)listHolder.lLayout.getLayoutParams();
				layoutParams.width = iWidth;
				layoutParams.height = iHeight;
				layoutParams.bottomMargin = _AppData.convertDpToPixel(5);
				listHolder.lLayout.setLayoutParams(layoutParams);
				
				listHolder.txtTitle = (TextView)convertView.findViewById(R.id.txtTitle);
				listHolder.imgView = (ImageView)convertView.findViewById(R.id.imgView);
				listHolder.imgView.setVisibility(View.GONE);
				
				convertView.setTag(listHolder);
			} else {
				listHolder = (ListHolder)convertView.getTag();
			}
			
			// Each call builds a new PageContents, sets it to the cell size and renders the item's
			// layout data with arguments 0 and false.
			pContents = new PageContents(getBaseContext());
			pContents.setEnvironment(context, _AppData);
			pContents.setViewSize(iWidth, iHeight);
			pContents.displayLayout(listData.sLayoutData, 0, false);
			
			listHolder.lLayout.setBackgroundResource(R.drawable.paper);
			// removeAllViews is needed because a recycled cell still holds the preview from its
			// previous position, and adding without removing would stack two previews.
			listHolder.lLayout.removeAllViews();
			listHolder.lLayout.addView(pContents);
			
			listHolder.txtTitle.setText(listData.sTitle);
			
			return convertView;
		}
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long rowid) {
		// The grid position is passed through unchanged, so alertDialogProc reads the matching
		// entry of the current adapter.
		alertDialogProc(position);
	}
}
