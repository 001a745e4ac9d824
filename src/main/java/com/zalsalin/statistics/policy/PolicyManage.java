/*
 * Each public entry point queues its work on one daemon thread, so refreshes and uploads run in
 * call order. refresh fetches the strategy when the stored one has outlived its lifetime and saves
 * it for PolicyBean. report then picks from the policy number whether send runs. send uploads the
 * stored log and stamps the report time that the interval policy measures from.
 */
package com.zalsalin.statistics.policy;

import android.content.Context;
import android.text.TextUtils;

import com.zalsalin.common.AppLogger;
import com.zalsalin.common.net.HttpClientUtility;
import com.zalsalin.statistics.HostConst;
import com.zalsalin.statistics.StatisService;
import com.zalsalin.statistics.ZalsalinConfig;
import com.zalsalin.statistics.ZalsalinConst;
import com.zalsalin.statistics.dao.GenerLogJson;
import com.zalsalin.statistics.dao.HeaderData;
import com.zalsalin.statistics.dao.SettingUtility;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * Fetches the send strategy and uploads the stored log by it. Report policy: 1 at launch, 2 once
 * report_time_interval has passed since the last good upload, 4 at every check. All work runs
 * on one background thread, so uploads never overlap.
 */
public class PolicyManage {

	private static final int POLICY_LAUNCH = 1;
	private static final int POLICY_INTERVAL = 2;
	private static final int POLICY_REALTIME = 4;

	private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "zalsalin-policy");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static void checkPolicyReport(Context context, final int policy) {
		final Context app = context.getApplicationContext();
		executor.execute(new Runnable() {
			public void run() {
				report(app, policy);
			}
		});
	}

	public static void checkPolicyOnResume(Context context) {
		final Context app = context.getApplicationContext();
		executor.execute(new Runnable() {
			public void run() {
				refresh(app);
				// The policy is refreshed first, so the GPS switch and the report policy read here
				// are both current.
				if (ZalsalinConfig.AUTO_LOCATION && PolicyBean.getInstance(app).getGps_switch() == 1) {
					StatisService.getInstance().reportLocation(app);
				}
				report(app, PolicyBean.getInstance(app).getReport_policy());
			}
		});
	}

	public static void checkATLaunch(Context context) {
		final Context app = context.getApplicationContext();
		executor.execute(new Runnable() {
			public void run() {
				refresh(app);
				int policy = PolicyBean.getInstance(app).getReport_policy();
				// Runs the launch policy as realtime so it sends now; report itself does nothing
				// for policy 1.
				report(app, policy == POLICY_LAUNCH ? POLICY_REALTIME : policy);
			}
		});
	}

	/**
	 * point "1": a session was suspended; "3": the network came back.
	 */
	public static void checkPoint(Context context, String point) {
		// The point value is unused; every point triggers the same report as an event.
		checkOnEvent(context);
	}

	public static void checkOnEvent(Context context) {
		final Context app = context.getApplicationContext();
		executor.execute(new Runnable() {
			public void run() {
				report(app, PolicyBean.getInstance(app).getReport_policy());
			}
		});
	}

	private static void report(Context app, int policy) {
		// Only policies 4 and 2 act; 1 and any other value send nothing here.
		if (policy == POLICY_REALTIME) {
			send(app);
		} else if (policy == POLICY_INTERVAL) {
			long interval = 0;
			try {
				// The interval is compared with a millisecond difference, so it is read as
				// milliseconds. An empty or unparsable value leaves it at 0, which sends at every
				// check. Example: with the last upload at T and interval 60000, a check at T+30000
				// sends nothing and one at T+60000 sends.
				interval = Long.parseLong(PolicyBean.getInstance(app).getReport_time_interval());
			} catch (NumberFormatException e) {
				AppLogger.e(e.getMessage());
			}
			if (System.currentTimeMillis() - SettingUtility.getReportTime(app) >= interval) {
				send(app);
			}
		}
	}

	private static void refresh(Context app) {
		long now = System.currentTimeMillis();
		long updated = SettingUtility.getUpdateConfigTime(app);
		long lifetime = SettingUtility.getNormTimeInterval(app);
		if (lifetime <= 0) {
			lifetime = ZalsalinConst.TIME_INTV;
		}
		if (updated != 0 && now - updated < lifetime) {
			return;
		}
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("appkey", HeaderData.getInstance(app).getAppkey());
			String answer = HttpClientUtility.getResponseStr(app, HostConst.HOST_GET_STRATEGY, params, "GET").trim();
			// Parsed before anything is saved, so an answer that is not JSON throws, leaves the
			// old policy and update time in place, and the next check tries again.
			JSONObject policy = new JSONObject(answer);
			SettingUtility.setPolocyJson(app, answer);
			SettingUtility.setUpdateConfigTime(app, now);
			// A missing norm_time_interval stores 0, which makes the next refresh fall back to
			// TIME_INTV.
			SettingUtility.setNormTimeInterval(app, policy.optLong("norm_time_interval", 0));
			String interval = policy.optString("report_time_interval", "");
			if (!TextUtils.isEmpty(interval)) {
				HeaderData.getInstance(app).setReq_time(interval);
			}
		} catch (Exception e) {
			AppLogger.e("policy not updated: " + e.getMessage());
		}
	}

	private static void send(Context app) {
		if (!HttpClientUtility.isNetActive(app)) {
			return;
		}
		String json = GenerLogJson.getLogData(app);
		if (TextUtils.isEmpty(json)) {
			return;
		}
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("data", json);
			String answer = HttpClientUtility.getGzipResponseStr(app, HostConst.HOST_UPLOAD, params, "POST");
			// Only a success answer, after trimming, leads to delLogMap and a new report time. Any
			// other answer, or an exception, falls through to cleanIdsMap and leaves the report
			// time unchanged.
			if (ZalsalinConst.REQ_SUCCESS.equals(answer.trim())) {
				GenerLogJson.delLogMap(app);
				SettingUtility.setReportTime(app, System.currentTimeMillis());
				return;
			}
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		GenerLogJson.cleanIdsMap();
	}
}
