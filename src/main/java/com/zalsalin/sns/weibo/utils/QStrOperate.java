package com.zalsalin.sns.weibo.utils;

public class QStrOperate {

	/**
	 * True for a non-null, non-empty string.
	 */
	public static boolean hasValue(String str) {
		// A string of spaces counts as a value; nothing is trimmed.
		return str != null && str.length() > 0;
	}
}
