/*
 * Hosts four editing pages (base, image, memo, media) in a ViewPager, with one action bar tab per
 * page; tabs and pager are kept in step in both directions. onCreate reads the start page and the
 * object ID from the intent and calls makeScreen, which builds the adapter and tabs and selects
 * the start page. Each time the pager settles on a new page, the page being left gets saveData,
 * tracked through iPreviousPage. Back lets the visible page run its own onBackPressed before
 * returning result code 1. Only positions 0 to 3 are dispatched, each cast to the page type the
 * adapter is expected to hold there.
 */
package com.obvora.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obvora.MakePage_Adapter;
import com.obvora.Make_BasePage;
import com.obvora.Make_ImagePage;
import com.obvora.Make_MediaPage;
import com.obvora.Make_MemoPage;
import com.obvora.R;

public class MakePage_Input extends SherlockFragmentActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener
{
	/**
	 * ID of the object being edited, taken from the "Object" extra; 0 when absent.
	 */
	public int iObjectID;
	public int iStartPage;
	/**
	 * Position shown before the current one; onPageSelected saves that page, then overwrites this
	 * field.
	 */
	public int iPreviousPage;
	
	public FragmentManager fragmentManager;
	
	private ActionBar actionBar;
	private ViewPager viewPager;
	private MakePage_Adapter fragmentAdapter;

	
	public void makeScreen()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				fragmentAdapter = new MakePage_Adapter(getApplicationContext(), fragmentManager);
				viewPager = (ViewPager) findViewById(R.id.pager);
				viewPager.setAdapter(fragmentAdapter);
				viewPager.setOnPageChangeListener(MakePage_Input.this);
				
				// One tab per page, MAX_PAGE in all, each titled from the adapter.
				int iCount = fragmentAdapter.MAX_PAGE;
				for(int i = 0;i < iCount; i++)
				{
					actionBar.addTab(actionBar.newTab().
								setText(fragmentAdapter.getPageTitle(i)).
								setTabListener(MakePage_Input.this));
				}
				// With a start page of 2, onPageSelected fires while iPreviousPage is still 0, so
				// page 0 gets saveData and iPreviousPage becomes 2.
				actionBar.setSelectedNavigationItem(iStartPage);
				viewPager.setCurrentItem(iStartPage);
			}
		});
	}
	
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:      onBackPressed();  break;
		}
		
		return super.onOptionsItemSelected(item);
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
		
		setContentView(R.layout.makepage_input);
		
		fragmentManager = getSupportFragmentManager();
		
		actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.content_info));
        
        // Defaults that stay in effect when there is no intent.
        iObjectID = 0;
        iPreviousPage = 0;
        iStartPage = 0;
        
        Intent intent = getIntent();
       	if(intent != null)
       	{
       		iStartPage = intent.getIntExtra("Page", 0);
       		iObjectID = intent.getIntExtra("Object", 0);
       	}
        
        makeScreen();
	}

	public void onBackPressed()
	{
		// The visible page has not been through onPageSelected's saveData since it was shown, so
		// it gets its own onBackPressed here.
		int iPosition = viewPager.getCurrentItem();
	    switch(iPosition)
	    {
			case 0:		((Make_BasePage) fragmentAdapter.getItem(iPosition)).onBackPressed();		break;
		    case 1:		((Make_ImagePage) fragmentAdapter.getItem(iPosition)).onBackPressed();		break;
		    case 2:		((Make_MemoPage) fragmentAdapter.getItem(iPosition)).onBackPressed();		break;
		    case 3:		((Make_MediaPage) fragmentAdapter.getItem(iPosition)).onBackPressed();		break;
		}
	    
	    // 값을 넘겨준다.
		Intent intent = new Intent();
		// Result code 1 with an empty intent, whichever page was open.
		setResult(1, intent);
	    super.onBackPressed();
	}
	
	public void onPageScrollStateChanged(int state) {}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	public void onPageSelected(int position)
	{
		// Hides the keyboard of whichever view has focus, so it does not stay open on the next
		// page.
		View view = this.getCurrentFocus();
		if(view != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	   		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		
		// Keeps the selected tab matching the page when the page is changed by swiping.
		actionBar.setSelectedNavigationItem(position);
		
	    // 이전의 페이지 값 업데이트
		switch(iPreviousPage)
	    {
		    // For example, moving from page 1 to page 3 calls Make_ImagePage.saveData, then
		    // iPreviousPage becomes 3.
		    case 0:		((Make_BasePage) fragmentAdapter.getItem(iPreviousPage)).saveData();		break;
		    case 1:		((Make_ImagePage) fragmentAdapter.getItem(iPreviousPage)).saveData();		break;
		    case 2:		((Make_MemoPage) fragmentAdapter.getItem(iPreviousPage)).saveData();		break;
		    case 3:		((Make_MediaPage) fragmentAdapter.getItem(iPreviousPage)).saveData();		break;
		}
	    
		// Must come after the save, or the page being left would not be the one saved.
		iPreviousPage = position;
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Tabs only move the pager; saving then happens in onPageSelected.
		viewPager.setCurrentItem(tab.getPosition());
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

}
