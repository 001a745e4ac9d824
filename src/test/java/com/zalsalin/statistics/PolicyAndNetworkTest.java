/*
 * Checks how the SDK follows the sending policy served by the test server, and how its HTTP helper
 * talks to the network. Each test starts from StatsTestBase's fresh database and singletons under
 * the flush-only policy, and swaps in a variant policy string where it needs one. It then drives
 * the SDK through ZalsalinClickAgent, an activity launch or StatisSpDao. Finally it polls with
 * await until the server's recorded requests, the database or the log show the expected outcome.
 */
package com.zalsalin.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;
import com.zalsalin.common.ZalsalinTools;
import com.zalsalin.common.net.HttpClientUtility;
import com.zalsalin.statistics.activitys.AActivity;
import com.zalsalin.statistics.dao.SettingUtility;
import com.zalsalin.statistics.dao.StatisSpDao;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.StatsServer;

public class PolicyAndNetworkTest extends StatsTestBase {

	/**
	 * Differs from FLUSH_ONLY in report_policy 4, GPS on and a report_time_interval of "1000"; the
	 * first test shows that this interval comes back as the upload header's req_time.
	 */
	private static final String AT_ONCE = "{\"sdk_switch\":1,\"gps_switch\":1,\"report_policy\":4,"
			+ "\"report_time_interval\":\"1000\",\"norm_time_interval\":300000}";

	@Test
	public void theServedPolicyUploadsAtEachEvent() throws Exception {
		server.setPolicy(AT_ONCE);
		ZalsalinClickAgent.onEvent(app, "first");
		// The first event may already be uploaded and deleted by the time the condition is
		// checked, so either state ends the wait.
		await(() -> db.getEvent().size() == 1 || uploadedEvent("first"));
		ZalsalinClickAgent.onEvent(app, "second");
		// awaitUpload returns the first upload whose body has an event, which need not be the one
		// carrying the second event, hence the separate wait below.
		JsonObject upload = awaitUpload("event");
		await(() -> uploadedEvent("first"));
		// The policy is stored exactly as the server sent it.
		assertEquals(AT_ONCE, SettingUtility.getPolocyJson(app));
		// The policy fetch sends the configured app key as a form field.
		assertEquals("looklook_demo_key", server.requests("getSendStrategy.do").get(0).form.get("appkey"));
		// req_time equals the served report_time_interval string, so the header takes it from the
		// policy.
		assertEquals("1000", upload.getAsJsonObject("header").get("req_time").getAsString());
	}

	@Test
	public void switchMinus500RecordsNothing() throws Exception {
		// Only sdk_switch changes; the policy is still fetched and stored, but events must not be.
		server.setPolicy(FLUSH_ONLY.replace("\"sdk_switch\":1", "\"sdk_switch\":-500"));
		ZalsalinClickAgent.setDebugMode(true);
		// Starting an activity leads to the policy being fetched; the next wait ends once it has
		// been stored, so the event below is judged under the new policy.
		Robolectric.buildActivity(AActivity.class).setup();
		await(() -> !SettingUtility.getPolocyJson(app).isEmpty());
		ZalsalinClickAgent.onEvent(app, "dropped");
		// The event is refused on SDK background work, so the log line, not the empty table, tells
		// that the refusal has happened.
		await(() -> logged("no record = 6"));
		assertTrue(db.getEvent().isEmpty());
	}

	@Test
	public void aNewFixIsRecordedAndSentInTheHeader() throws Exception {
		// gps_switch is turned on, and the shadowed system is given the fine location permission
		// and a last known GPS fix for the SDK to read when the activity starts.
		server.setPolicy(FLUSH_ONLY.replace("\"gps_switch\":0", "\"gps_switch\":1"));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.5);
		fix.setLongitude(121.25);
		fix.setTime(1000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Robolectric.buildActivity(AActivity.class).setup();
		// Exactly one location row is awaited; its values are stored as strings, so the fix time
		// of 1000 ms reads back as "1000".
		await(() -> db.getLoaction().size() == 1);
		assertEquals("31.5", db.getLoaction().get(0).getLat());
		assertEquals("1000", db.getLoaction().get(0).getGps_time());
		// Under the flush-only base policy the location row goes out only on this flush.
		ZalsalinClickAgent.flush(app);
		JsonObject upload = awaitUpload("location");
		assertEquals("121.25", upload.getAsJsonObject("body").getAsJsonArray("location").get(0).getAsJsonObject().get("lon").getAsString());
		// The same fix also fills the upload header's lat field, besides the body's location
		// array.
		assertEquals("31.5", upload.getAsJsonObject("header").get("lat").getAsString());
	}

	@Test
	public void spTerminateUploadsTheStoredLogsAndKeepsThemUntilTaken() throws Exception {
		// One event is put into StatisSpDao's stored log before any session ends.
		StatisSpDao.recordEvent(app, new JSONObject().put("tag", "stored"));
		// The answer 0001 is not taken as acceptance, so the stored log survives the first
		// terminate.
		server.answerNextUpload("0001");
		new StatisSpDao(app, new JSONObject().put("session_id", "s1"), StatisSpDao.FLAG_RECORD_TERMINATE).run();
		// Both terminates run synchronously through run(), so no await is needed; the second
		// resends the stored event, and after the server's default answer the event is gone from
		// the log data.
		new StatisSpDao(app, new JSONObject().put("session_id", "s2"), StatisSpDao.FLAG_RECORD_TERMINATE).run();
		assertEquals(2, server.requests("upload.do").size());
		assertTrue(server.requests("upload.do").get(1).data.getAsJsonObject("body").has("event"));
		assertFalse(new JSONObject(StatisSpDao.getLogData(app)).getJSONObject("body").has("event"));
	}

	@Test
	public void httpUtilityPostsGetsAndStaysOffline() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		// The value has non-ASCII letters, spaces and an ampersand, so it only arrives intact if
		// the helper encodes it.
		params.put("q", "grüße & more");
		String time = HttpClientUtility.getResponseStr(app, HostConst.HOST_UTC_TIME, params, "POST");
		// The server answers getUtcTime.do with its clock in milliseconds; one minute of tolerance
		// is allowed.
		assertTrue(Math.abs(Long.parseLong(time) - System.currentTimeMillis()) < 60000);
		StatsServer.Request post = server.requests("getUtcTime.do").get(0);
		assertEquals("grüße & more", post.form.get("q"));
		assertEquals("iSEAL", post.headers.get("user-agent"));
		params.put("q", "plain");
		// The gzip variant and, below, the stream variant return the same digit-only time body.
		assertTrue(HttpClientUtility.getGzipResponseStr(app, HostConst.HOST_UTC_TIME, params, "GET").matches("\\d+"));
		assertEquals("plain", server.requests("getUtcTime.do").get(1).form.get("q"));
		// Space, & and = test the encoding again, now in a GET query.
		params.put("q", "a b&c=d");
		String streamed = new String(ZalsalinTools.inputStreamTobyte(HttpClientUtility.getResponseStream(app, HostConst.HOST_UTC_TIME, params, "GET")));
		assertTrue(streamed, streamed.matches("\\d+"));
		assertEquals("a b&c=d", server.requests("getUtcTime.do").get(2).form.get("q"));

		// With no active network the helper returns an empty string and sends nothing, which the
		// unchanged count of three requests shows.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("", HttpClientUtility.getResponseStr(app, HostConst.HOST_UTC_TIME, params, "GET"));
		assertEquals(3, server.requests("getUtcTime.do").size());
	}
}
