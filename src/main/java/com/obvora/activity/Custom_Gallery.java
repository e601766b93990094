/*
 * Lets the user fill up to five picture slots, held in the shared application object's pContents,
 * from a grid of image files found under the app's root path. onCreate reads the Key and Type
 * extras, counts the slots in play (iMax) and those already filled (iCurrent), and shows the slot
 * thumbnails. It then scans the directory tree into the grid adapter. Tapping a grid cell writes
 * its path into the next slot, or into the one fixed slot, while tapping a slot thumbnail clears
 * it and moveImage shifts the later slots down. Leaving the screen either broadcasts a refresh or
 * returns the fixed slot's path as the result, and a right-side sliding menu hosting
 * Custom_GalleryMenu is toggled from the action bar.
 */
package com.obvora.activity;

import android.content.Context;
import android.content.Intent;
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
import com.obvora.Custom_GalleryMenu;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class Custom_Gallery extends SherlockFragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * Column count of the grid, also the divisor that gives the square cell size in onCreate.
	 */
	private static int GALLERY_COLUMN = 3;
	private Context context;
	private ObvoRa_Data _AppData;
	private SlidingMenu slidingMenu;
	private GridView gridView;
	private ListAdapter listAdapter;
	/**
	 * iKey is handed back as the result code in onBackPressed. iType 0 means all five slots are in
	 * play, while 1 to 5 names a single slot. iCurrent counts filled slots, iMax counts slots in
	 * play, and iWidth/iHeight give the grid cell size.
	 */
	private int iKey, iType, iCurrent, iMax, iWidth, iHeight;
	/**
	 * The five slot thumbnails; entry i always shows pContents.sTxtImage[i].
	 */
	private ImageView [] imgPicture;
	private Menu menu;
	/**
	 * Groups of image paths built by readDirectoryFile; sSubFileList is the group currently
	 * receiving files.
	 */
	private ArrayList<ArrayList<String>> sRootFileList;
	private ArrayList<String> sSubFileList;
	
	/**
	 * Stored as the tag of each inflated cell so findViewById runs once per new view, not on every
	 * bind.
	 */
	private class ListHolder
	{
		public ImageView imgView;
	}
	
	/**
	 * One grid entry: the full path of one image file.
	 */
	private class ListData
	{
		String sFilePath;
		
		ListData(String sFilePath)
		{
			this.sFilePath = sFilePath;
		}
	}
	
	private class ListAdapter extends BaseAdapter
	{
		Context context;
        /**
         * iArraySize is taken once in the constructor, so the adapter's count only reflects the
         * list as it was when built.
         */
        int layoutId,	iArraySize;
        ArrayList<ListData> dataArray;
        LayoutInflater inflater;
        ListHolder listHolder;
        ListData listData;
 
        ListAdapter(Context _context, int _layoutId, ArrayList<ListData> _dataArray)
        {
        	context = _context;
            layoutId = _layoutId;
            dataArray = _dataArray;
            inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            
            iArraySize = 0;
            if( dataArray != null)
            {
            	iArraySize = dataArray.size();
            }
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
            // getCount is 0 for a null list, so the grid never asks for a position in that case.
            return dataArray==null ? null: dataArray.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	// listData and listHolder are adapter fields that each getView call overwrites, not
        	// per-cell state.
        	listData = getItem(position);

        	// A fresh cell is sized here to the iWidth x iHeight set in onCreate. The cast assumes
        	// the image view sits in a LinearLayout in custom_gallery_item.
        	if (convertView == null)
        	{
        		convertView = inflater.inflate(layoutId, parent, false);
        		
        		listHolder = new ListHolder();
                listHolder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
                
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listHolder.imgView.getLayoutParams();
				lp.width = iWidth;
				lp.height = iHeight;
				listHolder.imgView.setLayoutParams(lp);
                
                convertView.setTag(listHolder);
        	}
        	else
        	{
        		// A recycled cell is already sized; only its holder is fetched back.
        		listHolder = (ListHolder)convertView.getTag();
        	}
           
            // The bitmap is bound on every call because a recycled view may still show another
            // position's image.
            _AppData.setImageBitmap(listHolder.imgView, listData.sFilePath);
            
            return convertView;
        }
	}
	
	/**
	 * Depth 0 starts a new list of groups with the folder's own group, and each directory one level
	 * down starts a new group, each group listed once as it starts. Image files found deeper are
	 * added to the group of their depth-1 ancestor. A directory whose path contains "thumb"
	 * anywhere is not entered.
	 */
	public void readDirectoryFile(int iDepth, String sPath)
	{
		// Starting at depth 0 discards any earlier scan, so a rescan never appends to old results.
		if( iDepth == 0)	 sRootFileList = new ArrayList<ArrayList<String>>();
		if( iDepth <= 1) sRootFileList.add( sSubFileList = new ArrayList<String>());
		
		String[] sFileList;
		File file = new File(sPath);
		sFileList = file.list();
		// list() gives null when the path is not a readable directory; the group added just above
		// then stays in the list, empty.
		if (sFileList == null) return;
		
		for (String sFile : sFileList)
		{
			// Child paths are built with a "/" separator, so every stored path is the root path
			// plus its relative parts.
			String sFilePath = sPath + "/" + sFile;
			File fCheck = new File(sFilePath);
			
			if (fCheck.isDirectory())
			{
				if( !sFilePath.contains("thumb"))
				{
					readDirectoryFile(iDepth+1, sFilePath);
				}
			}
			else
			{
				if( iDepth >= 0 )
				{
					// The lowercased copy is used only for the extension test, while the stored
					// path keeps its case. For example, "IMG_01.JPG" matches ".jpg" and is added
					// as "IMG_01.JPG".
					String sFilename = sFilePath.toLowerCase();
					if (sFilename.endsWith(".bmp") || sFilename.endsWith(".jpg") || sFilename.endsWith(".jpeg") || sFilename.endsWith(".gif") || sFilename.endsWith(".png"))
					{
						sSubFileList.add( sFilePath);
					}
				}
			}
		}
	}
	
	public void readImageDirectory()
	{
		// onCreate calls this from a runnable already on the UI thread, where runOnUiThread runs
		// the task at once, so the scan and adapter setup finish before that runnable returns.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ArrayList<ListData> arrayList = new ArrayList<ListData>();
				readDirectoryFile( 0, _AppData.sRootPath);
				
				// Groups are flattened in the order they were opened, so the grid shows each
				// group's files together, one group after another.
				int iCount = sRootFileList.size();
				for (int i=0 ; i<iCount ; i++)
				{
					ArrayList<String> arrayFiles = sRootFileList.get(i);
					
					int jCount = arrayFiles.size();
					for( int j=0 ; j<jCount ; j++)
					{
						arrayList.add(new ListData(arrayFiles.get(j)));
					}
				}

				listAdapter = new ListAdapter(context, R.layout.custom_gallery_item, arrayList);
				if( listAdapter != null)
				{
					gridView.setAdapter(listAdapter);
				}
			}
		});
	}
	
	/**
	 * The view is looked up again by resID; the imgView argument is not used. iIndex 1 to 5 maps
	 * to sTxtImage[iIndex-1], and a null path leaves the view without a bitmap from here. All
	 * visible slots share the one layoutParams object passed in from onCreate.
	 */
	public ImageView setImageViews(int iIndex, LinearLayout.LayoutParams layoutParams, ImageView imgView, int resID)
	{
		ImageView img = (ImageView) findViewById(resID);
		img.setOnClickListener(this);
		img.setLayoutParams(layoutParams);
		img.setVisibility(View.VISIBLE);
		
		switch( iIndex)
		{
			case 1:
				if( _AppData.pContents.sTxtImage[ 0] != null)
				{
					img = _AppData.setImageBitmap(img, _AppData.pContents.sTxtImage[ 0]);
				}
				break;
			case 2:
				if( _AppData.pContents.sTxtImage[ 1] != null)
				{
					img = _AppData.setImageBitmap(img, _AppData.pContents.sTxtImage[ 1]);
				}
				break;
			case 3:
				if( _AppData.pContents.sTxtImage[ 2] != null)
				{
					img = _AppData.setImageBitmap(img, _AppData.pContents.sTxtImage[ 2]);
				}
				break;
			case 4:
				if( _AppData.pContents.sTxtImage[ 3] != null)
				{
					img = _AppData.setImageBitmap(img, _AppData.pContents.sTxtImage[ 3]);
				}
				break;
			case 5:
				if( _AppData.pContents.sTxtImage[ 4] != null)
				{
					img = _AppData.setImageBitmap(img, _AppData.pContents.sTxtImage[ 4]);
				}
				break;
		}
		return img;
	}
	
	/**
	 * Shifts slots left after slot iPosition was emptied. The slot at index iPosition-1 takes the
	 * first later entry that is not null, then the shift recurses from that later slot, and the
	 * last one visited is set to "". Null entries are skipped as unused slots. For example,
	 * clearing slot 1 of [A,B,C,null,null] gives [B,C,"",null,null].
	 */
	public void moveImage(int iPosition)
	{
		if( iPosition == 1)
		{
			if( _AppData.pContents.sTxtImage[ 1] != null)
			{
				_AppData.pContents.sTxtImage[ 0] = _AppData.pContents.sTxtImage[ 1];
				_AppData.setImageBitmap(imgPicture[ 0], _AppData.pContents.sTxtImage[0]);
				// In position 1 alone, copying an empty slot 2 stops the shift and resets iCurrent
				// to 0. The other positions keep shifting even when the copied entry is "".
				if( _AppData.pContents.sTxtImage[0].equals(""))
				{
					iCurrent = 0;
				}
				else
				{
					moveImage(2);
				}
			}
			else if( _AppData.pContents.sTxtImage[ 2] != null)
			{
				_AppData.pContents.sTxtImage[ 0] = _AppData.pContents.sTxtImage[ 2];
				_AppData.setImageBitmap(imgPicture[ 0], _AppData.pContents.sTxtImage[0]);
				moveImage(3);
			}
			else if( _AppData.pContents.sTxtImage[ 3] != null)
			{
				_AppData.pContents.sTxtImage[ 0] = _AppData.pContents.sTxtImage[ 3];
				_AppData.setImageBitmap(imgPicture[ 0], _AppData.pContents.sTxtImage[0]);
				moveImage(4);
			}
			else if( _AppData.pContents.sTxtImage[ 4] != null)
			{
				_AppData.pContents.sTxtImage[ 0] = _AppData.pContents.sTxtImage[ 4];
				_AppData.setImageBitmap(imgPicture[ 0], _AppData.pContents.sTxtImage[0]);
				moveImage(5);
			}
			else
			{
				_AppData.pContents.sTxtImage[ 0] = "";
				_AppData.setImageBitmap(imgPicture[ 0], _AppData.pContents.sTxtImage[0]);
			}
		}
		else if( iPosition == 2)
		{
			if( _AppData.pContents.sTxtImage[ 2] != null)
			{
				_AppData.pContents.sTxtImage[ 1] = _AppData.pContents.sTxtImage[ 2];
				_AppData.setImageBitmap(imgPicture[ 1], _AppData.pContents.sTxtImage[1]);
				moveImage(3);
			}
			else if( _AppData.pContents.sTxtImage[ 3] != null)
			{
				_AppData.pContents.sTxtImage[ 1] = _AppData.pContents.sTxtImage[ 3];
				_AppData.setImageBitmap(imgPicture[ 1], _AppData.pContents.sTxtImage[1]);
				moveImage(4);
			}
			else if( _AppData.pContents.sTxtImage[ 4] != null)
			{
				_AppData.pContents.sTxtImage[ 1] = _AppData.pContents.sTxtImage[ 4];
				_AppData.setImageBitmap(imgPicture[ 1], _AppData.pContents.sTxtImage[1]);
				moveImage(5);
			}
			else
			{
				_AppData.pContents.sTxtImage[ 1] = "";
				_AppData.setImageBitmap(imgPicture[ 1], _AppData.pContents.sTxtImage[1]);
			}
		}
		else if( iPosition == 3)
		{
			if( _AppData.pContents.sTxtImage[ 3] != null)
			{
				_AppData.pContents.sTxtImage[ 2] = _AppData.pContents.sTxtImage[ 3];
				_AppData.setImageBitmap(imgPicture[ 2], _AppData.pContents.sTxtImage[2]);
				moveImage(4);
			}
			else if( _AppData.pContents.sTxtImage[ 4] != null)
			{
				_AppData.pContents.sTxtImage[ 2] = _AppData.pContents.sTxtImage[ 4];
				_AppData.setImageBitmap(imgPicture[ 2], _AppData.pContents.sTxtImage[2]);
				moveImage(5);
			}
			else
			{
				_AppData.pContents.sTxtImage[ 2] = "";
				_AppData.setImageBitmap(imgPicture[ 2], _AppData.pContents.sTxtImage[2]);
			}
		}
		else if( iPosition == 4)
		{
			if( _AppData.pContents.sTxtImage[ 4] != null)
			{
				_AppData.pContents.sTxtImage[ 3] = _AppData.pContents.sTxtImage[ 4];
				_AppData.setImageBitmap(imgPicture[ 3], _AppData.pContents.sTxtImage[3]);
				moveImage(5);
			}
			else
			{
				_AppData.pContents.sTxtImage[ 3] = "";
				_AppData.setImageBitmap(imgPicture[ 3], _AppData.pContents.sTxtImage[3]);
			}
		}
		else if( iPosition == 5)
		{
			// The fifth view is always redrawn empty, even when its slot was null and left
			// unchanged.
			if( _AppData.pContents.sTxtImage[ 4] != null)
			{
				_AppData.pContents.sTxtImage[ 4] = "";
			}
			_AppData.setImageBitmap(imgPicture[ 4], "");
		}
	}
	
	/**
	 * Returns true only when it actually closed an open menu, which lets the submenu item toggle.
	 */
	public boolean closeMenuFrame()
	{
		if( slidingMenu!= null &&  slidingMenu.isMenuShowing())
		{
			slidingMenu.showContent();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu _menu)
	{
		// Kept so the open and close listeners set up in onCreate can swap the submenu item's
		// icon.
		menu = _menu;
		getSupportMenuInflater().inflate(R.menu.sliding,  menu );
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Toggle: close the menu if it is open, otherwise open it.
			case R.id.submenu:
				if( !closeMenuFrame())
				{
					if( slidingMenu != null)
					{
						slidingMenu.showMenu();
					}
				}
				break;
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				super.onOptionsItemSelected(item);
				break;
		}
		
		// true is returned for every item, including those passed on to the superclass.
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		setContentView(R.layout.custom_gallery);
		
		// This context is later given to the grid adapter for its LayoutInflater.
		context = getLayoutInflater().getContext();
		_AppData = (ObvoRa_Data) this.getApplication();
		
		//--------------------------------------------------- 액션바
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.choice_gellery));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Slide Menu --------------------------------------------------------------------------------
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setFadeDegree(0.35f);
		// Integer math divides first: a 1080-pixel screen gives 1080/7 = 154, times 4 = 616
		// pixels.
		slidingMenu.setBehindOffset( _AppData.iScreenWidth / 7 * 4);
		slidingMenu.setMenu( R.layout.menuframe);
		slidingMenu.attachToActivity( this, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMode( SlidingMenu.RIGHT);
		slidingMenu.setTouchModeAbove( SlidingMenu.TOUCHMODE_FULLSCREEN);
		
		slidingMenu.setSecondaryOnOpenListner( new SlidingMenu.OnOpenListener()
		{
			@Override
			public void onOpen()
			{
				// The icon is forward_on while the menu is open and back_on once it closes.
				menu.findItem( R.id.submenu).setIcon( R.drawable.forward_on);
			}
		});

		slidingMenu.setOnCloseListener( new SlidingMenu.OnCloseListener()
		{
			@Override
			public void onClose()
			{
				menu.findItem( R.id.submenu).setIcon( R.drawable.back_on);
			}
		});
		
		// Puts the menu fragment into the menuFrame container that setMenu supplied.
		getSupportFragmentManager().beginTransaction().replace( R.id.menuFrame, new Custom_GalleryMenu()).commit();
		
		iCurrent = 0;
		iMax = 0;
		// Square grid cells: the screen width less 40dp, split over 3 columns. A 1080-pixel screen
		// where 40dp is 120 pixels gives 960/3 = 320.
		iWidth = (_AppData.iScreenWidth - _AppData.convertDpToPixel(40)) / GALLERY_COLUMN;
		iHeight = iWidth;
		
		Intent intent = getIntent();
		if( intent != null)
		{
			iKey = intent.getIntExtra("Key", 0);
			iType = intent.getIntExtra("Type", 0);
			// Type values 11 to 15 become slots 1 to 5, so 13 becomes 3, while 0 stays 0 and means
			// all slots.
			if( iType != 0)	iType -= 10;
		}
		
		// In each block, a slot entry that is not null counts as in play (iMax), and a non-empty
		// one also counts as filled (iCurrent). With all slots in play, [A,"",null,null,null]
		// gives iMax 2 and iCurrent 1.
		if( iType == 0 || iType == 1)
		{
			if( _AppData.pContents.sTxtImage[0] != null)
			{
				iMax++;
				if( !_AppData.pContents.sTxtImage[0].equals(""))
				{
					iCurrent++;
				}
			}
		}
		
		if( iType == 0 || iType == 2)
		{
			if( _AppData.pContents.sTxtImage[1] != null)
			{
				iMax++;
				if( !_AppData.pContents.sTxtImage[1].equals(""))
				{
					iCurrent++;
				}
			}
		}
		
		if( iType == 0 || iType == 3)
		{
			if( _AppData.pContents.sTxtImage[2] != null)
			{
				iMax++;
				if( !_AppData.pContents.sTxtImage[2].equals(""))
				{
					iCurrent++;
				}
			}
		}
		
		if( iType == 0 || iType == 4)
		{
			if( _AppData.pContents.sTxtImage[3] != null)
			{
				iMax++;
				if( !_AppData.pContents.sTxtImage[3].equals(""))
				{
					iCurrent++;
				}
			}
		}
		
		if( iType == 0 || iType == 5)
		{
			if( _AppData.pContents.sTxtImage[4] != null)
			{
				iMax++;
				if( !_AppData.pContents.sTxtImage[4].equals(""))
				{
					iCurrent++;
				}
			}
		}
		
		// Five views are always held, whatever iType is, so moveImage can index any slot.
		imgPicture = new ImageView[5];

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				gridView = (GridView)findViewById(R.id.gridView);
				gridView.setOnItemClickListener(Custom_Gallery.this);
				gridView.setNumColumns(GALLERY_COLUMN);
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Slot thumbnails are square: the screen width less 50dp, split five ways, with a
				// 5dp margin on every side.
				layoutParams.width = (_AppData.iScreenWidth - _AppData.convertDpToPixel(50)) / 5;
				layoutParams.height = layoutParams.width;
				int iMargin = _AppData.convertDpToPixel(5);
				layoutParams.bottomMargin = iMargin;
				layoutParams.topMargin = iMargin;
				layoutParams.rightMargin = iMargin;
				layoutParams.leftMargin = iMargin;
				
				// All five slots are first hidden; the blocks below show only the slots in play
				// whose pContents.imgPicture entry is not null.
				if( iType >= 0)
				{
					imgPicture[ 0] = (ImageView) findViewById(R.id.imgView1);
					imgPicture[ 0].setVisibility(View.GONE);
					imgPicture[ 1] = (ImageView) findViewById(R.id.imgView2);
					imgPicture[ 1].setVisibility(View.GONE);
					imgPicture[ 2] = (ImageView) findViewById(R.id.imgView3);
					imgPicture[ 2].setVisibility(View.GONE);
					imgPicture[ 3] = (ImageView) findViewById(R.id.imgView4);
					imgPicture[ 3].setVisibility(View.GONE);
					imgPicture[ 4] = (ImageView) findViewById(R.id.imgView5);
					imgPicture[ 4].setVisibility(View.GONE);
				}
				
				if( iType == 0 || iType == 1)
				{
					if( _AppData.pContents.imgPicture[ 0] != null)
					{
						imgPicture[ 0] = setImageViews( 1, layoutParams, imgPicture[ 0], R.id.imgView1);
					}
				}
				
				if( iType == 0 || iType == 2)
				{
					if( _AppData.pContents.imgPicture[ 1] != null)
					{
						imgPicture[ 1] = setImageViews( 2, layoutParams, imgPicture[ 1], R.id.imgView2);
					}
				}
				
				if( iType == 0 || iType == 3)
				{
					if( _AppData.pContents.imgPicture[ 2] != null)
					{
						imgPicture[ 2] = setImageViews( 3, layoutParams, imgPicture[ 2], R.id.imgView3);
					}
				}
				
				if( iType == 0 || iType == 4)
				{
					if( _AppData.pContents.imgPicture[ 3] != null)
					{
						imgPicture[ 3] = setImageViews( 4, layoutParams, imgPicture[ 3], R.id.imgView4);
					}
				}
				
				if( iType == 0 || iType == 5)
				{
					if( _AppData.pContents.imgPicture[ 4] != null)
					{
						imgPicture[ 4] = setImageViews( 5, layoutParams, imgPicture[ 4], R.id.imgView5);
					}
				}
				
				// The grid is filled last, once the slot views it writes into exist.
				readImageDirectory();
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		// An all-slots session only broadcasts a refresh. A single-slot session returns that
		// slot's path, or "" if the slot is null, under "Data" with iKey as the result code.
		if( iType == 0)
		{
			_AppData.sendBroadcast("ImagePage.Receiver", "MsgType", "Refresh Screen");
		}
		else
		{
			String sImage = "";
			switch( iType)
			{
				case 1:
					if( _AppData.pContents.sTxtImage[ 0] != null)
					{
						sImage = _AppData.pContents.sTxtImage[ 0];
					}
					break;
				case 2:
					if( _AppData.pContents.sTxtImage[ 1] != null)
					{
						sImage = _AppData.pContents.sTxtImage[ 1];
					}
					break;
				case 3:
					if( _AppData.pContents.sTxtImage[ 2] != null)
					{
						sImage = _AppData.pContents.sTxtImage[ 2];
					}
					break;
				case 4:
					if( _AppData.pContents.sTxtImage[ 3] != null)
					{
						sImage = _AppData.pContents.sTxtImage[ 3];
					}
					break;
				case 5:
					if( _AppData.pContents.sTxtImage[ 4] != null)
					{
						sImage = _AppData.pContents.sTxtImage[ 4];
					}
					break;
			}
			
			Intent ret = new Intent();
			ret.putExtra( "Data", sImage);
			setResult( iKey, ret);
		}

		// setResult must come before this call, because the superclass finishes the activity here.
		super.onBackPressed();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
	{
		// The clicked cell's path comes from the adapter list built in readImageDirectory.
		String sBitmapFile = listAdapter.getItem(position).sFilePath;
		// Once the count reaches iMax, a session without a fixed slot (iType 0) ignores further
		// picks, while a single-slot session restarts the count and keeps overwriting its one
		// slot.
		if( iCurrent >= iMax)
		{
			if( iType == 0)	return;
			else			iCurrent = 0;
		}
		
		// An empty path is ignored and leaves the count unchanged.
		if( !sBitmapFile.equals(""))
		{
			iCurrent++;
			
			// Without a fixed slot, fill the next free slot in order
			switch( iType == 0 ? iCurrent : iType)
			{
				case 1:
					if( _AppData.pContents.imgPicture[ 0] != null)
					{
						_AppData.pContents.sTxtImage[ 0] = sBitmapFile;
						_AppData.setImageBitmap(imgPicture[ 0], _AppData.pContents.sTxtImage[ 0]);
						break;
					}
					iCurrent++;
				case 2:
					if( _AppData.pContents.imgPicture[ 1] != null)
					{
						_AppData.pContents.sTxtImage[ 1] = sBitmapFile;
						_AppData.setImageBitmap(imgPicture[ 1], _AppData.pContents.sTxtImage[ 1]);
						break;
					}
					iCurrent++;
				case 3:
					if( _AppData.pContents.imgPicture[ 2] != null)
					{
						_AppData.pContents.sTxtImage[ 2] = sBitmapFile;
						_AppData.setImageBitmap(imgPicture[ 2], _AppData.pContents.sTxtImage[ 2]);
						break;
					}
					iCurrent++;
				case 4:
					if( _AppData.pContents.imgPicture[ 3] != null)
					{
						_AppData.pContents.sTxtImage[ 3] = sBitmapFile;
						_AppData.setImageBitmap(imgPicture[ 3], _AppData.pContents.sTxtImage[ 3]);
						break;
					}
					iCurrent++;
				case 5:
					if( _AppData.pContents.imgPicture[ 4] != null)
					{
						_AppData.pContents.sTxtImage[ 4] = sBitmapFile;
						_AppData.setImageBitmap(imgPicture[ 4], _AppData.pContents.sTxtImage[ 4]);
					}
					break;
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Whether the slot held a picture is read before the switch empties it, by finding the
		// clicked view's index in imgPicture.
		boolean bHeld = !_AppData.isNull(_AppData.pContents.sTxtImage[ Arrays.asList(imgPicture).indexOf(v)]).equals("");
		// Each case empties its slot and then shifts the later slots down. When a slot's
		// pContents.imgPicture entry is null, the case has no break and falls through to the next
		// slot. imgView5 clears and shifts without that check.
		switch( v.getId())
		{
			case R.id.imgView1:
				if( _AppData.pContents.imgPicture[ 0] != null)
				{
					if( _AppData.pContents.sTxtImage[ 0] != null)
					{
						_AppData.pContents.sTxtImage[ 0] = "";
					}
					moveImage(1);
					break;
				}
			case R.id.imgView2:
				if( _AppData.pContents.imgPicture[ 1] != null)
				{
					if( _AppData.pContents.sTxtImage[ 1] != null)
					{
						_AppData.pContents.sTxtImage[ 1] = "";
					}
					moveImage(2);
					break;
				}
			case R.id.imgView3:
				if( _AppData.pContents.imgPicture[ 2] != null)
				{
					if( _AppData.pContents.sTxtImage[ 2] != null)
					{
						_AppData.pContents.sTxtImage[ 2] = "";
					}
					moveImage(3);
					break;
				}
			case R.id.imgView4:
				if( _AppData.pContents.imgPicture[ 3] != null)
				{
					if( _AppData.pContents.sTxtImage[ 3] != null)
					{
						_AppData.pContents.sTxtImage[ 3] = "";
					}
					moveImage(4);
					break;
				}
			case R.id.imgView5:
				if( _AppData.pContents.sTxtImage[ 4] != null)
				{
					_AppData.pContents.sTxtImage[ 4] = "";
				}
				moveImage(5);
				break;
		}
		// A click on a slot thumbnail that held a picture lowers the fill count; it never goes
		// below 0.
		if( bHeld)	iCurrent--;
		if( iCurrent <= 0)	iCurrent = 0;
	}
}
