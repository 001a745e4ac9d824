/*
 * Constants for HttpClientUtility: WAP proxy hosts and port used by setProxy, method names checked
 * by getRequest, and the UTF-8 charset.
 */
package com.zalsalin.common.net;

public class HttpConst {
	
	public static final String WAP = "wap";
	public static final String WAP_PROXY="10.0.0.172";
	public static final String CTWAP="ctwap";
	public static final String CTWAP_PROXY="10.0.0.200";
	public static final int PROXY_PORT = 80;
	
	public static final String POST = "POST";
	public static final String GET = "GET";
	
	public static final String CHARSET="UTF-8";
	

}
