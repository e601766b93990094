// Device stand-in for the com.skd.androidrecording library's AudioPlaybackManager, written for this app.
package com.skd.androidrecording.audio;

import android.content.Context;

import com.skd.androidrecording.video.PlaybackHandler;
import com.skd.androidrecording.video.VideoPlaybackManager;
import com.skd.androidrecording.visualizer.VisualizerView;

/**
 * Plays a sound file, with a MediaController anchored to the given view.
 */
public class AudioPlaybackManager extends VideoPlaybackManager {
	public AudioPlaybackManager(Context context, VisualizerView view, PlaybackHandler handler) {
		super(view, handler);
	}
}
