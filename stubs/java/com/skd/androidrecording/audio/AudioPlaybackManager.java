// Device stand-in for the com.skd.androidrecording library's AudioPlaybackManager, written for this app.
package com.skd.androidrecording.audio;

import android.content.Context;
import android.widget.MediaController;

import com.skd.androidrecording.video.MediaPlayerManager;
import com.skd.androidrecording.video.PlaybackHandler;
import com.skd.androidrecording.visualizer.VisualizerView;

/**
 * Plays a sound file, with a MediaController anchored to the given view.
 */
public class AudioPlaybackManager {
	private final VisualizerView view;
	private final MediaPlayerManager playerManager;
	private MediaController controller;

	public AudioPlaybackManager(Context context, VisualizerView view, PlaybackHandler handler) {
		this.view = view;
		this.playerManager = new MediaPlayerManager(handler);
	}

	/** Opens the path and plays it once the player is prepared. */
	public void setupPlayback(String path) {
		playerManager.setupPlayback(path);
		playerManager.startPlaying();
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
