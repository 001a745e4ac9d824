/*
 * Collects app, device, network and locale facts into one JSON header for each upload. A single
 * instance keeps the Context from the first getInstance call, plus the PackageInfo and
 * TelephonyManager fetched when it is built. getHeader calls every getter in turn, and each getter
 * stores its result in the matching field. Most re-read their source on every call, while appkey,
 * channel, sdk_type, req_time and ip are read once and then kept once non-empty. Missing values
 * are mostly turned into empty strings.
 */
package com.zalsalin.statistics.dao;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zalsalin.common.AppLogger;
import com.zalsalin.common.ZalsalinTools;
import com.zalsalin.common.net.NetworkTypeUtility;
import com.zalsalin.statistics.ZalsalinConst;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class HeaderData {
	// os：系统类型
	private String os;
	// access_subtype：联网类型(wifi或WAP)，可选
	private String access_subtype;
	// package_name：包名
	private String package_name;
	// appkey
	private String appkey;
	// cpu：cpu版本
	private String cpu;
	// sdk_version：sdk版本
	private String sdk_version;
	// app_version：应用版本
	private String app_version;
	// device_id：用户标识sn
	private String device_id;
	// resolution：屏幕分辨率
	private String resolution;
	// access：接入方式：2G,3G,4G or wifi
	private String access;
	// country：国家
	private String country;
	// version_code：app版本号
	private String version_code;
	// os_version：系统版本
	private String os_version;
	// imsi：手机imsi号
	private String imsi;
	// device_model：设备型号
	private String device_model;
	// timezone：时区
	private String timezone;
	// mc：MAC地址
	private String mc;
	// sdk_type：sdk平台
	private String sdk_type;
	// req_time：请求上传间隔
	private String req_time;
	// carrier：sim卡运营商类型
	private String carrier;
	// language：语言
	private String language;
	// channel：渠道号
	private String channel;
	// ip：ip，服务器为此字段赋值
	private String ip;
	// lon：最新经度
	private String lon;
	// lat：最新纬度
	private String lat;
	// date：请求日期
	private String date;
	// time：请求时间
	private String time;
	// brand： 品牌
	private String brand;
	// userid: 登陆的用户id
	private String userid;
	
	private Context ctx;
	private PackageInfo info;
	
	private static HeaderData instance = null;
	
	private TelephonyManager tm;
	
	private HeaderData(Context _ctx) {
		this.ctx = _ctx;
		try {
			info = _ctx.getPackageManager().getPackageInfo(_ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			AppLogger.e(e.getMessage());
		}
		tm = (TelephonyManager) _ctx.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * @描述： 单例模式获得实例
	 * @param _ctx
	 * @return
	 */
	public static HeaderData getInstance(Context _ctx) {
		// Only the first call's Context is stored; Contexts passed in later calls are ignored.
		if (instance == null) {
			instance = new HeaderData(_ctx);
		}
		return instance;
	}
	
	public JSONObject getHeader() {
		JSONObject jsonHeader = new JSONObject();
		// One try covers every put, so the first getter that throws ends the header: keys put
		// before it remain and all later keys are missing.
		try {
			jsonHeader.put("os", getOs());
			jsonHeader.put("access_subtype", getAccess_subtype());
			jsonHeader.put("package_name", getPackage_name());
			jsonHeader.put("cpu", getCpu());
			jsonHeader.put("appkey", getAppkey());
			jsonHeader.put("sdk_version", getSdk_version());
			jsonHeader.put("app_version", getApp_version());
			jsonHeader.put("device_id", getDevice_id());
			jsonHeader.put("resolution", getResolution());
			jsonHeader.put("access", getAccess());
			jsonHeader.put("country", getCountry());
			jsonHeader.put("version_code", getVersion_code());
			jsonHeader.put("os_version", getOs_version());
			jsonHeader.put("imsi", getImsi());
			jsonHeader.put("device_model", getDevice_model());
			jsonHeader.put("timezone", getTimezone());
			jsonHeader.put("sdk_type", getSdk_type());
			jsonHeader.put("mc", getMc());
			jsonHeader.put("req_time", getReq_time());
			jsonHeader.put("carrier", getCarrier());
			jsonHeader.put("language", getLanguage());
			jsonHeader.put("channel", getChannel());
			jsonHeader.put("ip", getIp());
			jsonHeader.put("lon", getLon());
			jsonHeader.put("lat", getLat());
			jsonHeader.put("date", getDate());
			jsonHeader.put("time", getTime());
			jsonHeader.put("brand", getBrand());
			jsonHeader.put("userid", getUserid());
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		return jsonHeader;
	}
	
	public String getOs() {
		os = "android";
		return os;
	}
	
	public String getAccess_subtype() {
		access_subtype = NetworkTypeUtility.getNetworkName(tm, ctx);
		return access_subtype;
	}
	
	public String getPackage_name() {
		package_name = info.packageName;
		return package_name;
	}
	
	public String getCpu() {
		cpu = android.os.Build.CPU_ABI;
		// A null ABI, or the literal text "null", becomes empty.
		if (cpu == null || "null".equals(cpu)) {
			cpu = "";
		}
		return cpu;
	}
	
	public String getAppkey() {
		// The meta-data is read only while appkey is empty, so a successful read is cached and a
		// failed one is retried on the next call. setAppkey can set the value directly.
		if (TextUtils.isEmpty(appkey)) {
			try {
				// String.valueOf turns a missing key into the text "null", which the check below
				// treats as missing.
				appkey = String.valueOf(ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA).metaData
					.get("ZALSALIN_APPKEY"));
			} catch (Exception e) {
				AppLogger.e(e.getMessage());
			}
			if (appkey == null || "null".equals(appkey)) {
				appkey = "";
			}
		}
		return appkey;
	}
	
	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}
	
	public String getSdk_version() {
		sdk_version = ZalsalinConst.SDK_VERSION;
		return sdk_version;
	}
	
	public String getApp_version() {
		app_version = info.versionName;
		return app_version;
	}
	
	public String getDevice_id() {
		try {
			// Throws without the phone-state permission (for any app on Android 10 and later).
			device_id = tm.getDeviceId();
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		// If the call throws, device_id keeps its value from an earlier call, which is null on
		// first use and so becomes empty. getImsi and getMc handle failure the same way.
		if (device_id == null) {
			device_id = "";
		}
		return device_id;
	}
	
	public String getResolution() {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// Width and height in pixels are joined by "*", so a 1080 by 1920 display gives
		// "1080*1920".
		resolution = dm.widthPixels + "*" + dm.heightPixels;
		return resolution;
	}
	
	public String getAccess() {
		access = NetworkTypeUtility.getNetworkClass(tm, ctx);
		return access;
	}
	
	public String getCountry() {
		country = tm.getNetworkCountryIso();
		if (country == null) {
			country = "";
		}
		return country;
	}
	
	public String getVersion_code() {
		// versionCode is an int; appending it to an empty string turns, for example, 42 into "42".
		version_code = info.versionCode + "";
		return version_code;
	}
	
	public String getOs_version() {
		os_version = android.os.Build.VERSION.RELEASE;// "android系统版本号";
		if (os_version == null) {
			os_version = "";
		}
		return os_version;
	}
	
	public String getImsi() {
		try {
			imsi = tm.getSubscriberId();// "手机imsi号";
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		if (imsi == null) {
			imsi = "";
		}
		return imsi;
	}
	
	public String getDevice_model() {
		device_model = android.os.Build.MODEL;// "设备型号";
		if (device_model == null) {
			device_model = "";
		}
		return device_model;
	}
	
	public String getTimezone() {
		try {
			Calendar cal = Calendar.getInstance();
			timezone = cal.getTimeZone().getID();
		} catch (Exception e) {
		}
		
		// Failures above are ignored without logging, so timezone keeps any earlier value, or
		// becomes empty on first use.
		if (timezone == null) {
			timezone = "";
		}
		return timezone;
	}
	
	public String getSdk_type() {
		// sdk_type falls back to "android" when the meta-data key is missing or reads as "null".
		// If getApplicationInfo throws, or the meta-data bundle is null, nothing is set: the field
		// is returned as it was, null on first use, and the lookup is retried on the next call.
		if (TextUtils.isEmpty(sdk_type)) {
			try {
				ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(
						ctx.getPackageName(), PackageManager.GET_META_DATA);
				String sdkType = String.valueOf(appInfo.metaData.get("ZALSALIN_SDK_TYPE"));
				if (!TextUtils.isEmpty(sdkType) && !("null".equals(sdkType))) {
					sdk_type = sdkType;
				} else {
					sdk_type = "android";
				}
			} catch (Exception e) {
				AppLogger.e(e.getMessage());
			}
		}
		return sdk_type;
	}
	
	public String getMc() {
		try {
			WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo winfo = wifi.getConnectionInfo();
			mc = winfo.getMacAddress();
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		
		if (mc == null) {
			mc = "";
		}
		return mc;
	}
	
	public String getReq_time() {
		// The interval is read from SettingUtility only while the field is empty. setReq_time
		// updates both the field and the stored setting, so a new instance reads the latest value
		// back.
		if (TextUtils.isEmpty(req_time)) {
			req_time = SettingUtility.getReportTimeIntv(ctx); // 读取缓存的上传间隔
		}
		return req_time;
	}
	
	public void setReq_time(String _req_time) {
		req_time = _req_time;
		SettingUtility.setReportTimeIntv(ctx, _req_time);
	}
	
	public String getCarrier() {
		carrier = tm.getNetworkOperatorName();// "sim卡运营商类型";
		if (carrier == null) {
			carrier = "";
		}
		return carrier;
	}
	
	public String getLanguage() {
		language = Locale.getDefault().getLanguage();
		if (language == null) {
			language = "";
		}
		return language; // 获得语言
	}
	
	public String getChannel() {
		// getString gives null for a missing key or a non-string value; that null becomes empty,
		// and the lookup is retried on the next call.
		if (TextUtils.isEmpty(channel)) {
			try {
				channel = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("ZALSALIN_CHANNEL");
			} catch (Exception e) {
				AppLogger.e(e.getMessage());
			}
			if (channel == null) {
				channel = "";
			}
		}
		return channel;
	}
	
	public void setChannel(String channel) {
		this.channel = channel;
	}
	
	public String getIp() {
		// This class has no setter for ip, so after the first call every header carries this same
		// fixed text.
		if (TextUtils.isEmpty(ip)) {
			ip = "##ip$$";
		}
		return ip;
	}
	
	public String getLon() {
		// lon and lat come from SettingUtility on every call, so they reflect whatever was last
		// stored there.
		lon = SettingUtility.getLon(ctx);
		return lon;
	}
	
	public String getLat() {
		lat = SettingUtility.getLat(ctx);
		return lat;
	}
	
	public String getDate() {
		// date and time are taken fresh for each header, not cached.
		date = ZalsalinTools.getDate(ctx);
		return date;
	}
	
	public String getTime() {
		time = ZalsalinTools.getTime(ctx);
		return time;
	}
	
	/**
	 * @return the 品牌
	 */
	public String getBrand() {
		brand = android.os.Build.MANUFACTURER;
		if (brand == null) {
			brand = "";
		}
		return brand;
	}

	
	/**
	 * 登陆用户id，未取到时返回空串
	 */
	private String getUserid() {
		// Private, so only getHeader reads it; the stored user id is re-read on each call, with
		// null turned into an empty string.
		userid = SettingUtility.getLoginUserid(ctx);
		if (userid==null) {
			userid = "";
		}
		return userid;
	}
	
}
