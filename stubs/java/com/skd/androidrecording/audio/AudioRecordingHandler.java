// Device stand-in for the com.skd.androidrecording library's AudioRecordingHandler, written for this app.
package com.skd.androidrecording.audio;

/**
 * Callbacks of an AudioRecordingThread. They arrive on the recording thread, not the UI thread.
 */
public interface AudioRecordingHandler {
	/** Gets the bytes just captured (16-bit little-endian mono PCM), repeatedly while recording. */
	void onFftDataCapture(byte[] bytes);

	void onRecordSuccess();

	void onRecordingError();

	void onRecordSaveError();
}
