/*
 * Holds one process-wide Context in a static field. It uses that Context to store and read int
 * values under string keys in a private SharedPreferences file. setContext must be called first:
 * without a context, writes are skipped and reads return -1.
 */
package com.lanranex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class ContextHolder {

	private static final String TAG = "ZC_JAVA_ContextHolder";
	private static final boolean DEBUG = true;
	
	/**
	 * The file to persist private preferences.
	 */
	private static final String DIRECTION_FILE = "camera_direction_info";
	
	
	private static Context context;
	
	public static final String DIRECTION_BACK_CAMERA = "back_camera";
	public static final String DIRECTION_FRONT_CAMERA = "front_camera";
	
	/**
	 * Don't new it.
	 */
	private ContextHolder() {
	}
	
	/**
	 * getContext
	 * @return Context
	 */
	public static Context getContext() {
		return context;
	}
	
	/**
	 * setContext
	 * @param context
	 */
	public static void setContext(Context context) {
		ContextHolder.context = context;
	}
	

	
	public static void setRotationDirection(String key,int value) {
		if(DEBUG) Log.i(TAG, "[setRotationDirection]key:" + key
				+ ",value:" + value + ",context:" + context);
		if(context != null) {
			SharedPreferences cameraInfo = context.getSharedPreferences(
					DIRECTION_FILE, Context.MODE_PRIVATE);
			// commit writes synchronously, so the caller blocks until the value is persisted.
			cameraInfo.edit()
				.putInt(key, value)
				.commit();
		}
	}
	
	public static int getRotationDirection(String key) {
		int ret = -1;
		if(DEBUG) Log.i(TAG, "[getRotationDirection]key:" + key + ",context:" + context);
		if(context != null) {
			SharedPreferences cameraInfo = context.getSharedPreferences(
					DIRECTION_FILE, Context.MODE_PRIVATE);
			// -1 is returned both for a missing key and for no context, so callers cannot tell the
			// two apart.
			ret = cameraInfo.getInt(key, -1);
		}
		return ret;
	}
	

}
