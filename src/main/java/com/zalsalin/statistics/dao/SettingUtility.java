/*
 * Persists SDK settings and bookkeeping values in shared preferences through SpHelper, one fixed
 * key per value, with 0L or an empty string passed as the read fallback. Most methods are plain
 * get/set pairs. LocationUtility uses the GPS time and coordinates, and RecordLogThread reads the
 * session start time. getUidRTxBytes alone holds logic: it turns this app's cumulative
 * TrafficStats counters into the traffic since the previous call and saves the new counters as the
 * next baseline.
 */
package com.zalsalin.statistics.dao;

import android.content.Context;
import android.net.TrafficStats;

import com.zalsalin.common.AppLogger;
import com.zalsalin.common.SpHelper;

/**
 * 
 *所有存在sp里的方法
 */
public class SettingUtility {
	
	/**
	 * These are the baselines written by getUidRTxBytes: UPTR holds the last transmitted total and
	 * DNTR the last received total.
	 */
	private static final String UPTR = "uptr";
	private static final String DNTR = "dntr";
	private static final String LAST_GPS_CHANGE_TIME = "last_gps_change_time";
	private static final String LOCATION_LAT = "location_lat";
	private static final String LOCATION_LON = "location_lon";
	private static final String LOGIN_USERID = "login_userid";
	private	static final String SESSION_START_TIME = "session_start_Time";
	private static final String SESSION_VALUE = "session_value";
	private static final String NORM_TIME_INTERVAL = "norm_time_interval";
	private static final String REPORT_LOG_TIME_INTERVAL = "report_time_interval";
	private static final String REPORT_LOG_TIME = "report_time";
	private static final String UPDATE_CONFIG_TIME = "updateConfigTime";

	private static final String POLICY_JSON = "policy_json";
	/**det apk net**/
	public static long[] getUidRTxBytes(Context context) {
		// Slot 0 holds received bytes and slot 1 transmitted bytes; -1 in both means no delta was
		// computed.
		long[] value_array = new long[]{-1,-1};
		try {
			// Both baselines are read before the new counters overwrite them, so the delta below
			// uses the previous call's values.
			long uptr = SpHelper.getSharedPreferences(context, UPTR, 0L);
			long dntr = SpHelper.getSharedPreferences(context, DNTR, 0L);
			int uid = android.os.Process.myUid();
			long uRx=-1;
			long uTx=-1;
			if(uid != -1){
				uRx = TrafficStats.getUidRxBytes(uid);
				uTx = TrafficStats.getUidTxBytes(uid);
				
				// The baseline moves only when both counters are positive, so a -1 (unsupported)
				// or 0 reading keeps the old one.
				if(uTx > 0 && uRx > 0){			
					SpHelper.setEditor(context, UPTR, uTx);
					SpHelper.setEditor(context, DNTR, uRx);
				}
				
				// Any negative input leaves the result at {-1, -1}.
				if(uptr < 0 || dntr < 0 || uRx < 0 || uTx < 0){//do not have
	
				}else{
					// A counter below its baseline is treated as a reset: with dntr 5000 and uRx
					// 3000, both baselines become 0 and the full 3000 is returned.
					if((uRx - dntr) < 0 || (uTx - uptr) < 0){
						AppLogger.e("has reboot...dntr = 0 , uptr = 0");
						uptr = 0;
						dntr = 0;
					}
					
					// In the normal case, dntr 1000 and uRx 4500 give 3500 received bytes in slot
					// 0.
					value_array[0] = uRx - dntr;
					value_array[1] = uTx - uptr;
				}
			}
		} catch (Error e) {
			// An Error raised while reading is logged and the array is returned as far as it was
			// filled.
			AppLogger.e(e.getMessage());
		}
		return value_array;
	}
	
	public static String getPolocyJson(Context context) {
		return SpHelper.getSharedPreferences(context, POLICY_JSON, "");
	}

	public static void setPolocyJson(Context context , String json) {
		SpHelper.setEditor(context, POLICY_JSON, json);
	}
	
	public static long getUpdateConfigTime(Context context) {
		return SpHelper.getSharedPreferences(context, UPDATE_CONFIG_TIME, 0L);
	}
	
	public static void setUpdateConfigTime(Context context , long ts) {
		SpHelper.setEditor(context, UPDATE_CONFIG_TIME, ts);
	}
	
	public static long getReportTime(Context context){
		return SpHelper.getSharedPreferences(context, REPORT_LOG_TIME, 0L);
	}
	
	public static void setReportTime(Context context , long ts) {
		SpHelper.setEditor(context, REPORT_LOG_TIME, ts);
	}

	public static String getReportTimeIntv(Context context) {
		return SpHelper.getSharedPreferences(context, REPORT_LOG_TIME_INTERVAL, "");
	}
	
	public static void setReportTimeIntv(Context context, String ts) {
		SpHelper.setEditor(context, REPORT_LOG_TIME_INTERVAL, ts);
	}
	
	public static long getNormTimeInterval(Context context){
		return SpHelper.getSharedPreferences(context, NORM_TIME_INTERVAL, 0L);
	}
	
	public static void setNormTimeInterval(Context context , long ts) {
		SpHelper.setEditor(context, NORM_TIME_INTERVAL, ts);
	}
	
	public static void setLastGpsChangeTime(Context context,long time){
		SpHelper.setEditor(context, LAST_GPS_CHANGE_TIME, time);
	}
	
	/**
	 * LocationUtility.checkTime compares fix times against this value and advances it.
	 */
	public static long getLastGpsChangeTime(Context context){
		return SpHelper.getSharedPreferences(context, LAST_GPS_CHANGE_TIME, 0L);
	}
	
	public static void setLat(Context context,String lat){
		SpHelper.setEditor(context, LOCATION_LAT, lat);
	}
	
	public static String getLat(Context context){
		return SpHelper.getSharedPreferences(context, LOCATION_LAT, "");
	}
	
	public static void setLon(Context context,String lon){
		SpHelper.setEditor(context, LOCATION_LON, lon);
	}
	
	public static String getLon(Context context){
		return SpHelper.getSharedPreferences(context, LOCATION_LON, "");
	}
	
	public static  void setSessionStartTime(Context context,long time){
		SpHelper.setEditor(context, SESSION_START_TIME, time);
	}
	
	/**
	 * RecordLogThread subtracts this from SystemClock.elapsedRealtime to get the session duration.
	 */
	public static long getSessionStartTime(Context context){
		return SpHelper.getSharedPreferences(context, SESSION_START_TIME, 0L);
	}
	
	public static  void setSessionValue(Context context,String value){
		SpHelper.setEditor(context, SESSION_VALUE, value);
	}
	
	public static String getSessionValue(Context context){
		return SpHelper.getSharedPreferences(context, SESSION_VALUE, "");
	}
	
	public static  void setLoginUserid(Context context,String value){
		SpHelper.setEditor(context, LOGIN_USERID, value);
	}
	
	public static String getLoginUserid(Context context){
		return SpHelper.getSharedPreferences(context, LOGIN_USERID, "");
	}
}
