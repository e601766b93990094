// Device stand-in for the com.skd.androidrecording library's CameraManager, written for this app.
package com.skd.androidrecording.video;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import java.io.IOException;
import java.util.List;

/**
 * Holds the open camera and runs its preview into a SurfaceTexture.
 */
public class CameraManager {
	private Camera camera;
	private int cameraId;
	private SurfaceTexture previewTexture;
	private int displayRotation;

	/** The open camera, or null while none is open. */
	public Camera getCamera() {
		return camera;
	}

	/**
	 * Closes the current camera and opens the next one, so the following getCamera() returns it.
	 * With a single camera, that one is opened again. A running preview moves to the new camera.
	 */
	public void switchCamera() {
		int count = Camera.getNumberOfCameras();
		int nextId = count > 1 ? (cameraId + 1) % count : cameraId;
		boolean previewing = camera != null && previewTexture != null;
		releaseCamera();
		openCamera(nextId);
		if (previewing) {
			startPreview(null);
		}
	}

	boolean openCamera(int id) {
		releaseCamera();
		try {
			camera = Camera.open(id);
		} catch (RuntimeException e) {
			camera = null;
		}
		cameraId = id;
		return camera != null;
	}

	int getCameraId() {
		return cameraId;
	}

	void setDisplayRotation(int displayRotation) {
		this.displayRotation = displayRotation;
	}

	/** (Re)starts the preview, at the given size when the camera can preview at it. */
	void startPreview(Camera.Size size) {
		if (camera == null) {
			return;
		}
		camera.stopPreview();
		if (size != null) {
			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
			if (previewSizes != null && previewSizes.contains(size)) {
				parameters.setPreviewSize(size.width, size.height);
				camera.setParameters(parameters);
			}
		}
		camera.setDisplayOrientation(getOrientation(false));
		if (previewTexture == null) {
			previewTexture = new SurfaceTexture(0);
		}
		try {
			camera.setPreviewTexture(previewTexture);
		} catch (IOException e) {
			return;
		}
		camera.startPreview();
	}

	/** Degrees the camera image is turned on the screen, or in a recording, at this display rotation. */
	int getOrientation(boolean forRecording) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		if (cameraId < Camera.getNumberOfCameras()) {
			Camera.getCameraInfo(cameraId, info);
		}
		int degrees = 0;
		switch (displayRotation) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			int turn = (info.orientation + degrees) % 360;
			// The preview of a front camera is mirrored, the recording is not.
			return forRecording ? turn : (360 - turn) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	void dispose() {
		releaseCamera();
		if (previewTexture != null) {
			previewTexture.release();
			previewTexture = null;
		}
	}
}
