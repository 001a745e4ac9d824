/*
 * Starts at most one daemon watcher thread, which checks once a second whether the app's data
 * directory still exists. Context and URL live in volatile statics, so repeated startWork calls
 * change what the running watcher will use. Once the directory is gone, the watcher clears itself
 * and posts a view intent for the URL to the main thread.
 */
package com.zalsalin.uninstall;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalsalin.common.AppLogger;
import com.zalsalin.common.net.HttpClientUtility;
import com.zalsalin.statistics.HostConst;
import com.zalsalin.statistics.dao.HeaderData;

import java.io.File;
import java.util.HashMap;

/**
 * Watches the app's data folder; when it is gone (the app was uninstalled) it opens the feedback
 * page. One watcher at a time; the app and page of the latest startWork win.
 */
public class UninstallObserver {

	private static final long POLL_INTERVAL = 1000;

	private static volatile Context sContext;
	private static volatile String sUrl;
	private static Thread sWatcher;

	public static void startWork(Context context) {
		startWork(context, null);
	}

	public static synchronized void startWork(Context context, String feedbackUrl) {
		sContext = context.getApplicationContext();
		// A null or empty URL falls back to the page built from HeaderData.
		sUrl = TextUtils.isEmpty(feedbackUrl) ? getDefaultUrl(sContext) : feedbackUrl;
		if (sWatcher == null) {
			sWatcher = new Thread("zalsalin-uninstall") {
				public void run() {
					watch();
				}
			};
			sWatcher.setDaemon(true);
			sWatcher.start();
		}
	}

	private static String getDefaultUrl(Context app) {
		HeaderData header = HeaderData.getInstance(app);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appkey", header.getAppkey());
		params.put("channel", header.getChannel());
		params.put("package_name", header.getPackage_name());
		params.put("app_version", header.getApp_version());
		// The page host and the four header values are handed to getHost, which builds the URL.
		return HttpClientUtility.getHost(HostConst.HOST_UNINSTALL_FEEDBACK_PAGE, params);
	}

	private static void watch() {
		try {
			while (new File(sContext.getApplicationInfo().dataDir).exists()) {
				Thread.sleep(POLL_INTERVAL);
			}
		} catch (InterruptedException e) {
			AppLogger.e(e.getMessage());
			return;
		}
		final Context app = sContext;
		synchronized (UninstallObserver.class) {
			// Cleared under the same class lock that startWork holds, so a later startWork can
			// start a fresh watcher.
			sWatcher = null;
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
		// Needed because the activity is started from the application context, not from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				app.startActivity(intent);
			}
		});
	}
}
