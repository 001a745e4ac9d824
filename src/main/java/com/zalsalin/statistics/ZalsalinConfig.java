/*
 * Holds global, mutable static switches for debug logging, automatic location and event buffering.
 */
package com.zalsalin.statistics;

public class ZalsalinConfig {
	
	/**
	 * 设置日志模式，输出运行日志
	 */
	public static boolean DEBUG_MODE = false;
	
	/**
	 * 默认打开自动定位功能
	 */
	public static boolean AUTO_LOCATION = true;
	
	/**
	 * 事件缓存功能
	 */
	public static boolean ENABLE_EVENT_BUFFER = true;

}
