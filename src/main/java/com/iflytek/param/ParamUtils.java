/*
 * Decides from session parameters whether endpoint detection applies and whether a local engine is
 * used.
 */
package com.iflytek.param;

import android.text.TextUtils;

public class ParamUtils {

	/**
	 * 有场景名的会话使用端点检测（VAD）
	 */
	public static boolean isVadScene(String scene) {
		return !TextUtils.isEmpty(scene);
	}

	/**
	 * 本库只有云端引擎
	 */
	public static boolean isLocalEngine(Params params) {
		return false;
	}
}
