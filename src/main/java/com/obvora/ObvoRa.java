/*
 * Hosts the four main pages in a ViewPager, keeps the action bar tabs and the pager in step, and
 * swaps the SlidingMenu's menu fragment to suit each page. The current page lives in the shared
 * ObvoRa_Data.iStartPage, which the title, the menu frame, the settings button and back handling
 * all read. onCreate sets actionBar and fragmentManager before makeScreen builds the pager, tabs
 * and menu from them. A page change then flows through onPageSelected, which updates iStartPage,
 * the tab, the menu frame and the title in turn. Leaving through back or the exit dialog saves the
 * environment, and onDestroy writes the database.
 */
package com.obvora;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obvora.activity.ObvoRa_Start;
import com.obvora.activity.MakePage_Setting;
import com.obvora.activity.PhonePage_Setting;
import com.obvora.activity.SettingPage;
import com.obvora.activity.StoryPage_Setting;
import com.obvora.activity.ThemePage_Setting;
import com.obvora.common.ObvoRa_Data;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class ObvoRa extends SherlockFragmentActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener
{
	public FragmentManager fragmentManager;
	private SlidingMenu slidingMenu;
	private ThemePage_Menu themePageMenu;
	private MakePage_Menu makePageMenu;
	private ActionBar actionBar;
	private ViewPager viewPager;
	private ObvoRa_Data _AppData;
	private ObvoRa_Adapter fragmentAdapter;
	private Intent themeSettingIntent;
	private Intent storySettingIntent;
	private Intent phoneSettingIntent;
	private Intent makeSettingIntent; 
	
	/**
	 * Registered in onCreate for the "ObvoRa.Receiver" action and unregistered in onDestroy.
	 */
	private BroadcastReceiver obvoRaReceiver = new BroadcastReceiver()
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};

	/**
	 * Page 0 shows ThemePage_Menu from the left and page 3 shows MakePage_Menu from the right. Any
	 * other page leaves the frame empty, with swipe-to-open turned off by the TOUCHMODE_NONE set
	 * first.
	 */
	public void setMenuFrame(final int position)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{				
				if(slidingMenu != null)
				{
					if(slidingMenu.isMenuShowing())
					{
						slidingMenu.showContent();
					}
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
					Fragment lastFragment = fragmentManager.findFragmentById(R.id.menuFrame);
					if(lastFragment != null)
					{
						// The removal and the later add or replace are separate commits, queued in
						// that order.
						fragmentManager.beginTransaction().remove(lastFragment).commit();
					}
	
					if(position == 0)
	    			{
						slidingMenu.setMode(SlidingMenu.LEFT);
						slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	    			    if(lastFragment == null)
	    			    {
	    			    	fragmentManager.beginTransaction().add(R.id.menuFrame, themePageMenu).commit();
	    			    }
	    			    else
	    			    {
	    			    	fragmentManager.beginTransaction().replace(R.id.menuFrame, themePageMenu).commit();
	    			    }
	    			}
	    			else if(position == 3)
	    			{
	    				slidingMenu.setMode(SlidingMenu.RIGHT);
	    				slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	    			    if(lastFragment == null)
	    			    {
	    			    	fragmentManager.beginTransaction().add(R.id.menuFrame, makePageMenu).commit();	    			    	
	    			    }
	    			    else
	    			    {
	    			    	fragmentManager.beginTransaction().replace(R.id.menuFrame, makePageMenu).commit();	    			    	
	    			    }
	    			}
				}
			}
		});
	}
	
	/**
	 * Returns true only when a menu that was showing got closed, which lets onBackPressed spend a
	 * back press on closing the menu instead of exiting.
	 */
	public boolean closeMenuFrame()
	{
		boolean bResult = false;

		if(slidingMenu != null && slidingMenu.isMenuShowing())
		{
			slidingMenu.showContent();
			bResult = true;
		}

		return bResult;
	}
	
	public void updateTitle()
	{
		// getPageTitle is read first, so iStartPage must be 0 to 3. For example, page 0 titled
		// "Theme" with sThemeGroup "Family" gives "Theme - Family". Pages 1 and 2 add no suffix
		// when their group is empty or equals the first default group, and page 3 never adds one.
		String sTitle = fragmentAdapter.getPageTitle(_AppData.iStartPage);
		switch(_AppData.iStartPage)
		{
		case 0:
			if(!_AppData.sThemeGroup.equals(""))
		        sTitle = sTitle + " - " + _AppData.sThemeGroup;
			break;
		case 1:
			if(!_AppData.sStoryGroup.equals("") && !_AppData.sStoryGroup.equals(getString(R.string.story_group1)))
		        sTitle = sTitle + " - " + _AppData.sStoryGroup;
			break;
		case 2:
			if(!_AppData.sPhoneGroup.equals("") && !_AppData.sPhoneGroup.equals(getString(R.string.phone_group1)))
		        sTitle = sTitle + " - " + _AppData.sPhoneGroup;
			break;
		case 3:
			break;
		default:
			sTitle = getString(R.string.app_name);
			break;
		}
		actionBar.setTitle(sTitle);
	}
	
	/**
	 * Runs in onPageSelected before iStartPage changes, so it sees the page being left. Leaving
	 * StoryPage while iFriendSort is 0 and its iViewMode is 1 hides the up button.
	 */
	public void fragmentPreProcess()
	{
		if(_AppData.iStartPage == 1 && _AppData.iFriendSort == 0)
		{
			if(((StoryPage)fragmentAdapter.getItem(_AppData.iStartPage)).iViewMode == 1)
			{
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setHomeButtonEnabled(false);
			}
		}
	}

	/**
	 * Runs after iStartPage changes, so it sees the page just shown. It turns the up button back
	 * on when StoryPage is in iViewMode 1 with iFriendSort 0.
	 */
	public void fragmentNextProcess()
	{
		if(_AppData.iStartPage == 1 && _AppData.iFriendSort == 0)
		{
			StoryPage storyPage = (StoryPage)fragmentAdapter.getItem(_AppData.iStartPage);
			if(storyPage.iViewMode == 1)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}
		}
	}

	public void makeScreen()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				themePageMenu = new ThemePage_Menu();
				makePageMenu = new MakePage_Menu();
				
				// configure the SlidingMenu
				slidingMenu = new SlidingMenu(ObvoRa.this);
				slidingMenu.setFadeDegree(0.35f);
				// Uses integer math: a width of 1080 gives (1080/5)*3 = 216*3 = 648 pixels as the
				// behind offset.
				slidingMenu.setBehindOffset((_AppData.iScreenWidth/5)*3);
				slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
				slidingMenu.attachToActivity(ObvoRa.this, SlidingMenu.SLIDING_CONTENT);
				slidingMenu.setMenu(R.layout.menuframe);
				
				// The adapter and the pager are set before any tab is added, because
				// onTabSelected, which tab selection calls, moves viewPager.
				fragmentAdapter = new ObvoRa_Adapter(ObvoRa.this.getApplicationContext(), fragmentManager);
				viewPager = (ViewPager)findViewById(R.id.pager);
				viewPager.setAdapter(fragmentAdapter);
				viewPager.setOnPageChangeListener(ObvoRa.this);
				for (int i=0; i<fragmentAdapter.MAX_PAGE; i++)
				{
					Drawable tabDrawable = _AppData.resource.getDrawable(fragmentAdapter.getPageIcon(i));
					// Each tab icon is rescaled to 160 by 160 pixels; the cast needs getPageIcon
					// to name bitmap drawables.
					tabDrawable = new BitmapDrawable(_AppData.resource, Bitmap.createScaledBitmap(((BitmapDrawable)tabDrawable).getBitmap(), 160, 160, true));
					actionBar.addTab(actionBar.newTab().setIcon(tabDrawable).setTabListener(ObvoRa.this));				
				}

				// Shows the page stored in iStartPage in both the tab bar and the pager, then
				// builds that page's menu frame and title.
				actionBar.setSelectedNavigationItem(_AppData.iStartPage);
				viewPager.setCurrentItem(_AppData.iStartPage);
				setMenuFrame(_AppData.iStartPage);
				updateTitle();
			}
		});
	}
	
	/**
	 * The positive button saves the environment and finishes the activity; the negative one only
	 * dismisses the dialog.
	 */
	public void alertDialogProc(String sTitle)
	{
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
	    ab.setTitle(sTitle);
	    ab.setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener()
	    {
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				_AppData.writeEnvironment();
			    ObvoRa.this.finish();
			}
	    });
	    ab.setNegativeButton(R.string.choice_no, new DialogInterface.OnClickListener()
	    {
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{					
			}
	    });
	    ab.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.submenu, menu);
        menu.findItem(R.id.submenu).setIcon(
				_AppData.resizeImage(R.drawable.overflow_on, _AppData.convertDpToPixel(96), _AppData.convertDpToPixel(96)));
		menuInflater.inflate(R.menu.setting, menu);
        menu.findItem(R.id.setting).setIcon(
				_AppData.resizeImage(R.drawable.settings_on, _AppData.convertDpToPixel(96), _AppData.convertDpToPixel(96)));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) 
	{
		// On the UI thread this body runs at once; any open menu is closed before a screen is
		// opened.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				closeMenuFrame();
				
				switch (item.getItemId())
				{
				// Opens the settings screen for the current page, using the intents built in
				// onCreate; an iStartPage outside 0 to 3 opens nothing.
				case R.id.submenu:
					if(_AppData.iStartPage == 0)
					{
						startActivity(themeSettingIntent);
					}
					else if(_AppData.iStartPage == 1)
					{
						startActivity(storySettingIntent);
					}
					else if(_AppData.iStartPage == 2)
					{
						startActivity(phoneSettingIntent);
					}
					else if(_AppData.iStartPage == 3)
					{
						startActivity(makeSettingIntent);					
					}
					break;
				case R.id.setting:
					Intent intent = new Intent(ObvoRa.this, SettingPage.class);
					if(intent != null)
					{
						startActivity(intent);
					}
					break;
				case android.R.id.home:
					// Back then goes to StoryPage when it is in view mode 1 with iFriendSort 0;
					// otherwise it closes the menu or exits.
					actionBar.setHomeButtonEnabled(false);
					onBackPressed();
					break;
				}
			}
		});

		super.onOptionsItemSelected(item); 
		// Always reports the item as handled.
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obvora);
		// The application object must be an ObvoRa_Data; the image loader started here is stopped
		// in onDestroy.
		_AppData = (ObvoRa_Data)this.getApplication();
		_AppData.initImageLoader();
		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		fragmentManager = getSupportFragmentManager();
		registerReceiver(obvoRaReceiver, new IntentFilter("ObvoRa.Receiver"));
		// actionBar and fragmentManager are set above because makeScreen and setMenuFrame use
		// them.
		makeScreen();
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				themeSettingIntent = new Intent(ObvoRa.this, ThemePage_Setting.class);
				storySettingIntent = new Intent(ObvoRa.this, StoryPage_Setting.class);
				phoneSettingIntent = new Intent(ObvoRa.this, PhonePage_Setting.class);
				makeSettingIntent = new Intent(ObvoRa.this, MakePage_Setting.class);
				// When iDBIndex is 0, ObvoRa_Start is opened over this screen.
				if(_AppData.iDBIndex == 0)
				{
					Intent intent = new Intent(ObvoRa.this, ObvoRa_Start.class);
					if(intent != null)
					{
						startActivity(intent);
					}
				}
			}
		});
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				_AppData.readPopupData(ObvoRa.this);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Undoes the receiver registration and the image loader start made in onCreate, then
		// writes the database.
		unregisterReceiver(obvoRaReceiver);
		this.getSherlock().dispatchDestroy();
		_AppData.stopImageLoader();
		_AppData.WriteDatabase();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// A StoryPage in view mode 1 with iFriendSort 0 handles back itself. Otherwise the first
		// back press closes an open menu, and only a back press with the menu shut saves the
		// environment and finishes.
		if(_AppData.iStartPage == 1)
		{
			StoryPage storyPage = (StoryPage)fragmentAdapter.getItem(_AppData.iStartPage);
			if(_AppData.iFriendSort == 0)
			{
				if(storyPage.iViewMode == 1)
				{
					storyPage.onBackPressed();
					return;
				}
			}
		}

		if(!closeMenuFrame())
		{
			_AppData.writeEnvironment();
			this.finish();
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0)
	{

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{

	}

	@Override
	public void onPageSelected(int arg0)
	{
		// fragmentPreProcess must see the old iStartPage and fragmentNextProcess the new one, so
		// the order of these calls matters.
		fragmentPreProcess();
		_AppData.iStartPage = arg0;	
		// Selecting the matching tab calls onTabSelected, whose setCurrentItem targets the page
		// already shown, so the pager does not fire onPageSelected again.
		actionBar.setSelectedNavigationItem(_AppData.iStartPage);
        setMenuFrame(_AppData.iStartPage);
        updateTitle();
        fragmentNextProcess();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Moves the pager to the tapped tab, and the pager then reports the change through
		// onPageSelected.
		if(fragmentAdapter.MAX_PAGE >= _AppData.iStartPage)
		{
			viewPager.setCurrentItem(tab.getPosition());
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}
}
