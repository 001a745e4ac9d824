/*
 * Demo screen that drives ZalsalinClickAgent by hand. onCreate binds two buttons and a text field,
 * turns on the agent's debug mode, records a creation event and starts UninstallObserver. The
 * first button records an event with one attribute and opens AActivity. The second button sends
 * the typed text as feedback. Each lifecycle callback forwards to the agent and logs how long that
 * call took. The private helpers exercise event overloads, gzip of a form body, a POST through
 * HttpClientUtility and logging of device and app details.
 */
package com.zalsalin.statistics.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalsalin.common.AppLogger;
import com.zalsalin.common.ZalsalinTools;
import com.zalsalin.common.net.HttpClientUtility;
import com.zalsalin.looklook.R;
import com.zalsalin.statistics.ZalsalinClickAgent;
import com.zalsalin.statistics.bean.FeedbackBean;
import com.zalsalin.uninstall.UninstallObserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Demo screen for ZalsalinClickAgent covering events, feedback and lifecycle reporting. onCreate
 * never calls the private test methods below.
 */
public class MainActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Click handling for this button records "tagMainBtn" and then opens AActivity.
	 */
	private Button btn1;
	private Button btn2;
	
	/**
	 * Text source for feedback, read only when the second button is clicked.
	 */
	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accept_send_comment_item);
		btn1 = (Button)findViewById(R.dimen.padding_small);
		btn1.setOnClickListener(this);
		
		btn2 = (Button)findViewById(R.dimen.padding_medium);
		btn2.setOnClickListener(this);
		
		editText = (EditText)findViewById(R.dimen.padding_large);
		
		// Set before the onEvent call below, so the creation event is already recorded with debug
		// mode on.
		ZalsalinClickAgent.setDebugMode(true);
		ZalsalinClickAgent.onEvent(this, "tagOncreate");
		// Runs on every onCreate, so a recreated activity, for example after a rotation, calls
		// startWork again.
		UninstallObserver.startWork(this);
	}


	@Override
	public void onClick(View v) {
		// The ids tested here are the same R.dimen values passed to findViewById in onCreate, so
		// the cases and the lookups must change together.
		switch (v.getId()) {
		case R.dimen.padding_small:
			// The event is recorded before AActivity starts, so it is logged against this screen.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("keys", "value1");
			ZalsalinClickAgent.onEvent(this, "tagMainBtn", map);
			Intent intent = new Intent(this, AActivity.class);
			startActivity(intent);
			break;
		case R.dimen.padding_medium:
			// Trimming makes whitespace-only input empty: "  hi " becomes "hi", while "   "
			// becomes "" and sends no feedback.
			String content = editText.getEditableText().toString().trim();
			if(!TextUtils.isEmpty(content)) {
				FeedbackBean feedback = new FeedbackBean();
				feedback.setContent(content);
				ZalsalinClickAgent.feedback(this, feedback);
			}
			break;
			
		default:
			break;
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// super runs first; the timing wraps only the agent call, in wall-clock milliseconds on
		// the main thread. For example, start 1000 and end 1012 logs 12.
		long start = System.currentTimeMillis();
		ZalsalinClickAgent.onResume(this);
		long end = System.currentTimeMillis();
		AppLogger.d("actv onresume = " + (end-start));
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Same measurement as in onResume, taken for the agent's pause handling.
		long start = System.currentTimeMillis();
		ZalsalinClickAgent.onPause(this);
		long end = System.currentTimeMillis();
		AppLogger.d("actv onPause = " + (end-start));
	}


	@Override
	protected void onStop() {
		super.onStop();
		long start = System.currentTimeMillis();
		ZalsalinClickAgent.onStop(this);
		long end = System.currentTimeMillis();
		AppLogger.d("actv onStop = " + (end-start));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Passes every key straight to the default handling; this activity handles no keys itself.
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Does the POST on a new thread, off the main thread; any exception is printed and swallowed,
	 * so a failure shows only in the log.
	 */
	private void testNetGzip() {
		new Thread() {
			@Override
			public void run() {
				// Long runs of one letter mixed with non-ASCII characters give a payload that
				// compresses well and needs multi-byte encoding.
				String sample = "sssssss\u4e2d\u56fd\u827e\u65af\u9edb\u62c9\u9759\u5b89\u5bfa\u7126\u70b9\u79d1\u6280ssss\u8def\u53ef\u89c1\u963f\u6563\u4e95\u5927\u5f00\u6740\u6212\u675c\u62c9\u514b\u7684ssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssss\u79d1\u6280has\u7ecf\u6d4e\u5708\u4e09\u7532\u80fa\u662fsssssssssssssssssssssssssssss";
				try{
					String path = "http://192.168.2.43:8080/logria/logserver/upload.do?";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("key1sss", "values111");
					params.put("key2sss", sample);
					String result = HttpClientUtility.getResponseStr(MainActivity.this, path, params, "POST");
					AppLogger.d("result = " + result);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Covers each onEvent, duration and begin/end overload once. It runs on the caller's thread,
	 * so the two 100 ms sleeps block for about 200 ms. Each End repeats the tag, and the label
	 * where given, of its Begin.
	 */
	private void testEvent() {
		
		ZalsalinClickAgent.onEvent(this, "tagb", 10);
		ZalsalinClickAgent.onEvent(this, "tagc", "labelc");
		ZalsalinClickAgent.onEvent(this, "tagd", "labeld", 10);
		
		ZalsalinClickAgent.onEventDuration(this, "tage", 10L);
		ZalsalinClickAgent.onEventDuration(this, "tagf", "labelf", 10L);
		
		ZalsalinClickAgent.onEventBegin(this, "tagg");
		try {Thread.sleep(100);} catch (Exception e) {}
		ZalsalinClickAgent.onEventEnd(this, "tagg");
		
		ZalsalinClickAgent.onEventBegin(this, "tagh", "labelh");
		try {Thread.sleep(100);} catch (Exception e) {}
		ZalsalinClickAgent.onEventEnd(this, "tagh", "labelh");
	}
	
	/**
	 * Form-encodes the sample, gzips the bytes, logs both sizes, then decompresses the result to
	 * show the round trip gives back the form text.
	 */
	private void testGzip() {
		byte[] formBytes = null;
		String sample = "sssssss\u4e2d\u56fd\u827e\u65af\u9edb\u62c9\u9759\u5b89\u5bfa\u7126\u70b9\u79d1\u6280ssss\u8def\u53ef\u89c1\u963f\u6563\u4e95\u5927\u5f00\u6740\u6212\u675c\u62c9\u514b\u7684ssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssss\u79d1\u6280has\u7ecf\u6d4e\u5708\u4e09\u7532\u80fa\u662fsssssssssssssssssssssssssssss";
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("k", sample));
		
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			
			formBytes = EntityUtils.toByteArray(entity);
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Measures the raw sample in the platform default charset, not the form-encoded bytes that
		// are compressed below, so the two logged lengths are not the same input.
		AppLogger.i("src length = " + sample.getBytes().length);
		
		ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
		OutputStream zipper;
		try {
			zipper = new GZIPOutputStream(gzipped);
			zipper.write(formBytes);
			// close() writes the gzip trailer, so gzipped is complete only after this call.
			zipper.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		AppLogger.i("gzip length = " + gzipped.toByteArray().length);
		
		ByteArrayEntity byteEntity = new ByteArrayEntity(gzipped.toByteArray());
		byteEntity.setContentEncoding("gzip");
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(gzipped.toByteArray());
			GZIPInputStream gzipInputStream = new GZIPInputStream(in);
			// Reads the decompressed stream to the end; the logged text is the encoded form "k="
			// followed by the percent-encoded sample.
			byte[] unzipped = ZalsalinTools.inputStreamTobyte(gzipInputStream);
			gzipInputStream.close();
			AppLogger.i(new String(unzipped));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Logs one device, locale, app or network detail per line. Wi-Fi uses this activity's system
	 * service; the other lookups use the context argument.
	 */
	private void printHeader(Activity context) {
		
		//获得mac地址
		WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo winfo = wifi.getConnectionInfo();
		AppLogger.i("mac = " + winfo.getMacAddress());
		
		//时区
		TimeZone zone = Calendar.getInstance().getTimeZone();
		AppLogger.i(zone.getID());
		
		//语言
		String language = Locale.getDefault().getLanguage();
		AppLogger.i("language = " + language);
		
		String ver = "";
		String packageName = "";
		String versionCode = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ver = info.versionName;
			packageName = info.packageName;
			// The int is turned into a String by concatenation; if the package lookup fails, all
			// three values stay empty strings.
			versionCode = info.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		AppLogger.i("ver = " + ver);
		AppLogger.i("packageName = " + packageName);
		AppLogger.i("versionCode = " + versionCode);
		//分辨率
		DisplayMetrics dm = new DisplayMetrics();
		// Logged as width*height in pixels, for example 1080*1920.
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		AppLogger.i(dm.widthPixels + "*" + dm.heightPixels);
		
		//网络类型
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// "unknown" when there is no active network, "wifi" when the type name matches ignoring
		// case, otherwise type and extra info joined: "MOBILE" with extra "internet" gives
		// "MOBILE_internet", and a null extra prints as "null".
		String network = "unknown";
		if (networkInfo != null) {
			String type = networkInfo.getTypeName();
			if("wifi".equalsIgnoreCase(type)) {
				network = "wifi";
			}else {
				network = networkInfo.getTypeName() + "_" + networkInfo.getExtraInfo();
			}
		}
		
		AppLogger.i("access=" + network);
		
		TelephonyManager tm = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		// Each telephony value is logged as returned, so an unavailable value prints as "null".
		AppLogger.i("getDeviceId:" + tm.getDeviceId());
		AppLogger.i("getNetworkCountryIso:" + tm.getNetworkCountryIso());
		AppLogger.i("getNetworkOperator:" + tm.getNetworkOperator());
		AppLogger.i("getNetworkOperatorName:" + tm.getNetworkOperatorName());
		AppLogger.i("getNetworkType:" + tm.getNetworkType());
		AppLogger.i("getSimCountryIso:" + tm.getSimCountryIso());
		AppLogger.i("getSimOperator:" + tm.getSimOperator());
		AppLogger.i("getSimOperatorName:" + tm.getSimOperatorName());
		AppLogger.i("getSimSerialNumber:" + tm.getSimSerialNumber());
		AppLogger.i("getSimState:" + tm.getSimState());
		AppLogger.i("getSubscriberId:" + tm.getSubscriberId());
		
		// These two entries are fixed strings, not values read from the device.
		AppLogger.i("os=Android");
		
		AppLogger.i("access_subtype=Android");
		
		AppLogger.i(android.os.Build.BOARD);
		AppLogger.i(android.os.Build.BRAND);
		AppLogger.i(android.os.Build.CPU_ABI);
		AppLogger.i(android.os.Build.DEVICE);
		AppLogger.i(android.os.Build.DISPLAY);
		AppLogger.i(android.os.Build.FINGERPRINT);
		AppLogger.i(android.os.Build.HOST);
		AppLogger.i(android.os.Build.ID);
		AppLogger.i(android.os.Build.MANUFACTURER);
		AppLogger.i(android.os.Build.MODEL);
		AppLogger.i(android.os.Build.PRODUCT);
		AppLogger.i(android.os.Build.TAGS);
		// TIME is a long, turned into a String by concatenation like SDK_INT below.
		AppLogger.i(android.os.Build.TIME + "");
		AppLogger.i(android.os.Build.TYPE);
		AppLogger.i(android.os.Build.USER);
		AppLogger.i(android.os.Build.VERSION.CODENAME);
		AppLogger.i(android.os.Build.VERSION.INCREMENTAL);
		AppLogger.i(android.os.Build.VERSION.RELEASE);
		AppLogger.i(android.os.Build.VERSION.SDK);
		AppLogger.i(android.os.Build.VERSION.SDK_INT + "");	
		
		
		AppLogger.i("1");
		
	}
	
	
	

}
