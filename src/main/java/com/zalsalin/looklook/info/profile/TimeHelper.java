package com.zalsalin.looklook.info.profile;

/**
 * The clock the app stamps its records with.
 */
public class TimeHelper {
	private static TimeHelper instance = new TimeHelper();

	public static TimeHelper getInstance() {
		return instance;
	}

	/**
	 * Wall-clock milliseconds, which move if the device clock is changed.
	 */
	public long now() {
		return System.currentTimeMillis();
	}
}
