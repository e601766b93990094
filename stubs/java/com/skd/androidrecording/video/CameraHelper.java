// Device stand-in for the com.skd.androidrecording library's CameraHelper, written for this app.
package com.skd.androidrecording.video;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class CameraHelper {
	/**
	 * Returns a new list of the camera's supported video sizes, or of its preview sizes when the
	 * camera reports no separate video sizes.
	 */
	public static List<Camera.Size> getCameraSupportedVideoSizes(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
		if (sizes == null) {
			sizes = parameters.getSupportedPreviewSizes();
		}
		return new ArrayList<Camera.Size>(sizes);
	}
}
