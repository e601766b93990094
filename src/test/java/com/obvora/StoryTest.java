/*
 * Robolectric tests of the Story page, pager page 1. They cover the list of me and my friends in
 * the chosen group with page counts, a friend's page list, unfriending by long press, and
 * StoryPage_Setting's groups and sort choice. friends() seeds three users, two FS_List links and
 * three dated FS_Data pages. list() finds the page's ListView through the pager fragment tag.
 * rows() flattens each row's visible texts so whole lists compare at once. The settings screen is
 * opened from the main menu, and the tests check that back refreshes the Story page.
 */
package com.obvora;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obvora.activity.ObvoRa_Input;
import com.obvora.activity.ObvoRa_View;
import com.obvora.activity.StoryPage_Setting;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoryTest extends AppCase
{
	/**
	 * Row numbers returned by insert for the seeded users (me, bob, cat) and pages (mine, bobOld,
	 * bobNew).
	 */
	private int me, bob, cat, mine, bobOld, bobNew;
	private ObvoRa main;

	/** Ann (me, one page) with friends Bob (Family, two pages) and Cat (Work, none). */
	private void friends() throws Exception
	{
		me = registerUser("Ann");
		// insert returns the new row's number, which the FS_List links and pages below refer to.
		bob = insert("Insert Into FS_User (fb_device, fb_phone, fb_name, fb_status, fb_date) Values ('d2', '222', 'Bob', 'busy', NOW())");
		cat = insert("Insert Into FS_User (fb_device, fb_phone, fb_name, fb_status, fb_date) Values ('d3', '333', 'Cat', '', NOW())");
		insert("Insert Into FS_List (fl_userno, fl_linkno, fl_group) Values (?, ?, 'Family')", me, bob);
		insert("Insert Into FS_List (fl_userno, fl_linkno, fl_group) Values (?, ?, 'Work')", me, cat);
		// mine and bobOld have fd_open 1 and bobNew has 0. The page list shows this difference as
		// different lock icons.
		mine = page(me, 1, "2024-02-01 08:00:00");
		bobOld = page(bob, 1, "2024-03-01 10:00:00");
		bobNew = page(bob, 0, "2024-03-05 12:30:00");
	}

	private static int page(int user, int open, String date) throws Exception
	{
		// Every page shares device 'd', template 1 and empty data; only user, open flag and date
		// vary.
		return insert("Insert Into FS_Data (fd_userno, fd_deviceid, fd_open, fd_tempno, fd_date, fd_data) Values (?, 'd', ?, 1, ?, '')", user, open, date);
	}

	private ListView list()
	{
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>";
		// position 1 is the Story page.
		return (ListView) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1").getView().findViewById(R.id.listView);
	}

	private static View row(ListView list, int position)
	{
		// A null convertView makes the adapter build a fresh row on every call, separate from the
		// rows on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** Each row's shown texts, joined by '|'. */
	private static List<String> rows(ListView list)
	{
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StringBuilder text = new StringBuilder();
			texts(row(list, i), text);
			rows.add(text.toString());
		}
		return rows;
	}

	private static void texts(View view, StringBuilder text)
	{
		// Hidden views and their children are skipped, and empty texts add nothing. Bob's row
		// reads "Bob|[Family]|busy|Pages : 2", while Cat's empty status leaves no field.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(text.length() > 0 ? "|" : "").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), text);
	}

	private static void tap(ListView list, int position)
	{
		list.performItemClick(row(list, position), position, position);
		idle();
	}

	/** A long press as the list runs it: one the listener leaves unconsumed ends as a tap when the finger lifts. */
	private static boolean longPress(ListView list, int position)
	{
		// Calls the listener directly, without touch events. When it returns false a tap follows,
		// as on a device.
		boolean handled = list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
		idle();
		if (!handled)
			tap(list, position);
		return handled;
	}

	private static void answer(int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
	}

	private boolean homeAsUp()
	{
		// True only while a friend's page list is shown, as the tests below check.
		return (main.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	private static int icon(View row, int id)
	{
		// Resource id the row's icon drawable was created from.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void storyPageListsMeThenTheFriendsOfTheChosenGroupWithPageCounts() throws Exception
	{
		friends();
		// Group Family lists Me and Bob only; Bob's row shows his group, status and page count.
		app.oPrefs.edit().putString("StoryGroup", "Family").commit();
		main = launch().get();
		assertEquals(List.of("Me|Pages : 1", "Bob|[Family]|busy|Pages : 2"), rows(list()));

		// An empty group lists every friend, and once PhoneName is set my row shows it in place of
		// "Me".
		app.oPrefs.edit().putString("StoryGroup", "").putString("PhoneName", "Ann").commit();
		main = launch().get();
		assertEquals(List.of("Ann|Pages : 1", "Bob|[Family]|busy|Pages : 2", "Cat|[Work]|Pages : 0"), rows(list()));
	}

	@Test
	public void tappingAFriendListsTheirPagesNewestFirstAndBackOrHomeReturns() throws Exception
	{
		friends();
		// Screenshot for bobNew: Bob's folder, named by the page date in epoch milliseconds (JVM
		// default time zone) plus _Screen.jpg, so row 0 can load a real image.
		Path shot = Paths.get("target/server-files/android/image/user/1024/" + bob + "/"
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 12:30:00").getTime() + "_Screen.jpg");
		Files.createDirectories(shot.getParent());
		Files.copy(Paths.get("stubs/server/files/android/image/background/Basic/Paper.jpg"), shot, StandardCopyOption.REPLACE_EXISTING);
		main = launch().get();
		tap(list(), 1);
		// Pages are shown to the minute, newest first.
		assertEquals(List.of("2024-03-05 12:30", "2024-03-01 10:00"), rows(list()));
		ImageView screen = (ImageView) row(list(), 0).findViewById(R.id.imgView);
		waitFor(() -> screen.getDrawable() != null);
		assertTrue(screen.getDrawable() instanceof BitmapDrawable);
		assertNotEquals(R.drawable.noimage, shadowOf(screen.getDrawable()).getCreatedFromResId());
		// bobNew (fd_open 0) shows secure_on and bobOld (fd_open 1) shows not_secure_on.
		assertEquals(R.drawable.secure_on, icon(row(list(), 0), R.id.btnOpen));
		assertEquals(R.drawable.not_secure_on, icon(row(list(), 1), R.id.btnOpen));
		assertTrue(homeAsUp());

		// Back from a page list returns to the three-row friend list without finishing; the home
		// item does the same.
		main.onBackPressed();
		idle();
		assertFalse(main.isFinishing());
		assertEquals(3, list().getAdapter().getCount());
		assertFalse(homeAsUp());

		tap(list(), 1);
		shadowOf(main).clickMenuItem(android.R.id.home);
		idle();
		assertEquals(3, list().getAdapter().getCount());
		assertFalse(homeAsUp());
	}

	@Test
	public void aFriendWithNoPagesShowsAnEmptyPageListAndBackReturns() throws Exception
	{
		friends();
		main = launch().get();
		// Row 2 is Cat, who has no pages.
		tap(list(), 2);
		assertEquals(0, list().getAdapter().getCount());
		assertTrue(homeAsUp());
		main.onBackPressed();
		idle();
		assertEquals(3, list().getAdapter().getCount());
	}

	@Test
	public void longPressOnAFriendAsksAndYesRemovesTheFriendAndTellsThePhonePage() throws Exception
	{
		friends();
		main = launch().get();
		// The long press on Bob is handled and asks first. Yes deletes the link, redraws the list
		// and sends "Update Data" to PhonePage.Receiver as the last broadcast.
		assertTrue(longPress(list(), 1));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(rows("Select * From FS_List Where fl_linkno = ?", bob).isEmpty());
		assertEquals(List.of("Me|Pages : 1", "Cat|[Work]|Pages : 0"), rows(list()));
		Intent told = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("PhonePage.Receiver", told.getAction());
		assertEquals("Update Data", told.getStringExtra("MsgType"));
	}

	@Test
	public void unfriendAnswerNoKeepsTheFriendAndMyOwnRowIsNotOffered() throws Exception
	{
		friends();
		main = launch().get();
		assertTrue(longPress(list(), 2));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, rows("Select * From FS_List Where fl_linkno = ?", cat).size());
		assertEquals(3, list().getAdapter().getCount());

		// Resetting lets a null latest dialog prove my own row opens none; being unhandled, that
		// long press then ends as a tap.
		ShadowAlertDialog.reset();
		assertFalse(longPress(list(), 0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void dateSortChosenInSettingsListsPagesAndATapOpensTheViewerOnThatPage() throws Exception
	{
		friends();
		main = launch().get();
		StoryPage_Setting settings = openSettings();
		// With date sort the list shows pages instead of friends, here only the page dated
		// 2024-02-01 08:00.
		settings.findViewById(R.id.radioDate).performClick();
		settings.onBackPressed();
		idle();
		assertEquals(List.of("2024-02-01 08:00"), rows(list()));

		tap(list(), 0);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(ObvoRa_View.class.getName(), view.getComponent().getClassName());
		// Tapping a page starts ObvoRa_View with the page as JSON in the "ObvoRa" extra, and its
		// fd_no must match.
		assertEquals(mine, new JSONObject(view.getStringExtra("ObvoRa")).getInt("fd_no"));
	}

	private StoryPage_Setting openSettings()
	{
		// The submenu on the Story page must open StoryPage_Setting.
		shadowOf(main).clickMenuItem(R.id.submenu);
		idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(StoryPage_Setting.class.getName(), intent.getComponent().getClassName());
		StoryPage_Setting settings = Robolectric.buildActivity(StoryPage_Setting.class, intent).setup().get();
		idle();
		return settings;
	}

	@Test
	public void settingsListGroupsWithCountsAddChooseRemoveAndBackRefreshesTheStoryPage() throws Exception
	{
		friends();
		main = launch().get();
		StoryPage_Setting settings = openSettings();
		ListView groups = (ListView) settings.findViewById(R.id.listView);
		// Each group with its member count: All counts both friends, Family and Work one each.
		assertEquals(List.of("All|2 명", "Family|1 명", "Friends|0 명", "School|0 명", "Work|1 명"), rows(groups));

		// New opens ObvoRa_Input; the text it returns adds Club at the end with no members.
		settings.findViewById(R.id.btnNew).performClick();
		Intent ask = shadowOf(settings).getNextStartedActivity();
		assertEquals(ObvoRa_Input.class.getName(), ask.getComponent().getClassName());
		ObvoRa_Input input = Robolectric.buildActivity(ObvoRa_Input.class, ask).setup().get();
		((TextView) input.findViewById(R.id.editInput)).setText("Club");
		input.onBackPressed();
		shadowOf(settings).receiveResult(ask, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		idle();
		assertEquals("Club|0 명", rows(groups).get(5));

		// Tapping row 1 chooses Family: its icon turns to person2_on and the others stay person2.
		tap(groups, 1);
		assertEquals(R.drawable.person2_on, icon(row(groups, 1), R.id.imgView));
		assertEquals(R.drawable.person2, icon(row(groups, 0), R.id.imgView));

		// Long press and yes remove Club again, leaving five groups.
		longPress(groups, 5);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, groups.getAdapter().getCount());

		// Back refreshes the Story page with the chosen group in the title and two rows, Me and
		// Bob.
		settings.onBackPressed();
		idle();
		assertEquals("Story - Family", main.getSupportActionBar().getTitle());
		assertEquals(2, list().getAdapter().getCount());
	}

	@Test
	public void defaultGroupIsRefusedAndNotChosenTheFirstGroupMeansAllAndFriendSortReturns() throws Exception
	{
		friends();
		// FrientSort 1 selects date sort, so the Story page opens as a page list and radioDate is
		// checked.
		app.oPrefs.edit().putString("StoryGroup", "Work").putInt("FrientSort", 1).commit();
		main = launch().get();
		assertEquals(List.of("2024-02-01 08:00"), rows(list()));
		StoryPage_Setting settings = openSettings();
		assertTrue(((RadioButton) settings.findViewById(R.id.radioDate)).isChecked());
		ListView groups = (ListView) settings.findViewById(R.id.listView);
		// Removing row 2 is refused with the system_remove_notgroup toast; the list and the chosen
		// group stay unchanged.
		longPress(groups, 2);
		assertEquals(app.getString(R.string.system_remove_notgroup), ShadowToast.getTextOfLatestToast());
		assertEquals(5, groups.getAdapter().getCount());
		assertEquals("Work", app.sStoryGroup);

		// Choosing row 0 clears the group, so the title is just "Story", and friend sort brings
		// back all three rows.
		tap(groups, 0);
		settings.findViewById(R.id.radioFriend).performClick();
		settings.onBackPressed();
		idle();
		assertEquals("Story", main.getSupportActionBar().getTitle());
		assertEquals(3, list().getAdapter().getCount());
	}
}
