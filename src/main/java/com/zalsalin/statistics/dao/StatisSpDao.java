/*
 * Queues statistics records as JSON text in shared preferences, one entry per record kind, each an
 * object whose single key wraps an array, and turns that queue into an upload payload. run holds
 * the class lock and appends the given JSONObject to the list picked by the flag. The terminate
 * case also folds pending activities into the terminate record, posts the header and body to the
 * upload host, and resets the lists only on a success reply. getLogData combines HeaderData's
 * header with a body built from each list that differs from its empty template. The getters and
 * setters each lock the class, but a read-append-write sequence is whole only when run, or a
 * caller, holds the lock around it.
 */
package com.zalsalin.statistics.dao;

import android.content.Context;

import com.zalsalin.common.AppLogger;
import com.zalsalin.common.SpHelper;
import com.zalsalin.common.net.HttpClientUtility;
import com.zalsalin.statistics.HostConst;
import com.zalsalin.statistics.ZalsalinConst;
import com.zalsalin.statistics.session.SessionManage;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * json{
 * 	"header":      {xxxxxx	},
 * 	"body":	{
 * 				"launch":[],
 * 				"terminate":[] 
 * 				"loaction":[]
 * 				"ekv" : [{"session":[event....]}]
 * 				"event":[]
 * 				"error":[]
 * 				}
 * }
 * 
 */
public class StatisSpDao extends Thread{

	/**
	 * These are the top-level keys of the payload built by getLogData.
	 */
	public static final String SP_HEADER = "header";
	public static final String SP_BODY = "body";
	
	/**
	 * Each list name is both its preference key and the array key inside the stored JSON, so
	 * renaming one breaks reading lists already saved.
	 */
	public static final String SP_ACTIVITIES = "activities";
	public static final String SP_TERMINATE = "terminate";
	private static final String SP_LOACTION = "loaction";
	private static final String SP_EKV = "ekv";
	private static final String SP_EVENT = "event";
	public static final String SP_LAUNCH = "launch";
	private static final String SP_ERROR = "error";
	
	/**
	 * run has cases for launch, activities, terminate, ekv and event only; a thread built with the
	 * location or error flag does nothing.
	 */
	public static final int FLAG_RECORD_LAUNCH 		= 1;
	public static final int FLAG_RECORD_ACTIVITIES 	= 2;
	public static final int FLAG_RECORD_TERMINATE 	= 3;
	public static final int FLAG_RECORD_LOACTION 	= 4;
	public static final int FLAG_RECORD_ERROR 		= 5;
	public static final int FLAG_RECORD_EVENT 		= 6;
	public static final int FLAG_RECORD_EKV 		= 7;
	
	/**
	 * The empty templates serve as the read fallback, the reset value in cleanAll and the
	 * emptiness test in getBody. JSONObject.toString of an empty list gives exactly this text, so
	 * a list that was emptied and rewritten still matches.
	 */
	private static final String SP_JSON_LAUNCH = "{\"launch\":[]}";
	public static final String SP_JSON_ACTIVITIES = "{\"activities\":[]}";
	private static final String SP_JSON_TERMINATE = "{\"terminate\":[]}";
	private static final String SP_JSON_LOACTION = "{\"loaction\":[]}";
	private static final String SP_JSON_EKV = "{\"ekv\":[]}";
	private static final String SP_JSON_EVENT = "{\"event\":[]}";
	private static final String SP_JSON_ERROR = "{\"error\":[]}";
	public static final String SP_JSON_BODY = "{\"body\":{}}";
		
	
	private int flag = 0;
	private Context context;
	private JSONObject jsonObj;
	

	public StatisSpDao(Context _context, JSONObject _jsonObj , int _flag){
		context = _context;
		jsonObj = _jsonObj;
		flag = _flag;
	}
	

	@Override
	public void run() {
		// The same class lock guards every getter and setter. Java monitors are reentrant, so this
		// thread's nested locking succeeds, and the lock stays held through the whole network
		// upload.
		synchronized(StatisSpDao.class){
		switch (flag) {
		case FLAG_RECORD_LAUNCH:
			recordLaunch(context, jsonObj);
			break;
			
		case FLAG_RECORD_ACTIVITIES:
			long recordActivities = System.currentTimeMillis();
			recordActivities(context, jsonObj);
			long recordActivities1 = Math.abs(System.currentTimeMillis() - recordActivities);
			AppLogger.e("recordActivities time = " + recordActivities1);
			break;
			
		case FLAG_RECORD_TERMINATE:
			recordTerminate(context, jsonObj);
			// Termination appends the terminate record and uploads the log data; the stored lists
			// are cleared only once the server has taken them.
			HashMap<String, String> params = new HashMap<String, String>();
			// The payload is built after recordTerminate, so it carries the terminate record just
			// appended.
			params.put("data", getLogData(context));
			try {
				// Lists are reset only when the trimmed reply equals REQ_SUCCESS; any other reply,
				// or an exception, leaves them to be sent again with the next terminate.
				if (ZalsalinConst.REQ_SUCCESS.equals(HttpClientUtility.getGzipResponseStr(context, HostConst.HOST_UPLOAD, params, "POST").trim())) {
					cleanAll(context); 
				}
			} catch (Exception e) {
				AppLogger.e(e.getMessage());
			}
			break;
			
		case FLAG_RECORD_EKV:
			recordEkv(context,jsonObj);
			break;
			
		case FLAG_RECORD_EVENT:
			long recordEvent = System.currentTimeMillis();
			recordEvent(context,jsonObj);
			long recordEvent1 = Math.abs(System.currentTimeMillis() - recordEvent);
			AppLogger.e("recordEvent time = " + recordEvent1);
			break;
		}
	   }
	
	}

	public static String getLogData(Context context){
		String logData = "";
		try{
			JSONObject requestInfo = new JSONObject();  
			requestInfo.put(SP_HEADER, HeaderData.getInstance(context).getHeader());
			// If getBody fails it returns null, and org.json's put with a null value stores no
			// body key, so the payload then holds only the header.
			requestInfo.put(SP_BODY,getBody(context));
			
			AppLogger.e(requestInfo.toString());
			logData = requestInfo.toString();
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		// The result is an empty string when the header or payload could not be built.
		return logData;
	}
	
	/**
	 * Lists are added in a fixed order and only when their stored text differs from the template.
	 * With one launch record and an empty event list, the body has a "launch" array and no "event"
	 * key. A malformed list aborts the whole body, which is then null.
	 */
	private static JSONObject getBody(Context context){
		JSONObject bodyObj = null;
		try {
			bodyObj = new JSONObject();
			
			String slaunchArrayJsonStr = getLaunch(context);
			if(!SP_JSON_LAUNCH.equals(slaunchArrayJsonStr)){
				JSONObject launchArrayJsonObj = new JSONObject(slaunchArrayJsonStr);
				JSONArray launchArray = launchArrayJsonObj.optJSONArray(SP_LAUNCH);
				bodyObj.put(SP_LAUNCH, launchArray);
			}
			
			String serrorArrayJsonStr = getError(context);
			if(!SP_JSON_ERROR.equals(serrorArrayJsonStr)){
				JSONObject errorArrayJsonObj = new JSONObject(serrorArrayJsonStr);
				JSONArray errorArray = errorArrayJsonObj.optJSONArray(SP_ERROR);
				bodyObj.put(SP_ERROR, errorArray);
			}
			
			String sloactionArrayJsonStr = getLoaction(context);
			if(!SP_JSON_LOACTION.equals(sloactionArrayJsonStr)){
				JSONObject loactionArrayJsonObj = new JSONObject(sloactionArrayJsonStr);
				JSONArray loactionArray = loactionArrayJsonObj.optJSONArray(SP_LOACTION);
				bodyObj.put(SP_LOACTION, loactionArray);
			}
			
			String sekvArrayJsonStr = getEkv(context);
			if(!SP_JSON_EKV.equals(sekvArrayJsonStr)){
				JSONObject ekvArrayJsonObj = new JSONObject(sekvArrayJsonStr);
				JSONArray ekvArray = ekvArrayJsonObj.optJSONArray(SP_EKV);
				bodyObj.put(SP_EKV, ekvArray);
			}
			
			String seventArrayJsonStr = getEvent(context);
			if(!SP_JSON_EVENT.equals(seventArrayJsonStr)){
				JSONObject eventArrayJsonObj = new JSONObject(seventArrayJsonStr);
				JSONArray eventArray = eventArrayJsonObj.optJSONArray(SP_EVENT);
				bodyObj.put(SP_EVENT, eventArray);
			}
			
			String sterminateArrayJsonStr = getTerminate(context);
			if(!SP_JSON_TERMINATE.equals(sterminateArrayJsonStr)){
				JSONObject terminateArrayJsonObj = new JSONObject(sterminateArrayJsonStr);
				JSONArray terminateArray = terminateArrayJsonObj.optJSONArray(SP_TERMINATE);
				bodyObj.put(SP_TERMINATE, terminateArray);
			}
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
			bodyObj = null;
		}
		return bodyObj;
	
	}
	
	/**
	 * Activities are not reset here because recordTerminate has already moved them into the
	 * terminate record and emptied that list.
	 */
	public static void cleanAll(Context context){
		SpHelper.setEditor(context, SP_ERROR, SP_JSON_ERROR);
		SpHelper.setEditor(context, SP_LAUNCH, SP_JSON_LAUNCH);
		SpHelper.setEditor(context, SP_LOACTION, SP_JSON_LOACTION);
		SpHelper.setEditor(context, SP_EKV, SP_JSON_EKV);
		SpHelper.setEditor(context, SP_EVENT, SP_JSON_EVENT);
		SpHelper.setEditor(context, SP_TERMINATE, SP_JSON_TERMINATE);
	}
	
	
	/******
	 * Launch or Activities ....start 
	 * */
	private static String getLaunch(Context context){
		synchronized (StatisSpDao.class){
			return SpHelper.getSharedPreferences(context, SP_LAUNCH, SP_JSON_LAUNCH);
		}
	}
	private static void	setLaunch(Context context,String launch){
		synchronized (StatisSpDao.class){
			SpHelper.setEditor(context, SP_LAUNCH, launch);
		}
	}
	/**
	 * Appends to the stored launch array. If the stored text cannot be parsed, the error is logged
	 * and the record is dropped, leaving the list unchanged.
	 */
	public static void recordLaunch(Context context,JSONObject launchJsonObj){
		try {
			
			String launchs = getLaunch(context);
			JSONObject json = new JSONObject(launchs); 
			JSONArray launch = json.getJSONArray(SP_LAUNCH);
			launch.put(launchJsonObj);
			setLaunch(context, json.toString());
			
			AppLogger.i("launchs ==" + json.toString());
		} catch (Exception e) {
			AppLogger.e("record Launch fail :", e);
		}
	}
	
	private static String getTerminate(Context context){
		synchronized (StatisSpDao.class){
			return SpHelper.getSharedPreferences(context, SP_TERMINATE, SP_JSON_TERMINATE);
		}
	}
	private static void	setTerminate(Context context, String terminate){
		synchronized (StatisSpDao.class){
			SpHelper.setEditor(context, SP_TERMINATE, terminate);
		}
	}
	/**
	 * Moves the pending activities into the caller's terminate object under "activities", mutating
	 * that object, and empties the activities list. It then appends the object to the terminate
	 * list, so each terminate record carries the activities recorded since the previous one.
	 */
	public static void recordTerminate(Context context,JSONObject terminateJsonObj){
		try {
			/**get activies data ====>start*/
			String activitiesJsonStr = getActivities(context);//{"activities":[]}
			JSONObject activiesJsonObj = new JSONObject(activitiesJsonStr);
			JSONArray activities = activiesJsonObj.getJSONArray(SP_ACTIVITIES);
			terminateJsonObj.put(SP_ACTIVITIES, activities);
			/**get activies data ====>end*/
			
			setActivities(context,SP_JSON_ACTIVITIES);
			
			String terminateJsonStr = getTerminate(context);
			JSONObject json = new JSONObject(terminateJsonStr);
			JSONArray terminate = json.getJSONArray(SP_TERMINATE);
			terminate.put(terminateJsonObj);
			setTerminate(context, json.toString());
			
			AppLogger.i("terminate ==" + json.toString());
		} catch (Exception e) {
			AppLogger.e("record Terminates fail :", e);
		}
	}
	/**
	 * Activities accumulate here until recordTerminate collects them; getBody does not read this
	 * list.
	 */
	public static void recordActivities(Context context,JSONObject actvJsonObj){
		try {
			
			String activitiesJsonStr = getActivities(context);//{"activities":[]}
			JSONObject activiesJsonObj = new JSONObject(activitiesJsonStr);
			JSONArray activities = activiesJsonObj.getJSONArray(SP_ACTIVITIES);
			activities.put(actvJsonObj);
			setActivities(context, activiesJsonObj.toString());
			
			AppLogger.i("activities ==" + activiesJsonObj.toString());
		} catch (Exception e) {
			AppLogger.e("record activities fail :", e);
		}
		
	}
	private static String getActivities(Context context){
		synchronized (StatisSpDao.class){
			return SpHelper.getSharedPreferences(context, SP_ACTIVITIES, SP_JSON_ACTIVITIES);
		}
	}
	private static void	setActivities(Context context,String activities){
		synchronized (StatisSpDao.class){
			SpHelper.setEditor(context, SP_ACTIVITIES, activities);
		}
	}
	/******
	 * Launch or Activities ....end
	 * 
	 * */
		public static String getLoaction(Context context){
			synchronized (StatisSpDao.class){
				return SpHelper.getSharedPreferences(context, SP_LOACTION, SP_JSON_LOACTION);
			}
		}
		/**
		 * Replaces the whole stored string. getBody expects an object with a "loaction" array, so
		 * callers must keep that shape.
		 */
		public static void	setLoaction(Context context,String loaction){
			synchronized (StatisSpDao.class){
				SpHelper.setEditor(context, SP_LOACTION, loaction);
			}
		}
		public static String getEkv(Context context){
			synchronized (StatisSpDao.class){
				return SpHelper.getSharedPreferences(context, SP_EKV, SP_JSON_EKV);
			}
		}
		public static void	setEkv(Context context,String ekv){
			synchronized (StatisSpDao.class){
				SpHelper.setEditor(context, SP_EKV, ekv);
			}
		}
		
		/**json
		 *{"event":[event....]}*/
		private static String getEvent(Context context){
			synchronized (StatisSpDao.class){
				return SpHelper.getSharedPreferences(context, SP_EVENT, SP_JSON_EVENT);
			}
		}
		private static void	setEvent(Context context,String event){
			synchronized (StatisSpDao.class){
				SpHelper.setEditor(context, SP_EVENT, event);
			}
		}
		/**
		 * Appends to the flat event list and, like recordLaunch, drops the record when the stored
		 * text fails to parse.
		 */
		public static void recordEvent(Context context,JSONObject jEvent){
			try {
				String eventsJsonStr = getEvent(context);
				JSONObject json = new JSONObject(eventsJsonStr);
				JSONArray array = json.getJSONArray(SP_EVENT);
				array.put(jEvent);
				setEvent(context , json.toString());
				
				AppLogger.i("events ==" + json.toString());
			} catch (Exception e) {
				AppLogger.e("record events fail :", e);
				
			}
			
		}
		/**json
		 * {"ekv":[{session：[ekv....]}]}
		 */
		public static void recordEkv(Context context,JSONObject jEvent){
			// Events are grouped by the current session value, and the array holds objects each
			// keyed by one session. Stored {"ekv":[{"s1":[e1]}]} with session s2 becomes
			// {"ekv":[{"s1":[e1]},{"s2":[e]}]}; with session s1, the event joins s1's list.
			try {
				String session_value = SessionManage.getInstance().onEventGetSessionValue(context);
				
				String ekvsJsonStr = getEkv(context);
				JSONObject json = new JSONObject(ekvsJsonStr);
				JSONArray array = json.getJSONArray(SP_EKV);
				JSONObject sessionObj = null;
				JSONArray sessionArray = null;
				// An empty array skips the search and adds a new session object, the same result
				// the search gives when no object has the key.
				if(array.length() != 0){
					for (int i = 0 ; i < array.length(); i++) {
						// The cast expects every element to be an object; any other value throws,
						// the error is logged and the event is dropped.
						sessionObj = (JSONObject)array.get(i);
						sessionArray = sessionObj.optJSONArray(session_value);
						if(sessionArray != null){
							// The first object holding this session key wins, and later objects
							// with the same key are never reached.
							break;
						}
					}
					if(null == sessionArray){
						JSONObject newSessionObj = new JSONObject();
						
						JSONArray newSessionArray = new JSONArray();
						newSessionArray.put(jEvent);
						
						newSessionObj.put(session_value, newSessionArray);
						array.put(newSessionObj);
					}else{
						sessionArray.put(jEvent);
					}
				}else{
					JSONObject newSessionObj = new JSONObject();
					
					JSONArray newSessionArray = new JSONArray();
					newSessionArray.put(jEvent);
					
					newSessionObj.put(session_value, newSessionArray);
					array.put(newSessionObj);
				}
				
				// sessionArray is a live part of json, so writing json back includes the in-place
				// append.
				setEkv(context,json.toString());
				AppLogger.i("ekvs ==" + json.toString());
			} catch (Exception e) {
				AppLogger.e("record ekv fail :", e);
				
			}
			
		}
		
		/**
		 * getBody reads this list and cleanAll resets it; nothing in this class appends to it.
		 */
		public static String getError(Context context){
			synchronized (StatisSpDao.class){
				return SpHelper.getSharedPreferences(context, SP_ERROR, SP_JSON_ERROR);
			}
		}
		public static void	setError(Context context,String error){
			synchronized (StatisSpDao.class){
				SpHelper.setEditor(context, SP_ERROR, error);
			}
		}
	
}
