/*
 * Reads and writes long and string settings in one private preferences file.
 */
package com.zalsalin.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, in one private preferences file of the application.
 */
public class SpHelper {

	private static final String SP_NAME = "zalsalin_statistics";

	private static SharedPreferences getSp(Context context) {
		// Goes through the application context, so every caller reaches the same file whatever
		// context it passes.
		return context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static long getSharedPreferences(Context context, String key, long defValue) {
		// Reading a key that was stored with the other type throws a ClassCastException.
		return getSp(context).getLong(key, defValue);
	}

	public static String getSharedPreferences(Context context, String key, String defValue) {
		return getSp(context).getString(key, defValue);
	}

	public static void setEditor(Context context, String key, long value) {
		// commit writes synchronously and blocks until the value is stored; its result is ignored.
		getSp(context).edit().putLong(key, value).commit();
	}

	public static void setEditor(Context context, String key, String value) {
		getSp(context).edit().putString(key, value).commit();
	}
}
