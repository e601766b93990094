package com.obvora;

import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppCase
{
	@Test
	public void launcherFromTheManifestShowsFourTabsAndThePageTitle() throws Exception
	{
		registerUser("Ann");
		app.onCreate();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ObvoRa.class.getName(), launch.getComponent().getClassName());

		ObvoRa activity = Robolectric.buildActivity(ObvoRa.class, launch).setup().get();
		idle();
		ActionBar actionBar = activity.getSupportActionBar();
		assertEquals(4, actionBar.getTabCount());
		assertEquals(app.getString(R.string.Story_Paage), actionBar.getTitle());
	}
}
