/*
 * Robolectric tests of the main activity's start-up and lifecycle: the manifest launcher, the four
 * action bar tabs kept in step with the pager, and the option menu items. They also cover
 * first-run registration through ObvoRa_Start, the start-up popup, and saving settings on back and
 * on destroy. Each test seeds the database or preferences, launches, then checks started intents,
 * action bar state, database rows or app fields. The sliding menu is found by walking up the view
 * tree from the menu frame.
 */
package com.obvora;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.obvora.activity.MakePage_Setting;
import com.obvora.activity.ObvoRa_Start;
import com.obvora.activity.ObvoRa_Web;
import com.obvora.activity.PhonePage_Setting;
import com.obvora.activity.SettingPage;
import com.obvora.activity.SettingPage_Info;
import com.obvora.activity.StoryPage_Setting;
import com.obvora.activity.ThemePage_Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppCase
{
	@Test
	public void launcherFromTheManifestShowsFourTabsAndThePageTitle() throws Exception
	{
		registerUser("Ann");
		app.onCreate();
		// The launch intent comes from the package manager, so this checks that the manifest names
		// ObvoRa as the launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ObvoRa.class.getName(), launch.getComponent().getClassName());

		ObvoRa activity = Robolectric.buildActivity(ObvoRa.class, launch).setup().get();
		idle();
		ActionBar actionBar = activity.getSupportActionBar();
		assertEquals(4, actionBar.getTabCount());
		assertEquals(app.getString(R.string.Story_Paage), actionBar.getTitle());
	}

	@Test
	public void startOpensOnTheStoredPageWithItsGroupInTheTitle() throws Exception
	{
		registerUser("Ann");
		// Start page 1 with group story_group3 must give the title "Story - <group>" and select
		// tab 1.
		app.oPrefs.edit().putInt("StartPage", 1).putString("StoryGroup", app.getString(R.string.story_group3)).commit();
		ObvoRa activity = launch().get();

		ActionBar actionBar = activity.getSupportActionBar();
		for (int i = 0; i < 4; i++)
			assertNotNull(actionBar.getTabAt(i).getIcon());
		assertEquals(1, pager(activity).getCurrentItem());
		assertEquals(1, actionBar.getSelectedNavigationIndex());
		assertEquals(app.getString(R.string.Story_Paage) + " - " + app.getString(R.string.story_group3), actionBar.getTitle());
		// A registered user with no popup post starts no other screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void tabsAndPagerMoveTogetherAndOnlyThemeAndMakeHaveASlidingMenu() throws Exception
	{
		registerUser("Ann");
		ObvoRa activity = launch().get();
		ActionBar actionBar = activity.getSupportActionBar();
		// Some pages attach a menu fragment and others detach it: tab 3 (Make) and page 0 (Theme)
		// have one, page 2 has none.
		assertNull(menuFragment(activity));

		actionBar.selectTab(actionBar.getTabAt(3));
		idle();
		assertEquals(3, pager(activity).getCurrentItem());
		assertTrue(menuFragment(activity) instanceof MakePage_Menu);
		assertEquals(app.getString(R.string.Make_Page), actionBar.getTitle());

		// Moving the pager must also move the selected tab, the reverse of the tab selection
		// above.
		pager(activity).setCurrentItem(0);
		idle();
		assertEquals(0, actionBar.getSelectedNavigationIndex());
		assertTrue(menuFragment(activity) instanceof ThemePage_Menu);
		assertEquals(app.getString(R.string.Theme_Page) + " - " + app.getString(R.string.theme_menu02), actionBar.getTitle());

		actionBar.selectTab(actionBar.getTabAt(2));
		idle();
		assertEquals(2, pager(activity).getCurrentItem());
		assertNull(menuFragment(activity));
	}

	@Test
	public void optionItemsOpenTheCurrentPageSettingsAndTheSettingPage() throws Exception
	{
		registerUser("Ann");
		ObvoRa activity = launch().get();
		// Parallel to the pages: the submenu on page i must open settings[i].
		Class<?>[] settings = {ThemePage_Setting.class, StoryPage_Setting.class, PhonePage_Setting.class, MakePage_Setting.class};
		for (int page = 0; page < 4; page++) {
			pager(activity).setCurrentItem(page);
			idle();
			shadowOf(activity).clickMenuItem(R.id.submenu);
			idle();
			assertEquals(settings[page].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(activity).clickMenuItem(R.id.setting);
		idle();
		assertEquals(SettingPage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstRunRegistersTheDeviceAndTheNextStartKnowsIt() throws Exception
	{
		// With no registered user, launch starts ObvoRa_Start, and no FS_User row exists until OK
		// is pressed.
		ObvoRa activity = launch().get();
		Intent start = shadowOf(activity).getNextStartedActivity();
		assertEquals(ObvoRa_Start.class.getName(), start.getComponent().getClassName());
		assertTrue(rows("Select fb_no From FS_User").isEmpty());

		ObvoRa_Start startScreen = Robolectric.buildActivity(ObvoRa_Start.class, start).setup().get();
		startScreen.findViewById(R.id.btnOk).performClick();
		idle();
		List<Map<String, String>> users = rows("Select fb_no, fb_device, fb_phone, fb_date From FS_User");
		assertEquals(1, users.size());
		assertEquals(DEVICE, users.get(0).get("fb_device"));
		assertNotNull(users.get(0).get("fb_phone"));
		assertNotNull(users.get(0).get("fb_date"));
		// The new row's fb_no is kept in app.iDBIndex.
		assertEquals(Integer.parseInt(users.get(0).get("fb_no")), app.iDBIndex);
		assertEquals(app.getString(R.string.system_user_regist), ShadowToast.getTextOfLatestToast());
		// After registering, the start screen opens SettingPage_Info and finishes itself.
		assertEquals(SettingPage_Info.class.getName(), shadowOf(startScreen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(startScreen.isFinishing());

		// The second launch finds the device registered: nothing is started and no second row is
		// added.
		activity = launch().get();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(1, rows("Select fb_no From FS_User").size());
	}

	@Test
	public void aPopupPostOpensTheWebScreenAtStartAndNoneOpensNothing() throws Exception
	{
		registerUser("Ann");
		assertNull(shadowOf(launch().get()).getNextStartedActivity());

		// Once a popup post exists, the next launch starts ObvoRa_Web on the popup board.
		insert("Insert Into BindStory.g4_write_AppPopup (wr_subject, wr_datetime) Values (?, NOW())", "Notice");
		Intent popup = shadowOf(launch().get()).getNextStartedActivity();
		assertEquals(ObvoRa_Web.class.getName(), popup.getComponent().getClassName());
		Activity web = Robolectric.buildActivity(ObvoRa_Web.class, popup).setup().get();
		assertEquals("http://board.example/bbs/board.php?bo_table=AppPopup",
				shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void backClosesAnOpenMenuFirstThenStoresTheEnvironmentForTheNextStart() throws Exception
	{
		registerUser("Ann");
		ActivityController<ObvoRa> controller = launch();
		ObvoRa activity = controller.get();
		// Page 3 (Make) has a sliding menu, so the first back only closes it and the activity
		// stays.
		pager(activity).setCurrentItem(3);
		idle();
		app.iThemeColumn = 3;
		app.iThemeTotal = 96;
		app.iFriendSort = 1;
		app.iInputType = 0;
		app.iOutLine = 2;
		app.sStoryGroup = app.getString(R.string.story_group2);

		slidingMenu(activity).showMenu();
		activity.onBackPressed();
		idle();
		assertFalse(slidingMenu(activity).isMenuShowing());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// The reset fields are zeroed first, so readEnvironment must reload them from storage.
		// Start page 3 is the pager page that was current when back was pressed.
		app.iStartPage = app.iThemeColumn = app.iThemeTotal = app.iFriendSort = 0;
		app.readEnvironment();
		assertEquals(3, app.iStartPage);
		assertEquals(3, app.iThemeColumn);
		assertEquals(96, app.iThemeTotal);
		assertEquals(1, app.iFriendSort);
		assertEquals(0, app.iInputType);
		assertEquals(2, app.iOutLine);
		assertEquals(app.getString(R.string.story_group2), app.sStoryGroup);
	}

	@Test
	public void destroyWritesTheStoryGroupsInsertingTheUserWhenMissing() throws Exception
	{
		// No user was registered, so destroy must insert the user row together with the groups.
		ActivityController<ObvoRa> controller = launch();
		app.sStoryGroupArray.add("Club");
		controller.destroy();
		String club = "Select fb_device, fb_group From FS_User Where fb_group Like '%Club%'";
		// The write runs asynchronously, so the test polls for the row.
		waitFor(() -> !rows(club).isEmpty());
		List<Map<String, String>> users = rows(club);
		assertEquals(DEVICE, users.get(0).get("fb_device"));
		// fb_group holds the list's toString form, such as "[..., Club]".
		assertEquals(app.sStoryGroupArray.toString(), users.get(0).get("fb_group"));
	}

	private static ViewPager pager(Activity activity)
	{
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	private static Fragment menuFragment(ObvoRa activity)
	{
		// Fragment in the menu frame, or null when the current page has no menu.
		return activity.fragmentManager.findFragmentById(R.id.menuFrame);
	}

	private static com.jeremyfeinstein.slidingmenu.lib.SlidingMenu slidingMenu(Activity activity)
	{
		android.view.View view = activity.findViewById(R.id.menuFrame);
		// Walks up the parents from the menu frame until it meets the SlidingMenu that holds it.
		while (!(view instanceof com.jeremyfeinstein.slidingmenu.lib.SlidingMenu))
			view = (android.view.View) view.getParent();
		return (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu) view;
	}
}
