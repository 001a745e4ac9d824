/*
 * Drives the statistics demo screens and checks what the click agent stores in the local database
 * (db) and sends to the test server, both supplied by StatsTestBase. Resuming a screen starts or
 * continues a session, stored as a launch plus an open terminate entry. Pausing stores the
 * activity's duration, killing the process closes the terminate entry, and flush uploads it.
 * Assertions on db and server go through await, which polls until they hold.
 */
package com.zalsalin.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zalsalin.looklook.R;
import com.zalsalin.statistics.activitys.AActivity;
import com.zalsalin.statistics.activitys.MainActivity;
import com.zalsalin.statistics.activitys.WebviewActivity;
import com.zalsalin.statistics.receiver.ConnectionChangeReceiver;
import com.zalsalin.statistics.session.SessionManage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DemoScreensTest extends StatsTestBase {

	private static final String ACTIVITY_A = AActivity.class.getName();

	@Test
	public void sessionsTimeActivitiesAndCloseOnKill() throws Exception {
		// Only create, start and resume run here. Under Robolectric SystemClock.sleep advances the
		// simulated clock, so the pause below records a duration of exactly "1000".
		ActivityController<AActivity> screen = Robolectric.buildActivity(AActivity.class).create().start().resume();
		await(() -> db.getLaunch().size() == 1 && db.getNotOverTerminate().size() == 1);
		String session = SessionManage.getInstance().getSessionValue(screen.get());
		assertEquals(session, db.getLaunch().get(0).getSession_id());
		SystemClock.sleep(1000);
		screen.pause();
		await(() -> db.getActivities().containsKey(session));
		assertEquals(ACTIVITY_A, only(db.getActivities().get(session)).getActv_name());
		assertEquals("1000", db.getActivities().get(session).get(0).getDuration());

		// onKillProcess moves the session from not-over to terminated. flush then uploads it with
		// the session id and a map from activity name to duration.
		ZalsalinClickAgent.onKillProcess(screen.get());
		await(() -> db.getTerminate().size() == 1);
		assertTrue(db.getNotOverTerminate().isEmpty());
		ZalsalinClickAgent.flush(app);
		JsonObject terminate = awaitUpload("terminate").getAsJsonObject("body").getAsJsonArray("terminate").get(0).getAsJsonObject();
		assertEquals(session, terminate.get("session_id").getAsString());
		assertEquals("1000", terminate.getAsJsonArray("activities").get(0).getAsJsonObject().get(ACTIVITY_A).getAsString());
	}

	@Test
	public void aSessionEndsFiveMinutesAfterThePause() throws Exception {
		ActivityController<AActivity> screen = Robolectric.buildActivity(AActivity.class).setup();
		await(() -> db.getNotOverTerminate().size() == 1);
		String first = SessionManage.getInstance().getSessionValue(app);
		screen.pause();
		// A resume after exactly 300000 ms keeps the session, while 300001 ms starts a new one.
		SystemClock.sleep(300000);
		screen.resume();
		assertEquals(first, SessionManage.getInstance().getSessionValue(app));
		screen.pause();
		SystemClock.sleep(300001);
		screen.resume();
		String second = SessionManage.getInstance().getSessionValue(app);
		assertNotEquals(first, second);
		// The second session brings a second launch, closes the first as terminated and leaves the
		// second as the one open entry.
		await(() -> db.getLaunch().size() == 2 && db.getTerminate().size() == 1 && db.getNotOverTerminate().size() == 1);
		assertEquals(first, db.getTerminate().get(0).getSession_id());
		assertEquals(second, db.getNotOverTerminate().get(0).getSession_id());
	}

	@Test
	public void theNetworkComingBackUploadsAtOnce() throws Exception {
		// Switches FLUSH_ONLY's report_policy from 3 to 4. Under that policy a
		// ConnectionChangeReceiver is registered, and a reconnect broadcast uploads the stored
		// offline event.
		server.setPolicy(FLUSH_ONLY.replace("\"report_policy\":3", "\"report_policy\":4"));
		ActivityController<AActivity> screen = Robolectric.buildActivity(AActivity.class).setup();
		assertTrue(shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(r -> r.broadcastReceiver instanceof ConnectionChangeReceiver));
		network(false);
		ZalsalinClickAgent.onEvent(screen.get(), "offline");
		await(() -> db.getEvent().size() == 1);
		network(true);
		await(() -> db.getEvent().isEmpty() && uploadedEvent("offline"));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// Here the active network is missing while the event is stored. Restoring it and
		// broadcasting a reconnect after the policy thread settles still leaves the event unsent
		// 300 ms later.
		shadowOf(cm).setActiveNetworkInfo(null);
		ZalsalinClickAgent.onEvent(screen.get(), "unsent");
		await(() -> db.getEvent().size() == 1);
		awaitPolicyThreadIdle();
		shadowOf(cm).setActiveNetworkInfo(connected);
		network(true);
		Thread.sleep(300);
		assertFalse(uploadedEvent("unsent"));
		screen.pause();
		// Pausing the screen leaves no receiver registered on the application.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void mainScreenRecordsOpensTheSecondScreenAndSendsFeedback() throws Exception {
		// Creating MainActivity records a tagOncreate event in the same session as its launch.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> db.getEvent().size() == 1 && db.getLaunch().size() == 1);
		assertEquals("tagOncreate", db.getEvent().get(0).getTag());
		assertEquals(db.getLaunch().get(0).getSession_id(), db.getEvent().get(0).getSession_id());

		// This button records a tagMainBtn ekv with keys=value1 and starts AActivity.
		main.findViewById(R.dimen.padding_small).performClick();
		await(() -> db.getEkv().size() == 1);
		assertEquals("tagMainBtn", db.getEkv().get(0).getId());
		assertEquals("{keys=value1}", db.getEkv().get(0).getMap_kv());
		assertEquals(ACTIVITY_A, shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		((EditText) main.findViewById(R.dimen.padding_large)).setText("  nice app ");
		main.findViewById(R.dimen.padding_medium).performClick();
		await(() -> server.feedback().size() == 1);
		assertEquals("nice app", server.feedback().get(0).get("content").getAsString());
	}

	@Test
	public void secondScreenRecordsItsButtonAndFinishes() throws Exception {
		// The button records a tagOnA event and finishes the screen.
		AActivity screen = Robolectric.buildActivity(AActivity.class).setup().get();
		screen.findViewById(R.dimen.padding_small).performClick();
		await(() -> db.getEvent().size() == 1);
		assertEquals("tagOnA", db.getEvent().get(0).getTag());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void webPagePromptsBecomeEvents() throws Exception {
		// The web view loads the bundled demo.html with JavaScript on, and each prompt(...) call
		// in that page is replayed through the WebChromeClient. Every matched prompt must be
		// handled, and the confirmations add up to two. A prompt with an unknown name returns
		// false. The replayed prompts store one event (label webLabel, du "5") and one ekv holding
		// key=v.
		WebviewActivity screen = Robolectric.buildActivity(WebviewActivity.class).setup().get();
		WebView web = screen.findViewById(R.dimen.weibosdk_dialog_left_margin);
		assertEquals("file:///android_asset/demo.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		WebChromeClient client = web.getWebChromeClient();
		String page;
		try (InputStream in = screen.getAssets().open("demo.html")) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		int[] confirmed = new int[1];
		// Group 1 captures the word-character prompt name, and group 2 the shortest {...} text
		// followed by "))".
		Matcher prompt = Pattern.compile("prompt\\(\"(\\w+)\", JSON.stringify\\((\\{.*?\\})\\)\\)").matcher(page);
		while (prompt.find()) {
			// The JsPromptResult receiver counts confirmations, and true means the client handled
			// the prompt.
			assertTrue(client.onJsPrompt(web, "", prompt.group(1), prompt.group(2), new JsPromptResult(r -> confirmed[0]++)));
		}
		assertEquals(2, confirmed[0]);
		assertTrue(!client.onJsPrompt(web, "", "other", "", new JsPromptResult(r -> confirmed[0]++)));
		await(() -> db.getEvent().size() == 1 && db.getEkv().size() == 1);
		assertEquals("webLabel", db.getEvent().get(0).getLabel());
		assertEquals("5", db.getEvent().get(0).getDu());
		assertEquals("{key=v}", db.getEkv().get(0).getMap_kv());
	}
}
