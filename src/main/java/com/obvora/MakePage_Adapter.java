/*
 * Supplies the four editor tabs to a fragment pager: base, image, memo and media fragments, each
 * with a title from string resources, all created up front in the constructor.
 */
package com.obvora;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MakePage_Adapter extends FragmentPagerAdapter
{	
	/**
	 * Sizes both arrays and getCount; the constructor fills exactly four slots, so a larger value
	 * would yield null fragments and titles.
	 */
	public int MAX_PAGE = 4;

	// Fragment Array
	public Fragment[] fragmentArray = new Fragment[MAX_PAGE];
	public String[] sTitleArray;
	
	public MakePage_Adapter(Context context, FragmentManager fm)
	{
		super(fm);

		// FragmentArray Create
		fragmentArray[0] = new Make_BasePage();
		fragmentArray[1] = new Make_ImagePage();
		fragmentArray[2] = new Make_MemoPage();
		fragmentArray[3] = new Make_MediaPage();
		
		// TitleArray Create
		sTitleArray = new String[MAX_PAGE];
		sTitleArray[0] = context.getString(R.string.Make_BasePage);
		sTitleArray[1] = context.getString(R.string.Make_ImagePage);
		sTitleArray[2] = context.getString(R.string.Make_MemoPage);
		sTitleArray[3] = context.getString(R.string.Make_MediaPage);
	}

	/**
	 * Returns the same prebuilt instance for a position each time rather than creating a new
	 * fragment.
	 */
	@Override
	public Fragment getItem(int position)
	{
		return fragmentArray[position];
	}
	
	@Override
	public int getCount()
	{
		return MAX_PAGE;
	}
	
	@Override
	public String getPageTitle(int position)
	{
		return sTitleArray[position];
	}
}
