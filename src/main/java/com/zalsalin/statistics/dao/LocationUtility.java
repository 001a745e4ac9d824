/*
 * Samples the device's last known position and queues it for storage when the policy's GPS switch
 * is on and the fix is newer than the last one seen. recordLocation checks the switch and
 * getLocation tries the GPS provider, then the network provider. checkTime compares the fix time
 * with the time kept by SettingUtility and saves the new time and coordinates; only then does a
 * RecordLogThread with the location flag insert a LocationTable row.
 */
package com.zalsalin.statistics.dao;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zalsalin.common.AppLogger;
import com.zalsalin.common.ZalsalinTools;
import com.zalsalin.statistics.database.table.LocationTable;
import com.zalsalin.statistics.policy.PolicyBean;

public class LocationUtility {

	public static void recordLocation(Context context){
		if(isGpsSwitchOn(context)){
			Location location = getLocation(context);
			if(location != null){
				// checkTime persists the fix time before the row is queued, so a repeated call
				// with the same fix returns false and adds no second row.
				if(checkTime(context, location)){
					LocationTable bean = new LocationTable();
					bean.setLat(location.getLatitude()+"");
					bean.setLon(location.getLongitude()+"");
					bean.setGps_time(location.getTime()+"");
					
					RecordLogThread thread = new RecordLogThread(context, bean, RecordLogThread.FLAG_RECORD_LOACTION);
					thread.start();
				}
			}
		}
		
	}
	
	
	/**
	 * 判断GPS开关是否打开
	 * true = 打开
	 * @param context
	 * @return
	 */
	private static boolean isGpsSwitchOn(Context context) {
		// Any value other than 1, including an unset one, counts as off.
		int gps = PolicyBean.getInstance(context).getGps_switch();//0--关,1--开
		return gps == 1;
	}
	
	/**
	 * 判断是否是最新的gps信息
	 * 并存储所属时间
	 * @param context
	 * @param location
	 */
	private static boolean checkTime(Context context ,Location location) {
		boolean writeLocation = false;
		// Only strictly newer fixes pass: with 1000 stored, a fix at 1000 is skipped, and one at
		// 1001 is written and becomes the new stored time.
		if(location.getTime() > SettingUtility.getLastGpsChangeTime(context)){
			SettingUtility.setLastGpsChangeTime(context, location.getTime());
			SettingUtility.setLat(context,location.getLatitude()+"");
			SettingUtility.setLon(context,location.getLongitude()+"");
			writeLocation = true;
		}
		return writeLocation;
	}
	
	
	private static Location getLocation(Context context) {
		try {
			LocationManager  locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			Location location = null;

			// The network provider is consulted only when the fine-location check fails or GPS has
			// no cached fix.
			if(ZalsalinTools.checkCallingPermission(context, "android.permission.ACCESS_FINE_LOCATION")){
				//get location from GPS
				location = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(location != null){
					AppLogger.d("get location from gps:" + location.getLatitude() + "," + location.getLongitude());
					return location;
				}
			}

			if(ZalsalinTools.checkCallingPermission(context, "android.permission.ACCESS_COARSE_LOCATION")){
				//get location from Cell-id
				location = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(location != null){
					AppLogger.d("get location from network:" + location.getLatitude() + "," + location.getLongitude());
					return location;
				}
			}

			AppLogger.d("Could not get location from GPS or Cell-id, lack ACCESS_COARSE_LOCATION or ACCESS_COARSE_LOCATION permission?");
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		
		return null;
	}
	
}
