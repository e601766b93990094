// Device stand-in for the com.skd.androidrecording library's MediaPlayerManager, written for this app.
package com.skd.androidrecording.video;

import android.media.MediaPlayer;
import android.widget.MediaController;

import java.io.IOException;

/**
 * Plays one path through a MediaPlayer. startPlaying() before the player is prepared is held and
 * carried out once it is. Also the player control of a MediaController.
 */
public class MediaPlayerManager implements MediaController.MediaPlayerControl {
	private final PlaybackHandler handler;
	private MediaPlayer player;
	private boolean prepared;
	private boolean startWhenPrepared;

	public MediaPlayerManager(PlaybackHandler handler) {
		this.handler = handler;
	}

	/** Opens the path and prepares it in the background; the handler hears when it is ready. */
	public void setupPlayback(String path) {
		release();
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
		} catch (IOException e) {
			return;
		}
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp != player) {
					return;
				}
				prepared = true;
				if (startWhenPrepared) {
					startWhenPrepared = false;
					mp.start();
				}
				handler.onPreparePlayback();
			}
		});
		player.prepareAsync();
	}

	public void startPlaying() {
		if (player == null) {
			return;
		}
		if (prepared) {
			player.start();
		} else {
			startWhenPrepared = true;
		}
	}

	/** Stops playback and goes back to the start. */
	public void stopPlaying() {
		startWhenPrepared = false;
		if (prepared) {
			if (player.isPlaying()) {
				player.pause();
			}
			player.seekTo(0);
		}
	}

	public void pausePlaying() {
		startWhenPrepared = false;
		if (prepared && player.isPlaying()) {
			player.pause();
		}
	}

	/** Releases the player; nothing plays afterwards until setupPlayback is called again. */
	public void release() {
		if (player != null) {
			player.release();
		}
		player = null;
		prepared = false;
		startWhenPrepared = false;
	}

	@Override
	public void start() {
		startPlaying();
	}

	@Override
	public void pause() {
		pausePlaying();
	}

	@Override
	public int getDuration() {
		return prepared ? player.getDuration() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int pos) {
		if (prepared) {
			player.seekTo(pos);
		}
	}

	@Override
	public boolean isPlaying() {
		return prepared && player.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return 100;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return player != null ? player.getAudioSessionId() : 0;
	}
}
