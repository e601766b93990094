package com.obvora;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneTest extends AppCase
{
	private static final String NAMES = "[{\"fc_phone\":\"0102\",\"fc_name\":\"Bob\"}]";

	private static String entry(String phone, String db)
	{
		return "{\"fc_phone\":\"" + phone + "\",\"fc_fs_db\":\"" + db + "\",\"fc_status\":\"st" + phone + "\",\"fc_group\":\"\",\"fc_info\":\"\"}";
	}

	/** Bob, a registered user with the given index, and his picture on the server in its folder. */
	private static String bob(int no, String folder) throws Exception
	{
		insert("Insert Into FS_User (fb_no, fb_device, fb_phone, fb_name, fb_date) Values (?, ?, ?, ?, NOW())", no, "device-2", "0102", "Bob");
		File pic = new File(System.getProperty("obvora.server.files", "target/server-files"), "android/image/user/" + folder + "/" + no + "/0102.jpg");
		pic.getParentFile().mkdirs();
		Files.copy(new File("stubs/server/files/android/image/background/Basic/Paper.jpg").toPath(), pic.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return entry("0102", String.valueOf(no));
	}

	/** The app starts with these stored lists (null: none) and the user taps the Phone tab. */
	private ObvoRa openPhonePage(String numbers) throws Exception
	{
		if (numbers != null)
			app.oPrefs.edit().putString("Phone Number List", numbers).putString("Phone Name List", NAMES).commit();
		ObvoRa activity = launch().get();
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

	/** Waits for the image loader to put the server's picture (not a resource) into the view. */
	private static void waitForPicture(ImageView view) throws Exception
	{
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
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	@Test
	public void phonePageListsStoredEntriesWithTheirNamesMarksAndPictures() throws Exception
	{
		registerUser("Ann");
		ObvoRa activity = openPhonePage("[" + bob(7, "1024") + "," + entry("0103", "") + "," + entry("", "") + "]");

		ListView list = phoneList(activity);
		assertEquals(3, list.getChildCount());
		View bobRow = list.getChildAt(0), other = list.getChildAt(1), blank = list.getChildAt(2);
		assertEquals("Bob", text(bobRow, R.id.txtName));
		assertEquals("st0102", text(bobRow, R.id.txtStatus));
		assertEquals("Can't find the name!", text(other, R.id.txtName));
		assertEquals("Empty", text(blank, R.id.txtName));
		assertEquals(View.VISIBLE, bobRow.findViewById(R.id.imgFS).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.imgFS).getVisibility());
		waitForPicture((ImageView) bobRow.findViewById(R.id.imgView));
		assertEquals(R.drawable.person1_on, shadowOf(((ImageView) other.findViewById(R.id.imgView)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void phonePageListStopsAtAnEntryMissingAKey() throws Exception
	{
		registerUser("Ann");
		ObvoRa activity = openPhonePage("[" + entry("0103", "") + ",{\"fc_phone\":\"0104\"}," + entry("0105", "") + "]");
		assertEquals(1, phoneList(activity).getCount());
	}

	@Test
	public void addOnContactInfoMakesTheRegisteredEntryMyFriendInTheChosenGroup() throws Exception
	{
		int me = registerUser("Ann");
		ObvoRa activity = openPhonePage("[" + bob(1500, "2048") + "]");
		clickRow(phoneList(activity), 0);

		PhonePage_Info info = open(activity, PhonePage_Info.class);
		assertEquals("Bob", ((TextView) info.findViewById(R.id.txtName)).getText().toString());
		assertEquals("0102", ((TextView) info.findViewById(R.id.txtPhone)).getText().toString());
		waitForPicture((ImageView) info.findViewById(R.id.imgPicture));
		ListView groups = (ListView) info.findViewById(R.id.listView);
		assertEquals("Friends", text(groups.getChildAt(2), R.id.txtMenu));
		clickRow(groups, 2);
		info.findViewById(R.id.btnAdd).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\"Bob\"" + app.getString(R.string.system_user_add), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("Friends", rows("Select fl_group From FS_List Where fl_userno = ? And fl_linkno = 1500", me).get(0).get("fl_group"));
		assertTrue(info.isFinishing());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		View story = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1").getView();
		assertEquals(2, ((ListView) story.findViewById(R.id.listView)).getCount());
	}

	@Test
	public void addingSomeoneAlreadyMyFriendInsertsNoSecondRowAndGoesBack() throws Exception
	{
		int me = registerUser("Ann");
		ObvoRa activity = openPhonePage("[" + bob(7, "1024") + "]");
		insert("Insert Into FS_List (fl_userno, fl_linkno, fl_group) Values (?, 7, 'Family')", me);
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
	public void contactInfoOfAnUnregisteredEntryShowsNameAndPhoneOnly() throws Exception
	{
		registerUser("Ann");
		ObvoRa activity = openPhonePage("[" + entry("0102", "") + "]");
		clickRow(phoneList(activity), 0);
		PhonePage_Info info = open(activity, PhonePage_Info.class);

		assertEquals("Bob", ((TextView) info.findViewById(R.id.txtName)).getText().toString());
		assertEquals("0102", ((TextView) info.findViewById(R.id.txtPhone)).getText().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.lLayout1).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.btnAdd).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.lLayout3).getVisibility());
		assertEquals(R.drawable.noimage, shadowOf(((ImageView) info.findViewById(R.id.imgPicture)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void phoneSettingCountsEntriesPicksTheGroupAndBackRetitlesThePhonePage() throws Exception
	{
		int me = registerUser("Ann");
		String bob = bob(7, "1024");
		insert("Insert Into FS_List (fl_userno, fl_linkno, fl_group) Values (?, 7, '')", me);
		ObvoRa activity = openPhonePage("[" + bob + "," + entry("0103", "") + "," + entry("0104", "") + "]");
		shadowOf(activity).clickMenuItem(R.id.submenu);
		idle();
		PhonePage_Setting setting = open(activity, PhonePage_Setting.class);

		ListView groups = (ListView) setting.findViewById(R.id.listView);
		assertEquals(4, groups.getChildCount());
		assertEquals("총 : 2 / 1 명", text(groups.getChildAt(0), R.id.txtInfo));
		clickRow(groups, 1);
		assertEquals(R.drawable.person2_on, shadowOf(((ImageView) groups.getChildAt(1).findViewById(R.id.imgView)).getDrawable()).getCreatedFromResId());
		setting.onBackPressed();
		idle();

		assertTrue(setting.isFinishing());
		assertEquals("Phone - Family", activity.getSupportActionBar().getTitle().toString());
		assertEquals(3, phoneList(activity).getCount());
	}

	@Test
	public void phoneSettingUpdateDeletesTheStoredListsAndReloadsThePhonePage() throws Exception
	{
		registerUser("Ann");
		ObvoRa activity = openPhonePage("[" + entry("0103", "") + "]");
		shadowOf(activity).clickMenuItem(R.id.submenu);
		idle();
		PhonePage_Setting setting = open(activity, PhonePage_Setting.class);
		setting.findViewById(R.id.btnUpdate).performClick();
		idle();

		assertTrue(setting.isFinishing());
		assertFalse(app.oPrefs.contains("Phone Number List"));
		assertFalse(app.oPrefs.contains("Phone Name List"));
		assertEquals(0, phoneList(activity).getCount());
	}
}
