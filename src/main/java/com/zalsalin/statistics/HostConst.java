/*
 * Builds the statistics server endpoint URLs by adding each path and a trailing '?' to one base
 * address, so callers can append query parameters directly.
 */
package com.zalsalin.statistics;

public class HostConst {
	
	private final static String APP_HOST = "http://stats.example:8080/sdkria/logserver";
	
	public final static String HOST_UPLOAD = APP_HOST + "/upload.do?";
	
	public final static String HOST_GET_STRATEGY = APP_HOST + "/getSendStrategy.do?";
	
	public final static String HOST_UTC_TIME = APP_HOST + "/getUtcTime.do?";
	
	public final static String HOST_FEEDBACK = APP_HOST + "/unloadFeedbackLog.do?";
	
	/**
	 * 卸载网页
	 */
	public final static String HOST_UNINSTALL_FEEDBACK_PAGE = APP_HOST + "/getAppUnloadPage.do?";
	
}
