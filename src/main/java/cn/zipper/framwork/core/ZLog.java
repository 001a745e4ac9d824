/*
 * Writes framework error messages to the Android error log under one fixed tag.
 */
package cn.zipper.framwork.core;

import android.util.Log;

/**
 * The framework's log.
 */
public class ZLog {
	private static final String TAG = "ZLog";

	public static void e(String message) {
		Log.e(TAG, message);
	}
}
