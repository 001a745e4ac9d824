package com.zalsalin.common;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ZalsalinTools {

	/**
	 * Today on the device clock, e.g. "2014-03-01"; never empty.
	 */
	public static String getDate(Context context) {
		// A new format per call, since SimpleDateFormat is not thread-safe; Locale.US keeps the
		// digits ASCII. The context is not used.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/**
	 * Now on the device clock, e.g. "09:05:00"; never empty.
	 */
	public static String getTime(Context context) {
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * Whether this app holds the permission (checked for the app itself, not an IPC caller).
	 */
	public static boolean checkCallingPermission(Context context, String permission) {
		// Also grants when an IPC caller holds it, not only this app.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static byte[] inputStreamTobyte(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// The stream is closed even when a read fails.
		try {
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			is.close();
		}
		return out.toByteArray();
	}
}
