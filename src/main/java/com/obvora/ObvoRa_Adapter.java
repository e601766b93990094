/*
 * Pairs each page with an icon and a title string at the same index, for ObvoRa's tabs and its
 * action bar title.
 */
package com.obvora;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Four fixed pages, created once and reused. ObvoRa casts getItem(1) to StoryPage, so the
 * index order matters: 0 theme, 1 story, 2 phone, 3 make.
 */
public class ObvoRa_Adapter extends FragmentPagerAdapter
{
	/**
	 * Sizes fragmentArray and sTitleArray and bounds ObvoRa's tab loop; iIconArray holds four
	 * entries to match.
	 */
	public int MAX_PAGE = 4;
	public int iIconArray[] =
		{
			R.drawable.person3_on, R.drawable.person1_on, R.drawable.phone_on, R.drawable.make_on
		};
	public Fragment fragmentArray[] = new Fragment[MAX_PAGE];
	public String sTitleArray[];

	public ObvoRa_Adapter(Context context, FragmentManager fm)
	{
		super(fm);
		fragmentArray[0] = new ThemePage();
		fragmentArray[1] = new StoryPage();
		fragmentArray[2] = new PhonePage();
		fragmentArray[3] = new MakePage();
		sTitleArray = new String[MAX_PAGE];
		sTitleArray[0] = context.getString(R.string.Theme_Page);
		sTitleArray[1] = context.getString(R.string.Story_Paage);
		sTitleArray[2] = context.getString(R.string.Phone_Page);
		sTitleArray[3] = context.getString(R.string.Make_Page);
	}

	@Override
	public Fragment getItem(int position)
	{
		// Any position outside 0 to 3 throws ArrayIndexOutOfBoundsException, and getPageIcon and
		// getPageTitle do the same.
		return fragmentArray[position];
	}

	@Override
	public int getCount()
	{
		return MAX_PAGE;
	}
	
	public int getPageIcon(int position)
	{
		return iIconArray[position];
	}
	
	@Override
	public String getPageTitle(int position)
	{
		return sTitleArray[position];
	}
}
