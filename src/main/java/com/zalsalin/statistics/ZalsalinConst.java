/*
 * Holds fixed statistics values: the SDK version, a 300000 ms (five-minute) interval and the
 * success code.
 */
package com.zalsalin.statistics;

public class ZalsalinConst {
	
	/**
	 * SDK版本
	 */
	public static final String SDK_VERSION = "1.4";
	
	/**
	 * 时间间隔
	 */
	public static final int TIME_INTV = 300000;//5分钟
	
	/**
	 * 成功
	 */
	public static final String REQ_SUCCESS = "0000";

}
