/*
 * Keeps one shared key/value record for the current session. beginSession starts a fresh map, and
 * put, addPoint, addEvent and setErrorCode add entries to it. endSession writes the record to the
 * debug log.
 */
package com.iflytek.stats;

import android.content.Context;
import android.os.SystemClock;

import com.iflytek.msc.util.DebugLog;

import java.util.LinkedHashMap;

/**
 * 当前会话的统计记录：一个实例，记录写进调试日志
 */
public class StatLog {

	private static final StatLog instance = new StatLog();

	/**
	 * A repeated key is overwritten in place, so only the latest event is kept.
	 */
	private LinkedHashMap<String, String> record = new LinkedHashMap<String, String>();

	public static StatLog getInstance() {
		return instance;
	}

	public static StatLog get(String type) {
		// The type is ignored; every caller gets the same instance.
		return instance;
	}

	public synchronized void beginSession(String type, String tag) {
		// Replaces the map, so entries of the previous session are dropped.
		record = new LinkedHashMap<String, String>();
		put("type", type);
		put("tag", tag);
	}

	public synchronized void endSession(Context context, boolean success) {
		put("success", String.valueOf(success));
		DebugLog.log("stat " + record);
	}

	public void addPoint(String name) {
		// Milliseconds since boot, unaffected by changes to the wall clock.
		put(name, String.valueOf(SystemClock.elapsedRealtime()));
	}

	public void addEvent(String name) {
		put("event", name);
	}

	public synchronized void put(String key, String value) {
		record.put(key, value);
	}

	public void setErrorCode(int code) {
		put("error", String.valueOf(code));
	}

	@Override
	public synchronized String toString() {
		return record.toString();
	}
}
