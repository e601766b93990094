// Device stand-in for the com.skd.androidrecording library's VideoRecordingHandler, written for this app.
package com.skd.androidrecording.video;

import android.hardware.Camera;

public interface VideoRecordingHandler {
	/**
	 * Called each time the camera has been opened for the view. Returning false lets the manager
	 * start the preview itself with getVideoSize() and getDisplayRotation().
	 */
	boolean onPrepareRecording();

	Camera.Size getVideoSize();

	int getDisplayRotation();
}
