/*
 * Sends GET or POST requests through AndroidHttpClient and returns the body as a string or as an
 * in-memory stream. Each public fetch method first needs a non-empty URL and an active network,
 * then creates its own client, builds the request in getRequest, runs it in getHttpResponse, reads
 * the body only on status 200, and finally aborts the request and closes the client. getRequest
 * calls setProxy to route mobile WAP connections through a fixed proxy, then form-encodes POST
 * parameters (optionally gzipped) or appends URL-encoded GET parameters through getHost. Failures
 * are logged and end as an empty string or null rather than an exception, and getUA separately
 * gathers device, app-version and network details into a map.
 */
package com.zalsalin.common.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zalsalin.common.AppLogger;
import com.zalsalin.common.ZalsalinTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpClientUtility
{
    /**
     * 获取返回String
     * @throws Exception 
     */
    public static String getResponseStr(Context context, String url, HashMap<String, String> params, String method) throws Exception
    {
        // Stays empty when the URL is empty, the network is down, the request fails or the status
        // is not 200.
        String result = "";
        
        if (!TextUtils.isEmpty(url))
        {
            if (isNetActive(context))
            {
            	// A new client is created for each call and closed in the finally block, so no
            	// client is shared between calls.
            	AndroidHttpClient httpClient = getHttpClient();
            	HttpRequestBase httpRequest = null;
                try
                {
                    httpRequest =  getRequest(httpClient, context, url, params, method, false);
                    HttpResponse httpResponse = getHttpResponse(httpClient, httpRequest, method);
                    if (httpResponse != null)
                    {
                        int code = httpResponse.getStatusLine().getStatusCode();
                        // Any status other than 200, including other 2xx codes and redirects that
                        // were not followed, leaves the result empty.
                        if (code == 200)
                        {
                            result = EntityUtils.toString(httpResponse.getEntity());
                            AppLogger.i("host result = " + result);
                        }
                    }
                }
                catch (Exception e)
                {
                	AppLogger.e(e.getMessage());
                }
                finally
                {
                	// Aborting releases the connection if the body was not fully consumed; a
                	// request already aborted in getHttpResponse is skipped.
                	if (httpRequest != null && !httpRequest.isAborted())
                	{
                		httpRequest.abort();
					}
                	httpClient.close();
                }
            }
        }
        return result;
    }
    
    /**
     * 获取返回String
     * @throws Exception 
     */
    public static String getGzipResponseStr(Context context, String url, HashMap<String, String> params, String method) throws Exception
    {
        String result = "";
        
        if (!TextUtils.isEmpty(url))
        {
            if (isNetActive(context))
            {
            	AndroidHttpClient httpClient = getHttpClient();
            	HttpRequestBase httpRequest = null;
                try
                {
                    // Same flow as getResponseStr except the POST form body is gzip-compressed;
                    // GET requests are built the same way in both.
                    httpRequest =  getRequest(httpClient, context, url, params, method, true);
                    HttpResponse httpResponse = getHttpResponse(httpClient, httpRequest, method);
                    if (httpResponse != null)
                    {
                        int code = httpResponse.getStatusLine().getStatusCode();
                        if (code == 200)
                        {
                            result = EntityUtils.toString(httpResponse.getEntity());
                            AppLogger.i("host result = " + result);
                        }
                    }
                }
                catch (Exception e)
                {
                	AppLogger.e(e.getMessage());
                }
                finally
                {
                	if (httpRequest != null && !httpRequest.isAborted())
                	{
                		httpRequest.abort();
					}
                	httpClient.close();
                }
            }
        }
        return result;
    }
    
    /**
     * 获取网络流返回结果
     * 
     */
    public static InputStream getResponseStream(Context context, String url, HashMap<String, String> params, String method)
            throws Exception
    {
        // The body is read into memory before the finally block aborts the request and closes
        // the client, so the returned stream stays readable.
        InputStream is = null;
        if (!TextUtils.isEmpty(url))
        {
            if (isNetActive(context))
            {
            	AndroidHttpClient httpClient = getHttpClient();
            	HttpRequestBase httpRequest = null;
                try
                {
                    httpRequest =  getRequest(httpClient, context, url, params, method, false);
                    HttpResponse httpResponse = getHttpResponse(httpClient, httpRequest, method);

                    if (httpResponse != null)
                    {
                        int code = httpResponse.getStatusLine().getStatusCode();
                        // The entity is copied into a byte array so the returned stream no longer
                        // depends on the connection released below.
                        if (code == 200)
                        {
                            is = new ByteArrayInputStream(EntityUtils.toByteArray(httpResponse.getEntity()));
                        }
                    }
                }
                catch (Exception e)
                {
                    AppLogger.e(e.getMessage());
                }
                finally
                {
                	if (httpRequest != null && !httpRequest.isAborted())
                	{
                		httpRequest.abort();
					}
                	httpClient.close();
                }
            }
        }
        // Null unless a 200 response was read, so callers must check for null before reading.
        return is;
    }
    
    /**
     * Returns false when there is no active network at all; otherwise it reports whether the
     * active network is available.
     */
    public static boolean isNetActive(Context context)
    {
		// 判断网络是否连通
		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();
		return  activeNetwork == null ? false : activeNetwork.isAvailable();
    }
    
    /**
     * Returns null when execution throws a protocol or I/O error; the request is aborted so its
     * connection is released before the caller's finally block runs.
     */
    private static HttpResponse getHttpResponse(HttpClient httpClient, HttpRequestBase httpRequest, String method)
    {
        HttpResponse httpResponse = null;
        try
        {
			httpResponse = httpClient.execute(httpRequest);
        }
        catch (ClientProtocolException e)
        {
        	AppLogger.e(e.getMessage());
        	httpRequest.abort();
        }
        catch (IOException e)
        {
        	AppLogger.e(e.getMessage());
        	httpRequest.abort();
        }
        return httpResponse;
    }
    
    /**
     * Builds the request for the given method: POST puts the parameters in a UTF-8 form body, and
     * any other method string, including null, produces a GET with the parameters in the query
     * string.
     */
    private static HttpRequestBase getRequest(
    		HttpClient httpClient,
    		Context context,
			String url, 
			HashMap<String, String> map, 
			String method, 
			boolean isGzip)
			throws UnsupportedEncodingException, URISyntaxException
	{
		HttpRequestBase httpRequest = null;
		
		// The proxy is set on the client before any request is built, so the request runs through
		// it when it is executed.
		setProxy(context, httpClient);
		
		if (HttpConst.POST.equalsIgnoreCase(method))
		{
			HttpPost httpPost = new HttpPost();
            List<BasicNameValuePair> nameValuePair = new ArrayList<BasicNameValuePair>();
            
            // With a null map the POST body is an empty form.
            if (map != null)
            {
            	Set<String> keySet = map.keySet();
            	for (String key : keySet)
            	{
            		String value = map.get(key);
            		// Null or empty values are sent as an empty string, so a key is never dropped.
            		if (TextUtils.isEmpty(value))
            		{
            			value = "";
            		}
            		nameValuePair.add(new BasicNameValuePair(key, value));
            	}
            	AppLogger.d("post params = " + nameValuePair.toString());
			}
            HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePair, HttpConst.CHARSET);
            
            if (isGzip)
            {
            	AppLogger.d("gzip start entity length = " + httpEntity.getContentLength());
            	//gzip格式
            	try {
            		
            		// The form bytes are compressed by AndroidHttpClient; if reading them throws
            		// IOException, the uncompressed form entity is kept.
            		httpEntity = AndroidHttpClient.getCompressedEntity(ZalsalinTools.inputStreamTobyte(httpEntity.getContent()), null);
			} catch (IOException e) {
				e.printStackTrace();
			}
            	AppLogger.d("gzip end entity length = " + httpEntity.getContentLength());
			}
            
			// An invalid URL throws URISyntaxException here, which the fetch methods catch and
			// log.
			httpPost.setURI(new URI(url));
			httpPost.setEntity(httpEntity);
			httpPost.setHeader("Charset", HttpConst.CHARSET);
			httpRequest = httpPost;
		}
		else
		{
			// GET param values are URL-encoded by getHost.
			String newURL = getHost(url, map);
			
			HttpGet httpGet = new HttpGet(newURL);
			httpGet.setHeader("Charset", HttpConst.CHARSET);
			httpRequest = httpGet;
		}
        
		return httpRequest;
	}
    
    /**
     * Callers own the returned client and must close it, as each fetch method does in its finally
     * block.
     */
    public static AndroidHttpClient getHttpClient()
    {
    	return AndroidHttpClient.newInstance("iSEAL");
    }
    
	/**
	 * Applies a proxy only on a mobile connection whose extra info contains "wap" and is not
	 * exactly "3gwap". For example, "ctwap" (compared case-insensitively) selects CTWAP_PROXY, any
	 * other matching value selects WAP_PROXY, and Wi-Fi or values without "wap" leave the client
	 * without a proxy.
	 */
	private static void setProxy(Context context, HttpClient httpClient)
	{
		if (isNetActive(context))
		{
			ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();
			
			if (activeNetwork != null)
			{
				int type = activeNetwork.getType();
				if (type ==  ConnectivityManager.TYPE_MOBILE)
				{
					
					String extraInfo = activeNetwork.getExtraInfo();
					if (extraInfo != null && extraInfo.contains(HttpConst.WAP) && !"3gwap".equals(extraInfo))
					{
						HttpHost proxy = new HttpHost(HttpConst.WAP_PROXY, HttpConst.PROXY_PORT);
						if (HttpConst.CTWAP.equalsIgnoreCase(extraInfo))
						{
							proxy = new HttpHost(HttpConst.CTWAP_PROXY, HttpConst.PROXY_PORT);
						}
						httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					}
				}
			}
		}
	}
	
	/**
	 * Version is empty if the package lookup fails. Network is empty with no active network,
	 * "wifi" for Wi-Fi, and otherwise type name plus extra info, for example "MOBILE_null" when
	 * the extra info is null.
	 */
	public static HashMap<String, String> getUA(Context context)
	{
		String ver = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ver = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();
		String network = "";
		if (activeNetwork != null)
		{
			String typeName = activeNetwork.getTypeName();
			if ("wifi".equalsIgnoreCase(typeName)) {
				network = "wifi";
			}else {
				network = activeNetwork.getTypeName()+"_"+activeNetwork.getExtraInfo();
			}
		}
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("os", "andr_" + Build.VERSION.RELEASE);
		map.put("brand", Build.BRAND);
		map.put("ver", ver);
		map.put("network", network);
		return map;
	}
	
	/**
	 * Appends the encoded parameters to the URL. For {k=v}: "a" becomes "a?k=v", "a?" becomes
	 * "a?k=v", and "a?x=1" becomes "a?x=1&k=v". With a null or empty map, "a" becomes "a?" and
	 * "a?x=1" becomes "a?x=1&". The URL must not be null.
	 */
	public static String getHost(String url, HashMap<String, String> map)
	{
		if (url.contains("?"))
		{
			if (url.endsWith("?"))
			{
				url+=handlerURLParams(map);
			}
			else
			{
				url += "&" + handlerURLParams(map);
			}
		}
		else
		{
			url +=  "?" + handlerURLParams(map);
		}
		return url;
	}
	
	private static String handlerURLParams(HashMap<String, String> hashMap)
	{
		if (hashMap == null || hashMap.size() == 0) {
			return "";
		}else {
			StringBuilder params = new StringBuilder();
			Set<Map.Entry<String,String>> set = hashMap.entrySet();
			Iterator<Map.Entry<String, String>> iterator = set.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String,String> entry = iterator.next();
				String value = entry.getValue();
				// Only values are encoded with Uri.encode; keys are appended unchanged, and the
				// pair order follows HashMap iteration, so it is not fixed.
				value = TextUtils.isEmpty(value) ? "" : Uri.encode(value);
				params.append(entry.getKey()+"="+value+"&");
			}
			// Removes the trailing "&" left after the last pair.
			if (params.length()>0) {
				params.deleteCharAt(params.length()-1);
			}
			return params.toString();
		}
	}

}
