// Device stand-in for the com.skd.androidrecording library's AudioRecordingThread, written for this app.
package com.skd.androidrecording.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Records the microphone into a WAV file (16-bit mono PCM at 44.1 kHz) until stopRecording().
 * The header is written first with zero sizes and filled in when the recording ends.
 */
public class AudioRecordingThread extends Thread {
	private static final int SAMPLE_RATE = 44100;
	private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
	private static final int CHUNK = 4096;
	private static final int HEADER_SIZE = 44;

	private final String filePath;
	private final AudioRecordingHandler handler;
	private volatile boolean isRecording = true;

	public AudioRecordingThread(String filePath, AudioRecordingHandler handler) {
		this.filePath = filePath;
		this.handler = handler;
	}

	/** Ends the recording. Safe at any time and from any thread, also after the thread ended. */
	public void stopRecording() {
		isRecording = false;
	}

	@Override
	public void run() {
		RandomAccessFile out;
		try {
			out = new RandomAccessFile(filePath, "rw");
			out.setLength(0);
			out.write(new byte[HEADER_SIZE]);
		} catch (IOException e) {
			handler.onRecordSaveError();
			return;
		}

		AudioRecord record = openAudioRecord();
		if (record == null) {
			close(out);
			handler.onRecordingError();
			return;
		}

		boolean recordingError = false;
		boolean saveError = false;
		long dataSize = 0;
		long startTime = System.nanoTime();
		byte[] buffer = new byte[CHUNK];
		while (isRecording) {
			int read = record.read(buffer, 0, buffer.length);
			if (read < 0) {
				recordingError = true;
				break;
			}
			if (read == 0) {
				continue;
			}
			try {
				out.write(buffer, 0, read);
			} catch (IOException e) {
				saveError = true;
				break;
			}
			dataSize += read;
			handler.onFftDataCapture(Arrays.copyOf(buffer, read));

			// A read that returns at once (no real microphone behind it) must not run ahead of
			// the clock.
			long aheadMs = dataSize * 1000 / BYTES_PER_SECOND - (System.nanoTime() - startTime) / 1000000;
			if (aheadMs > 0) {
				try {
					Thread.sleep(aheadMs);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		try {
			record.stop();
		} catch (IllegalStateException e) {
			recordingError = true;
		}
		record.release();

		try {
			out.seek(0);
			out.write(wavHeader(dataSize));
			out.close();
		} catch (IOException e) {
			close(out);
			saveError = true;
		}

		if (saveError) {
			handler.onRecordSaveError();
		} else if (recordingError) {
			handler.onRecordingError();
		} else {
			handler.onRecordSuccess();
		}
	}

	/** Returns a started AudioRecord, or null when the microphone can't be used. */
	private AudioRecord openAudioRecord() {
		int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (minBufferSize <= 0) {
			return null;
		}
		AudioRecord record;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(minBufferSize, CHUNK * 2));
		} catch (IllegalArgumentException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			return null;
		}
		try {
			record.startRecording();
		} catch (IllegalStateException e) {
			record.release();
			return null;
		}
		if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			record.release();
			return null;
		}
		return record;
	}

	private static byte[] wavHeader(long dataSize) {
		byte[] header = new byte[HEADER_SIZE];
		putAscii(header, 0, "RIFF");
		putInt(header, 4, (int) (36 + dataSize));
		putAscii(header, 8, "WAVE");
		putAscii(header, 12, "fmt ");
		putInt(header, 16, 16);
		putShort(header, 20, 1);
		putShort(header, 22, 1);
		putInt(header, 24, SAMPLE_RATE);
		putInt(header, 28, BYTES_PER_SECOND);
		putShort(header, 32, 2);
		putShort(header, 34, 16);
		putAscii(header, 36, "data");
		putInt(header, 40, (int) dataSize);
		return header;
	}

	private static void putAscii(byte[] b, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[at + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
		b[at + 2] = (byte) (v >> 16);
		b[at + 3] = (byte) (v >> 24);
	}

	private static void putShort(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
	}

	private static void close(RandomAccessFile out) {
		try {
			out.close();
		} catch (IOException e) {
		}
	}
}
