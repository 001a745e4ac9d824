/*
 * Records app analytics through one shared instance: how long each activity stays resumed, session
 * launch and terminate records, counted or timed events, key-value events, errors and feedback.
 * Each public call validates its input, fills a table object with session id, date and time, and
 * hands it to a newly started RecordLogThread with a flag naming the record kind. After events and
 * session changes it asks PolicyManage whether a report is due. Static fields pair each resume
 * with its pause and each begin with its end, so matching calls must arrive in that order.
 */
package com.zalsalin.statistics;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zalsalin.common.AppLogger;
import com.zalsalin.common.ZalsalinTools;
import com.zalsalin.common.net.HttpClientUtility;
import com.zalsalin.statistics.dao.LocationUtility;
import com.zalsalin.statistics.dao.RecordLogThread;
import com.zalsalin.statistics.dao.SettingUtility;
import com.zalsalin.statistics.dao.net.FeedbackDao;
import com.zalsalin.statistics.database.DatabaseManager;
import com.zalsalin.statistics.database.table.ActivitiesTable;
import com.zalsalin.statistics.database.table.EkvTable;
import com.zalsalin.statistics.database.table.ErrorTable;
import com.zalsalin.statistics.database.table.EventTable;
import com.zalsalin.statistics.database.table.FeedbackTable;
import com.zalsalin.statistics.database.table.LaunchTable;
import com.zalsalin.statistics.database.table.TerminateTable;
import com.zalsalin.statistics.policy.PolicyManage;
import com.zalsalin.statistics.receiver.ConnectionChangeReceiver;
import com.zalsalin.statistics.session.SessionManage;

import java.util.ArrayList;
import java.util.HashMap;

public class StatisService implements ConnectionChangeReceiver.OnNetWorkChangeListener{
	/**
	 * Created eagerly; the private constructor makes getInstance the only way to reach it.
	 */
	private static StatisService instance = new StatisService();
	/**
	 * Start times from elapsedRealtime, keyed by event tag or KV id; both event kinds share this
	 * map, so equal strings overwrite each other's pending start.
	 */
	private static HashMap<String, Long> eventDuMaps = new HashMap<String, Long>();
	
	/**
	 * Empty means no resume is waiting for its pause; set to the class name on resume and cleared
	 * after a matching pause.
	 */
	private static String currActvName = "";
	/**
	 * Uses elapsedRealtime, so changing the wall clock does not distort measured durations.
	 */
	private static long activityStartTime = 0l;
	//监听网络变化的接收器
	private ConnectionChangeReceiver changeReceiver = new ConnectionChangeReceiver();
	//监听网络变化filter
	private IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

	private StatisService(){
	}
	
	public static StatisService getInstance(){
		return instance;
	}
	public void onActivityResume(Context ctx){
		//记录当前Activity及其开始时间，注册ConnectionChangeReceiver
		currActvName = ctx.getClass().getName();
		activityStartTime = SystemClock.elapsedRealtime();
		// The listener is attached only once, but the receiver is registered again on every resume
		// and unregistered on every pause.
		if(!changeReceiver.hasListener()){
			changeReceiver.setListener(this);
		}
		
		ctx.registerReceiver(changeReceiver, filter);
		
		// Runs after the receiver is registered, so a network change from here on can also trigger
		// a policy check.
		PolicyManage.checkPolicyOnResume(ctx);
	}
	
	/**
	 * 确保在Activity退出的时候调用该方法
	 * @param ctx
	 */
	public void onActivityPause(Context ctx){
		// Android throws if the receiver is not registered, for example after a pause with no
		// resume; the error is logged and the pause still records duration.
		try{
			ctx.unregisterReceiver(changeReceiver);
		} catch(Exception e) {
			AppLogger.e("Receiver not registered: com.zalsalin.statistics.receiver.ConnectionChangeReceiver");
		}
		
		String actvName = ctx.getClass().getName();
		//保证在前面的onResume和后面的onPause是一对的
		if(currActvName.equals(actvName)){
			// Resumed at 10000 ms and paused at 13500 ms gives a stored duration of "3500".
			long activeTime = SystemClock.elapsedRealtime() - activityStartTime;
			if(activeTime < 0) activeTime = 0;
			
			ActivitiesTable activitiesTable = new ActivitiesTable();
			activitiesTable.setActv_name(actvName);
			activitiesTable.setDuration(activeTime+"");
			activitiesTable.setSession_id(SessionManage.getInstance().getSessionValue(ctx));
			new RecordLogThread(ctx, activitiesTable, RecordLogThread.FLAG_RECORD_ACTIVITIES).start();
			
			//currActivity是当前生命周期执行的activity 
			//currActvName和activityStartTime跟随当前的生命周期变换 
			currActvName = "";
		}
	}
	
	/**
	 * Stores the session start time that onSessionSuspended later subtracts, writes a launch
	 * record, then on a separate thread closes earlier open terminate rows and inserts a
	 * placeholder for this session.
	 */
	public void onNewCreateSession(final Context ctx, final String sessionValue){
		//新的Session生成
		
		//记录Session开始的时间
		SettingUtility.setSessionStartTime(ctx, SystemClock.elapsedRealtime());
		
		//记录launch, 在数据库中记录
		LaunchTable launchTable = new LaunchTable();
		launchTable.setSession_id(sessionValue);
		launchTable.setDate(ZalsalinTools.getDate(ctx));
		launchTable.setTime(ZalsalinTools.getTime(ctx));
		new RecordLogThread(ctx, launchTable, RecordLogThread.FLAG_RECORD_LAUNCH).start();
		
		PolicyManage.checkATLaunch(ctx);
		
		new Thread(){
			public void run() {
				// Open rows left by sessions that never reached onSessionSuspended are finalised
				// before the new placeholder is written.
				ArrayList<TerminateTable> ts = DatabaseManager.getInstance(ctx).getNotOverTerminate();
				DatabaseManager.getInstance(ctx).overStateTerminate2Db(ts, ctx);
				
				//设置terminate为默认数值，并没有结束
				TerminateTable terminate = new TerminateTable();
				terminate.setSession_id(sessionValue);
				terminate.setDuration("0");
				terminate.setTime(ZalsalinTools.getTime(ctx));
				terminate.setDate(ZalsalinTools.getDate(ctx));
				terminate.setDntr("0");
				terminate.setUptr("0");
				// isover 0 marks the row as open; onSessionSuspended later updates it with the
				// real duration and isover 1.
				terminate.setIsover(0);
				new RecordLogThread(ctx, terminate, RecordLogThread.FLAG_RECORD_TERMINATE).start();
			}
		}.start();
		
		
	}
	
	/**
	 * Treated exactly like a new session, so it also writes a fresh launch and terminate
	 * placeholder.
	 */
	public void onRepeatCreateSession(final Context ctx, final String sessionValue){
		//重复生成新的Session
		onNewCreateSession(ctx, sessionValue);
	}
	
	public void onSessionSuspended(final Context ctx, final String sessionValue, String point){
		final long du;
		//一个session结束
		long startTime = SettingUtility.getSessionStartTime(ctx);
		long endTime = SystemClock.elapsedRealtime();
		// Start stored at 5000 ms and suspension at 65000 ms gives a duration of 60000; a negative
		// result is clamped to 0.
		long sessionDuration = endTime - startTime;
		if(sessionDuration < 0) sessionDuration = 0;
		
		//记录Terminate
		du = sessionDuration;
		new Thread(){
			public void run() {
				TerminateTable terminate = new TerminateTable();
				terminate.setSession_id(sessionValue);
				terminate.setDuration(du + "");
				terminate.setTime(ZalsalinTools.getTime(ctx));
				terminate.setDate(ZalsalinTools.getDate(ctx));
				long[] rtx = SettingUtility.getUidRTxBytes(ctx);
				// The first element of getUidRTxBytes goes to dntr and the second to uptr.
				terminate.setDntr(rtx[0] + "");
				terminate.setUptr(rtx[1] + "");
				terminate.setIsover(1);
				// Updates the placeholder row written by onNewCreateSession instead of inserting a
				// new one.
				DatabaseManager.getInstance(ctx).updataTerminate(terminate);
			}
		}.start();
		
		// The caller's point string is passed through unchanged to the policy check.
		PolicyManage.checkPoint(ctx, point);
	}
	
	public void onEvent(Context ctx, String tag){
		// Defaults: count 1, duration 0, no label.
		_onEvent(ctx, tag, null, 1, 0);
	}
	
	public void onEvent(Context ctx, String tag, int acc){
		_onEvent(ctx, tag, null, acc, 0);
	}
	
	public void onEvent(Context ctx, String tag, String label){
		_onEvent(ctx, tag, label, 1, 0);
	}
	
	public void onEvent(Context ctx, String tag, String label, int acc){
		_onEvent(ctx, tag, label, acc, 0);
	}
	
	public void onEventDuration(Context ctx, String tag, long millis){
		// Zero is accepted; only negative durations are rejected before reaching _onEvent.
		if(millis < 0){
			AppLogger.e("duration is not valid in onEventDuration");
			return;
		}
		_onEvent(ctx, tag, null, 1, millis);
	}
	
	public void onEventDuration(Context ctx, String tag, String label, long millis){
		if(millis < 0){
			AppLogger.e("duration is not valid in onEventDuration");
			return;
		}
		_onEvent(ctx, tag, label, 1, millis);
	}
	
	public void onEventBegin(Context ctx, String tag){
		if(TextUtils.isEmpty(tag)){
			AppLogger.e("invalid params in onEventBegin");
			return;
		}
		long eventStartTime = SystemClock.elapsedRealtime();
		// A second begin with the same tag replaces the first start time.
		eventDuMaps.put(tag, eventStartTime);
	}
	
	public void onEventEnd(Context ctx, String tag){
		// Removing the entry allows one end per begin; an end with no pending begin logs and
		// records nothing.
		Long startTime = eventDuMaps.remove(tag);
		if(startTime == null){
			AppLogger.e("invalid params du in onEventEnd");
			return;
		}
		long eventTime = SystemClock.elapsedRealtime() - startTime;
		if(eventTime < 0) eventTime = 0;
		
		_onEvent(ctx, tag, null, 1, eventTime);
	}
	
	/**
	 * The label is ignored here, so begin(tag, label) and begin(tag) share the same pending entry.
	 */
	public void onEventBegin(Context ctx, String tag, String label){
		if(TextUtils.isEmpty(tag)){
			AppLogger.e("invalid params in onEventBegin");
			return;
		}
		long eventStartTime = SystemClock.elapsedRealtime();
		eventDuMaps.put(tag, eventStartTime);
	}
	
	public void onEventEnd(Context ctx, String tag, String label){
		Long startTime = eventDuMaps.remove(tag);
		if(startTime == null){
			AppLogger.e("invalid params du in onEventEnd");
			return;
		}
		long eventTime = SystemClock.elapsedRealtime() - startTime;
		if(eventTime < 0) eventTime = 0;
		
		_onEvent(ctx, tag, label, 1, eventTime);
	}
	
	/**
	 * Every plain event path ends here; an empty tag is rejected even for timed events whose start
	 * was already removed.
	 */
	private void _onEvent(Context ctx,  String tag, String label, int acc, long millis){
		if(TextUtils.isEmpty(tag)){
			AppLogger.e("invalid params in onEvent");
			return;
		}
		
		EventTable event = new EventTable();
		event.setAcc(acc + "");
		event.setDate(ZalsalinTools.getDate(ctx));
		event.setTime(ZalsalinTools.getTime(ctx));
		event.setDu(millis + "");
		// Label stays unset when null or empty.
		if(!TextUtils.isEmpty(label)){
			event.setLabel(label);
		}
		// Uses onEventGetSessionValue, unlike onActivityPause, which uses getSessionValue.
		event.setSession_id(SessionManage.getInstance().onEventGetSessionValue(ctx));
		event.setTag(tag);
		new RecordLogThread(ctx, event, RecordLogThread.FLAG_RECORD_EVENT).start();
		
		// 统计报告策略即时接口检查
		PolicyManage.checkOnEvent(ctx);
	}
	
	public void onEventDuration(Context ctx, String id, HashMap<String, String> map, long millis){
		if(millis < 0){
			AppLogger.e("duration is not valid in onEventDuration");
			return;
		}
		
		_onEkv(ctx, id, map, millis);
	}
	
	public void onEvent(Context ctx, String id, HashMap<String, String> map){
		// 对于onEkv方法来说，duration为0代表没有统计启动到某件事件发生的时长 
		_onEkv(ctx, id, map, 0);
	}
	
	/**
	 * The id is not checked here; an empty id is stored and only rejected by _onEkv at the end
	 * call.
	 */
	public void onKVEventBegin(Context ctx, String id){
		long ekvStartTime = SystemClock.elapsedRealtime();
		eventDuMaps.put(id, ekvStartTime);
	}
	
	public void onKVEventEnd(Context ctx, String id, HashMap<String, String> map){
		Long startTime = eventDuMaps.remove(id);
		if(startTime == null){
			AppLogger.e("invalid params du in onEventEnd");
			return;
		}
		long eventTime = SystemClock.elapsedRealtime() - startTime;
		if(eventTime < 0) eventTime = 0;
		
		_onEkv(ctx, id, map, eventTime);
	}
	
	private void _onEkv(Context ctx, String id, HashMap<String, String> map, long millis){
		// KV events need a non-empty id and at least one pair; a null or empty map drops the
		// record.
		if(TextUtils.isEmpty(id) || map == null || map.size() == 0){
			AppLogger.e("invalid params in onEkv");
			return;
		}
		
		EkvTable ekvTable = new EkvTable();
		ekvTable.setId(id);
		ekvTable.setDu(millis + "");
		ekvTable.setSession_id(SessionManage.getInstance().onEventGetSessionValue(ctx));
		
		String date = ZalsalinTools.getDate(ctx);
		String time = ZalsalinTools.getTime(ctx);
		ekvTable.setDate(date);
		ekvTable.setTime(time);
		// Stored as the HashMap's toString form, such as {k1=v1, k2=v2}, in the map's iteration
		// order.
		ekvTable.setMap_kv(map.toString());
		new RecordLogThread(ctx, ekvTable, RecordLogThread.FLAG_RECORD_EKV).start();

		// 统计报告策略即时接口检查
		PolicyManage.checkOnEvent(ctx);
	}

	/**
	 * Errors carry no session id, unlike the other records.
	 */
	public void reportError(Context ctx, String errorText) {
		if(TextUtils.isEmpty(errorText)){
			AppLogger.e("invalid params in reportError");
			return ;
		}
		ErrorTable error = new ErrorTable();
		error.setContext(errorText);
		error.setDate(ZalsalinTools.getDate(ctx));
		error.setTime(ZalsalinTools.getTime(ctx));
		new RecordLogThread(ctx, error, RecordLogThread.FLAG_RECORD_ERROR).start();
	}

	public void setSessionSuspended(Context ctx) {
		SessionManage.getInstance().setSessionSuspended(ctx);
	}
	
	public void setAutoLocation(boolean onOff) {
		// A static config flag, so it affects every caller.
		ZalsalinConfig.AUTO_LOCATION = onOff;
	}

	public void reportLocation(Context ctx) {
		LocationUtility.recordLocation(ctx);
	}
	
	public void feedback(Context ctx, FeedbackTable bean){
		// Uploads directly when the network is active; otherwise the feedback is saved through
		// RecordLogThread instead.
		if(HttpClientUtility.isNetActive(ctx)){
			FeedbackDao.uploadFeedback(ctx, bean);
		} else {
			new RecordLogThread(ctx, bean, RecordLogThread.FLAG_RECORD_FEEDBACK).start();
		}
	}

	@Override
	public void onRecoverNet(Context ctx, String netType) {
		AppLogger.d(" recover network and net = " + netType);
		// Regaining the network triggers the same policy check as a suspended session, using point
		// "3".
		PolicyManage.checkPoint(ctx, "3");
	}

	/**
	 * The network-type callbacks below are empty; only onRecoverNet acts.
	 */
	@Override
	public void onChangeWifi(String curType) {
		
	}

	@Override
	public void onChange4G(String curType) {
		
	}

	@Override
	public void onChange2G(String curType) {
		
	}

	@Override
	public void onChange3G(String curType) {
		
	}

	@Override
	public void onUnknown() {
		
	}

	@Override
	public void onNoAvailable() {
		
	}

}
