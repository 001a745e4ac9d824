/*
 * Gives the tests and SpeechExample three helpers: generated PCM, a fake microphone that replays
 * that PCM, and Calls, a listener that turns every callback into a line of text and opens a latch
 * when the session ends. Tests build audio with pcm, install it with mic, and pass a Calls to
 * startListening. Then they read its lines with now() or await().
 */
package com.iflytek.msc.recognition;

import static org.junit.Assert.assertTrue;

import com.iflytek.speech.RecognizerListener;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowAudioRecord;

/** Shared by the tests and SpeechExample: PCM tones, the microphone, a recording listener. */
final class SpeechFixture {

	/** 16 kHz 16-bit PCM: a 440 Hz tone and silence in turn, lengths in ms, tone first. */
	static byte[] pcm(int... ms) {
		int total = 0;
		for (int m : ms) {
			// 16 kHz × 2 bytes per sample is 32 bytes per ms. For example, pcm(300, 200) is 9600 +
			// 6400 = 16000 bytes.
			total += m * 32;
		}
		byte[] pcm = new byte[total];
		int at = 0;
		for (int i = 0; i < ms.length; i++) {
			for (int n = 0; n < ms[i] * 16; n++, at += 2) {
				// Odd-numbered segments are silence. The sine phase restarts at each segment
				// because n restarts at 0.
				short s = i % 2 == 1 ? 0 : (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000));
				// Little-endian: low byte first.
				pcm[at] = (byte) s;
				pcm[at + 1] = (byte) (s >> 8);
			}
		}
		return pcm;
	}

	/** Robolectric's AudioRecord plays pcm in real time, then silence. */
	static void mic(final byte[] pcm) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The read position is shared across reads. It is synchronized so that concurrent
			// readers do not interleave.
			int next = 0;

			@Override
			public synchronized int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
				for (int i = 0; i < size; i++, next++) {
					buf[off + i] = next < pcm.length ? pcm[next] : 0;
				}
				try {
					// Sleeps as long as the bytes would take to play: 5120 bytes take 160 ms. An
					// interrupt reports a failed read as -1.
					Thread.sleep(size / 32);
				} catch (InterruptedException e) {
					return -1;
				}
				return size;
			}
		});
	}

	/** Records the listener's calls as text; runs an action once on the first call with a prefix. */
	static class Calls implements RecognizerListener {
		final List<String> all = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(1);
		private String trigger;
		private Runnable action;

		Calls on(String trigger, Runnable action) {
			this.trigger = trigger;
			this.action = action;
			return this;
		}

		void add(String call) {
			all.add(call);
			if (trigger != null && call.startsWith(trigger)) {
				// Cleared before the action runs, so an action that calls add itself, such as
				// adding a stop line, cannot trigger again. Calling on again replaces any earlier
				// trigger.
				trigger = null;
				action.run();
			}
		}

		/** The calls so far, volumes left out. */
		List<String> now() {
			List<String> calls = new ArrayList<String>();
			// toArray takes a snapshot under the list's lock, so callbacks arriving on other
			// threads cannot disturb the loop.
			for (String call : all.toArray(new String[0])) {
				if (!call.startsWith("onVolumeChanged")) {
					calls.add(call);
				}
			}
			return calls;
		}

		List<String> await() throws InterruptedException {
			// Fails the test unless onEnd or onCancel arrives within 20 s.
			assertTrue("the session ended", done.await(20, TimeUnit.SECONDS));
			return now();
		}

		int volumes() {
			return all.size() - now().size();
		}

		public void onBeginOfSpeech() {
			add("onBeginOfSpeech");
		}

		public void onVolumeChanged(int volume) {
			add("onVolumeChanged " + volume);
		}

		public void onEndOfSpeech() {
			add("onEndOfSpeech");
		}

		public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
			List<String> texts = new ArrayList<String>();
			for (RecognizerResult result : results) {
				texts.add(result.text + (result.semanteme.isEmpty() ? "" : " " + result.semanteme));
			}
			add("onResults " + texts + " " + isLast);
		}

		public void onEnd(SpeechError error) {
			add("onEnd " + (error == null ? null : error.getErrorCode()));
			done.countDown();
		}

		public void onCancel() {
			add("onCancel");
			done.countDown();
		}
	}
}
