/*
 * Robolectric tests of the Theme tab. Each test seeds FS_Data rows, and JPEGs in the server file
 * folder, through the helpers at the bottom. It then opens the main activity on its first pager
 * page and checks the grid, the side menu, the settings screen or the page viewer against those
 * rows. The grid is looked up anew through themePage each time, from the tag that the pager gives
 * the fragment at position 0, so a reference is never kept across a refresh.
 */
package com.obvora;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.webkit.WebView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.obvora.activity.ObvoRa_View;
import com.obvora.activity.ObvoRa_Web;
import com.obvora.activity.ThemePage_Setting;
import com.obvora.common.PageContents;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNumberPicker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ThemeTest extends AppCase
{
	@Test
	public void themeGridShowsPublicPagesMostViewedThenNewestUpToTheTotalWithTheirScreenshots() throws Exception
	{
		// The preferences are written before openTheme, so the launched grid starts with 3 columns
		// and a total of 3 pages.
		app.oPrefs.edit().putInt("ThemeColumn", 3).putInt("ThemeTotal", 3).commit();
		// first has the most views (9). second and third tie at 2 views, and the newer date (May
		// over March) ranks second.
		int first = page(1500, 1, 9, "2024-01-01 10:00:00", "{}");
		int third = page(7, 1, 2, "2024-03-01 10:00:00", "{}");
		int second = page(7, 1, 2, "2024-05-01 10:00:00", "{}");
		// A closed page (fd_open 0) is left out even though its 50 views are the most.
		page(7, 0, 50, "2024-06-01 10:00:00", "{}");
		// This open page has 0 views, so it ranks fourth and falls outside the total of 3.
		page(7, 1, 0, "2024-07-01 10:00:00", "{}");
		// The folder argument differs by user (2048 for user 1500, 1024 for user 7). The widths 30
		// and 31 identify which file a cell has loaded, and the third page gets no screenshot.
		screenshot(2048, 1500, "2024-01-01 10:00:00", 30, 40);
		screenshot(1024, 7, "2024-05-01 10:00:00", 31, 41);

		GridView grid = grid(openTheme());
		assertEquals(3, grid.getNumColumns());
		assertEquals(3, grid.getAdapter().getCount());
		int[] expected = { first, second, third };
		for (int i = 0; i < 3; i++)
			assertEquals(expected[i], ((JSONObject) field(grid.getAdapter().getItem(i), "jsonObj")).getInt("fd_no"));
		ImageView cell0 = (ImageView) grid.getChildAt(0).findViewById(R.id.imgView);
		// The cell width is the screen width split by the column count, using integer division:
		// for example, 3 columns on 1080 px gives 360.
		assertEquals(app.iScreenWidth / 3, cell0.getLayoutParams().width);
		// Images load asynchronously, so the test polls until the bitmap width matches the JPEG. A
		// width of 30 proves that cell 0 shows the first page's screenshot.
		waitForBitmap(cell0, 30);
		waitForBitmap((ImageView) grid.getChildAt(1).findViewById(R.id.imgView), 31);
	}

	@Test
	public void themeMenuPicksAGroupRetitlesAndSwitchesBetweenGridAndWebPage() throws Exception
	{
		// One public page is enough for the grid to have a single cell when the test switches back
		// at the end.
		page(7, 1, 0, "2024-01-01 10:00:00", "{}");
		ObvoRa activity = openTheme();
		SlidingMenu menu = (SlidingMenu) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = showMenu(activity, menu);
		// There are 9 rows: headers at 0, 2 and 5, plus six items.
		assertEquals(9, list.getCount());
		// Tapping a header must neither close the menu nor change the group from its starting
		// value.
		for (int header : new int[] { 0, 2, 5 }) {
			pick(list, header);
			assertTrue(menu.isMenuShowing());
			assertEquals("Public pages", app.sThemeGroup);
		}

		// Row 3 is the Links item. Picking it closes the menu, retitles the bar, records page 3
		// and shows the web view in place of the grid.
		pick(list, 3);
		assertFalse(menu.isMenuShowing());
		assertEquals("Theme - Links", activity.getSupportActionBar().getTitle());
		assertEquals(3, app.iThemePage);
		WebView web = (WebView) themePage(activity).getView().findViewById(R.id.webView);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, grid(activity).getVisibility());
		assertEquals("http://board.example/bbs/board.php?bo_table=AppLink&wr_id=4", shadowOf(web).getLastLoadedUrl());
		// The menu is reopened to check the markers: the picked row has mark_on and the others
		// have mark.
		showMenu(activity, menu);
		assertEquals(R.drawable.mark_on, shadowOf(((ImageView) list.getChildAt(3).findViewById(R.id.imgView)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.mark, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.imgView)).getDrawable()).getCreatedFromResId());

		pick(list, 1);
		assertEquals("Theme - Public pages", activity.getSupportActionBar().getTitle());
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.VISIBLE, grid(activity).getVisibility());
		assertEquals(1, grid(activity).getAdapter().getCount());
	}

	@Test
	public void settingsPickColumnsAndTotalAndBackRefreshesTheGrid() throws Exception
	{
		// The grid starts with 2 columns and shows only 64 of the 70 pages.
		seventyPages();
		ObvoRa activity = openTheme();
		assertEquals(2, grid(activity).getNumColumns());
		assertEquals(64, grid(activity).getAdapter().getCount());

		// Robolectric records the started intent without running the activity, so the test builds
		// ThemePage_Setting from that intent.
		shadowOf(activity).clickMenuItem(R.id.submenu);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ThemePage_Setting.class.getName(), intent.getComponent().getClassName());
		ThemePage_Setting setting = Robolectric.buildActivity(ThemePage_Setting.class, intent).setup().get();
		NumberPicker columns = (NumberPicker) setting.findViewById(R.id.numberPicker);
		NumberPicker total = (NumberPicker) setting.findViewById(R.id.totalPicker);
		assertEquals(1, columns.getMinValue());
		assertEquals(4, columns.getMaxValue());
		assertEquals(2, columns.getValue());
		// The total's range follows the column count as 32 to 128 per column: 2 columns gives 64
		// to 256, and 3 gives 96 to 384.
		assertEquals(64, total.getMinValue());
		assertEquals(256, total.getMaxValue());
		assertEquals(64, total.getValue());
		turn(columns, 3);
		assertEquals(96, total.getMinValue());
		assertEquals(384, total.getMaxValue());
		// Raising the column count lifted the minimum to 96, so the old total of 64 is pushed up
		// to 96.
		assertEquals(96, app.iThemeTotal);
		// With 1 column the range becomes 32 to 128, which lets a total of 65 be chosen.
		turn(columns, 1);
		assertEquals(128, total.getMaxValue());
		turn(total, 65);
		setting.onBackPressed();
		// The grid is only expected to refresh after the back press has been processed on the main
		// looper.
		idle();

		GridView grid = grid(activity);
		assertEquals(1, grid.getNumColumns());
		assertEquals(65, grid.getAdapter().getCount());
		assertEquals(app.iScreenWidth, grid.getChildAt(0).findViewById(R.id.imgView).getLayoutParams().width);
	}

	@Test
	public void tappedCellOpensTheViewerDrawingThePageAndItsPictureOpensTheWeb() throws Exception
	{
		String picture = app.sSystemURL + "/android/image/user/1024/7/pic.jpg";
		image("android/image/user/1024/7/pic.jpg", 33, 22);
		JSONObject data = new JSONObject();
		// Keys 1, 11, 21 and 36 are the view ids of boxes in PageContents. box wraps each value as
		// URL-encoded {"Align":"1","Data":value}.
		data.put("1", box("My trip")).put("11", box(picture)).put("21", box("a memo")).put("36", box("note"));
		int no = insert("Insert Into FS_Data (fd_userno, fd_open, fd_background, fd_tempno, fd_frame, fd_date, fd_data)"
				+ " Values (7, 1, ?, 2, 0, NOW(), ?)", app.sSystemURL + "/android/image/background/Basic/Paper.jpg", data.toString());
		ObvoRa activity = openTheme();
		GridView grid = grid(activity);
		// Tapping a cell is expected to start ObvoRa_View, with the row JSON passed under the
		// "ObvoRa" extra.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ObvoRa_View.class.getName(), intent.getComponent().getClassName());
		assertEquals(no, new JSONObject(intent.getStringExtra("ObvoRa")).getInt("fd_no"));

		ObvoRa_View viewer = Robolectric.buildActivity(ObvoRa_View.class, intent).setup().get();
		// Idling lets the viewer lay out, which sets iViewWidth and iViewHeight before the boxes
		// are sized.
		idle();
		assertTrue(app.iViewWidth > 0 && app.iViewHeight > 0);
		PageContents page = viewer.pContents;
		assertEquals(16, page.getChildCount());
		// The picture box is 90/210 of the view width: for example, 420 gives 180.
		assertEquals(app.iViewWidth * 90 / 210, page.findViewById(11).getLayoutParams().width);
		assertEquals("My trip", ((TextView) page.findViewById(1)).getText().toString());
		assertEquals("note", ((TextView) page.findViewById(36)).getText().toString());
		// Memo box 21 has data and shows accept_on. Box 22 has none and shows noimage.
		assertEquals(R.drawable.accept_on, resourceOf(((ImageView) page.findViewById(21)).getDrawable()));
		assertEquals(R.drawable.noimage, resourceOf(((ImageView) page.findViewById(22)).getDrawable()));
		waitForBitmap((ImageView) page.findViewById(11), 33);
		// The background is fetched from fd_background asynchronously, so the test waits for it.
		waitFor(() -> page.getBackground() instanceof BitmapDrawable);

		// Tapping the picture opens ObvoRa_Web with the picture's URL as "URL".
		page.findViewById(11).performClick();
		Intent web = shadowOf(viewer).getNextStartedActivity();
		assertEquals(ObvoRa_Web.class.getName(), web.getComponent().getClassName());
		assertEquals(picture, web.getStringExtra("URL"));

		// Box 12 has no data, so the web activity is expected to load an empty URL.
		page.findViewById(12).performClick();
		ObvoRa_Web empty = Robolectric.buildActivity(ObvoRa_Web.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
		assertEquals("", shadowOf((WebView) empty.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void viewerOfAnUnreadablePageIsEmpty() throws Exception
	{
		// No grid has measured the viewer here, so the view size is set directly.
		app.iViewWidth = 320;
		app.iViewHeight = 400;
		// Two cases are covered: an extra that is not JSON at all, and a valid row whose fd_data
		// is not JSON. Both must leave mainLayout empty.
		for (String json : new String[] { "not json", "{\"fd_tempno\":2,\"fd_frame\":0,\"fd_open\":1,\"fd_background\":\"\",\"fd_data\":\"broken\"}" }) {
			Intent intent = new Intent(app, ObvoRa_View.class).putExtra("ObvoRa", json);
			ObvoRa_View viewer = Robolectric.buildActivity(ObvoRa_View.class, intent).setup().get();
			idle();
			assertEquals(0, ((android.view.ViewGroup) viewer.findViewById(R.id.mainLayout)).getChildCount());
		}
	}

	@Test
	public void gridSettingsAreKeptAcrossExitAndRestart() throws Exception
	{
		seventyPages();
		ObvoRa activity = openTheme();
		// The settings are changed through the app fields only. The relaunch below expects exiting
		// to have stored them.
		app.iThemeColumn = 3;
		app.iThemeTotal = 65;
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		GridView grid = grid(launch().get());
		assertEquals(3, grid.getNumColumns());
		assertEquals(65, grid.getAdapter().getCount());
	}

	@Test
	public void viewerTapsOnTextsMemosAndNotesOpenNothing() throws Exception
	{
		app.iViewWidth = 320;
		app.iViewHeight = 400;
		JSONObject data = new JSONObject().put("1", box("Title")).put("21", box("memo")).put("36", box("note"));
		String row = new JSONObject().put("fd_tempno", 2).put("fd_frame", 0).put("fd_open", 1).put("fd_background", "")
				.put("fd_data", data.toString()).toString();
		ObvoRa_View viewer = Robolectric.buildActivity(ObvoRa_View.class, new Intent(app, ObvoRa_View.class).putExtra("ObvoRa", row)).setup().get();
		idle();
		// The viewer's page width is taken from app.iViewWidth.
		assertEquals(320, viewer.pContents.iScreenWidth);
		for (int id : new int[] { 1, 21, 36 })
			viewer.pContents.findViewById(id).performClick();
		assertNull(shadowOf(viewer).getNextStartedActivity());
	}

	@Test
	public void themeMenuRowsKeepHeaderAndItemLooksWhenScrolled() throws Exception
	{
		ObvoRa activity = openTheme();
		SlidingMenu menu = (SlidingMenu) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = showMenu(activity, menu);
		for (int pass = 0; pass < 2; pass++)
			for (int i = 0; i < 9; i++) {
				// Pass 0 scrolls down and pass 1 scrolls up, so recycled rows are reused in both
				// directions.
				int position = pass == 0 ? i : 8 - i;
				list.setSelection(position);
				idle();
				// getChildAt counts from the first visible row, not from the adapter start.
				View row = list.getChildAt(position - list.getFirstVisiblePosition());
				boolean header = position == 0 || position == 2 || position == 5;
				assertEquals("row " + position, header ? View.GONE : View.VISIBLE, row.findViewById(R.id.imgView).getVisibility());
				TextView title = (TextView) row.findViewById(R.id.txtMenu);
				// Headers use size 10 and items size 13, in the units getTextSize returns.
				assertEquals(header ? 10f : 13f, title.getTextSize(), 0.01f);
				assertFalse(title.getText().toString().startsWith("["));
			}
	}

	// ---- helpers ----

	private ObvoRa openTheme() throws Exception
	{
		// StartPage 0 makes the launch open on pager position 0, where themePage looks for the
		// Theme fragment.
		registerUser("Ann");
		app.oPrefs.edit().putInt("StartPage", 0).commit();
		return launch().get();
	}

	private static void seventyPages() throws Exception
	{
		// information_schema.columns serves only as a row source, so one statement inserts 70
		// identical public pages.
		insert("Insert Into FS_Data (fd_userno, fd_open, fd_tempno, fd_frame, fd_date, fd_data)"
				+ " Select 7, 1, 2, 0, NOW(), '{}' From information_schema.columns Limit 70");
	}

	private static ListView showMenu(ObvoRa activity, SlidingMenu menu)
	{
		menu.showMenu();
		// Idling lets the menu fragment lay out its list before callers read its rows.
		idle();
		return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.menuFrame).getView().findViewById(R.id.listView);
	}

	private static String box(String data) throws Exception
	{
		// The encoded text is what the viewer decodes for each box id.
		return URLEncoder.encode(new JSONObject().put("Align", "1").put("Data", data).toString(), "utf-8");
	}

	private static int resourceOf(Drawable drawable)
	{
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** The user turns a picker to a value: it shows the value and tells its listener. */
	private static void turn(NumberPicker picker, int value)
	{
		// setValue alone does not call the listener on a NumberPicker. The shadow's listener is
		// therefore called with the old and new values, as a user turn would do.
		int old = picker.getValue();
		picker.setValue(value);
		((ShadowNumberPicker) org.robolectric.shadow.api.Shadow.extract(picker)).getOnValueChangeListener().onValueChange(picker, old, value);
	}

	private static void pick(ListView list, int position)
	{
		// The row view is passed so that the click handler sees the same view a real tap would.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	private static int page(int userNo, int open, int views, String date, String data) throws Exception
	{
		// Every page gets device 'x', an empty background, template 2 and frame 0. Only user, open
		// flag, date, data and views vary.
		return insert("Insert Into FS_Data (fd_userno, fd_deviceid, fd_open, fd_background, fd_tempno, fd_frame, fd_date, fd_data, fd_view)"
				+ " Values (?, 'x', ?, '', 2, 0, ?, ?, ?)", userNo, open, date, data, views);
	}

	/** A JPEG of the given size at the screenshot path the Theme page builds for a page. */
	private static void screenshot(int folder, int userNo, String date, int w, int h) throws Exception
	{
		// The file name uses the date's epoch millis, parsed in the JVM's default time zone.
		long millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
		image("android/image/user/" + folder + "/" + userNo + "/" + millis + "_Screen.jpg", w, h);
	}

	private static void image(String path, int w, int h) throws Exception
	{
		// This uses the same property and default folder that HostRunner copies the server files
		// into.
		File file = new File(System.getProperty("obvora.server.files", "target/server-files"), path);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	private static ThemePage themePage(ObvoRa activity)
	{
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The tag names the fragment that the pager adapter created for position 0.
		return (ThemePage) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":0");
	}

	private static GridView grid(ObvoRa activity)
	{
		return (GridView) themePage(activity).getView().findViewById(R.id.gridView);
	}

	private static Object field(Object owner, String name) throws Exception
	{
		// getDeclaredField finds only fields declared on the item's own class, not on its
		// superclasses.
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static void waitForBitmap(ImageView view, int width) throws Exception
	{
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width);
	}
}
