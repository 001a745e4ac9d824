package com.zalsalin.statistics;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalsalin.common.AppLogger;
import com.zalsalin.common.ZalsalinTools;
import com.zalsalin.common.UncatchExceptionHandler;
import com.zalsalin.statistics.bean.FeedbackBean;
import com.zalsalin.statistics.dao.SettingUtility;
import com.zalsalin.statistics.database.table.FeedbackTable;
import com.zalsalin.statistics.policy.PolicyManage;
import com.zalsalin.statistics.session.SessionManage;
import com.zalsalin.uninstall.UninstallObserver;

import java.util.HashMap;

public class ZalsalinClickAgent {

	private static SessionManage sessionManage = SessionManage.getInstance();
	private static StatisService service = StatisService.getInstance();
	
	/**
	 * 在Activity的onResume()方法中调用
	 * @param context 上下文
	 */
	public static void onResume(Context context){
		sessionManage.onActivityResume(context);
	}
	
	public static void onResume(Context context, String appkey, String channel){
		sessionManage.onActivityResume(context, appkey, channel);
	}
	
	/**
	 * 在Activity的onPause()方法中调用
	 * @param context 上下文
	 */
	public static void onPause(Context context){
		sessionManage.onActivityPause(context);
	}
	
	public static void onStop(Context context){
		sessionManage.onActivityStop(context);
	}
	
	
	/**
	 * 开启调试模式
	 * @param enabled
	 */
	public static void setDebugMode(boolean enabled){
		ZalsalinConfig.DEBUG_MODE = enabled;
	}
	
	/**
	 * 事件触发行为统计
	 * @param context
	 * @param eventId 事件Id
	 */
	public static void onEvent(Context context, String eventId){
		service.onEvent(context, eventId);
	}
	
	/**
	 * 事件触发行为统计
	 * @param context
	 * @param eventId 事件ID
	 * @param acc 事件发生次数
	 */
	public static void onEvent(Context context, String eventId, int acc){
		service.onEvent(context, eventId, acc);
	}
	
	/**
	 * 事件触发行为统计
	 * @param context
	 * @param eventId 事件Id
	 * @param label 事件备注
	 */
	public static void onEvent(Context context, String eventId, String label){
		service.onEvent(context, eventId, label);
	}
	
	public static void onEvent(Context context, String eventId, String label, int acc){
		service.onEvent(context, eventId, label, acc);
	}
	
	/**
	 * 时长统计(毫秒)
	 * @param context
	 * @param eventId 事件ID
	 * @param duration 时长(毫秒)
	 */
	public static void onEventDuration(Context context, String eventId, long duration){
		service.onEventDuration(context, eventId, duration);
	}
	
	public static void onEventDuration(Context context, String eventId, String label, long duration){
		service.onEventDuration(context, eventId, label, duration);
	}
	
	/**
	 * 时长统计(毫秒)
	 * @param context
	 * @param eventId 事件ID
	 * 程序手工计算
	 */
	public static void onEventBegin(Context context, String eventId){
		service.onEventBegin(context, eventId);
	}
	
	public static void onEventEnd(Context context, String eventId){
		service.onEventEnd(context, eventId);
	}
	
	/**
	 * 事件触发多次及持续时间分布
	 * @param context
	 * @param id 事件ID
	 * @param label 事件备注
	 */
	public static void onEventBegin(Context context, String id, String label){
		service.onEventBegin(context, id, label);
	}
	
	public static void onEventEnd(Context context, String id, String label){
		service.onEventEnd(context, id, label);
	}
	
	/**
	 * 事件发生场景行为统计(时间戳)
	 * @param context
	 * @param id 事件Id
	 * @param map 场景变量
	 */
	public static void onEvent(Context context, String id, HashMap<String, String> map){
		service.onEvent(context, id, map);
	}
	
	/**
	 * 场景发生时长分布(毫秒)
	 * @param context
	 * @param id 事件ID
	 * @param map 场景变量
	 * @param duration 时长(毫秒)
	 */
	public static void onEventDuration(Context context, String id, HashMap<String, String> map, long duration){
		service.onEventDuration(context, id, map, duration);
	}
	
	/**
	 * 事件发生场景时长分布
	 * @param context
	 * @param id 事件ID
	 * 程序手工计算
	 */
	public static void onKVEventBegin(Context context, String id){
		service.onKVEventBegin(context, id);
	}
	
	/**
	 * 事件发生场景时长分布
	 * @param context
	 * @param id 事件ID
	 * @param map 场景变量
	 */
	public static void onKVEventEnd(Context context, String id, HashMap<String,String> map){
		service.onKVEventEnd(context, id, map);
	}
	
	/**
	 * 错误报告
	 * @param context
	 * @param error
	 */
	public static void reportError(Context context, String error){
		service.reportError(context, error);
	}
	
	public static void reportError(Context context, Throwable e){
		service.reportError(context,AppLogger.getThrowableStr(e));
	}
	
	/**
	 * 开启自定义异常捕捉机制
	 */
	public static void onError(Context context) {
		UncatchExceptionHandler.getInstance().init(context);
	}
	
	/**
	 * 用于需要结束应用时调用
	 * @param context
	 */
	public static void onKillProcess(Context context) {
		// Marks the session suspended, then waits 200 ms so that work can finish before the
		// process is killed.
		SessionManage.getInstance().setSessionSuspended(context);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			AppLogger.e(e.getMessage());
		}
	}
	
	/**
	 * 立即发送统计数据
	 * @param context
	 */
	public static void flush(Context context){
		// Report policy 4 is what triggers an immediate upload here.
		PolicyManage.checkPolicyReport(context, 4);
	}
	
	private static void setEnableEventBuffer(boolean enabled){  }
	
	/**
	 * 获取SDKID
	 * @param context
	 * @return
	 */
	public static String getSDKId(Context context){
		// getDeviceId throws without the phone-state permission; ANDROID_ID is used then.
		TelephonyManager tm = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE)); 
		String device_id = null;
		try {
			device_id = tm.getDeviceId(); 
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		// Device ids that are empty, shorter than 5 characters or contain "00000" are treated as
		// unusable, and ANDROID_ID is used instead.
		if(TextUtils.isEmpty(device_id) || device_id.contains("00000") || device_id.length()<5){
			device_id   =  Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); 
		}
		//如果都拿不到设备id，直接初始化为 000000000000000
		if(TextUtils.isEmpty(device_id)){
			// Fallback of fifteen zeros so the result is never empty; every device that reaches it
			// shares the same id.
			device_id = "000000000000000";
		}
		return device_id;
	}
	
	
	/**
	 * 设置用户ID
	 * @param context 上下文
	 * @param userid 用户id
	 */
	public static void setUserid(Context context, String userid){
		SettingUtility.setLoginUserid(context, userid);
	}
	
	/**
	 * 提交用户反馈信息
	 * @param context
	 * @param bean FeedbackBean
	 */
	public static void feedback(Context context, FeedbackBean bean){
		// A null bean is only logged; nothing is stored or sent.
		if(bean == null){
			AppLogger.e("feedback bean is null...");
			return;
		}
		
		FeedbackTable table = new FeedbackTable();
		table.setUser_id(bean.getUser_id());
		table.setUser_name(bean.getUser_name());
		table.setType(bean.getType());
		table.setContent(bean.getContent());
		table.setQq(bean.getQq());
		table.setEmail(bean.getEmail());
		table.setPhone(bean.getPhone());
		table.setOther(bean.getOther());
		// Date and time come from the device when the feedback is submitted, not from the bean.
		table.setDate(ZalsalinTools.getDate(context));
		table.setTime(ZalsalinTools.getTime(context));
		
		service.feedback(context, table);
	}
	
	/**
	 * 开启应用卸载监听
	 */
	public static void startUninstallObserver(Context context) {
		UninstallObserver.startWork(context);
	}
	
	/**
	 * 开启应用卸载监听
	 * @param feedbackUrl，自定义的反馈网页链接
	 */
	public static void startUninstallObserver(Context context, String feedbackUrl) {
		UninstallObserver.startWork(context, feedbackUrl);
	}

}
