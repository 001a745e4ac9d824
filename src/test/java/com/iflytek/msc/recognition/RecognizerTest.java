/*
 * Drives three recognizers against a SpeechServer that each test starts with port 0 and reaches
 * through getPort(): the microphone Recognizer, the OfflineRecognizer over a byte array or drained
 * queue, and the StreamRecognizer fed by onRecordBuffer or appendAudio. Each test records listener
 * calls with SpeechFixture.Calls and checks their order. It then inspects the status lines logged
 * under tag MSC or the requests the server received. Robolectric supplies the audio source,
 * network state and clock, which tests replace to force silence, timeouts and errors.
 */
package com.iflytek.msc.recognition;

import static com.iflytek.msc.recognition.SpeechFixture.mic;
import static com.iflytek.msc.recognition.SpeechFixture.pcm;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.iflytek.msc.recognition.SpeechFixture.Calls;
import com.iflytek.speech.SpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import speech.SpeechServer;

@RunWith(RobolectricTestRunner.class)
public class RecognizerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private SpeechServer server;

	@Before
	public void startService() throws Exception {
		server = SpeechServer.start(0);
		SpeechRecognizer.createRecognizer("appid=test,server_url=http://127.0.0.1:" + server.getPort());
	}

	@After
	public void stopService() {
		server.stop();
	}

	private List<String> statuses() {
		List<String> statuses = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MSC")) {
			// "setStatus success=" is 18 characters long, so substring(18) keeps only the status
			// name.
			if (item.msg.startsWith("setStatus success=")) {
				statuses.add(item.msg.substring(18));
			}
		}
		return statuses;
	}

	private int count(String command) {
		int count = 0;
		for (String request : server.requests()) {
			// A substring match: a request counts once however many times the command appears in
			// it.
			count += request.contains(command) ? 1 : 0;
		}
		return count;
	}

	private String lastRequest() {
		List<String> requests = server.requests();
		// Needs at least one request; on an empty list get(-1) throws.
		return requests.get(requests.size() - 1);
	}

	private List<String> offline(byte[] pcm, String params, String grammarId) {
		Calls calls = new Calls();
		new OfflineRecognizer(pcm, context).startListening(null, params, grammarId, calls);
		// Reads with now() instead of await(): the offline recognizer is expected to deliver every
		// call before startListening returns.
		return calls.now();
	}

	@Test
	public void micDictationGivesPartialsThenTheFinalText() throws Exception {
		// A 300 ms tone and a 500 ms tone, the digits 3 and 5, each followed by silence. The
		// trailing 900 ms of silence lets the end of speech be detected.
		mic(pcm(300, 300, 500, 900));
		Calls calls = new Calls();
		new Recognizer(context).startListening("sms", null, null, calls);
		assertEquals(asList("onBeginOfSpeech", "onResults [3] false", "onResults [35] false",
				"onEndOfSpeech", "onResults [35] true", "onEnd null"), calls.await());
		assertTrue(calls.volumes() > 10);
		assertEquals(asList("init", "start", "recording", "stoprecord", "waitresult", "exiting", "exited"),
				statuses());
		assertTrue(lastRequest().endsWith("hints=success"));
	}

	@Test
	public void grammarGivesTheNBestWithSemantics() {
		// The grammar is named once through the grammarId argument and once as grt= in the
		// parameters. Both must give the same n-best list.
		for (String[] paramsAndGrammar : new String[][] { { "crt=false", "digits" }, { "crt=false,grt=digits", null } }) {
			assertEquals(asList("onResults [3 [digits:3], 2 [digits:2]] true", "onEnd null"),
					offline(pcm(300, 200), paramsAndGrammar[0], paramsAndGrammar[1]));
		}
	}

	@Test
	public void offlineBytesAndTheirDrainedQueueAreRecognisedOnReturn() {
		OfflineRecognizer first = new OfflineRecognizer(pcm(300, 300, 500, 300), context);
		Calls calls = new Calls();
		first.startListening(null, "crt=false", null, calls);
		assertEquals(asList("onResults [35] true", "onEnd null"), calls.now());
		ConcurrentLinkedQueue<byte[]> queue = first.drainAudio();
		// One volume callback per queued chunk.
		assertEquals(queue.size(), calls.volumes());
		Calls again = new Calls();
		new OfflineRecognizer(queue, context).startListening(null, "crt=false", null, again);
		assertEquals(asList("onResults [35] true", "onEnd null"), again.now());
		// Recognising from the queue consumes it.
		assertTrue(queue.isEmpty());
	}

	@Test
	public void streamStoppedWhileRecordingWritesTheRestOfItsQueue() throws Exception {
		final StreamRecognizer stream = new StreamRecognizer(context);
		byte[] pcm = pcm(300, 300, 500, 300);
		byte[] buffer = new byte[5120];
		// Reuses one 5120-byte buffer for every piece. This passes only because onRecordBuffer
		// keeps copies, not the array itself.
		for (int at = 0; at < pcm.length; at += buffer.length) {
			int length = Math.min(buffer.length, pcm.length - at);
			System.arraycopy(pcm, at, buffer, 0, length);
			stream.onRecordBuffer(buffer, 0, length);
		}
		final Calls calls = new Calls();
		// Stops from the first volume callback, while recording is still in progress. The result
		// must still cover the whole queue.
		calls.on("onVolumeChanged", () -> calls.add("stop " + stream.stopRecording()));
		stream.startListening(null, null, null, calls);
		assertEquals(asList("stop true", "onResults [35] true", "onEnd null"), calls.await());
	}

	@Test
	public void stopEndsWithTheDigitsSpokenBeforeIt() throws Exception {
		mic(pcm(300, 2000));
		final Recognizer recognizer = new Recognizer(context);
		final Calls calls = new Calls();
		// Stops after the first partial result. The 2000 ms of silence would otherwise keep the
		// session recording.
		calls.on("onResults", () -> calls.add("stop " + recognizer.stopRecording()));
		recognizer.startListening("sms", null, null, calls);
		assertEquals(asList("onBeginOfSpeech", "onResults [3] false", "stop true", "onResults [3] true",
				"onEnd null"), calls.await());
	}

	@Test
	public void cancelCallsOnlyOnCancelAndAbortsTheSession() throws Exception {
		mic(pcm(2000));
		Recognizer recognizer = new Recognizer(context);
		// Cancelling from inside onBeginOfSpeech must end the session with onCancel alone and no
		// onEnd.
		Calls calls = new Calls().on("onBeginOfSpeech", recognizer::cancel);
		recognizer.startListening("sms", null, null, calls);
		assertEquals(asList("onBeginOfSpeech", "onCancel"), calls.await());
		assertTrue(lastRequest().endsWith("hints=user abort"));
	}

	@Test
	public void speechAndResultTimeoutsEndTheSession() throws Exception {
		mic(pcm(3000));
		Calls speech = new Calls().on("onBeginOfSpeech",
				() -> ShadowSystemClock.advanceBy(Duration.ofSeconds(31)));
		new Recognizer(context).startListening("sms", null, null, speech);
		List<String> calls = speech.await();
		assertEquals(asList("onBeginOfSpeech", "onEndOfSpeech"), calls.subList(0, 2));
		assertTrue(calls.get(2).endsWith(" true"));
		assertEquals("onEnd null", calls.get(3));

		int polls = count("/grs");
		Calls result = new Calls();
		new OfflineRecognizer(pcm(300), context).startListening(null, "hold=1", null, result);
		// Polls for up to 500 × 10 ms, until a new /grs request shows the session is waiting for
		// its result. Only then does the clock jump.
		for (int i = 0; i < 500 && count("/grs") == polls; i++) {
			Thread.sleep(10);
		}
		ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
		assertEquals(asList("onEnd 30000"), result.await());
		assertTrue(lastRequest().endsWith("hints=error30000"));
	}

	@Test
	public void errorsEndWithTheirCodes() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network, the session fails with 30001 before sending anything. The
		// network is restored afterwards for the next step.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertEquals(asList("onEnd 30001"), offline(pcm(300), "crt=false", null));
		assertTrue(server.requests().isEmpty());
		shadowOf(manager).setActiveNetworkInfo(network);

		// A read that returns -1 must end the microphone session with 30002 as the last call.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
				return -1;
			}
		});
		Calls calls = new Calls();
		new Recognizer(context).startListening("sms", null, null, calls);
		List<String> failed = calls.await();
		assertEquals("onEnd 30002", failed.get(failed.size() - 1));

		// With the server stopped, the offline session ends with 30000.
		server.stop();
		assertEquals(asList("onEnd 30000"), offline(pcm(300), "crt=false", null));
	}

	@Test
	public void chunksAreCopiesOfAtMost5120Bytes() {
		List<Integer> sizes = new ArrayList<Integer>();
		for (byte[] chunk : new OfflineRecognizer(new byte[12000], context).drainAudio()) {
			sizes.add(chunk.length);
		}
		// 12000 bytes split at 5120 give 5120 + 5120 + 1760.
		assertEquals(asList(5120, 5120, 1760), sizes);

		StreamRecognizer stream = new StreamRecognizer(context);
		byte[] buffer = { 1, 2, 3, 4 };
		stream.onRecordBuffer(buffer, 0, 4);
		buffer[0] = 9;
		// A length of 5 exceeds the 4-byte buffer, and the test expects it not to be queued. The
		// null buffer and the empty append add nothing either, leaving one chunk.
		stream.onRecordBuffer(buffer, 0, 5);
		stream.onRecordBuffer(null, 0, 0);
		stream.appendAudio(new byte[0]);
		ConcurrentLinkedQueue<byte[]> queue = stream.drainAudio();
		assertEquals(1, queue.size());
		// Still 1 after buffer[0] was set to 9, so the chunk is a copy.
		assertEquals(1, queue.peek()[0]);
	}

	@Test
	public void earlyStopSkipsRecordingAndExitIsFinal() throws Exception {
		StreamRecognizer stream = new StreamRecognizer(context);
		// Stopping before start returns false. The appended audio still makes the status list skip
		// "recording".
		assertFalse(stream.stopRecording());
		stream.appendAudio(pcm(300, 300, 500, 300));
		Calls calls = new Calls();
		stream.startListening(null, null, null, calls);
		assertEquals(asList("onResults [35] true", "onEnd null"), calls.await());
		List<String> statuses = asList("init", "start", "stoprecord", "waitresult", "exiting", "exited");
		assertEquals(statuses, statuses());

		int requests = server.requests().size();
		// After exit, stop and cancel must add no calls, statuses or requests.
		assertFalse(stream.stopRecording());
		stream.cancel();
		assertEquals(2, calls.now().size());
		assertEquals(statuses, statuses());
		assertEquals(requests, server.requests().size());
	}

	@Test
	public void busyIsRetriedFor800MsOnlyByTheMicRecognizer() throws Exception {
		mic(pcm(0));
		final Recognizer patient = new Recognizer(context);
		Calls calls = new Calls().on("onBeginOfSpeech", () -> patient.stopRecording());
		patient.startListening("sms", "busy=3", null, calls);
		// The third call, after onBeginOfSpeech and the final result.
		assertEquals("onEnd null", calls.await().get(2));
		// busy=3 makes the microphone recognizer send four /ssb requests in total before the
		// session begins.
		assertEquals(4, count("/ssb"));

		long start = System.currentTimeMillis();
		Calls busy = new Calls();
		new Recognizer(context).startListening("sms", "busy=999", null, busy);
		// A busy that outlasts the retries ends with 10129 as the first call. The session takes at
		// least 800 ms, sends more than five /ssb requests and adds no second /sse.
		assertEquals("onEnd 10129", busy.await().get(0));
		assertTrue(System.currentTimeMillis() - start >= 800);
		assertTrue(count("/ssb") > 5);
		assertEquals(1, count("/sse"));

		int begins = count("/ssb");
		// The offline recognizer does not retry: busy=1 costs exactly one /ssb.
		assertEquals(asList("onEnd 10129"), offline(pcm(300), "crt=false,busy=1", null));
		assertEquals(begins + 1, count("/ssb"));
	}

	@Test
	public void asrNmeTurnsNoResultIntoError10118() {
		// 16000 zero bytes are 500 ms of silence. They give an empty result, which is an error
		// only when asr_nme=true.
		assertEquals(asList("onResults [] true", "onEnd null"), offline(new byte[16000], "crt=false", null));
		assertEquals(asList("onResults [] true", "onEnd 10118"),
				offline(new byte[16000], "crt=false,asr_nme=true", null));
		assertTrue(lastRequest().endsWith("hints=error10118"));
	}
}
