/*
 * Exercises the media tab of the page input screen: recording and picking sounds, recording and
 * picking movies, playing both by touch, and deleting them. mediaTab keeps only the Movie
 * template, launches the app on the Make tab, taps the sound box and builds the MakePage_Input it
 * starts. The sound and movie screens are built from the intent the input page starts, and their
 * results return through receiveResult with code 42 for sound and 41 for movie, the same numbers
 * as the sound and movie box ids. Robolectric's AudioRecord, Camera and MediaPlayer shadows supply
 * the microphone, the cameras and playback.
 */
package com.obvora;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvora.activity.MakePage_Input;
import com.obvora.activity.Make_MediaMovie;
import com.obvora.activity.Make_MediaSound;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MediaTest extends AppCase
{
	private ObvoRa main;
	/**
	 * Intent that started the input page, kept so the page's result can be delivered back to the
	 * main activity.
	 */
	private Intent inputIntent;

	/** The media tab as the user reaches it: the Make tab on the Movie template, a tap on the sound box. */
	private MakePage_Input mediaTab() throws Exception
	{
		// Deleting every other template leaves the Movie template, whose boxes include sound 42
		// and movie 41.
		insert("Delete From FS_Template Where ft_title <> ?", "Movie");
		registerUser("Ann");
		main = launch().get();
		main.getSupportActionBar().setSelectedNavigationItem(3);
		idle();
		// Recorded and picked files live under the memory path, so nothing starts until it is set.
		waitFor(() -> !app.isNull(app.sMemoryPath).equals(""));
		main.findViewById(42).performClick();
		idle();
		// Tapping box 42 must start MakePage_Input; the intent is also kept in inputIntent.
		Intent input = inputIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(MakePage_Input.class.getName(), input.getComponent().getClassName());
		MakePage_Input page = Robolectric.buildActivity(MakePage_Input.class, input).setup().get();
		idle();
		return page;
	}

	/**
	 * Intent of the screen open last built, which receiveResult needs to route that screen's
	 * result back.
	 */
	private Intent started;

	private <T extends Activity> T open(Activity caller, Class<T> screen)
	{
		Intent intent = started = shadowOf(caller).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** A finger down and up on the view, through the window as the screen delivers it. */
	private static void tap(View v)
	{
		// Sends a down and an up 50 ms apart, 5 px inside the view's top-left corner, through the
		// root view, so the view's touch handling runs as it would for a finger, which
		// performClick would skip.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		View root = v.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
		idle();
	}

	/**
	 * Writes three bytes so the file exists with a non-zero length, creating its folders first.
	 */
	private static File file(String path) throws Exception
	{
		File f = new File(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		return f;
	}

	/**
	 * Shadow of the most recent MediaPlayer, set by the create listener the playback test
	 * installs.
	 */
	private ShadowMediaPlayer player;

	private boolean playing()
	{
		return player != null && player.getState() == ShadowMediaPlayer.State.STARTED;
	}

	private static void click(Activity a, int id)
	{
		a.findViewById(id).performClick();
		idle();
	}

	private static void pick(Activity a, String name)
	{
		ListView list = (ListView) a.findViewById(R.id.listView);
		// Matches list items by file name and clicks by position without a view; fails when no
		// item has that name.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((com.smartsquare.filemanager.FileInfo) list.getAdapter().getItem(i)).getFileName())) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		fail(name + " not listed");
	}

	@Test
	public void soundRecordedOnTheButtonIsAWavFileShownOnTheMediaTab() throws Exception
	{
		MakePage_Input page = mediaTab();
		// The make-audio button opens Make_MediaSound; recordings go to the app's English name
		// plus .wav under the memory path.
		click(page, R.id.btnMakeAudio);
		Make_MediaSound sound = open(page, Make_MediaSound.class);
		final File wav = new File(app.sMemoryPath + "/" + app.getString(R.string.app_ename) + ".wav");
		// The first press starts recording; the wait lasts until the file is past the 44-byte
		// header plus 8000 data bytes, and the second press stops it.
		click(sound, R.id.btnAudio);
		waitFor(() -> wav.length() > 44 + 8000);
		click(sound, R.id.btnAudio);
		// The RIFF tag appears once the header is written on stop.
		waitFor(() -> new String(Files.readAllBytes(wav.toPath()), 0, 4).equals("RIFF"));
		byte[] b = Files.readAllBytes(wav.toPath());
		assertEquals("WAVEfmt ", new String(b, 8, 8));
		// Bytes 40 to 42 read as a little-endian data size (byte 43 is not read) must equal the
		// file length minus the header; an 8044-byte file gives 0x40, 0x1F, 0x00, which is 8000.
		assertEquals(b.length - 44, (b[40] & 0xff) | (b[41] & 0xff) << 8 | (b[42] & 0xff) << 16);
		sound.onBackPressed();
		// Back returns result 42; delivered to the page, it sets sTxtSound and shows the delete
		// button.
		assertEquals(42, shadowOf(sound).getResultCode());
		shadowOf(page).receiveResult(started, 42, shadowOf(sound).getResultIntent());
		idle();
		assertEquals(wav.getPath(), app.pContents.sTxtSound);
		assertEquals(View.VISIBLE, page.findViewById(R.id.btnAudioDelete).getVisibility());
	}

	@Test
	public void soundFileModeClimbsFoldersAndReturnsThePickedMusic() throws Exception
	{
		MakePage_Input page = mediaTab();
		click(page, R.id.btnMakeAudio);
		Make_MediaSound sound = open(page, Make_MediaSound.class);
		// A song two folders down and a text file one folder down.
		File song = file(app.sMemoryPath + "/Music/Old/song.mp3");
		file(app.sMemoryPath + "/Music/notes.txt");
		click(sound, R.id.audioFile);
		pick(sound, "Music");
		pick(sound, "Old");
		// Back inside a subfolder climbs one level instead of finishing the screen.
		sound.onBackPressed();
		assertFalse(sound.isFinishing());
		// Picking the text file returns nothing and leaves the listing in the same folder, as the
		// following pick of the subfolder shows.
		pick(sound, "notes.txt");
		pick(sound, "Old");
		pick(sound, "song.mp3");
		// Picking the song ends the screen with result 42 and its path in "Data".
		assertEquals(42, shadowOf(sound).getResultCode());
		assertEquals(song.getPath(), shadowOf(sound).getResultIntent().getStringExtra("Data"));
	}

	@Test
	public void soundRecordingThatLosesTheMicrophoneLetsTheNextPressRecordAgainAndReturnsThePath() throws Exception
	{
		// Every read returns -3, an error code, so the recording ends by itself.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] b, int offset, int size, boolean blocking) { return -3; }
		});
		MakePage_Input page = mediaTab();
		click(page, R.id.btnMakeAudio);
		Make_MediaSound sound = open(page, Make_MediaSound.class);
		final File wav = new File(app.sMemoryPath + "/" + app.getString(R.string.app_ename) + ".wav");
		click(sound, R.id.btnAudio);
		// The file stays at just the 44-byte header, with its RIFF tag written.
		waitFor(() -> wav.length() == 44 && new String(Files.readAllBytes(wav.toPath()), 0, 4).equals("RIFF"));
		// Sleeping and idling let the failed recording's end reach the main thread before the next
		// press.
		Thread.sleep(100);
		idle();
		// With the normal source back, the next press records again and the file grows past the
		// header.
		ShadowAudioRecord.clearSource();
		click(sound, R.id.btnAudio);
		waitFor(() -> wav.length() > 44);
		click(sound, R.id.btnAudio);
		sound.onBackPressed();
		assertEquals(42, shadowOf(sound).getResultCode());
		assertEquals(wav.getPath(), shadowOf(sound).getResultIntent().getStringExtra("Data"));
	}

	@Test
	public void soundDeletedAfterRecordingIsGoneAndBackFromTheRootFolderReturnsNothing() throws Exception
	{
		MakePage_Input page = mediaTab();
		click(page, R.id.btnMakeAudio);
		Make_MediaSound sound = open(page, Make_MediaSound.class);
		final File wav = new File(app.sMemoryPath + "/" + app.getString(R.string.app_ename) + ".wav");
		click(sound, R.id.btnAudio);
		waitFor(() -> wav.length() > 44);
		click(sound, R.id.btnAudio);
		waitFor(() -> new String(Files.readAllBytes(wav.toPath()), 0, 4).equals("RIFF"));
		// Delete removes the recording and hides its own button.
		click(sound, R.id.btnDelete);
		assertFalse(wav.exists());
		assertEquals(View.GONE, sound.findViewById(R.id.btnDelete).getVisibility());
		// With no file, back at the file mode's root ends with RESULT_CANCELED.
		click(sound, R.id.audioFile);
		sound.onBackPressed();
		assertTrue(sound.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sound).getResultCode());
	}

	@Test
	public void soundStillRecordingIsStoppedAndReturnedByBackAndByBackFromTheFileModesRoot() throws Exception
	{
		MakePage_Input page = mediaTab();
		final File wav = new File(app.sMemoryPath + "/" + app.getString(R.string.app_ename) + ".wav");
		// Runs once per mode: recording starts, the mode is chosen, then back must return code 42
		// with the path while the recording is still running.
		for (int mode : new int[] { R.id.audioRecord, R.id.audioFile }) {
			click(page, R.id.btnMakeAudio);
			Make_MediaSound sound = open(page, Make_MediaSound.class);
			click(sound, R.id.btnAudio);
			waitFor(() -> wav.length() > 44);
			click(sound, mode);
			sound.onBackPressed();
			assertEquals(42, shadowOf(sound).getResultCode());
			assertEquals(wav.getPath(), shadowOf(sound).getResultIntent().getStringExtra("Data"));
			// The header is checked only after the result, so it may be finished after back has
			// returned.
			waitFor(() -> new String(Files.readAllBytes(wav.toPath()), 0, 4).equals("RIFF"));
		}
	}

	/**
	 * Camera 0 keeps the default facing value 0, the back camera; camera 1 faces front.
	 */
	private static void cameras()
	{
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, front);
	}

	@Test
	public void movieRecordsAtTheCameraSizesAndSwitchesCamera() throws Exception
	{
		cameras();
		MakePage_Input page = mediaTab();
		click(page, R.id.btnMakeVideo);
		Make_MediaMovie movie = open(page, Make_MediaMovie.class);
		Spinner sizes = (Spinner) movie.findViewById(R.id.videoSizeSpinner);
		// The size spinner's selected entry starts with "Video: ".
		assertTrue(((TextView) sizes.getSelectedView()).getText().toString().startsWith("Video: "));
		// Camera 0 opens first, and switch opens camera 1.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		click(movie, R.id.btnSwitch);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		click(movie, R.id.btnVideo);
		// Switching is disabled while recording and enabled again once recording stops.
		assertFalse(movie.findViewById(R.id.btnSwitch).isEnabled());
		click(movie, R.id.btnVideo);
		assertTrue(movie.findViewById(R.id.btnSwitch).isEnabled());
		movie.onBackPressed();
		// Back returns code 41; delivered to the page, it sets sTxtMovie to the app's English name
		// plus .mp4 under the memory path.
		assertEquals(41, shadowOf(movie).getResultCode());
		shadowOf(page).receiveResult(started, 41, shadowOf(movie).getResultIntent());
		idle();
		assertEquals(app.sMemoryPath + "/" + app.getString(R.string.app_ename) + ".mp4", app.pContents.sTxtMovie);
		assertEquals(View.VISIBLE, page.findViewById(R.id.btnVideoDelete).getVisibility());
	}

	@Test
	public void movieStillRecordingIsStoppedAndReturnedByBackAndByBackFromTheFileModesRoot() throws Exception
	{
		cameras();
		MakePage_Input page = mediaTab();
		// For both modes, back while recording stops it (the switch is enabled again) and returns
		// code 41 with the mp4 path.
		for (int mode : new int[] { R.id.videoRecord, R.id.videoFile }) {
			click(page, R.id.btnMakeVideo);
			Make_MediaMovie movie = open(page, Make_MediaMovie.class);
			click(movie, R.id.btnVideo);
			click(movie, mode);
			movie.onBackPressed();
			assertTrue(movie.findViewById(R.id.btnSwitch).isEnabled());
			assertEquals(41, shadowOf(movie).getResultCode());
			assertEquals(app.sMemoryPath + "/" + app.getString(R.string.app_ename) + ".mp4", shadowOf(movie).getResultIntent().getStringExtra("Data"));
		}
	}

	@Test
	public void touchingTheSoundAndMovieOnTheTabPlaysAndTouchingAgainStops() throws Exception
	{
		// Captures each new MediaPlayer's shadow so playing() can check the latest one.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = shadow);
		MakePage_Input page = mediaTab();
		// Parallel arrays: index 0 is the sound, index 1 the movie.
		String[] paths = { app.sMemoryPath + "/a.wav", app.sMemoryPath + "/b.mp4" };
		int[] make = { R.id.btnMakeAudio, R.id.btnMakeVideo }, codes = { 42, 41 }, views = { R.id.audioView, R.id.videoView };
		for (int k = 0; k < 2; k++) {
			file(paths[k]);
			// Registers the file with the shadow player as 5000 ms long with no preparation delay,
			// which the shadow needs before it can play it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(paths[k]), new ShadowMediaPlayer.MediaInfo(5000, 0));
			click(page, make[k]);
			// The sound or movie screen is skipped; its result is delivered straight to the page
			// with the file's path.
			shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), codes[k], new Intent().putExtra("Data", paths[k]));
			idle();
			// One tap starts playback and a second tap stops it.
			tap(page.findViewById(views[k]));
			assertTrue(playing());
			tap(page.findViewById(views[k]));
			assertFalse(playing());
		}
	}

	@Test
	public void moviePickedInFileModeIsPassedBackAndItsDeleteThenReturnsNothing() throws Exception
	{
		cameras();
		MakePage_Input page = mediaTab();
		File clip = file(app.sMemoryPath + "/Movies/clip.mp4");
		click(page, R.id.btnMakeVideo);
		Make_MediaMovie movie = open(page, Make_MediaMovie.class);
		// In file mode, picking the subfolder and then the clip returns the clip's path.
		click(movie, R.id.videoFile);
		pick(movie, "Movies");
		pick(movie, "clip.mp4");
		assertEquals(clip.getPath(), shadowOf(movie).getResultIntent().getStringExtra("Data"));
		shadowOf(page).receiveResult(started, 41, shadowOf(movie).getResultIntent());
		idle();
		// Opening the movie screen again passes the current movie to it as the "File" extra.
		click(page, R.id.btnMakeVideo);
		movie = open(page, Make_MediaMovie.class);
		assertEquals(clip.getPath(), started.getStringExtra("File"));
		// Deleting that file and going back returns RESULT_CANCELED.
		click(movie, R.id.btnDelete);
		assertFalse(clip.exists());
		movie.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(movie).getResultCode());
	}

	@Test
	public void deleteButtonsOnTheTabRemoveTheFilesAndThePageKeepsTheClearedPaths() throws Exception
	{
		MakePage_Input page = mediaTab();
		File wav = file(app.sMemoryPath + "/a.wav"), mp4 = file(app.sMemoryPath + "/b.mp4");
		click(page, R.id.btnMakeAudio);
		// Results are delivered directly, with no media screen built.
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), 42, new Intent().putExtra("Data", wav.getPath()));
		click(page, R.id.btnMakeVideo);
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), 41, new Intent().putExtra("Data", mp4.getPath()));
		idle();
		// The movie path is stored as box 41's data.
		assertEquals(mp4.getPath(), app.pContents.searchContent(41).sData);
		click(page, R.id.btnAudioDelete);
		click(page, R.id.btnVideoDelete);
		assertFalse(wav.exists() || mp4.exists());
		assertEquals(View.GONE, page.findViewById(R.id.btnAudioDelete).getVisibility());
		// Back from the page is delivered to the main activity with result code 1; both boxes and
		// sTxtSound come out empty.
		page.onBackPressed();
		shadowOf(main).receiveResult(inputIntent, 1, shadowOf(page).getResultIntent());
		idle();
		assertEquals("", app.pContents.searchContent(42).sData);
		assertEquals("", app.pContents.searchContent(41).sData);
		assertEquals("", app.pContents.sTxtSound);
	}
}
