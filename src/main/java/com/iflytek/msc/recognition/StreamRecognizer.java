/*
 * Recognizes audio pushed in by the caller through onRecordBuffer, without creating a microphone
 * recorder; startSession only opens the client session. A stopRecording call made before recording
 * begins fails but sets stopFailed. startSession then moves straight to stoprecord, so the queued
 * audio is still flushed.
 */
package com.iflytek.msc.recognition;

import android.content.Context;
import android.os.SystemClock;

import com.iflytek.msc.util.ApiTracer;
import com.iflytek.msc.util.DebugLog;
import com.iflytek.speech.SpeechError;

import java.io.IOException;

public class StreamRecognizer extends Recognizer {

	private volatile boolean stopFailed = false;

	public StreamRecognizer(Context context) {
		super(context);
	}

	@Override
	public void onRecordBuffer(byte[] audio, int offset, int length) {
		// Rejects null buffers and lengths beyond the array before the base class copies the
		// slice.
		if ((audio != null) && (length > 0) && (audio.length >= length))
			super.onRecordBuffer(audio, offset, length);
	}

	@Override
	void startSession() throws SpeechError, IOException,
			InterruptedException {

		DebugLog.log(getSessionTag() + "onStart");

		this.recordStartTime = SystemClock.elapsedRealtime();

		ApiTracer.trace("QISRSessionBegin", null);

		this.mscClient
				.sessionBegin(this.context, this.scene, getConfig(), this.grammarId, this.vadEnabled);

		if (!this.stopFailed)
			setStatus(Status.recording);
		else
			setStatus(Status.stoprecord);
	}

	/**
	 * Remembers a failed stop so a later startSession skips the recording state.
	 */
	@Override
	public synchronized boolean stopRecording() {
		boolean ret = super.stopRecording();
		if (!ret) {
			this.stopFailed = true;
		}
		return ret;
	}
}
