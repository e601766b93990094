/*
 * Tests the Phone tab: its list built from the device address book or from stored lists, the
 * marking of app users with their status and group, the contact info screen that adds a friend,
 * and the setting screen's group choice and update. addressBook registers a provider for the
 * contacts authority that serves the contacts list, and threeContacts seeds users, one friendship
 * and a server picture before launch. openPhonePage can preset the stored lists, then launches and
 * selects the Phone tab. Rows are compared as name, status and group strings rebuilt from the
 * adapter.
 */
package com.obvora;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvora.activity.PhonePage_Info;
import com.obvora.activity.PhonePage_Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneTest extends AppCase
{
	/**
	 * The two seeded users' numbers as FS_User stores them; the address book writes the same
	 * numbers in other formats, and the list still marks them as users.
	 */
	private static final String BOB = "+1 650-555-0102", CAT = "+1 650-555-0103";
	/** The device's contacts, number and name, as the address book gives them. */
	private final List<String[]> contacts = new ArrayList<>();
	private int me;

	/**
	 * One stored-list entry with all five keys; its status is "st" followed by the phone, so each
	 * row's status shows which entry it came from.
	 */
	private static String entry(String phone, String db)
	{
		return "{\"fc_phone\":\"" + phone + "\",\"fc_fs_db\":\"" + db + "\",\"fc_status\":\"st" + phone + "\",\"fc_group\":\"\",\"fc_info\":\"\"}";
	}

	/**
	 * The device's address book (Robolectric has none): a provider for the contacts authority answering the
	 * contacts' phone rows in the columns asked for.
	 */
	private void addressBook()
	{
		new DeviceProvider() {
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				// The cursor has exactly the requested columns; number and display name are filled
				// from each contact and every other column is null. Selection, arguments and sort
				// order are ignored, and the list is read at query time, so contacts added later
				// are served too.
				MatrixCursor cursor = new MatrixCursor(p);
				for (String[] contact : contacts) {
					Object[] row = new Object[p.length];
					for (int i = 0; i < p.length; i++)
						row[i] = p[i].equals(Phone.NUMBER) ? contact[0] : p[i].equals(Phone.DISPLAY_NAME) ? contact[1] : null;
					cursor.addRow(row);
				}
				return cursor;
			}
		}.register(ContactsContract.AUTHORITY);
	}

	/**
	 * Ann (me) with three contacts: Bob, a user and my friend in Family; Cat, a user (index 1500) with her
	 * picture on the server; Dan, no user.
	 */
	private void threeContacts() throws Exception
	{
		me = registerUser("Ann");
		// The generated number of the second user becomes the link of an FS_List row in group
		// Family.
		int bob = insert("Insert Into FS_User (fb_device, fb_phone, fb_name, fb_status, fb_date) Values ('d2', ?, 'Bob', 'busy', NOW())", BOB);
		// The user number is fixed at 1500 because the picture path below contains it.
		insert("Insert Into FS_User (fb_no, fb_device, fb_phone, fb_name, fb_status, fb_date) Values (1500, 'd3', ?, 'Cat', 'away', NOW())", CAT);
		insert("Insert Into FS_List (fl_userno, fl_linkno, fl_group) Values (?, ?, 'Family')", me, bob);
		// The picture sits under the server files root at user/2048/1500, named after the stored
		// phone number.
		File pic = new File(System.getProperty("obvora.server.files", "target/server-files"), "android/image/user/2048/1500/" + CAT + ".jpg");
		pic.getParentFile().mkdirs();
		Files.copy(new File("stubs/server/files/android/image/background/Basic/Paper.jpg").toPath(), pic.toPath(), StandardCopyOption.REPLACE_EXISTING);
		contacts.addAll(Arrays.asList(new String[] {"(650) 555-0102", "Bob"}, new String[] {"650.555.0103", "Cat"}, new String[] {"650 555 0104", "Dan"}));
		addressBook();
	}

	/** The app starts with these stored lists (null: none) and the user taps the Phone tab. */
	private ObvoRa openPhonePage(String numbers) throws Exception
	{
		// With a value, the stored number list is preset and the name list set empty; with null,
		// nothing is stored.
		if (numbers != null)
			app.oPrefs.edit().putString("Phone Number List", numbers).putString("Phone Name List", "[]").commit();
		ObvoRa activity = launch().get();
		// Tab index 2 is the Phone tab.
		activity.getSupportActionBar().getTabAt(2).select();
		idle();
		return activity;
	}

	private static ListView phoneList(ObvoRa activity)
	{
		return (ListView) activity.findViewById(R.id.phoneList);
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Each row's name, status and group, joined by '|'. */
	private static List<String> rows(ListView list)
	{
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh from the adapter, so rows beyond the visible ones are
			// counted too.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.txtName) + "|" + text(row, R.id.txtStatus) + "|" + text(row, R.id.txtGroup));
		}
		return rows;
	}

	/** Waits for the image loader to put the server's picture (not a resource) into the view. */
	private static void waitForPicture(ImageView view) throws Exception
	{
		// A resource id of -1 means the drawable was not created from a resource.
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable && shadowOf(view.getDrawable()).getCreatedFromResId() == -1);
	}

	private static <T extends android.app.Activity> T open(ObvoRa from, Class<T> screen)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	private static void clickRow(ListView list, int position)
	{
		// getChildAt(position) assumes the list is not scrolled.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	@Test
	public void phonePageListsTheAddressBookWithNamesAndMarksUsersTheirStatusAndMyGroup() throws Exception
	{
		threeContacts();
		ObvoRa activity = openPhonePage(null);

		ListView list = phoneList(activity);
		// Users show their status, only the friend shows a group, and the non-user shows neither.
		assertEquals(Arrays.asList("Bob|busy|Family", "Cat|away|", "Dan||"), rows(list));
		View cat = list.getChildAt(1), dan = list.getChildAt(2);
		// The user mark is shown for users only; the non-user gets the person1_on picture.
		assertEquals(View.VISIBLE, cat.findViewById(R.id.imgFS).getVisibility());
		assertEquals(View.GONE, dan.findViewById(R.id.imgFS).getVisibility());
		waitForPicture((ImageView) cat.findViewById(R.id.imgView));
		assertEquals(R.drawable.person1_on, shadowOf(((ImageView) dan.findViewById(R.id.imgView)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void phonePageListStopsAtAnEntryMissingAKeyAndNamesAnEmptyPhoneEmpty() throws Exception
	{
		registerUser("Ann");
		// Four entries: an empty phone, a number missing from the address book, one with only
		// fc_phone, and one more. Only the first two rows come out: the empty phone is named
		// "Empty", the unknown one "Can't find the name!", and the list ends at the entry missing
		// keys.
		ObvoRa activity = openPhonePage("[" + entry("", "") + "," + entry("0103", "") + ",{\"fc_phone\":\"0104\"}," + entry("0105", "") + "]");
		assertEquals(Arrays.asList("Empty|st|", "Can't find the name!|st0103|"), rows(phoneList(activity)));
	}

	@Test
	public void addOnContactInfoMakesTheUserMyFriendInTheChosenGroupAndThePhonePageShowsIt() throws Exception
	{
		threeContacts();
		ObvoRa activity = openPhonePage(null);
		// Row 1 is the user with the server picture and no group.
		clickRow(phoneList(activity), 1);

		PhonePage_Info info = open(activity, PhonePage_Info.class);
		assertEquals("Cat", ((TextView) info.findViewById(R.id.txtName)).getText().toString());
		assertEquals(CAT, ((TextView) info.findViewById(R.id.txtPhone)).getText().toString());
		waitForPicture((ImageView) info.findViewById(R.id.imgPicture));
		ListView groups = (ListView) info.findViewById(R.id.listView);
		assertEquals("Friends", text(groups.getChildAt(2), R.id.txtMenu));
		clickRow(groups, 2);
		info.findViewById(R.id.btnAdd).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog title is the name in quotes followed by the add-user string.
		assertEquals("\"Cat\"" + app.getString(R.string.system_user_add), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Confirming inserts an FS_List row for this user and number 1500 with the chosen group.
		assertEquals("Friends", rows("Select fl_group From FS_List Where fl_userno = ? And fl_linkno = 1500", me).get(0).get("fl_group"));
		assertTrue(info.isFinishing());
		assertEquals(Arrays.asList("Bob|busy|Family", "Cat|away|Friends", "Dan||"), rows(phoneList(activity)));
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// FragmentPagerAdapter tags page 1's fragment "android:switcher:" plus the pager id and
		// ":1"; that page's list then has three entries.
		View story = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1").getView();
		assertEquals(3, ((ListView) story.findViewById(R.id.listView)).getCount());
	}

	@Test
	public void addingSomeoneAlreadyMyFriendInsertsNoSecondRowAndGoesBack() throws Exception
	{
		threeContacts();
		ObvoRa activity = openPhonePage(null);
		// Row 0 is already a friend; confirming the add leaves one FS_List row and still finishes
		// the screen.
		clickRow(phoneList(activity), 0);
		PhonePage_Info info = open(activity, PhonePage_Info.class);
		info.findViewById(R.id.btnAdd).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(1, rows("Select * From FS_List").size());
		assertTrue(info.isFinishing());
	}

	@Test
	public void contactInfoOfAContactWithNoUserShowsNameAndPhoneOnly() throws Exception
	{
		threeContacts();
		ObvoRa activity = openPhonePage(null);
		clickRow(phoneList(activity), 2);
		PhonePage_Info info = open(activity, PhonePage_Info.class);

		assertEquals("Dan", ((TextView) info.findViewById(R.id.txtName)).getText().toString());
		// The number is shown in the international form with country prefix, although the address
		// book gives it without.
		assertEquals("+1 650-555-0104", ((TextView) info.findViewById(R.id.txtPhone)).getText().toString());
		// For a non-user only the first layout stays visible; the add button and the third layout
		// are hidden, and the picture is noimage.
		assertEquals(View.VISIBLE, info.findViewById(R.id.lLayout1).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.btnAdd).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.lLayout3).getVisibility());
		assertEquals(R.drawable.noimage, shadowOf(((ImageView) info.findViewById(R.id.imgPicture)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void phoneSettingCountsEntriesPicksTheGroupAndBackRetitlesThePhonePage() throws Exception
	{
		threeContacts();
		ObvoRa activity = openPhonePage(null);
		shadowOf(activity).clickMenuItem(R.id.submenu);
		idle();
		PhonePage_Setting setting = open(activity, PhonePage_Setting.class);

		ListView groups = (ListView) setting.findViewById(R.id.listView);
		// The setting screen lists four group rows; the first row's info text carries the counts 2
		// and 1.
		assertEquals(4, groups.getChildCount());
		assertEquals("총 : 2 / 1 명", text(groups.getChildAt(0), R.id.txtInfo));
		// Choosing row 1 marks it with person2_on; back then retitles the page "Phone - Family",
		// and the list still holds three rows.
		clickRow(groups, 1);
		assertEquals(R.drawable.person2_on, shadowOf(((ImageView) groups.getChildAt(1).findViewById(R.id.imgView)).getDrawable()).getCreatedFromResId());
		setting.onBackPressed();
		idle();

		assertTrue(setting.isFinishing());
		assertEquals("Phone - Family", activity.getSupportActionBar().getTitle().toString());
		assertEquals(3, phoneList(activity).getCount());
	}

	@Test
	public void phoneSettingUpdateRebuildsTheStoredListsFromTheAddressBook() throws Exception
	{
		threeContacts();
		ObvoRa activity = openPhonePage(null);
		// A fourth contact added after the page was built shows up only once Update reads the
		// address book again.
		contacts.add(new String[] {"650-555-0105", "Eve"});
		shadowOf(activity).clickMenuItem(R.id.submenu);
		idle();
		PhonePage_Setting setting = open(activity, PhonePage_Setting.class);
		setting.findViewById(R.id.btnUpdate).performClick();
		idle();

		assertTrue(setting.isFinishing());
		// The new contact is appended with no status or group.
		assertEquals(Arrays.asList("Bob|busy|Family", "Cat|away|", "Dan||", "Eve||"), rows(phoneList(activity)));
	}

	@Test
	public void anAddressBookThatAnswersNothingGivesAnEmptyPhonePage() throws Exception
	{
		// No provider is registered, so the list is empty and the stored number list becomes "[]".
		registerUser("Ann");
		ObvoRa activity = openPhonePage(null);
		assertEquals(0, phoneList(activity).getCount());
		assertEquals("[]", app.getAppData("Phone Number List"));
	}
}
