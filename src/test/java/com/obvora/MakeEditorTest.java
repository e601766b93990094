/*
 * Robolectric tests of the Make editor in ObvoRa. openMake leaves a single template on the server,
 * registers the user and launches on page 3 with the chosen input type; page is app.pContents,
 * which holds the boxes and their text arrays. Boxes are looked up by numeric id: text from 1,
 * pictures from 11, memo marks from 21 and the movie at 41. Helpers tap a box to capture the
 * intent it starts, answer long-press menus, type through ObvoRa_Input and read MakePage_Input
 * tabs. Each result is passed back with receiveResult before page state is asserted.
 */
package com.obvora;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.obvora.activity.Custom_Gallery;
import com.obvora.activity.Image_ViewCrop;
import com.obvora.activity.MakePage_Input;
import com.obvora.activity.Make_MediaMovie;
import com.obvora.activity.ObvoRa_Input;
import com.obvora.common.PageContents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MakeEditorTest extends AppCase
{
	/**
	 * Template numbers (ft_no) for openMake, which deletes every other template.
	 */
	private static final int TEXT = 1, PHOTO = 2, MOVIE = 3;
	private ObvoRa activity;
	private PageContents page;

	/** Leaves only this template on the server (the one the app then picks at start) and opens the app on Make. */
	private void openMake(int template, int inputType) throws Exception
	{
		insert("Delete From FS_Template Where ft_no <> ?", template);
		registerUser("Ann");
		// StartPage 3 opens Make; InputType 0 edits one box at a time, and 1 edits through the
		// tabbed MakePage_Input.
		app.oPrefs.edit().putInt("StartPage", 3).putInt("InputType", inputType).commit();
		activity = launch().get();
		page = app.pContents;
	}

	private <T extends View> T box(int id)
	{
		// Unchecked cast that returns null for an id the template does not lay out, as box(3) on
		// Photo shows.
		return (T) page.findViewById(id);
	}

	private Intent tap(int id)
	{
		box(id).performClick();
		idle();
		// Returns null when the tap starts nothing, as box 37 does in multi input.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Long-presses a box and picks the menu item with this label; returns the menu's labels. */
	private String menu(int id, int label)
	{
		box(id).performLongClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		StringBuilder items = new StringBuilder();
		int pick = -1;
		// Labels are joined with "/" in menu order, for example "Crop/Align/Delete", and pick is
		// the first one that matches.
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			String item = (String) dialog.getListView().getAdapter().getItem(i);
			items.append(i == 0 ? "" : "/").append(item);
			if (item.equals(app.getString(label)) && pick < 0)
				pick = i;
		}
		shadowOf(dialog).clickOnItem(pick);
		idle();
		return items.toString();
	}

	private String picture(int color, String name) throws Exception
	{
		File file = new File(app.getCacheDir(), name);
		// The picture is 60 x 40, so waitForPicture can recognise the loaded bitmap by its width
		// of 60.
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/** Waits (bounded) for the image loader to put a 60 x 40 picture into the box. */
	private void waitForPicture(ImageView view) throws Exception
	{
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 60);
	}

	private boolean showsResource(ImageView view, int drawable)
	{
		// Compares the resource the drawable was created from, such as noimage or accept_on.
		return shadowOf(view.getDrawable()).getCreatedFromResId() == drawable;
	}

	/** Types a text into a box through ObvoRa_Input (single input). */
	private void type(int id, String text)
	{
		Intent input = tap(id);
		ObvoRa_Input screen = Robolectric.buildActivity(ObvoRa_Input.class, input).setup().get();
		((EditText) screen.findViewById(R.id.editInput)).setText(text);
		screen.onBackPressed();
		// The typed text reaches the editor only through receiveResult, after onBackPressed has
		// set the result.
		shadowOf(activity).receiveResult(input, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	/** The view with this id on tab i of MakePage_Input (the tabs reuse ids). */
	private static EditText onTab(MakePage_Input form, int tab, int id)
	{
		// The tabs share ids, so the fragment is found first by its pager tag, built from the
		// pager id and the tab index.
		return (EditText) form.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView().findViewById(id);
	}

	@Test
	public void editorLaysOutTheTemplateAtTheMeasuredSizeWithDefaultTextsPlaceholdersAndTodaysMemo() throws Exception
	{
		// OutLine 1 gives the boxes the border_back background asserted below.
		app.oPrefs.edit().putInt("OutLine", 1).commit();
		openMake(PHOTO, 1);

		assertTrue(app.iMakeWidth > 0 && app.iMakeHeight > 0);
		TextView title = box(1);
		assertEquals(app.getString(R.string.make_msg1), title.getText().toString());
		assertEquals(Gravity.CENTER, title.getGravity());
		// 1,20,10,10,190,20 on a 210 x 297 paper
		assertEquals(app.iMakeWidth * 10 / 210, title.getLeft());
		assertEquals(app.iMakeWidth * 190 / 210, title.getWidth());
		assertEquals(R.drawable.border_back, shadowOf(title.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.border_back, shadowOf(this.<ImageView>box(11).getBackground()).getCreatedFromResId());
		assertTrue(showsResource(this.<ImageView>box(11), R.drawable.noimage));
		// Memo 4 is prefilled with a fixed label and today's date in this pattern, so the check
		// depends on the day not changing during the test.
		assertEquals("작성일 : " + new SimpleDateFormat("yyyy년 MM월 dd일").format(new Date()), page.sTxtMemo[4]);
		// Box 25 marks memo 4 (25 - 21), which is filled and so shows accept_on; box 21 marks the
		// empty memo 0 and shows noimage.
		assertTrue(showsResource(this.<ImageView>box(25), R.drawable.accept_on));
		assertTrue(showsResource(this.<ImageView>box(21), R.drawable.noimage));
		assertNull(box(3));
	}

	@Test
	public void singleInputEditsATextInObvoRaInputAndAPictureInTheGallery() throws Exception
	{
		openMake(PHOTO, 0);

		Intent input = tap(1);
		assertEquals(ObvoRa_Input.class.getName(), input.getComponent().getClassName());
		ObvoRa_Input inputScreen = Robolectric.buildActivity(ObvoRa_Input.class, input).setup().get();
		assertEquals(app.getString(R.string.make_msg1), ((TextView) inputScreen.findViewById(R.id.txtTitle)).getText().toString());
		((EditText) inputScreen.findViewById(R.id.editInput)).setText("My trip");
		inputScreen.onBackPressed();
		shadowOf(activity).receiveResult(input, shadowOf(inputScreen).getResultCode(), shadowOf(inputScreen).getResultIntent());
		idle();
		assertEquals("My trip", this.<TextView>box(1).getText().toString());

		Intent gallery = tap(12);
		assertEquals(Custom_Gallery.class.getName(), gallery.getComponent().getClassName());
		// In single input the gallery opens for this box alone, with the box id 12 as Type.
		assertEquals(12, gallery.getIntExtra("Type", 0));
		String path = picture(Color.RED, "pick.png");
		shadowOf(activity).receiveResult(gallery, 0, new Intent().putExtra("Data", path));
		waitForPicture(this.<ImageView>box(12));
		// Box 12 is slot 1 of sTxtImage (12 - 11).
		assertEquals(path, page.sTxtImage[1]);
	}

	@Test
	public void singleInputOnAMemoAsksForANoteAndShowsTheMemoMark() throws Exception
	{
		openMake(PHOTO, 0);
		// Memo box 23 asks for its note with the make_msg7 title, and the note lands in
		// sTxtMemo[2] (23 - 21).
		assertEquals(app.getString(R.string.make_msg7), tap(23).getStringExtra("Title"));
		type(23, "Shells");
		assertEquals("Shells", page.sTxtMemo[2]);
		assertTrue(showsResource(this.<ImageView>box(23), R.drawable.accept_on));
	}

	@Test
	public void multiInputKeepsEditsAcrossTabsAndShowsThemOnThePage() throws Exception
	{
		openMake(PHOTO, 1);

		Intent input = tap(1);
		assertEquals(MakePage_Input.class.getName(), input.getComponent().getClassName());
		MakePage_Input form = Robolectric.buildActivity(MakePage_Input.class, input).setup().get();
		idle();
		ActionBar bar = form.getSupportActionBar();
		assertEquals(0, bar.getSelectedNavigationIndex());
		onTab(form, 0, R.id.edText1).setText("Sea");
		bar.selectTab(bar.getTabAt(2));
		idle();
		// Switching tabs has already stored tab 0's edit in sTxtEdit[0], before the form closes.
		assertEquals("Sea", page.sTxtEdit[0]);
		onTab(form, 2, R.id.edText5).setText("shells");
		bar.selectTab(bar.getTabAt(0));
		idle();
		// Returning to tab 0 still shows the earlier edit.
		assertEquals("Sea", onTab(form, 0, R.id.edText1).getText().toString());
		bar.selectTab(bar.getTabAt(2));
		idle();
		// On tab 2 the same ids mean memos, edText1 being memo 0 and edText5 memo 4, as the
		// assertions after closing show.
		onTab(form, 2, R.id.edText1).setText("wave");
		form.onBackPressed();
		idle();
		shadowOf(activity).receiveResult(input, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		idle();

		assertEquals("Sea", this.<TextView>box(1).getText().toString());
		assertEquals("shells", page.sTxtMemo[4]);
		assertEquals("wave", page.sTxtMemo[0]);
		// Memo 0 now holds text, so its mark, box 21, turns to accept_on.
		assertTrue(showsResource(this.<ImageView>box(21), R.drawable.accept_on));
	}

	@Test
	public void multiInputOpensTheTabOfTheTappedKind() throws Exception
	{
		openMake(PHOTO, 1);
		// Page is the tab index: picture boxes open tab 1, memo boxes tab 2 and the movie tab 3,
		// while box 37 starts nothing.
		assertEquals(1, tap(13).getIntExtra("Page", -1));
		assertEquals(2, tap(22).getIntExtra("Page", -1));
		assertNull(tap(37));
	}

	@Test
	public void textMenuTogglesAlignAndDeleteRestoresTheDefaultText() throws Exception
	{
		openMake(TEXT, 0);
		TextView tail = box(2);
		// On the Text template box 2 starts with make_msg0 and box 3 with make_msg2.
		assertEquals(app.getString(R.string.make_msg0), tail.getText().toString());
		type(2, "Bye");
		type(3, "Once");
		assertEquals("Bye", tail.getText().toString());

		assertEquals("Align/Delete", menu(2, R.string.make_text_proc1));
		// Align toggles the gravity: the first use takes the default CENTER to LEFT | TOP, and the
		// second restores CENTER.
		assertEquals(Gravity.LEFT | Gravity.TOP, tail.getGravity());
		menu(2, R.string.make_text_proc1);
		assertEquals(Gravity.CENTER, tail.getGravity());
		menu(2, R.string.make_text_proc2);
		assertEquals(app.getString(R.string.make_msg0), tail.getText().toString());
		menu(3, R.string.make_text_proc2);
		// Delete restores the box's default text, and for box 3 it also resets sTxtEdit[2], since
		// text box i maps to index i - 1.
		assertEquals(app.getString(R.string.make_msg2), this.<TextView>box(3).getText().toString());
		assertEquals(app.getString(R.string.make_msg2), page.sTxtEdit[2]);
	}

	@Test
	public void pictureMenuCropsAlignsAndDeletes() throws Exception
	{
		openMake(PHOTO, 0);
		String path = picture(Color.BLUE, "blue.png");
		// tap(11) starts the gallery, and its result is answered at once with the blue picture's
		// path.
		shadowOf(activity).receiveResult(tap(11), 0, new Intent().putExtra("Data", path));
		ImageView picture = box(11);
		waitForPicture(picture);

		assertEquals("Crop/Align/Delete", menu(11, R.string.make_image_proc1));
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals(Image_ViewCrop.class.getName(), crop.getComponent().getClassName());
		// The crop screen receives the box id and the picture file currently in the box.
		assertEquals(11, crop.getIntExtra("ID", 0));
		assertEquals(path, crop.getStringExtra("File"));

		menu(11, R.string.make_image_proc2);
		// Align toggles the picture's scale type between CENTER_CROP and FIT_XY.
		assertEquals(ImageView.ScaleType.CENTER_CROP, picture.getScaleType());
		menu(11, R.string.make_image_proc2);
		assertEquals(ImageView.ScaleType.FIT_XY, picture.getScaleType());

		menu(11, R.string.make_image_proc3);
		assertTrue(showsResource(picture, R.drawable.noimage));
		// Delete shows noimage again and empties slot 0.
		assertEquals("", page.sTxtImage[0]);
	}

	@Test
	public void movieMenuPlaysThenStopsAndDeletes() throws Exception
	{
		openMake(MOVIE, 1);
		String movie = new File(app.getCacheDir(), "trip.mp4").getPath();
		// ShadowMediaPlayer needs media info, here 5000 ms long, registered for this path before
		// it can be prepared; the file itself is never written.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie), new ShadowMediaPlayer.MediaInfo(5000, 0));
		Intent input = tap(41);
		assertEquals(3, input.getIntExtra("Page", -1));
		MakePage_Input form = Robolectric.buildActivity(MakePage_Input.class, input).setup().get();
		idle();
		form.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView().findViewById(R.id.btnMakeVideo).performClick();
		Intent recorder = shadowOf(form).getNextStartedActivity();
		assertEquals(Make_MediaMovie.class.getName(), recorder.getComponent().getClassName());
		// The recorder's result is passed to the form with result code 41 and the movie path in
		// "Data".
		shadowOf(form).receiveResult(recorder, 41, new Intent().putExtra("Data", movie));
		form.onBackPressed();
		shadowOf(activity).receiveResult(input, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		idle();
		assertEquals(movie, page.sTxtMovie);

		assertEquals("Play/Delete", menu(41, R.string.make_movie_proc1));
		assertTrue(page.playbackVideoManager.isPlaying());
		// While the movie plays the menu offers Stop instead of Play, and Stop leaves
		// playbackVideoManager null.
		assertEquals("Stop/Delete", menu(41, R.string.make_movie_proc3));
		assertNull(page.playbackVideoManager);

		menu(41, R.string.make_movie_proc2);
		assertEquals("", page.sTxtMovie);
	}
}
