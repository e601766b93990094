/*
 * Drives the Make editor through its sliding menu and checks what saving, loading, deleting,
 * starting a new page, picking a background or template and changing settings do to the shared app
 * state and to the FS_Data table. Every test begins with openMake, which registers a user,
 * launches the main activity on the editor and waits until the content view is attached. The
 * helpers open the menu, click rows by adapter position, answer the latest confirm dialog after
 * checking its title, and take the next started activity, which the test then builds itself with
 * Robolectric. Results are read back from the AppCase app object and from database rows.
 */
package com.obvora;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.obvora.activity.MakePage_Load;
import com.obvora.activity.MakePage_Setting;
import com.obvora.activity.Make_Background;
import com.obvora.activity.Make_Template;
import com.obvora.activity.ObvoRa_Input;
import com.obvora.common.ObvoRa_Data;
import com.obvora.common.PageContents;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MakeMenuTest extends AppCase
{
	/**
	 * Root folder of the files the server writes, settable by system property; uploaded
	 * screenshots are looked for under it.
	 */
	private static final String FILES = System.getProperty("obvora.server.files", "target/server-files");
	/**
	 * Main activity launched by openMake, used to find the menu and the activities it starts.
	 */
	private ObvoRa make;
	/**
	 * Number registerUser returned, stored in fd_userno of each page row and used in the
	 * screenshot folder path.
	 */
	private int user;

	private void openMake() throws Exception
	{
		user = registerUser("Ann");
		// The stored start page is set before launch so that the app opens with the editor content
		// in place, which the loop below waits for.
		app.oPrefs.edit().putInt("StartPage", 3).commit();
		make = launch().get();
		// Polls at most 50 times, 100 ms apart (about five seconds), running the main looper each
		// time, until the content exists, has a parent and the memory path is set; the assert
		// after it fails the test if that never happens.
		for (int i = 0; i < 50 && (app.pContents == null || app.pContents.getParent() == null || app.sMemoryPath.isEmpty()); i++) {
			Thread.sleep(100);
			idle();
		}
		assertNotNull(app.pContents.getParent());
	}

	/** The user swipes the Make menu open; its list. */
	private ListView menu()
	{
		((SlidingMenu) ((ViewGroup) make.findViewById(android.R.id.content)).getChildAt(0)).showMenu();
		idle();
		// The list sits inside the fragment in R.id.menuFrame, whose view exists only once
		// showMenu has run and the looper has idled.
		return (ListView) make.fragmentManager.findFragmentById(R.id.menuFrame).getView().findViewById(R.id.listView);
	}

	private static void pick(ListView list, int position)
	{
		// performItemClick needs the on-screen child, so the adapter position minus the first
		// visible position gives the child index; with the list scrolled by 2, position 8 is child
		// 6. The position also serves as the row id.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		idle();
	}

	private static String row(ListView list, int position)
	{
		// Builds a fresh row view from the adapter instead of reading the on-screen child, so the
		// label reflects the adapter's current data.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtMenu)).getText().toString();
	}

	/** The latest dialog asked title; the user answers yes. */
	private static void yes(String title)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the title makes a test fail when a different dialog came up than the one
		// expected.
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private Intent started(Class<?> screen)
	{
		// getNextStartedActivity removes the intent from the queue, so successive calls see
		// successive starts.
		Intent intent = shadowOf(make).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private String text(int box)
	{
		return ((TextView) app.pContents.findViewById(box)).getText().toString();
	}

	/**
	 * Server URL of a background image, written into box 11 of seeded rows and compared after a
	 * load.
	 */
	private final String picture = ObvoRa_Data.sSystemURL + "/android/image/background/Basic/Paper.jpg";

	private void page(int open, String date, String title) throws Exception
	{
		// fd_data maps box ids "1" (the title text) and "11" (the picture URL) to URL-encoded JSON
		// strings with Align and Data; the title is spliced in unescaped, so it must hold no
		// quotes.
		String data = "{\"1\":\"" + URLEncoder.encode("{\"Align\":\"1\",\"Data\":\"" + title + "\"}", "utf-8")
				+ "\",\"11\":\"" + URLEncoder.encode("{\"Align\":\"2\",\"Data\":\"" + picture + "\"}", "utf-8") + "\"}";
		// Seeds a page row for this user and DEVICE with template 2, frame 0 and an empty
		// background; only the open flag, date and data vary.
		insert("Insert Into FS_Data (fd_userno, fd_deviceid, fd_open, fd_background, fd_tempno, fd_frame, fd_date, fd_data) Values (?, ?, ?, '', 2, 0, ?, ?)",
				user, DEVICE, open, date, data);
	}

	/**
	 * Menu row 1 toggles privacy and row 8 saves. The first save inserts one row; the second save,
	 * after toggling back, must update that same row.
	 */
	@Test
	public void savingUploadsTheScreenshotAndInsertsThenUpdatesTheSamePageRow() throws Exception
	{
		openMake();
		ListView menu = menu();
		assertEquals("Private", row(menu, 1));
		pick(menu, 1);
		assertEquals("Public", row(menu, 1));
		// The toggle both relabels the row and sets app.sSecurity.
		assertEquals("Public", app.sSecurity);

		pick(menu(), 8);
		yes(app.getString(R.string.system_save_data));
		List<Map<String, String>> saved = rows("Select * From FS_Data");
		assertEquals(1, saved.size());
		Map<String, String> page = saved.get(0);
		assertEquals(String.valueOf(user), page.get("fd_userno"));
		assertEquals(DEVICE, page.get("fd_deviceid"));
		// The open flag is 1 because the page was made Public before saving.
		assertEquals("1", page.get("fd_open"));
		assertEquals(app.sTemplate, page.get("fd_tempno"));
		assertEquals(String.valueOf(app.iOutLine), page.get("fd_frame"));
		JSONObject boxes = new JSONObject(page.get("fd_data"));
		// sTemplateName lists boxes separated by "/", each starting with its id before a comma; a
		// box appears as a key in fd_data exactly when its content data is non-empty.
		for (String box : app.sTemplateName.split("/")) {
			String id = box.split(",")[0].trim();
			assertEquals(id, !app.pContents.searchContent(Integer.parseInt(id)).sData.isEmpty(), boxes.has(id));
		}
		assertTrue(boxes.has("1"));
		// The screenshot file is named after the row's date in milliseconds, so parsing fd_date
		// back yields the name the upload used; waitFor polls until that file has data.
		long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(page.get("fd_date")).getTime();
		File shot = new File(FILES, "android/image/user/1024/" + user + "/" + time + "_Screen.jpg");
		waitFor(() -> shot.length() > 0);

		pick(menu(), 1);
		pick(menu(), 8);
		yes(app.getString(R.string.system_save_data));
		saved = rows("Select * From FS_Data");
		assertEquals(1, saved.size());
		// Same fd_no and a single row prove the second save updated instead of inserting; open is
		// now 0 because the page was made Private again.
		assertEquals(page.get("fd_no"), saved.get(0).get("fd_no"));
		assertEquals("0", saved.get(0).get("fd_open"));
	}

	@Test
	public void newPageAsksThenClearsThePageAsPrivate() throws Exception
	{
		openMake();
		ListView menu = menu();
		pick(menu, 1);
		// The old content object is kept so the final assert can show that row 6 replaced it with
		// a new one.
		Object before = app.pContents;
		pick(menu, 6);
		yes(app.getString(R.string.system_new_page));
		idle();
		assertEquals("Private", app.sSecurity);
		// After a new page the menu shows Private again and row 0 reads Sharing.
		assertEquals("Private", row(menu, 1));
		assertEquals("Sharing", row(menu, 0));
		assertTrue(app.pContents != before && app.pContents.getParent() != null);
	}

	@Test
	public void loadListsMyPagesNewestFirstWithPreviewBringsOneBackAndSavingItUpdatesItsRow() throws Exception
	{
		openMake();
		// Two pages for this user, an older private one and a newer public one, plus a row for
		// user 999 that the list must leave out.
		page(0, "2024-01-01 10:00:00", "Old");
		page(1, "2024-02-01 10:00:00", "New");
		insert("Insert Into FS_Data (fd_userno, fd_tempno, fd_date, fd_data) Values (999, 1, '2024-03-01 10:00:00', '{}')");
		// Copies the background image to where the newer page's screenshot would be, so the
		// preview has a picture to load.
		long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-02-01 10:00:00").getTime();
		File shot = new File(FILES, "android/image/user/1024/" + user + "/" + time + "_Screen.jpg");
		shot.getParentFile().mkdirs();
		Files.copy(new File(FILES, "android/image/background/Basic/Paper.jpg").toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// Row 7 opens MakePage_Load in load mode.
		pick(menu(), 7);
		MakePage_Load load = Robolectric.buildActivity(MakePage_Load.class, started(MakePage_Load.class)).setup().get();
		idle();
		ListView list = (ListView) load.findViewById(R.id.listFile);
		// Only this user's two rows are listed, the newest first, and the delete button is hidden
		// in this mode.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("2024-02-01", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtDate)).getText().toString());
		assertEquals(View.GONE, load.findViewById(R.id.btnDelete).getVisibility());
		pick(list, 0);
		ImageView preview = (ImageView) load.findViewById(R.id.imgView);
		// The load button is pressed only after the preview has loaded.
		waitFor(() -> loaded(preview));
		load.findViewById(R.id.btnLoad).performClick();
		yes(app.getString(R.string.system_load_data));
		// Confirming finishes the load screen; idle lets the editor rebuild from the chosen row.
		assertTrue(load.isFinishing());
		idle();
		assertTrue(app.pContents.getParent() != null);
		assertEquals("New", text(1));
		assertEquals(picture, app.pContents.searchContent(11).sData);
		assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) app.pContents.findViewById(11)).getScaleType());
		// The loaded row's open flag 1 shows up as Public on the privacy row.
		assertEquals("Public", row(menu(), 1));

		pick(menu(), 8);
		yes(app.getString(R.string.system_save_data));
		// Saving a loaded page updates its row: still one row with that date, template 2 kept,
		// three rows in total.
		List<Map<String, String>> saved = rows("Select * From FS_Data Where fd_date = '2024-02-01 10:00:00'");
		assertEquals(1, saved.size());
		assertEquals("2", saved.get(0).get("fd_tempno"));
		assertEquals(3, rows("Select * From FS_Data").size());
	}

	@Test
	public void deleteListDeletesTheChosenPageRow() throws Exception
	{
		openMake();
		page(0, "2024-01-01 10:00:00", "Old");
		page(1, "2024-02-01 10:00:00", "New");
		// Row 9 opens the same MakePage_Load screen in delete mode, where the load button is
		// hidden.
		pick(menu(), 9);
		MakePage_Load delete = Robolectric.buildActivity(MakePage_Load.class, started(MakePage_Load.class)).setup().get();
		idle();
		assertEquals(View.GONE, delete.findViewById(R.id.btnLoad).getVisibility());
		// With the newest first, position 1 is the older page, whose row the delete then removes,
		// leaving one.
		pick((ListView) delete.findViewById(R.id.listFile), 1);
		delete.findViewById(R.id.btnDelete).performClick();
		yes(app.getString(R.string.system_delete_data));
		assertEquals(0, rows("Select * From FS_Data Where fd_date = '2024-01-01 10:00:00'").size());
		assertEquals(1, rows("Select * From FS_Data").size());
	}

	private static boolean loaded(ImageView view)
	{
		// True once the view holds a bitmap that was not created from the noimage resource.
		return view.getDrawable() instanceof BitmapDrawable && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.noimage;
	}

	/**
	 * Builds the background screen from the given intent (null when not started from the menu) and
	 * waits for both adapters, which are filled later. One picture is expected in the server
	 * folder; it is tapped after its thumbnail loads, and confirming finishes the screen.
	 */
	private Make_Background pickBackground(Intent intent) throws Exception
	{
		Make_Background screen = Robolectric.buildActivity(Make_Background.class, intent).setup().get();
		GridView grid = (GridView) screen.findViewById(R.id.gridView);
		ListView folders = (ListView) screen.findViewById(R.id.listView);
		waitFor(() -> grid.getAdapter() != null && folders.getAdapter() != null);
		idle();
		assertEquals(1, grid.getAdapter().getCount());
		ImageView thumb = (ImageView) grid.getChildAt(0).findViewById(R.id.imgPicture);
		waitFor(() -> loaded(thumb));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		yes(app.getString(R.string.system_background));
		assertTrue(screen.isFinishing());
		return screen;
	}

	@Test
	public void backgroundPickedFromTheServerFolderBecomesThePageBackgroundAndCanBeRemoved() throws Exception
	{
		openMake();
		// Row 3 opens the background screen; its folder list shows one folder.
		pick(menu(), 3);
		Make_Background screen = pickBackground(started(Make_Background.class));
		ListView folders = (ListView) screen.findViewById(R.id.listView);
		assertEquals(1, folders.getAdapter().getCount());
		assertEquals("Basic", row(folders, 0));
		assertEquals(ObvoRa_Data.sSystemURL + "/android/image/background/Basic/Paper.jpg", app.pContents.sBackground);
		// Only the URL is set at once; the drawable itself arrives later, hence the wait.
		waitFor(() -> app.pContents.getBackground() instanceof BitmapDrawable);

		// A fresh background screen closed with back asks to remove the background; yes clears
		// both the URL and the drawable.
		Robolectric.buildActivity(Make_Background.class).setup().get().onBackPressed();
		yes(app.getString(R.string.system_remove_back));
		assertEquals("", app.pContents.sBackground);
		assertEquals(null, app.pContents.getBackground());
	}

	@Test
	public void longPressOnTheBackgroundRowAsksThenRemovesTheBackground() throws Exception
	{
		openMake();
		pickBackground(null);
		ListView menu = menu();
		// The long-click listener is called directly with row 3's child, as a long press would.
		menu.getOnItemLongClickListener().onItemLongClick(menu, menu.getChildAt(3), 3, 3);
		yes(app.getString(R.string.system_remove_back));
		assertEquals("", app.pContents.sBackground);
		assertEquals(null, app.pContents.getBackground());
	}

	@Test
	public void templatePickedFromTheGroupMenuIsLaidOutInTheEditor() throws Exception
	{
		openMake();
		// Row 4 opens the template screen.
		pick(menu(), 4);
		Make_Template screen = Robolectric.buildActivity(Make_Template.class, started(Make_Template.class)).setup().get();
		idle();
		// The submenu option is clicked before waiting for the group list and grid to get
		// adapters.
		shadowOf(screen).clickMenuItem(R.id.submenu);
		ExpandableListView groups = (ExpandableListView) screen.findViewById(R.id.exListView);
		GridView grid = (GridView) screen.findViewById(R.id.gridView);
		waitFor(() -> groups.getExpandableListAdapter() != null && grid.getAdapter() != null);
		idle();
		// The first grid adapter is kept so the wait below can tell when choosing a group has
		// replaced it.
		Object first = grid.getAdapter();
		assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
		assertEquals("Basic", groups.getExpandableListAdapter().getGroup(0));
		groups.expandGroup(0);
		idle();
		View child = groups.getExpandableListAdapter().getChildView(0, 1, false, null, groups);
		assertEquals("Photo - 1", ((TextView) child.findViewById(R.id.txtMenu)).getText().toString());
		// With group 0 expanded, flat positions are the group at 0, child 0 at 1 and child 1 at 2,
		// so position 2 chooses the "Photo - 1" child checked above.
		groups.performItemClick(null, 2, 1);
		waitFor(() -> grid.getAdapter() != first);
		idle();
		assertEquals(1, grid.getAdapter().getCount());
		ViewGroup cell = (ViewGroup) grid.getChildAt(0).findViewById(R.id.bodyLayout);
		assertTrue(cell.getChildAt(0) instanceof PageContents);
		// Calling getView again with the existing cell as convertView must reuse its PageContents
		// preview, so the body still holds one child.
		grid.getAdapter().getView(0, grid.getChildAt(0), grid);
		assertEquals(1, cell.getChildCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		yes(app.getString(R.string.system_template));
		assertTrue(screen.isFinishing());
		idle();
		// The chosen template becomes app.sTemplate "2", and the editor now shows a box 11.
		assertEquals("2", app.sTemplate);
		assertNotNull(app.pContents.findViewById(11));
		assertTrue(app.pContents.findViewById(11).isShown());
	}

	@Test
	public void backgroundAndTemplateScreensOpenAtOnceWhileTheServerIsSlow() throws Exception
	{
		openMake();
		// With the cached lists cleared, both screens must fetch them from the server.
		app.jBackgroundList = null;
		app.jTemplateList = null;
		long start = System.currentTimeMillis();
		// With the server not answering, both setups must return in less than one connection
		// timeout, so neither waits for its fetch to complete before returning.
		try (AutoCloseable slow = silentServer()) {
			Robolectric.buildActivity(Make_Background.class).setup();
			Robolectric.buildActivity(Make_Template.class).setup();
			assertTrue(System.currentTimeMillis() - start < ObvoRa_Data.CONNECTION_TIMEOUT);
		}
	}

	@Test
	public void settingRadiosSetInputOutlineAndAutoPlayAndBackRefreshesTheEditor() throws Exception
	{
		openMake();
		// The editor's submenu option opens MakePage_Setting.
		shadowOf(make).clickMenuItem(R.id.submenu);
		idle();
		MakePage_Setting setting = Robolectric.buildActivity(MakePage_Setting.class, started(MakePage_Setting.class)).setup().get();
		setting.findViewById(R.id.radioSingle).performClick();
		setting.findViewById(R.id.radioBox2).performClick();
		setting.findViewById(R.id.radioPlay2).performClick();
		// Single input sets iInputType 0, box 2 sets iOutLine 1, and play 2 sets iAutoPlay 1.
		assertEquals(0, app.iInputType);
		assertEquals(1, app.iOutLine);
		assertEquals(1, app.iAutoPlay);
		setting.onBackPressed();
		idle();
		// Back refreshes the editor, so box 1 gets the border_back outline, and tapping it now
		// starts ObvoRa_Input.
		assertEquals(R.drawable.border_back, shadowOf(app.pContents.findViewById(1).getBackground()).getCreatedFromResId());
		app.pContents.findViewById(1).performClick();
		started(ObvoRa_Input.class);
	}
}
