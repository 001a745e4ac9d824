/*
 * Passes each event and lifecycle call unchanged to the statistics SDK's static methods, so
 * screens call one app class. The overloads add a label, a count or both to an event id.
 */
package com.zalsalin.looklook.common.utils;

import android.content.Context;

import com.zalsalin.statistics.ZalsalinClickAgent;

/**
 * The app's calls into the statistics SDK.
 */
public class ZalsalinClickAgentWrapper {

	public static void onEvent(Context context, String id) {
		ZalsalinClickAgent.onEvent(context, id);
	}

	public static void onEvent(Context context, String id, String label) {
		ZalsalinClickAgent.onEvent(context, id, label);
	}

	/**
	 * acc is handed over as given; this code sets no range on it.
	 */
	public static void onEvent(Context context, String id, int acc) {
		ZalsalinClickAgent.onEvent(context, id, acc);
	}

	public static void onEvent(Context context, String id, String label, int acc) {
		ZalsalinClickAgent.onEvent(context, id, label, acc);
	}

	public static void onResume(Context context) {
		ZalsalinClickAgent.onResume(context);
	}

	public static void onPause(Context context) {
		ZalsalinClickAgent.onPause(context);
	}

	public static void onStop(Context context) {
		ZalsalinClickAgent.onStop(context);
	}
}
