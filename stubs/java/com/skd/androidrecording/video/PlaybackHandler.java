// Device stand-in for the com.skd.androidrecording library's PlaybackHandler, written for this app.
package com.skd.androidrecording.video;

public interface PlaybackHandler {
	/** Called once the player is prepared and can start. */
	void onPreparePlayback();
}
