package com.zalsalin.statistics;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.zalsalin.statistics.dao.HeaderData;
import com.zalsalin.statistics.database.DatabaseHelper;
import com.zalsalin.statistics.database.DatabaseManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.StatsServer;

/**
 * Runs the stats stand-in for a test class and gives each test the SDK's singletons on its own
 * application: a fresh database, header and settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StatsTestBase {

	/** Records and uploads only on flush, so rows stay until a test sends them. */
	static final String FLUSH_ONLY = "{\"sdk_switch\":1,\"gps_switch\":0,\"report_policy\":3,"
			+ "\"report_time_interval\":\"60000\",\"norm_time_interval\":300000}";

	/**
	 * One server serves the whole class; freshState clears it before each test.
	 */
	static StatsServer server;
	Application app;
	DatabaseManager db;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StatsServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * The tests of a class share the SDK's statics but each has a new application: these singletons
	 * would keep the previous one's context and database.
	 */
	@Before
	public void freshState() {
		server.reset();
		server.setPolicy(FLUSH_ONLY);
		// These must be cleared before getInstance below, or db would be built on the previous
		// test's application.
		ReflectionHelpers.setStaticField(HeaderData.class, "instance", null);
		ReflectionHelpers.setStaticField(DatabaseManager.class, "singleton", null);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
		app = RuntimeEnvironment.getApplication();
		db = DatabaseManager.getInstance(app);
		// DEBUG_MODE is static, so a test that turns it on would leave it on for the next one.
		ZalsalinConfig.DEBUG_MODE = false;
	}

	/** Lets the SDK's policy thread finish this test's work, so that it cannot reach the next test's rows. */
	@After
	public void awaitPolicyThreadIdle() throws InterruptedException {
		// A thread seen WAITING between two jobs may still have work queued; the 50 ms pause and
		// the second pass catch that. If the thread does not exist, the check passes.
		for (int i = 0; i < 2; i++) {
			Thread.sleep(50);
			await(() -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getName().equals("zalsalin-policy") && t.getState() != Thread.State.WAITING));
		}
	}

	/** Waits up to 10 s for work of background threads or posted to the main looper. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// 500 tries of 20 ms give about 10 s. The main looper is idled first so that posted work
		// has run before each check.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met within 10 s");
	}

	/** The first upload (header and body) whose body has the key, e.g. "event". */
	static JsonObject awaitUpload(String key) throws InterruptedException {
		await(() -> upload(key) != null);
		return upload(key);
	}

	private static JsonObject upload(String key) {
		for (StatsServer.Request request : server.requests("upload.do")) {
			if (request.data.getAsJsonObject("body").has(key)) {
				return request.data;
			}
		}
		return null;
	}

	/** Whether an upload carried an event with this tag. */
	static boolean uploadedEvent(String tag) {
		// The closing quote in the match keeps tag "first" from matching "firstX".
		return server.requests("upload.do").stream().anyMatch(r -> r.data.getAsJsonObject("body").has("event")
				&& r.data.getAsJsonObject("body").get("event").toString().contains("\"tag\":\"" + tag + "\""));
	}

	static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("zalsalin")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Sets the active network (null: offline) and broadcasts the change. */
	void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
		// Idling the looper delivers the broadcast to receivers on the main thread before this
		// returns.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T> T only(List<T> rows) {
		// Fails on zero rows as well as on more than one.
		if (rows.size() != 1) {
			fail("expected one row, got " + rows.size());
		}
		return rows.get(0);
	}
}
