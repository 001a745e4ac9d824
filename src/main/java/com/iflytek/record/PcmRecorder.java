/*
 * Records from the microphone on a thread of its own. startRecording opens the recorder, sets
 * running and starts readLoop, which hands each read to the listener until stopRecording clears
 * running or a read fails. The listener is called on that thread and receives the same buffer
 * every time, so it must copy any data it keeps.
 */
package com.iflytek.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.iflytek.speech.SpeechError;

/**
 * 麦克风录音：16 位单声道 PCM，每 intervalMs 毫秒交给监听者一段
 */
public class PcmRecorder {

	public interface Listener {
		void onRecordBuffer(byte[] data, int offset, int length);

		void onError(SpeechError error);
	}

	private final int sampleRate;

	private final int interval;

	private volatile boolean running = false;

	public PcmRecorder(int sampleRate, int intervalMs) {
		this.sampleRate = sampleRate;
		this.interval = intervalMs;
	}

	public void startRecording(final Listener listener) throws SpeechError {
		// For example, 16000 Hz × 40 ms / 1000 × 2 bytes per sample gives 1280 bytes per read.
		final int size = sampleRate * interval / 1000 * 2;
		int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size * 4, minSize));
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			// On failure the recorder is released and no thread starts.
			record.release();
			throw new SpeechError(4, 30002);
		}
		record.startRecording();
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop(record, listener, new byte[size]);
			}
		}).start();
	}

	/**
	 * 可重复调用，任何线程都可调用，未开始录音时什么也不做；录音线程自己释放录音机
	 */
	public void stopRecording() {
		running = false;
	}

	private void readLoop(AudioRecord record, Listener listener, byte[] buffer) {
		try {
			while (running) {
				int length = record.read(buffer, 0, buffer.length);
				// Checked after the blocking read, so data read after a stop is dropped instead of
				// delivered.
				if (!running) {
					break;
				}
				// A negative length is an AudioRecord error code; it is reported once and ends the
				// loop.
				if (length < 0) {
					running = false;
					listener.onError(new SpeechError(4, 30002));
				} else {
					listener.onRecordBuffer(buffer, 0, length);
				}
			}
		} finally {
			// Runs in finally, so the recorder is freed even if the listener throws.
			record.stop();
			record.release();
		}
	}
}
