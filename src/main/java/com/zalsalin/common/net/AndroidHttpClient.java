package com.zalsalin.common.net;

import android.content.ContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The SDK's HTTP client: a plain client with the SDK's user agent and 20 s timeouts; one per
 * request, closed by its caller.
 */
@SuppressWarnings("deprecation")
public class AndroidHttpClient extends DefaultHttpClient {

	/**
	 * Used for both the connect timeout and the socket read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 20 * 1000;

	private AndroidHttpClient(HttpParams params) {
		super(params);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		HttpProtocolParams.setUserAgent(params, userAgent);
		return new AndroidHttpClient(params);
	}

	/**
	 * Gzips data into an entity marked Content-Encoding gzip; the resolver is not used.
	 */
	public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream zip = new GZIPOutputStream(out);
		zip.write(data);
		// Closed before toByteArray so the gzip trailer is written; without it the body cannot be
		// decoded.
		zip.close();
		AbstractHttpEntity entity = new ByteArrayEntity(out.toByteArray());
		// Only Content-Encoding is set; content type is left to the caller.
		entity.setContentEncoding("gzip");
		return entity;
	}
}
