package com.lanranex.utils;

/**
 * A wrapper for the configuration.
 * 
 */
public final class Config {
	
	/**
	 * plugin package name
	 */
	public static final String PLUGIN_PACKAGE_NAME = "com.zalsalin.looklook.plugin";
	
	/**
	 * name of shared user id.
	 */
	public static final String SHARED_USER_ID = "com.zalsalin.looklook";
	
	/**
	 * Don't create this object.
	 */
	private Config() {
	}

}
