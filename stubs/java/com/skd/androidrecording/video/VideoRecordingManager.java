// Device stand-in for the com.skd.androidrecording library's VideoRecordingManager, written for this app.
package com.skd.androidrecording.video;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.View;

import java.io.IOException;

/**
 * Records camera video with sound to a file. The camera is opened when the view is attached to its
 * window (and released when it is detached); the handler's onPrepareRecording() follows each
 * opening. The preview runs into a SurfaceTexture, since the view has no surface of its own.
 */
public class VideoRecordingManager {
	private final AdaptiveSurfaceView view;
	private final VideoRecordingHandler handler;
	private final CameraManager cameraManager = new CameraManager();
	private MediaRecorder recorder;

	private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
		@Override
		public void onViewAttachedToWindow(View v) {
			prepareCamera();
		}

		@Override
		public void onViewDetachedFromWindow(View v) {
			stopRecording();
			cameraManager.releaseCamera();
		}
	};

	public VideoRecordingManager(AdaptiveSurfaceView view, VideoRecordingHandler handler) {
		this.view = view;
		this.handler = handler;
		view.addOnAttachStateChangeListener(attachListener);
		if (view.getWindowToken() != null) {
			// Posted, so the caller holds the manager before the handler hears from it.
			view.post(new Runnable() {
				@Override
				public void run() {
					if (cameraManager.getCamera() == null && view.getWindowToken() != null) {
						prepareCamera();
					}
				}
			});
		}
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	/** (Re)starts the preview at this size. */
	public void setPreviewSize(Camera.Size size) {
		cameraManager.setDisplayRotation(handler.getDisplayRotation());
		cameraManager.startPreview(size);
	}

	/**
	 * Starts recording into the path, at the given video size or the recorder's default when it is
	 * null. Returns false when recording could not start.
	 */
	public boolean startRecording(String path, Camera.Size size) {
		Camera camera = cameraManager.getCamera();
		if (camera == null || recorder != null) {
			return false;
		}
		recorder = new MediaRecorder();
		camera.unlock();
		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setVideoEncodingBitRate(3000000);
		if (size != null) {
			recorder.setVideoSize(size.width, size.height);
		}
		recorder.setOrientationHint(cameraManager.getOrientation(true));
		recorder.setOutputFile(path);
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			releaseRecorder();
			return false;
		} catch (RuntimeException e) {
			releaseRecorder();
			return false;
		}
		return true;
	}

	/** Ends the recording and finishes the file. Does nothing when not recording. */
	public void stopRecording() {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// Thrown when the recording got no data; the file is then unusable.
		}
		releaseRecorder();
	}

	/** Stops any recording and releases the camera; the manager is not used afterwards. */
	public void dispose() {
		stopRecording();
		view.removeOnAttachStateChangeListener(attachListener);
		cameraManager.dispose();
	}

	private void prepareCamera() {
		if (!cameraManager.openCamera(cameraManager.getCameraId())) {
			return;
		}
		if (!handler.onPrepareRecording()) {
			setPreviewSize(handler.getVideoSize());
		}
	}

	private void releaseRecorder() {
		recorder.reset();
		recorder.release();
		recorder = null;
		Camera camera = cameraManager.getCamera();
		if (camera != null) {
			camera.lock();
		}
	}
}
