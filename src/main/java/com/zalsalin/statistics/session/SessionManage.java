/*
 * Keeps one session id both in memory and in SettingUtility, and checks on each resume or event
 * whether it is still valid. A pause records the time on the elapsed-realtime clock, so wall-clock
 * changes don't affect expiry. All public methods are synchronized on the one instance.
 */
package com.zalsalin.statistics.session;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zalsalin.statistics.StatisService;
import com.zalsalin.statistics.ZalsalinConst;
import com.zalsalin.statistics.dao.HeaderData;
import com.zalsalin.statistics.dao.SettingUtility;

import java.util.UUID;

/**
 * Keeps the session: a session made in this process lives while an activity is resumed and for
 * ZalsalinConst.TIME_INTV after the last pause; a call after that starts a new one.
 */
public class SessionManage {

	private static SessionManage instance = new SessionManage();

	private String mValue;
	private boolean mResumed;
	private long mLastActiveTime;

	private SessionManage() {
	}

	public static SessionManage getInstance() {
		return instance;
	}

	public synchronized void onActivityResume(Context context) {
		ensureSession(context);
		mResumed = true;
		StatisService.getInstance().onActivityResume(context);
	}

	public synchronized void onActivityResume(Context context, String appkey, String channel) {
		HeaderData header = HeaderData.getInstance(context.getApplicationContext());
		header.setAppkey(appkey);
		header.setChannel(channel);
		// Header values are set before the resume, so anything reading HeaderData during it sees
		// the new appkey and channel.
		onActivityResume(context);
	}

	public synchronized void onActivityPause(Context context) {
		StatisService.getInstance().onActivityPause(context);
		mResumed = false;
		mLastActiveTime = SystemClock.elapsedRealtime();
	}

	public synchronized void onActivityStop(Context context) {
	}

	/**
	 * Closes the current session; the next call that needs one starts a new session.
	 */
	public synchronized void setSessionSuspended(Context context) {
		String value = SettingUtility.getSessionValue(context);
		if (!TextUtils.isEmpty(value)) {
			StatisService.getInstance().onSessionSuspended(context, value, "1");
		}
		SettingUtility.setSessionValue(context, "");
		// Clearing both copies makes the next ensureSession report onNewCreateSession rather than
		// a repeat.
		mValue = null;
	}

	public synchronized String getSessionValue(Context context) {
		return SettingUtility.getSessionValue(context);
	}

	public synchronized String onEventGetSessionValue(Context context) {
		ensureSession(context);
		return mValue;
	}

	private void ensureSession(Context context) {
		String value = SettingUtility.getSessionValue(context);
		long now = SystemClock.elapsedRealtime();
		boolean alive = mResumed || now - mLastActiveTime <= ZalsalinConst.TIME_INTV;
		// The stored id must equal the one made in this process, so after a restart the stored id
		// is always replaced. Example: after a pause at t, an event at t + TIME_INTV keeps the
		// session, and one millisecond later starts a new one.
		if (!TextUtils.isEmpty(value) && value.equals(mValue) && alive) {
			return;
		}
		mValue = UUID.randomUUID().toString();
		mResumed = false;
		// A new session starts its idle window now and counts as not resumed until a caller sets
		// mResumed.
		mLastActiveTime = now;
		SettingUtility.setSessionValue(context, mValue);
		if (TextUtils.isEmpty(value)) {
			StatisService.getInstance().onNewCreateSession(context, mValue);
		} else {
			StatisService.getInstance().onRepeatCreateSession(context, mValue);
		}
	}
}
