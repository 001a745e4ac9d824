package com.zalsalin.looklook.prompt;

import android.content.Context;
import android.widget.Toast;

import cn.zipper.framwork.core.ZApplication;

/**
 * Short messages to the user, shown as toasts.
 */
public class Prompt {

	/**
	 * Uses the application context, so no activity is needed.
	 */
	public static void Alert(String text) {
		Alert(ZApplication.getInstance(), text);
	}

	public static void Alert(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
