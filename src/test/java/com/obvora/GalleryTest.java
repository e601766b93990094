/*
 * Robolectric tests that drive Custom_Gallery and Image_ViewCrop through the real editor. editor()
 * writes pictures to external storage, registers a user, keeps only the Photo template and
 * launches ObvoRa on page 3. galleryFromBox or open then builds each next screen from the intent
 * the previous one started. pick and menu step the gallery, and backToEditor passes the screen's
 * result code and intent to the editor through receiveResult. Assertions read shared application
 * state: app.sRootPath and the slots and boxes of app.pContents.
 */
package com.obvora;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.obvora.activity.Custom_Gallery;
import com.obvora.activity.Image_ViewCrop;
import com.obvora.activity.MakePage_Input;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Custom_Gallery from a picture box and from the picture tab, and Image_ViewCrop, on pictures made on the device. */
public class GalleryTest extends AppCase
{
	/**
	 * Six pictures in one folder are one more than the five slots of the Photo template, so
	 * picking all of them covers the case where every slot is full.
	 */
	private static final String[] SIX = {"Pictures/a.jpg", "Pictures/b.png", "Pictures/c.jpg", "Pictures/d.jpg", "Pictures/e.png", "Pictures/f.jpg"};
	private File root;
	private ObvoRa editor;
	/**
	 * Holds the last request the editor started for a result; backToEditor answers that same
	 * intent.
	 */
	private ShadowActivity.IntentForResult started;

	/** Makes 40 x 30 pictures (400 x 300 for "big"), then the editor opens on the Photo template (five boxes). */
	private void editor(int inputType, String... pictures) throws Exception
	{
		root = Environment.getExternalStorageDirectory();
		for (String path : pictures) {
			File file = new File(root, path);
			file.getParentFile().mkdirs();
			// w is 40, or 400 for names containing "big", and the height w * 3 / 4 gives 30 or
			// 300, so every picture has the 4 : 3 ratio that assertShows checks.
			int w = path.contains("big") ? 400 : 40;
			ImageIO.write(new BufferedImage(w, w * 3 / 4, BufferedImage.TYPE_INT_RGB), path.endsWith("png") ? "png" : "jpg", file);
		}
		registerUser("Ann");
		insert("Delete From FS_Template Where ft_title <> ?", "Photo");
		// StartPage 3 opens the editor; InputType 0 opens the gallery straight from a box, while 1
		// goes through the tabbed MakePage_Input.
		app.oPrefs.edit().putInt("StartPage", 3).putInt("InputType", inputType).commit();
		editor = launch().get();
		// sRootPath starts as the empty string and is filled later, so waitFor polls it instead of
		// asserting at once.
		waitFor(() -> !app.sRootPath.equals(""));
	}

	private Custom_Gallery galleryFromBox(int box)
	{
		app.pContents.imgPicture[box].performClick();
		idle();
		// The box click starts the gallery for a result, and the intent is kept in started so
		// backToEditor can answer it.
		started = shadowOf(editor).getNextStartedActivityForResult();
		return open(Custom_Gallery.class, started.intent);
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent)
	{
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	private void backToEditor(Activity screen)
	{
		screen.onBackPressed();
		idle();
		// The editor's result handling runs only through this call, using the code and intent the
		// screen set before finishing.
		shadowOf(editor).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	private static void pick(Custom_Gallery gallery, int position)
	{
		((GridView) gallery.findViewById(R.id.gridView)).performItemClick(null, position, position);
		idle();
	}

	private static int gridCount(Custom_Gallery gallery)
	{
		return ((GridView) gallery.findViewById(R.id.gridView)).getAdapter().getCount();
	}

	/** The folder names the sliding menu shows, after opening it; picks the one named, if any. */
	private static List<String> menu(Custom_Gallery gallery, String choose)
	{
		shadowOf(gallery).clickMenuItem(R.id.submenu);
		idle();
		ListView list = (ListView) gallery.findViewById(R.id.listView);
		assertTrue(list.isShown());
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtMenu)).getText().toString());
		if (choose != null) {
			// Choosing a folder must also close the sliding list, which the next assertion checks.
			list.performItemClick(null, names.indexOf(choose), 0);
			idle();
			assertFalse(list.isShown());
		}
		return names;
	}

	/** Waits (bounded) until the view shows a loaded picture of the given width : height ratio. */
	private static void assertShows(ImageView view, double ratio) throws Exception
	{
		double shown = 0;
		// Allows up to 50 rounds of 100 ms, about 5 s, for the image loader; the 0.03 tolerance
		// allows for rounding when a picture is scaled, since 40 x 30 is exactly 1.333.
		for (int i = 0; i < 50; i++) {
			if (view.getDrawable() instanceof BitmapDrawable) {
				shown = (double) ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() / ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight();
				if (Math.abs(shown - ratio) < 0.03) return;
			}
			Thread.sleep(100);
			idle();
		}
		fail("shows ratio " + shown + ", wanted " + ratio);
	}

	private String path(String name)
	{
		return new File(root, name).getPath();
	}

	private List<String> slots()
	{
		return Arrays.asList(app.pContents.sTxtImage);
	}

	@Test
	public void galleryFromABoxListsTheChosenFolderAndPutsThePickInTheBox() throws Exception
	{
		// Pictures holds a.jpg and b.png, and DCIM holds only g.JPG in its Camera subfolder; the
		// hidden thumbnail file and the mp3 are not listed, so the expected counts are 2 and then
		// 1.
		editor(0, "Pictures/a.jpg", "Pictures/b.png", "DCIM/Camera/g.JPG", "DCIM/.thumbnails/t.jpg", "Music/song.mp3");
		Custom_Gallery gallery = galleryFromBox(0);
		assertEquals(path("Pictures"), app.sRootPath);
		assertEquals(2, gridCount(gallery));

		List<String> folders = menu(gallery, "DCIM");
		// Only the menu's contents are asserted, not its order, so the names are sorted first.
		folders.sort(null);
		assertEquals(Arrays.asList("DCIM", "Pictures"), folders);
		assertEquals(1, gridCount(gallery));
		pick(gallery, 0);
		assertEquals(path("DCIM/Camera/g.JPG"), app.pContents.sTxtImage[0]);

		backToEditor(gallery);
		// Content 11 is box 0's record: picture box i has content id 11 + i, so box 2 is 13
		// further down.
		assertEquals(path("DCIM/Camera/g.JPG"), app.pContents.searchContent(11).sData);
		// g.JPG is 40 x 30, so the box must show a 4 / 3 ratio.
		assertShows(app.pContents.imgPicture[0], 4 / 3.0);
		assertEquals("", app.pContents.sTxtImage[1]);
	}

	@Test
	public void galleryFromTheTabFillsFreeSlotsInOrderRemovesWithAShiftAndRefreshesTheTab() throws Exception
	{
		// With InputType 1 a box tap opens MakePage_Input, which starts the gallery with Type 0
		// for the picture tab.
		editor(1, SIX);
		app.pContents.imgPicture[0].performClick();
		idle();
		MakePage_Input input = open(MakePage_Input.class, shadowOf(editor).getNextStartedActivityForResult().intent);
		Intent intent = shadowOf(input).getNextStartedActivity();
		assertEquals(0, intent.getIntExtra("Type", -1));
		Custom_Gallery gallery = open(Custom_Gallery.class, intent);

		for (int i = 0; i < 6; i++)
			pick(gallery, i);
		List<String> five = new ArrayList<>(slots());
		// After six picks the five slots hold five different pictures, and picking again with all
		// slots full leaves them unchanged.
		assertEquals(5, five.stream().distinct().filter(s -> s.startsWith(path("Pictures"))).count());
		pick(gallery, 5);
		assertEquals(five, slots());

		// Tapping slot 1's view removes its picture and shifts the later ones left, which leaves
		// the last slot for the next pick.
		gallery.findViewById(R.id.imgView1).performClick();
		idle();
		assertEquals(Arrays.asList(five.get(1), five.get(2), five.get(3), five.get(4), ""), slots());
		pick(gallery, 0);
		assertEquals(Arrays.asList(five.get(1), five.get(2), five.get(3), five.get(4), five.get(0)), slots());

		gallery.findViewById(R.id.imgView1).performClick();
		// Slot 1's removal shifts the rest left and empties slot 5, and the expected list shows
		// that tapping the empty slot 5 shifts nothing more, so the single pick lands in slot 5.
		gallery.findViewById(R.id.imgView5).performClick();
		idle();
		pick(gallery, 1);
		assertEquals(Arrays.asList(five.get(2), five.get(3), five.get(4), five.get(0), five.get(1)), slots());

		// Going back to MakePage_Input refreshes its picture tab, whose imgVIew5 then shows the
		// fifth slot's 4 : 3 picture.
		gallery.onBackPressed();
		idle();
		assertShows((ImageView) input.findViewById(R.id.imgVIew5), 4 / 3.0);
	}

	@Test
	public void removingASlotShiftsTheLaterOnesLeftAndTheNextPicksFillTheFreedSlots() throws Exception
	{
		editor(0, SIX);
		// Opened straight from an intent with Type 0 and no box, so the gallery works on all five
		// slots.
		Custom_Gallery gallery = open(Custom_Gallery.class, new Intent().putExtra("Type", 0));
		for (int i = 0; i < 5; i++)
			pick(gallery, i);
		List<String> five = new ArrayList<>(slots());

		// Worked removal: slots a b c d e minus slot 4 give a b c e plus an empty end, and
		// removing slot 2 then gives a c e plus two empties.
		gallery.findViewById(R.id.imgView4).performClick();
		idle();
		assertEquals(Arrays.asList(five.get(0), five.get(1), five.get(2), five.get(4), ""), slots());
		gallery.findViewById(R.id.imgView2).performClick();
		idle();
		assertEquals(Arrays.asList(five.get(0), five.get(2), five.get(4), "", ""), slots());

		// The new picks fill the first free slots, 4 and 5, in the order they are made.
		pick(gallery, 0);
		pick(gallery, 1);
		assertEquals(Arrays.asList(five.get(0), five.get(2), five.get(4), five.get(0), five.get(1)), slots());
	}

	@Test
	public void scanListsFoldersHoldingImagesAndEachImageOnceButNoThumbnails() throws Exception
	{
		// The menu should name only Pictures, whose grid counts a.jpg, b.JPEG and c.gif at any
		// depth; t.jpg under .thumbnails, the text files, Notes with its thumbs picture, and
		// top.jpg at the root are not shown.
		editor(0, "top.jpg", "Pictures/a.jpg", "Pictures/Trip/b.JPEG", "Pictures/Trip/Day/c.gif", "Pictures/.thumbnails/t.jpg",
				"Pictures/notes.txt", "Notes/thumbs/u.png", "Notes/readme.txt");
		Custom_Gallery gallery = galleryFromBox(0);
		assertEquals(Arrays.asList("Pictures"), menu(gallery, null));
		assertEquals(3, gridCount(gallery));
		// A root folder that does not exist gives an empty grid.
		app.sRootPath = path("Gone");
		assertEquals(0, gridCount(galleryFromBox(0)));
	}

	@Test
	public void singleBoxGalleryShowsOnlyItsSlotAndAnotherPickReplacesIt() throws Exception
	{
		editor(0, SIX);
		Custom_Gallery gallery = galleryFromBox(2);
		// From box 2 only its own slot view, imgView3, is visible.
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.imgView3).getVisibility());
		assertEquals(View.GONE, gallery.findViewById(R.id.imgView1).getVisibility());
		pick(gallery, 0);
		String first = app.pContents.sTxtImage[2];
		pick(gallery, 1);
		pick(gallery, 2);
		String third = app.pContents.sTxtImage[2];
		assertTrue(third.startsWith(path("Pictures")) && !third.equals(first));
		// Each pick replaces the one slot instead of filling others, so every other slot stays
		// empty.
		assertEquals(Arrays.asList("", "", third, "", ""), slots());
		backToEditor(gallery);
		// Box 2 is content 13, that is 11 + 2.
		assertEquals(third, app.pContents.searchContent(13).sData);
	}

	/** The big picture picked into box 11, then the box's long-press menu: crop. */
	private Image_ViewCrop cropFromBox() throws Exception
	{
		editor(0, "Pictures/big.jpg");
		Custom_Gallery gallery = galleryFromBox(0);
		pick(gallery, 0);
		backToEditor(gallery);
		app.pContents.imgPicture[0].performLongClick();
		idle();
		// Item 0 of the picture box's long-press menu is Crop, the first entry in the
		// Crop/Align/Delete order that MakeEditorTest asserts.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		started = shadowOf(editor).getNextStartedActivityForResult();
		return open(Image_ViewCrop.class, started.intent);
	}

	@Test
	public void cropOkWritesACroppedJpegAtTheBoxRatioThatTheBoxShows() throws Exception
	{
		Image_ViewCrop crop = cropFromBox();
		ImageView box = app.pContents.imgPicture[0];
		double ratio = (double) box.getWidth() / box.getHeight();
		RectF rect = ((CropImageView) crop.findViewById(R.id.imgView)).getActualCropRect();
		// The crop frame keeps the box's own width : height within 0.03.
		assertEquals(ratio, rect.width() / rect.height(), 0.03);

		crop.findViewById(R.id.btnOk).performClick();
		idle();
		assertTrue(crop.isFinishing());
		backToEditor(crop);
		String cropped = app.pContents.searchContent(11).sData;
		// The cropped JPEG is written directly in the storage root, and both the content record
		// and slot 0 point to it.
		assertEquals(root.getPath(), new File(cropped).getParent());
		assertEquals(cropped, app.pContents.sTxtImage[0]);
		BufferedImage jpeg = ImageIO.read(new File(cropped));
		assertEquals(ratio, (double) jpeg.getWidth() / jpeg.getHeight(), 0.03);
		assertShows(box, ratio);
	}

	@Test
	public void cropCancelKeepsTheBoxPictureAndWritesNothing() throws Exception
	{
		Image_ViewCrop crop = cropFromBox();
		crop.findViewById(R.id.btnCancel).performClick();
		idle();
		assertTrue(crop.isFinishing());
		backToEditor(crop);
		assertEquals(path("Pictures/big.jpg"), app.pContents.searchContent(11).sData);
		assertEquals(path("Pictures/big.jpg"), app.pContents.sTxtImage[0]);
		// After Cancel, no file whose name starts with tmp_ is left in the root.
		assertEquals(0, root.list((dir, name) -> name.startsWith("tmp_")).length);
		assertShows(app.pContents.imgPicture[0], 4 / 3.0);
	}
}
