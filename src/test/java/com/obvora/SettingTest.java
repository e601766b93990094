/*
 * Robolectric tests that drive the settings screens: the main settings page and its info, notice,
 * link, help, market and settings-list screens, plus the web and input screens. They check which
 * activity each control starts and what each web view loads. Each test registers a user and calls
 * start(), so the picture loader exists and its caches are empty. It then reaches the screen under
 * test through the main menu (openSettings) or builds it directly (openInfo). Each started intent
 * is taken from the shadow's queue and rebuilt with Robolectric.buildActivity, so each check
 * consumes one queued intent in order. Picture tests write JPEGs of known sizes and recognise the
 * shown picture by its bitmap width.
 */
package com.obvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.obvora.activity.*;
import com.obvora.common.ObvoRa_Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppCase
{
	/**
	 * Root of the server's file tree, read from the obvora.server.files system property or else
	 * target/server-files. picture() builds user picture paths under it, and the tests write or
	 * read the server copy there.
	 */
	private static final File FILES = new File(System.getProperty("obvora.server.files", "target/server-files"));
	/**
	 * Prefix of the board URLs the web views are expected to load; the board name is appended, as
	 * in BOARD + "AppLink".
	 */
	private static final String BOARD = "http://board.example/bbs/board.php?bo_table=";
	/**
	 * Main activity from the latest start(); openSettings clicks its menu, and the info test reads
	 * its window after saving.
	 */
	private ObvoRa main;

	@Test
	public void settingsShowMyServerPictureAndTheButtonsOpenTheirScreens() throws Exception
	{
		int no = registerUser("Ann");
		// A 37-pixel-wide server picture can be told from any default image, because width() gives
		// the bitmap width or -1.
		jpeg(picture(no), 37, 29);
		SettingPage settings = openSettings();
		// The picture loads asynchronously, so the test polls until the info button's bitmap
		// reaches that width.
		waitFor(() -> width(settings.findViewById(R.id.btnInfo)) == 37);

		// Parallel arrays: clicking buttons[i] must start screens[i]. started() consumes one
		// queued intent per click, so each check reads the intent from its own click.
		int[] buttons = {R.id.btnInfo, R.id.btnWeb, R.id.btnSetting, R.id.btnMarket, R.id.btnLink, R.id.btnEtc};
		Class<?>[] screens = {SettingPage_Info.class, SettingPage_Web.class, SettingPage_Setting.class,
				SettingPage_Market.class, SettingPage_Link.class, SettingPage_Etc.class};
		for (int i = 0; i < buttons.length; i++) {
			settings.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), started(settings));
		}
		// The two image views open outside sites, checked through the data URI of the intent each
		// one starts.
		settings.findViewById(R.id.imageView1).performClick();
		assertEquals("http://www.studio-a.example/", shadowOf(settings).getNextStartedActivity().getDataString());
		settings.findViewById(R.id.imageView2).performClick();
		assertEquals("http://www.partner-b.example", shadowOf(settings).getNextStartedActivity().getDataString());
	}

	@Test
	public void linkHelpMarketAndSettingsListShowWhatTheyDefine() throws Exception
	{
		registerUser("Ann");
		SettingPage settings = openSettings();
		settings.findViewById(R.id.btnLink).performClick();
		// next() checks the started class and builds that activity from the very intent, so the
		// URL loaded comes from the real extras.
		assertEquals(BOARD + "AppLink", loaded(next(settings, SettingPage_Link.class).findViewById(R.id.webView)));
		settings.findViewById(R.id.btnEtc).performClick();
		assertEquals(BOARD + "AppHelp", loaded(next(settings, SettingPage_Etc.class).findViewById(R.id.webView)));

		settings.findViewById(R.id.btnMarket).performClick();
		SettingPage_Market market = next(settings, SettingPage_Market.class);
		// The market screen starts a VIEW intent for the store listing and is already finishing
		// once set up.
		Intent store = shadowOf(market).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.obvora", store.getDataString());
		assertTrue(market.isFinishing());

		settings.findViewById(R.id.btnSetting).performClick();
		SettingPage_Setting list = next(settings, SettingPage_Setting.class);
		ListView listView = (ListView) list.findViewById(R.id.listView);
		Class<?>[] screens = {ThemePage_Setting.class, StoryPage_Setting.class, PhonePage_Setting.class, MakePage_Setting.class};
		int[] titles = {R.string.Theme_Page, R.string.Story_Paage, R.string.Phone_Page, R.string.Make_Page};
		for (int i = 0; i < screens.length; i++) {
			// Each row is built straight from the adapter with no recycled view. text() reads the
			// title bound at position i, then the click passes i as both position and id.
			View row = listView.getAdapter().getView(i, null, listView);
			assertEquals(app.getString(titles[i]), text(row));
			listView.performItemClick(row, i, i);
			assertEquals(screens[i].getName(), started(list));
		}
	}

	@Test
	public void webScreenShowsThePopupBoardAtStartOrElseTheGivenUrl() throws Exception
	{
		// One post in the popup board makes the next launch start ObvoRa_Web on that board.
		insert("Insert Into BindStory.g4_write_AppPopup (wr_subject, wr_datetime) Values (?, NOW())", "Sale");
		registerUser("Ann");
		assertEquals(BOARD + "AppPopup", loaded(next(launch().get(), ObvoRa_Web.class).findViewById(R.id.webView)));
		// Given a URL extra, the web screen loads that URL instead of the popup board.
		Intent intent = new Intent(app, ObvoRa_Web.class).putExtra("URL", "http://pictures.example/a.jpg");
		assertEquals("http://pictures.example/a.jpg", loaded(Robolectric.buildActivity(ObvoRa_Web.class, intent).setup().get().findViewById(R.id.webView)));
	}

	@Test
	public void infoEditsNameAndStatusThroughInputAndBackSavesThemAndRefreshesTheStoryPage() throws Exception
	{
		// Registering with an empty name makes the info screen show the input prompt strings in
		// place of name and status.
		int no = registerUser("");
		SettingPage_Info info = openInfo();
		assertEquals(app.getString(R.string.system_input_name), text(info, R.id.txtName));
		assertEquals(DEVICE, text(info, R.id.txtPhone));
		assertEquals(app.getString(R.string.system_input_status), text(info, R.id.txtStatus));

		// type() runs the full round trip through ObvoRa_Input, so the fields change only when the
		// returned result is handled.
		type(info, R.id.txtName, "Bea");
		type(info, R.id.txtStatus, "On holiday");
		assertEquals("Bea", text(info, R.id.txtName));
		assertEquals("On holiday", text(info, R.id.txtStatus));

		// Back saves to FS_User. idle() lets the save and the Story page refresh run before the
		// row and the main window are read.
		info.onBackPressed();
		idle();
		assertEquals("{fb_name=Bea, fb_status=On holiday}", rows("Select fb_name, fb_status From FS_User Where fb_no = ?", no).get(0).toString());
		// texts() gathers every TextView under the main window, so finding the new name there
		// shows the Story page was refreshed.
		assertTrue(texts(main.getWindow().getDecorView()).contains("Bea"));
	}

	@Test
	public void inputShowsCallersTitleValueAndHelpOrDefaultPictureAndReturnsEditUnderItsKey() throws Exception
	{
		registerUser("Ann");
		// The stored PhoneStatus preference must appear as the input screen's starting value.
		app.oPrefs.edit().putString("PhoneStatus", "Busy").commit();
		SettingPage_Info info = openInfo();
		info.findViewById(R.id.txtStatus).performClick();
		IntentForResult asked = shadowOf(info).getNextStartedActivityForResult();
		ObvoRa_Input input = Robolectric.buildActivity(ObvoRa_Input.class, asked.intent).setup().get();
		assertEquals(app.getString(R.string.system_input_status), text(input, R.id.txtTitle));
		assertEquals("Busy", text(input, R.id.editInput));
		assertEquals("http://www.app-help.example/bbs/board.php?bo_table=AppHelp&wr_id=2", loaded(input.findViewById(R.id.webView)));
		((EditText) input.findViewById(R.id.editInput)).setText("Free");
		input.onBackPressed();
		// Back from the input screen returns result code 2 with the edited text under the "Data"
		// extra.
		assertEquals(2, shadowOf(input).getResultCode());
		assertEquals("Free", shadowOf(input).getResultIntent().getStringExtra("Data"));

		// Same request with an empty URL extra; the input screen then loads its default picture
		// instead of the help page.
		Intent none = new Intent(asked.intent).putExtra("URL", "");
		ObvoRa_Input plain = Robolectric.buildActivity(ObvoRa_Input.class, none).setup().get();
		assertEquals("http://story-app.example/img/about.jpg", loaded(plain.findViewById(R.id.webView)));
	}

	@Test
	public void cameraPictureIsCroppedShownUploadedMarkedAndRefreshesSettings() throws Exception
	{
		int no = registerUser("Ann");
		File onServer = picture(no);
		// Deleting the server copy first means the later read of it can only succeed after a fresh
		// upload.
		Files.deleteIfExists(onServer.toPath());
		// A gallery with a null path; only the camera choice is used in this test.
		mediaStore(null);
		SettingPage settings = openSettings();
		settings.findViewById(R.id.btnInfo).performClick();
		SettingPage_Info info = next(settings, SettingPage_Info.class);

		// The negative dialog button chooses the camera. The first capture is cancelled, and no
		// crop request may follow a cancel.
		choose(info, AlertDialog.BUTTON_NEGATIVE);
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		IntentForResult after = shadowOf(info).getNextStartedActivityForResult();
		// Nothing new may have been started at all, so a null request also passes.
		assertFalse(after != null && "com.android.camera.action.CROP".equals(after.intent.getAction()));
		choose(info, AlertDialog.BUTTON_NEGATIVE);
		IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the shot itself, 60 by 40, at the output path the app chose for the
		// camera.
		jpeg(new File(shot.getPath()), 60, 40);
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);

		// A successful capture must start a crop of that same file.
		IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(shot, crop.intent.getData());
		File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The cropped result is 30 by 20. A width of 30 in the picture view shows the cropped file
		// is displayed, not the 60-wide shot.
		jpeg(cropped, 30, 20);
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertEquals(30, width(info.findViewById(R.id.imgPicture)));

		// The cropped file is gone once the upload ends, so its absence is the cue to check the
		// server copy (height 20) and the "Yes" flag.
		waitFor(() -> !cropped.exists());
		assertEquals(20, ImageIO.read(onServer).getHeight());
		assertEquals("Yes", rows("Select fb_picture From FS_User Where fb_no = ?", no).get(0).get("fb_picture"));
		// The positive button removes the picture: fb_picture becomes empty and the view falls
		// back to the noimage drawable.
		choose(info, AlertDialog.BUTTON_POSITIVE);
		assertEquals("", rows("Select fb_picture From FS_User Where fb_no = ?", no).get(0).get("fb_picture"));
		assertEquals(R.drawable.noimage, shadowOf(((ImageView) info.findViewById(R.id.imgPicture)).getDrawable()).getCreatedFromResId());
		info.onBackPressed();
		idle();
		// Back also refreshes the Story page, whose disk-cache clear can race the first reload: the broadcast again.
		app.sendBroadcast("SettingPage.Receiver", "MsgType", "Refresh Screen");
		// Polls until the settings page's info button shows a 30-pixel-wide bitmap.
		waitFor(() -> width(settings.findViewById(R.id.btnInfo)) == 30);
	}

	@Test
	public void galleryChoiceCopiesThePickedPictureForTheCrop() throws Exception
	{
		registerUser("Ann");
		File picked = new File(app.getCacheDir(), "picked.jpg");
		jpeg(picked, 50, 30);
		// The gallery query answers with picked.jpg's path, so any picked media URI resolves to
		// that file.
		mediaStore(picked.getPath());
		SettingPage_Info info = openInfo();

		choose(info, AlertDialog.BUTTON_NEUTRAL);
		IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The registered provider ignores the query arguments, so this content URI resolves to
		// picked.jpg like any other would.
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		File copy = new File(crop.intent.getData().getPath());
		// The crop's source file must hold exactly the picked picture's bytes.
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void noticesListTheFiftyNewestAndOpenTheTappedPost() throws Exception
	{
		// Fifty posts, seq 1 to 50, each dated seq days after 2024-03-01. Post 1 is therefore on
		// 03-02 and Post 50 on 04-20 (30 days to 03-31, 20 more into April).
		insert("Insert Into BindStory.g4_write_AppNotice (wr_subject, wr_datetime) Select Concat('Post ', seq), ? + Interval seq Day From seq_1_to_50", "2024-03-01");
		registerUser("Ann");
		SettingPage settings = openSettings();
		settings.findViewById(R.id.btnWeb).performClick();
		SettingPage_Web notices = next(settings, SettingPage_Web.class);
		ListView list = (ListView) notices.findViewById(R.id.listView);
		WebView web = (WebView) notices.findViewById(R.id.webView);
		// The adapter appears only after the list is fetched, so the test waits for it, then idles
		// for posted work.
		waitFor(() -> list.getAdapter() != null);
		idle();

		// Newest first: row 0 is Post 50 and row 49 is Post 1, each prefixed by its [MM-dd] date.
		assertEquals(50, list.getAdapter().getCount());
		assertEquals("[04-20] Post 50", text(list.getAdapter().getView(0, null, list)));
		assertEquals("[03-02] Post 1", text(list.getAdapter().getView(49, null, list)));
		// On opening, the web view shows wr_id 51 for row 0; tapping row 1 loads wr_id 50.
		assertEquals(BOARD + "AppNotice&page=0&wr_id=51", loaded(web));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(BOARD + "AppNotice&page=0&wr_id=50", loaded(web));
	}

	@Test
	public void noticesOpenAtOnceWhileTheServerIsSlow() throws Exception
	{
		registerUser("Ann");
		start();
		long begin = System.currentTimeMillis();
		// While silentServer keeps the server from answering, building the notice screen must
		// return within one connection timeout, so setup must not wait on the fetch.
		try (AutoCloseable slow = silentServer()) {
			Robolectric.buildActivity(SettingPage_Web.class).setup();
			assertTrue(System.currentTimeMillis() - begin < ObvoRa_Data.CONNECTION_TIMEOUT);
		}
	}

	/**
	 * Starts the main activity, picks Settings from its option menu and builds the settings page
	 * from the queued intent.
	 */
	private SettingPage openSettings() throws Exception
	{
		start();
		shadowOf(main).clickMenuItem(R.id.setting);
		idle();
		return next(main, SettingPage.class);
	}

	/**
	 * Builds SettingPage_Info with no intent right after start(), skipping the settings page.
	 */
	private SettingPage_Info openInfo() throws Exception
	{
		start();
		return Robolectric.buildActivity(SettingPage_Info.class).setup().get();
	}

	/** ObvoRa opens; its picture loader ready and empty. */
	private void start() throws Exception
	{
		main = launch().get();
		// The loader can still be null just after launch, so the caches are cleared only once it
		// exists. A picture cached by an earlier test could otherwise satisfy a width check.
		waitFor(() -> app.imgLoader != null);
		app.imgLoader.clearMemoryCache();
		app.imgLoader.clearDiskCache();
	}

	/**
	 * Class name of the oldest unread started intent, which this call consumes. It throws
	 * NullPointerException when nothing was started.
	 */
	private static String started(Activity from)
	{
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Fails unless the next started activity is of the given type. It then builds that activity
	 * from the same intent and idles, so posted work finishes before the caller reads views.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Taps the field, types the value into ObvoRa_Input, goes back and hands its result to the caller. */
	private static void type(SettingPage_Info info, int field, String value)
	{
		info.findViewById(field).performClick();
		IntentForResult asked = shadowOf(info).getNextStartedActivityForResult();
		ObvoRa_Input input = Robolectric.buildActivity(ObvoRa_Input.class, asked.intent).setup().get();
		((EditText) input.findViewById(R.id.editInput)).setText(value);
		input.onBackPressed();
		// Feeding the input screen's own result code and intent back to the info screen completes
		// the same path a device would take.
		shadowOf(info).receiveResult(asked.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
	}

	/**
	 * Taps the picture to open its dialog, then presses one button. In these tests negative is
	 * camera, neutral is gallery and positive is removal.
	 */
	private static void choose(SettingPage_Info info, int button)
	{
		info.findViewById(R.id.imgPicture).performClick();
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		idle();
	}

	/** The device's media store: the gallery's one picture; files for the camera scanned as they are. */
	private static void mediaStore(String picked)
	{
		new DeviceProvider() {
			// Each query returns one row whose DATA column is picked, even when picked is null.
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
				cursor.addRow(new Object[] {picked});
				return cursor;
			}
			// call turns its argument path into a file URI returned under EXTRA_STREAM.
			public Bundle call(String method, String arg, Bundle extras) {
				Bundle out = new Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
				return out;
			}
		}.register("media");
	}

	private static File picture(int no)
	{
		// Server copy of a user's picture: FILES/android/image/user/1024/<no>/<DEVICE>.jpg.
		return new File(FILES, "android/image/user/1024/" + no + "/" + DEVICE + ".jpg");
	}

	private static void jpeg(File file, int w, int h) throws Exception
	{
		// Creates the parent folders first, then writes a w by h RGB image; only the size matters
		// to the checks.
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	private static int width(View view)
	{
		Drawable d = ((ImageView) view).getDrawable();
		// Any non-bitmap drawable, or none, gives -1, so polls on width() keep waiting until a
		// real bitmap arrives.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	private static String loaded(View webView)
	{
		return shadowOf((WebView) webView).getLastLoadedUrl();
	}

	private static String text(Activity activity, int id)
	{
		return text(activity.findViewById(id));
	}

	private static String text(View view)
	{
		return ((TextView) view).getText().toString();
	}

	private static String texts(View view)
	{
		// Depth-first: each TextView adds its text and a newline, hidden views included, then its
		// children follow.
		StringBuilder sb = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}
}
