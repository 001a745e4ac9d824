/*
 * Writes recognition library messages to Logcat under one tag; a null message logs as "null".
 */
package com.iflytek.msc.util;

import android.util.Log;

/**
 * 识别库的调试日志
 */
public class DebugLog {

	private static final String TAG = "MSC";

	public static void log(String message) {
		Log.d(TAG, String.valueOf(message));
	}
}
