/*
 * A single shared reporter whose report only logs the current StatLog record; the context is not
 * used.
 */
package com.iflytek.stats;

import android.content.Context;

import com.iflytek.msc.util.DebugLog;

/**
 * 统计上报：没有已知的上报地址，只写调试日志
 */
public class StatReporter {

	private static final StatReporter instance = new StatReporter();

	public static StatReporter getInstance() {
		return instance;
	}

	public void report(Context context) {
		DebugLog.log("stat report " + StatLog.getInstance());
	}
}
