/*
 * Writes one debug line per API call; a null info adds nothing after the name.
 */
package com.iflytek.msc.util;

/**
 * 记录每次接口调用的调试日志
 */
public class ApiTracer {

	public static void trace(String api, String info) {
		DebugLog.log("api " + api + (info == null ? "" : " " + info));
	}
}
