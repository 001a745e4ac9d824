/*
 * Names the active network for the log header. It looks up the connected active network once per
 * call, then names it either by class (wifi, or a mobile generation) or by name (wifi, or the APN
 * or subtype name). The TelephonyManager argument is not read by either method.
 */
package com.zalsalin.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Names the active network for the log header; "" when there is none, never null.
 */
public class NetworkTypeUtility {

	private static NetworkInfo getActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that is known but not connected is treated as offline.
		return info != null && info.isConnected() ? info : null;
	}

	/**
	 * "wifi", "2G", "3G" or "4G" by the mobile subtype, "unknown" otherwise, "" offline.
	 */
	public static String getNetworkClass(TelephonyManager tm, Context context) {
		NetworkInfo info = getActive(context);
		if (info == null) {
			return "";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		// Other connection types, such as Ethernet, are reported as "unknown".
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return "unknown";
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G";
		// Mobile subtypes not listed above, including NETWORK_TYPE_UNKNOWN, also give "unknown".
		default:
			return "unknown";
		}
	}

	/**
	 * "wifi", else the APN (extra info) or the subtype's name, "" offline.
	 */
	public static String getNetworkName(TelephonyManager tm, Context context) {
		NetworkInfo info = getActive(context);
		if (info == null) {
			return "";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		String name = info.getExtraInfo();
		// An empty extra info falls back to the subtype name, just as a null one does.
		if (TextUtils.isEmpty(name)) {
			name = info.getSubtypeName();
		}
		// Even a mobile network with no name yields "", never null.
		return name == null ? "" : name;
	}
}
