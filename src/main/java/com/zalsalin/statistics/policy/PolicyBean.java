/*
 * Caches the parsed policy in one shared object and re-parses only when the stored json string
 * differs from the last one parsed. Every getter re-reads the stored string first, so a policy
 * that PolicyManage saves is seen on the next get.
 */
package com.zalsalin.statistics.policy;

import android.content.Context;

import com.zalsalin.common.AppLogger;
import com.zalsalin.statistics.dao.SettingUtility;

import org.json.JSONObject;

/**
 * The send strategy last fetched by PolicyManage, read from SettingUtility's policy json.
 * Without one: recording on, GPS off, upload at launch.
 */
public class PolicyBean {

	private static PolicyBean instance = new PolicyBean();

	private Context mContext;
	private String mJson;
	private int mSdkSwitch;
	private int mGpsSwitch;
	private int mReportPolicy;
	private String mReportTimeInterval;

	private PolicyBean() {
		// Parsing the empty string sets the defaults: sdk_switch 1, gps_switch 0, report_policy 1
		// and an empty interval.
		parse("");
	}

	public static synchronized PolicyBean getInstance(Context context) {
		instance.mContext = context.getApplicationContext();
		return instance;
	}

	public synchronized int getSdk_switch() {
		load();
		return mSdkSwitch;
	}

	public synchronized int getGps_switch() {
		load();
		return mGpsSwitch;
	}

	public synchronized int getReport_policy() {
		load();
		return mReportPolicy;
	}

	public synchronized String getReport_time_interval() {
		load();
		return mReportTimeInterval;
	}

	private void load() {
		String json = SettingUtility.getPolocyJson(mContext);
		if (!json.equals(mJson)) {
			parse(json);
		}
	}

	private void parse(String json) {
		// Recorded even when parsing fails, so a bad string is parsed only once and its defaults
		// are kept until the stored value changes.
		mJson = json;
		JSONObject jo = new JSONObject();
		try {
			if (json.length() > 0) {
				jo = new JSONObject(json);
			}
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		mSdkSwitch = jo.optInt("sdk_switch", 1);
		mGpsSwitch = jo.optInt("gps_switch", 0);
		mReportPolicy = jo.optInt("report_policy", 1);
		mReportTimeInterval = jo.optString("report_time_interval", "");
	}
}
