/*
 * Formats dates for the diary screens in the default time zone, making a new formatter on each
 * call so that no formatter is shared between threads.
 */
package com.zalsalin.looklook.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date labels of the diary screens.
 */
public class DateUtils {

	public static String getDetailShowDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	public static String getMyShareShowDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	public static String getMyCommonShowDate(Date date) {
		return new SimpleDateFormat("MM-dd HH:mm").format(date);
	}
}
