/*
 * Recognizes audio that is already available instead of recording from the microphone: the
 * caller's queue or the constructor's byte chunks are opened as a client session. The session then
 * jumps straight to the stoprecord state.
 */
package com.iflytek.msc.recognition;

import android.content.Context;

import com.iflytek.msc.util.ApiTracer;
import com.iflytek.speech.SpeechError;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OfflineRecognizer extends Recognizer {
	public OfflineRecognizer(ConcurrentLinkedQueue<byte[]> audioQueue,
			Context context) {
		super(audioQueue, context);
	}

	public OfflineRecognizer(byte[] audio, Context context) {
		super(audio, context);
	}

	@Override
	void startSession() throws SpeechError, IOException,
			InterruptedException {
		ApiTracer.trace("QISRSessionBegin", null);

		this.mscClient
				.sessionBegin(this.context, this.scene, getConfig(), this.grammarId, this.vadEnabled);

		// Skipping the recording state means finishRecording writes the queued chunks one per step
		// until the queue is empty, then signals end of audio.
		setStatus(Status.stoprecord);
	}
}
