package com.iflytek.msc.recognition;

import static com.iflytek.msc.recognition.SpeechFixture.mic;
import static com.iflytek.msc.recognition.SpeechFixture.pcm;

import android.content.Context;

import com.iflytek.msc.recognition.SpeechFixture.Calls;
import com.iflytek.speech.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import speech.SpeechServer;

/**
 * The speech library's example ({@code mvn -q test -Dtest=SpeechExample}): starts the SpeechServer
 * stand-in, then recognises 16 kHz PCM with tones of 300 ms and 500 ms (digits "3" and "5") as
 * the microphone, the drained queue of that session, the buffer offline and the buffer as a
 * stream, and prints the listener's calls.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechExample {

	@Test
	public void run() throws Exception {
		SpeechServer server = SpeechServer.start(0);
		SpeechRecognizer.createRecognizer("appid=example,server_url=http://127.0.0.1:" + server.getPort());
		Context context = RuntimeEnvironment.getApplication();
		// 2000 ms of audio, which at 32 bytes per ms is 64000 bytes.
		byte[] pcm = pcm(300, 300, 500, 900);
		try {
			mic(pcm);
			Recognizer microphone = new Recognizer(context);
			Calls calls = new Calls();
			microphone.startListening("sms", null, null, calls);
			print("microphone", calls);

			calls = new Calls();
			// The queue the microphone session kept, recognised again offline.
			new OfflineRecognizer(microphone.drainAudio(), context).startListening(null, "crt=false", null, calls);
			print("drained queue, offline", calls);

			calls = new Calls();
			new OfflineRecognizer(pcm, context).startListening(null, "crt=false", null, calls);
			print("buffer, offline", calls);

			StreamRecognizer stream = new StreamRecognizer(context);
			calls = new Calls();
			// Started before any audio is given; stopRecording() then ends the input.
			stream.startListening(null, null, null, calls);
			// Each 1280-byte piece is 40 ms, so the 64000 bytes go in as 50 pieces.
			for (int at = 0; at < pcm.length; at += 1280) {
				stream.onRecordBuffer(pcm, at, Math.min(1280, pcm.length - at));
			}
			stream.stopRecording();
			print("buffer, stream", calls);
		} finally {
			// Stopped even when a session fails, so the port is freed.
			server.stop();
		}
	}

	private static void print(String title, Calls calls) throws InterruptedException {
		// Waits for onEnd or onCancel first, so every call is printed.
		calls.await();
		System.out.println("== " + title);
		for (String call : calls.all) {
			System.out.println(call);
		}
	}
}
