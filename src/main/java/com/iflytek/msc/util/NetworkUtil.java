/*
 * Checks connectivity before network work and fails with a speech error unless the system reports
 * an active, connected network.
 */
package com.iflytek.msc.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.iflytek.speech.SpeechError;

public class NetworkUtil {

	/**
	 * 没有已连接的活动网络时抛出 (1, 30001)
	 */
	public static void checkNetwork(Context context) throws SpeechError {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as no network.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			throw new SpeechError(1, 30001);
		}
	}
}
