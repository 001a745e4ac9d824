/*
 * Exercises the public ZalsalinClickAgent calls end to end: plain, timed and key-value events,
 * errors and crashes, feedback, flushing, the user id, debug logging and the SDK id. Each call
 * hands its work to the SDK's background processing. The tests therefore poll with await or
 * awaitEvent until rows appear in the database set up by StatsTestBase, or until requests reach
 * the test server. Under the flush-only base policy, rows stay in the database until flush sends
 * them and the server accepts them.
 */
package com.zalsalin.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.zalsalin.statistics.bean.FeedbackBean;
import com.zalsalin.statistics.dao.HeaderData;
import com.zalsalin.statistics.database.table.EkvTable;
import com.zalsalin.statistics.database.table.EventTable;
import com.zalsalin.statistics.session.SessionManage;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.StatsServer;

public class ZalsalinClickAgentTest extends StatsTestBase {

	/**
	 * Waits until an event row with the tag exists and returns the first such row; rows with other
	 * tags may also be in the table.
	 */
	private EventTable awaitEvent(String tag) throws InterruptedException {
		await(() -> db.getEvent().stream().anyMatch(e -> tag.equals(e.getTag())));
		return db.getEvent().stream().filter(e -> tag.equals(e.getTag())).findFirst().get();
	}

	@Test
	public void eventsAreRecordedInTheSession() throws Exception {
		// The label and the count 2 are stored as strings, and a plain event gets duration "0".
		ZalsalinClickAgent.onEvent(app, "tagA", "labelA", 2);
		EventTable event = awaitEvent("tagA");
		assertEquals("labelA", event.getLabel());
		assertEquals("2", event.getAcc());
		assertEquals("0", event.getDu());
		// Recording the event started a session, so the row's session id matches the session
		// manager's current, non-empty value.
		assertEquals(SessionManage.getInstance().getSessionValue(app), event.getSession_id());
		assertFalse(event.getSession_id().isEmpty());
	}

	@Test
	public void durationsAreGivenOrMeasured() throws Exception {
		ZalsalinClickAgent.onEventDuration(app, "given", 1500);
		ZalsalinClickAgent.onEventBegin(app, "measured", "L");
		// Robolectric's SystemClock.sleep advances the simulated clock by exactly 700 ms, so the
		// measured duration can be compared exactly.
		SystemClock.sleep(700);
		ZalsalinClickAgent.onEventEnd(app, "measured", "L");
		// onEventDuration stores the given 1500 unchanged, while the begin/end pair with the same
		// label "L" is matched and timed.
		assertEquals("1500", awaitEvent("given").getDu());
		EventTable measured = awaitEvent("measured");
		assertEquals("700", measured.getDu());
		assertEquals("L", measured.getLabel());
	}

	@Test
	public void keyValueEventsAreStoredAndUploadedWithTheirKeys() throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("k", "v");
		ZalsalinClickAgent.onKVEventBegin(app, "kv");
		SystemClock.sleep(300);
		ZalsalinClickAgent.onKVEventEnd(app, "kv", map);
		await(() -> db.getEkv().size() == 1);
		EkvTable ekv = db.getEkv().get(0);
		// The map is stored in its toString form, here "{k=v}", and the duration is the 300 ms
		// between begin and end.
		assertEquals("{k=v}", ekv.getMap_kv());
		assertEquals("300", ekv.getDu());
		ZalsalinClickAgent.flush(app);
		// In the upload, each key of the map becomes a field of the entry, next to id, which holds
		// the event name.
		JsonObject uploaded = awaitUpload("ekv").getAsJsonObject("body").getAsJsonArray("ekv").get(0).getAsJsonObject();
		assertEquals("kv", uploaded.get("id").getAsString());
		assertEquals("v", uploaded.get("k").getAsString());
	}

	@Test
	public void errorsAndCrashesAreRecorded() throws Exception {
		ZalsalinClickAgent.reportError(app, "plain error");
		ZalsalinClickAgent.reportError(app, new IllegalStateException("thrown"));
		// The handler in place before onError is kept and restored in finally, so later tests get
		// it back; passedOn captures whatever reaches the replacement default handler.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] passedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
		try {
			// onError installs the SDK's crash handler over the capturing one; the crash must be
			// recorded and still passed on, as the "crash" assertion shows.
			ZalsalinClickAgent.onError(app);
			Thread crashing = new Thread(() -> {
				throw new UnsupportedOperationException("crash");
			});
			crashing.start();
			// join makes sure the uncaught exception has been handled before the assertions.
			crashing.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
		assertEquals("crash", passedOn[0].getMessage());
		// The two reportError calls and the crash give one row each, three in all; a Throwable is
		// stored with its class name before its message.
		await(() -> db.getError().size() == 3);
		String errors = String.join("\n", db.getError().stream().map(e -> e.getContext()).toList());
		assertTrue(errors.contains("plain error"));
		assertTrue(errors.contains("IllegalStateException: thrown"));
		assertTrue(errors.contains("UnsupportedOperationException: crash"));
	}

	@Test
	public void feedbackIsSentAtOnceOrKeptWhileOffline() throws Exception {
		FeedbackBean bean = new FeedbackBean();
		bean.setContent("online");
		bean.setEmail("a@b.example");
		// While online the feedback is sent at once, and the server receives its email.
		ZalsalinClickAgent.feedback(app, bean);
		await(() -> server.feedback().size() == 1);
		assertEquals("a@b.example", server.feedback().get(0).get("email").getAsString());

		// network(false) clears the active network and broadcasts the change, so the next feedback
		// is kept in the database instead of being sent.
		network(false);
		bean.setContent("offline");
		ZalsalinClickAgent.feedback(app, bean);
		await(() -> db.getFeedback().size() == 1);
		assertEquals("offline", db.getFeedback().get(0).getContent());
		network(true);
		// After reconnecting, flush sends the stored feedback inside an upload body and its row is
		// deleted; unloadFeedbackLog.do stays at the single online request.
		ZalsalinClickAgent.flush(app);
		JsonObject stored = awaitUpload("feedback").getAsJsonObject("body").getAsJsonArray("feedback").get(0).getAsJsonObject();
		assertEquals("offline", stored.get("content").getAsString());
		await(() -> db.getFeedback().isEmpty());
		assertEquals(1, server.requests("unloadFeedbackLog.do").size());
	}

	@Test
	public void flushUploadsAndDeletesRowsOnlyWhenTheServerTakesThem() throws Exception {
		ZalsalinClickAgent.onEvent(app, "kept");
		awaitEvent("kept");
		// The answer 0001 is not taken as acceptance, so the event row must still be there after
		// the first upload has been checked.
		server.answerNextUpload("0001");
		ZalsalinClickAgent.flush(app);
		await(() -> uploadedEvent("kept"));
		StatsServer.Request upload = server.requests("upload.do").get(0);
		// Uploads are gzip-encoded, carry the iSEAL user agent, and put the configured app key and
		// channel in the header.
		assertEquals("gzip", upload.headers.get("content-encoding"));
		assertEquals("iSEAL", upload.headers.get("user-agent"));
		JsonObject header = upload.data.getAsJsonObject("header");
		assertEquals("looklook_demo_key", header.get("appkey").getAsString());
		assertEquals("demo_channel", header.get("channel").getAsString());
		assertEquals(1, db.getEvent().size());

		// The second upload gets the default answer, so both the event and the launch rows are
		// deleted; other uploads may also happen, hence at least two.
		ZalsalinClickAgent.flush(app);
		await(() -> db.getEvent().isEmpty() && db.getLaunch().isEmpty());
		assertTrue(server.requests("upload.do").size() >= 2);
	}

	@Test
	public void userIdGoesInTheHeaderAndDebugModeGatesTheLog() throws Exception {
		ZalsalinClickAgent.setUserid(app, "u42");
		// Debug mode is what lets the "record event" line reach the log, as the second half
		// checks.
		ZalsalinClickAgent.setDebugMode(true);
		ZalsalinClickAgent.onEvent(app, "who");
		await(() -> logged("record event"));
		ZalsalinClickAgent.flush(app);
		assertEquals("u42", awaitUpload("event").getAsJsonObject("header").get("userid").getAsString());
		ZalsalinClickAgent.setDebugMode(false);
		// The log is cleared first so that an earlier "record event" line cannot satisfy the
		// check.
		ShadowLog.clear();
		ZalsalinClickAgent.onEvent(app, "quiet");
		// Waiting for the row makes sure the event was processed before asserting that no log line
		// appeared.
		awaitEvent("quiet");
		assertFalse(logged("record event"));
	}

	@Test
	public void sdkIdIsTheDeviceIdElseAndroidIdElseZeros() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// With no ANDROID_ID and no device id set, the SDK id is fifteen zeros.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertEquals("000000000000000", ZalsalinClickAgent.getSDKId(app));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android1");
		// This device id is passed over in favour of the android id, while the next one is
		// returned as is.
		shadowOf(tm).setDeviceId("350000000012345");
		assertEquals("android1", ZalsalinClickAgent.getSDKId(app));
		shadowOf(tm).setDeviceId("351234567890123");
		assertEquals("351234567890123", ZalsalinClickAgent.getSDKId(app));
		// Without the phone state permission the android id is used again.
		shadowOf(tm).setReadPhoneStatePermission(false);
		assertEquals("android1", ZalsalinClickAgent.getSDKId(app));
		// The header holds device_id as an empty string rather than leaving it out, since
		// optString would otherwise give the null default.
		assertEquals("", HeaderData.getInstance(app).getHeader().optString("device_id", null));
		assertTrue(HeaderData.getInstance(app).getHeader().has("userid"));
	}

	@Test
	public void invalidCallsRecordNothing() {
		// Empty tags, a negative duration, an end without a begin and an empty map are refused;
		// their warnings reach the log even though freshState turned debug mode off.
		ZalsalinClickAgent.onEvent(app, "");
		ZalsalinClickAgent.onEventBegin(app, "");
		ZalsalinClickAgent.onEventDuration(app, "negative", -1);
		ZalsalinClickAgent.onEventEnd(app, "neverBegun");
		ZalsalinClickAgent.onEvent(app, "kvEmpty", new HashMap<String, String>());
		assertTrue(logged("invalid params in onEvent"));
		assertTrue(logged("invalid params in onEventBegin"));
		assertTrue(logged("duration is not valid in onEventDuration"));
		assertTrue(logged("invalid params du in onEventEnd"));
		assertTrue(logged("invalid params in onEkv"));
		// None of these calls started a session, so the session value is still empty.
		assertEquals("", SessionManage.getInstance().getSessionValue(app));
	}
}
