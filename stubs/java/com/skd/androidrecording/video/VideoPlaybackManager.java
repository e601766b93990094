// Device stand-in for the com.skd.androidrecording library's VideoPlaybackManager, written for this app.
package com.skd.androidrecording.video;

import android.content.Context;
import android.view.View;
import android.widget.MediaController;

/**
 * Plays a movie file for the given view, with a MediaController anchored to the view. The view is
 * an ImageView with no surface, so the player runs without a display. AudioPlaybackManager plays
 * sound the same way.
 */
public class VideoPlaybackManager {
	private final View view;
	private final MediaPlayerManager playerManager;
	private MediaController controller;

	public VideoPlaybackManager(Context context, AdaptiveSurfaceView view, PlaybackHandler handler) {
		this((View) view, handler);
	}

	protected VideoPlaybackManager(View view, PlaybackHandler handler) {
		this.view = view;
		this.playerManager = new MediaPlayerManager(handler);
	}

	/** Opens the path and plays it once the player is prepared. */
	public void setupPlayback(String path) {
		playerManager.setupPlayback(path);
		playerManager.startPlaying();
	}

	public MediaPlayerManager getPlayerManager() {
		return playerManager;
	}

	public boolean isPlaying() {
		return playerManager.isPlaying();
	}

	public void pause() {
		playerManager.pausePlaying();
	}

	/** Shows the controller over the view until hideMediaController(); needs the view in a window. */
	public void showMediaController() {
		if (view.getWindowToken() == null) {
			return;
		}
		if (controller == null) {
			controller = new MediaController(view.getContext());
			controller.setMediaPlayer(playerManager);
			controller.setAnchorView(view);
		}
		controller.show(0);
	}

	public void hideMediaController() {
		if (controller != null) {
			controller.hide();
		}
	}

	public void dispose() {
		hideMediaController();
		playerManager.release();
	}
}
