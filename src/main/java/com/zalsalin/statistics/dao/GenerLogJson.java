/*
 * Turns the rows waiting in the statistics database into one JSON upload string with a "header"
 * object and a "body" object, and records which rows were read. getLogData calls getBody, where
 * each format method reads one table through DatabaseManager. A format method adds a named array
 * to the body only when that table has rows, and stores those rows' _id values in the static
 * delMap under the table name. delLogMap then deletes every stored id and resets the map; rows
 * that were read but not yet deleted are read again by the next getBody. getFeedbackData builds
 * the same envelope for one feedback item without reading the database or touching delMap.
 */
package com.zalsalin.statistics.dao;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zalsalin.common.AppLogger;
import com.zalsalin.statistics.database.DatabaseManager;
import com.zalsalin.statistics.database.table.ActivitiesTable;
import com.zalsalin.statistics.database.table.EkvTable;
import com.zalsalin.statistics.database.table.ErrorTable;
import com.zalsalin.statistics.database.table.EventTable;
import com.zalsalin.statistics.database.table.FeedbackTable;
import com.zalsalin.statistics.database.table.LaunchTable;
import com.zalsalin.statistics.database.table.LocationTable;
import com.zalsalin.statistics.database.table.TerminateTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @描述： 日志格式化
 * 
 */
public class GenerLogJson {

    /**
     * These are the two top-level keys of the upload envelope: the header comes from HeaderData
     * and the body comes from the format methods.
     */
    private static final String SP_HEADER = "header";
    private static final String SP_BODY = "body";
    /**
     * 删除items id的map
     */
    private static HashMap<String, ArrayList<String>> delMap = new HashMap<String, ArrayList<String>>();

    /**
     * @描述： 获得日志
     * @return
     */
    public static String getLogData(Context context) {
        // Any exception, including one thrown while building the header, leaves json at its
        // initial value, the same result as when there is nothing to send.
        String json = "";
        try {
        	long start = SystemClock.elapsedRealtime();
            
            JSONObject body = getBody(context);
            /* body为空时不发数据 */
            
            long end = SystemClock.elapsedRealtime();
            AppLogger.i("getBody intv = "+(end-start));
            
            // An empty body means no table produced an entry, so the header is not built at all.
            if (body.length() != 0) {
                JSONObject data = new JSONObject();
                data.put(SP_HEADER, HeaderData.getInstance(context).getHeader());
                data.put(SP_BODY, body);
                json = data.toString();
            }
        } catch (Exception e) {
            AppLogger.e(e.getMessage());
        }
        return json;
    }
    
    /**
     * 意见反馈专用接口
     * @param context
     * @param feedback
     * @return
     */
    public static String getFeedbackData(Context context, FeedbackTable feedback) {
        String json = "";
        try {
            JSONObject body = new JSONObject();
            // This is the single-item overload, so nothing is read from the database and nothing
            // is queued for deletion.
            formatFeedback(body, feedback);
            if (body.length() != 0) {
                JSONObject data = new JSONObject();
                data.put(SP_HEADER, HeaderData.getInstance(context).getHeader());
                data.put(SP_BODY, body);
                json = data.toString();
            }
        } catch (Exception e) {
            AppLogger.e(e.getMessage());
        }
        return json;
    }

    /**
     * @描述： 获得body
     * @return 
     */
    private static JSONObject getBody(Context context) {
        // Each format call catches its own exceptions, so a table that fails is left out while the
        // others are still added. The call order here is the order in which the body keys are put.
        JSONObject body = new JSONObject();
        DatabaseManager dbm = DatabaseManager.getInstance(context);
        
        formatLaunch(body, dbm);
        formatTerminate(body, dbm);
        formatEvent(body, dbm);
        formatEkv(body, dbm);
        formatError(body, dbm);
        formatLoaction(body, dbm);
        formatFeedback(body, dbm);
        return body;
    }

    /**
     * 删除记录
     */
    public static void delLogMap(Context context) {
    	
    	long start = SystemClock.elapsedRealtime();
        // Each entry maps a table name used by the format methods, such as "event" or
        // "activities", to the _id values read from that table; both go unchanged to
        // deleteTableItem.
        Iterator<Map.Entry<String, ArrayList<String>>> iter = delMap.entrySet().iterator();
        String table;
        ArrayList<String> ids;
        while(iter.hasNext()) {
        	Map.Entry<String, ArrayList<String>> entry = iter.next();
        	table = entry.getKey();
        	ids = entry.getValue();
        	DatabaseManager dbm = DatabaseManager.getInstance(context);
            dbm.deleteTableItem(table, ids);        	
        }
        long end = SystemClock.elapsedRealtime();
        AppLogger.i("delLogMap intv = "+(end-start));
        // The map is reset only after every table's delete has been issued, so the next getBody
        // starts with no queued ids.
        cleanIdsMap();
    }

    /**
     * @描述： 格式化terminate数据，关联activities数据
     * @param jsonbody
     * @param dbm
     */
    private static void formatTerminate(JSONObject jsonbody, DatabaseManager dbm) {
        // An exception anywhere in this try skips both the body key and the delMap entries for the
        // table. Its rows therefore stay stored and are read again next time; each format method
        // below follows the same rule.
        try {
            
            // Ids are gathered in two lists because activity rows are nested inside terminate
            // entries in the JSON but are deleted from their own table.
            ArrayList<String> terminateIds = new ArrayList<String>();
            ArrayList<String> activityIds = new ArrayList<String>();
            
            ArrayList<TerminateTable> arrTerminate = dbm.getTerminate();
            JSONArray jTerminateArr = new JSONArray();
            for (int i = 0; i < arrTerminate.size(); i++) {
                TerminateTable terminate = arrTerminate.get(i);
                
                terminateIds.add(terminate.get_id());
                
                JSONObject jTerminate = new JSONObject();
                jTerminate.put("session_id", terminate.getSession_id());
                jTerminate.put("date", terminate.getDate());
                jTerminate.put("time", terminate.getTime());
                jTerminate.put("duration", terminate.getDuration());
                jTerminate.put("dntr", terminate.getDntr());
                jTerminate.put("uptr", terminate.getUptr());
                
                // The activities map is keyed by session id, so only activities whose session
                // matches a terminate row read here are sent and queued for deletion. Any others
                // stay in their table.
                HashMap<String, ArrayList<ActivitiesTable>> mapActv = dbm.getActivities();
                ArrayList<ActivitiesTable> arrActv = mapActv.get(terminate.getSession_id());
                if (arrActv != null && arrActv.size() != 0) {
                    JSONArray jActvArr = new JSONArray();
                    for (int j = 0; j < arrActv.size(); j++) {
                        JSONObject jActv = new JSONObject();
                        ActivitiesTable actv = arrActv.get(j);
                        
                        activityIds.add(actv.get_id());
                        
                        // Each activity becomes an object with one key: an activity named "Main"
                        // gives an object whose only key is "Main" and whose value is that row's
                        // duration.
                        jActv.put(actv.getActv_name(), actv.getDuration());
                        jActvArr.put(jActv);
                    }
                    jTerminate.put("activities", jActvArr);
                }
                
                jTerminateArr.put(jTerminate);
            }
            if (jTerminateArr.length() > 0) {
                jsonbody.put("terminate", jTerminateArr);
            }
            /* 记录待删除的id，删除失败时可能重复上传数据 */
            if (terminateIds.size()>0) {
                // put replaces any list left here by an earlier getBody that delLogMap has not yet
                // consumed.
                delMap.put("terminate", terminateIds);
            }
            if (activityIds.size()>0) {
                delMap.put("activities", activityIds);
            }
            
        } catch (Exception e) {
            AppLogger.e(e.getMessage());
        }
    }

    /**
     * @描述： 格式化launch数据
     * @param jsonbody
     * @param dbm
     */
    private static void formatLaunch(JSONObject jsonbody, DatabaseManager dbm) {
        try {
            ArrayList<LaunchTable> arrLaunch = dbm.getLaunch();
            JSONArray jLaunchArr = new JSONArray();
            ArrayList<String> launchIds = new ArrayList<String>();
            // Launch entries carry only session_id, date and time.
            for (LaunchTable launch : arrLaunch) {
                
                launchIds.add(launch.get_id());
                
                JSONObject jLaunch = new JSONObject();
                jLaunch.put("session_id", launch.getSession_id());
                jLaunch.put("date", launch.getDate());
                jLaunch.put("time", launch.getTime());
                
                jLaunchArr.put(jLaunch);
            }
            if (jLaunchArr.length() > 0) {
                jsonbody.put("launch", jLaunchArr);
            }
            /* 记录待删除的id，删除失败时可能重复上传数据 */
            if (launchIds.size() > 0) {
                delMap.put("launch", launchIds);
            }
            
        } catch (Exception e) {
            AppLogger.e(e.getMessage());
        }
    }

    /**
     * 格式化event数据
     * @param jsonbody
     * @param dbm
     */
    private static void formatEvent(JSONObject jsonbody, DatabaseManager dbm) {
        try {
            ArrayList<String> eventIds = new ArrayList<String>();
            
            ArrayList<EventTable> arrEvent = dbm.getEvent();
            
            JSONArray jEventArr = new JSONArray();
            for (EventTable event : arrEvent) {
                
                eventIds.add(event.get_id());
                
                JSONObject jEvent = new JSONObject();
                jEvent.put("session_id", event.getSession_id());
                jEvent.put("date", event.getDate());
                jEvent.put("time", event.getTime());
                jEvent.put("acc", event.getAcc());
                String du = event.getDu();
                // du is left out when it is empty or the text "0", so a value such as "15" is sent
                // as a string and a zero duration adds no key.
                if(!TextUtils.isEmpty(du) && !"0".equals(du)){
                    jEvent.put("du", du);
                }
                String label = event.getLabel();
                // label is added only when non-empty, while tag is put without any check.
                if (!TextUtils.isEmpty(label)) {
                	jEvent.put("label", label);
				}
                jEvent.put("tag", event.getTag());
                
                jEventArr.put(jEvent);
            }
            if (jEventArr.length() > 0) {
                jsonbody.put("event", jEventArr);
            }
            /* 记录待删除的id，删除失败时可能重复上传数据 */
            if (eventIds.size() > 0) {
                delMap.put("event", eventIds);
            }
            
        } catch (Exception e) {
        	AppLogger.e(e.getMessage());
        }
    }

    /**
     * 格式化ekv数据
     * @param jsonbody
     * @param dbm
     */
    private static void formatEkv(JSONObject jsonbody, DatabaseManager dbm) {
        try {
            ArrayList<String> ekvIds = new ArrayList<String>();
            ArrayList<EkvTable> ekvs = dbm.getEkv();
            JSONArray jEkvArr = new JSONArray();
            for (EkvTable ekv : ekvs) {
                
                ekvIds.add(ekv.get_id());
                
                JSONObject jEkv = new JSONObject();
                // The row has both an _id, which is queued for deletion, and its own id field;
                // only getId goes into the JSON, under "id".
                jEkv.put("id", ekv.getId());
                jEkv.put("session_id", ekv.getSession_id());
                jEkv.put("date", ekv.getDate());
                jEkv.put("time", ekv.getTime());
                String du = ekv.getDu();
                if(!TextUtils.isEmpty(du) && !"0".equals(du)){
                    jEkv.put("du", du);
                }
                // putMapKv adds the row's stored map pairs as extra top-level string fields. A
                // pair whose key is "id", "session_id", "date", "time" or "du" overwrites that
                // field. putMapKv catches its own failures, so the entry is still added without
                // them.
                putMapKv(ekv, jEkv);
                jEkvArr.put(jEkv);
            }
            if (jEkvArr.length() > 0) {
                jsonbody.put("ekv", jEkvArr);
            }
            
            /* 记录待删除的id，删除失败时可能重复上传数据 */
            if (ekvIds.size() > 0) {
                delMap.put("ekv", ekvIds);
            }
        } catch (Exception e) {
            AppLogger.e(e.getMessage());
        }
    }

    /**
     * 格式化error数据
     * @param jsonbody
     * @param dbm
     */
    private static void formatError(JSONObject jsonbody, DatabaseManager dbm) {
        try {
            
            ArrayList<String> errorIds = new ArrayList<String>();
            
            ArrayList<ErrorTable> arrError = dbm.getError();
            JSONArray jErrorArr = new JSONArray();
            // Error entries carry context, date and time but no session_id.
            for (ErrorTable error : arrError) {
                
                errorIds.add(error.get_id());
                
                JSONObject jError = new JSONObject();
                jError.put("context", error.getContext());
                jError.put("date", error.getDate());
                jError.put("time", error.getTime());
                
                jErrorArr.put(jError);
            }
            if (jErrorArr.length() > 0) {
                jsonbody.put("error", jErrorArr);
            }
            
            /* 记录待删除的id，删除失败时可能重复上传数据 */
            if (errorIds.size() > 0) {
                delMap.put("error", errorIds);
            }
            
        } catch (Exception e) {
        	AppLogger.e(e.getMessage());
        }
    }
    /**
     * 格式化location数据
     * @param jsonbody
     * @param dbm
     */
    private static void formatLoaction(JSONObject jsonbody, DatabaseManager dbm) {
        try {
            
            ArrayList<String> locationIds = new ArrayList<String>();
            
            ArrayList<LocationTable> arrLoaction = dbm.getLoaction();
            JSONArray jLoactionArr = new JSONArray();
            // Location entries carry lat, lon and gps_time only, and go under the body key
            // "location".
            for (LocationTable loaction : arrLoaction) {
                
                locationIds.add(loaction.get_id());
                
                JSONObject jLoaction = new JSONObject();
                jLoaction.put("lat", loaction.getLat());
                jLoaction.put("lon", loaction.getLon());
                jLoaction.put("gps_time", loaction.getGps_time());
                
                jLoactionArr.put(jLoaction);
            }
            
            if (jLoactionArr.length() > 0) {
                jsonbody.put("location", jLoactionArr);
            }
            
            /* 记录待删除的id，删除失败时可能重复上传数据 */
            if (locationIds.size() > 0) {
                delMap.put("location", locationIds);
            }
            
        } catch (Exception e) {
        	AppLogger.e(e.getMessage());
        }
    }
    
    /**
     * 意见反馈
     * @param jsonbody
     * @param dbm
     */
    private static void formatFeedback(JSONObject jsonbody, DatabaseManager dbm) {
        try {
            
            ArrayList<String> feedbackIds = new ArrayList<String>();
            
            // Every stored feedback row is sent with all of its contact fields and queued for
            // deletion like the other tables; the single-item overload below uses the same field
            // set.
            ArrayList<FeedbackTable> arr = dbm.getFeedback();
            JSONArray jFeedbackArr = new JSONArray();
            for (FeedbackTable item : arr) {
                
                feedbackIds.add(item.get_id());
                
                JSONObject jFeedback = new JSONObject();
                jFeedback.put("user_id", item.getUser_id());
                jFeedback.put("user_name", item.getUser_name());
                jFeedback.put("type", item.getType());
                jFeedback.put("content", item.getContent());
                jFeedback.put("qq", item.getQq());
                jFeedback.put("email", item.getEmail());
                jFeedback.put("phone", item.getPhone());
                jFeedback.put("other", item.getOther());
                jFeedback.put("time", item.getTime());
                jFeedback.put("date", item.getDate());
                
                jFeedbackArr.put(jFeedback);
            }
            
            if (jFeedbackArr.length() > 0) {
                jsonbody.put("feedback", jFeedbackArr);
            }
            
            /* 记录待删除的id，删除失败时可能重复上传数据 */
            if (feedbackIds.size() > 0) {
                delMap.put("feedback", feedbackIds);
            }
            
        } catch (Exception e) {
            AppLogger.e(e.getMessage());
        }
    }
    
    /**
     * 意见反馈专用，只能传递一条feedback消息
     * @param jsonbody
     * @param feedback
     */
    private static void formatFeedback(JSONObject jsonbody, FeedbackTable feedback) {
        // A null feedback throws inside the try and is logged, which leaves the body empty so
        // getFeedbackData returns its initial value.
        try {
            
            JSONArray jFeedbackArr = new JSONArray();
            
            JSONObject jFeedback = new JSONObject();
            jFeedback.put("user_id", feedback.getUser_id());
            jFeedback.put("user_name", feedback.getUser_name());
            jFeedback.put("type", feedback.getType());
            jFeedback.put("content", feedback.getContent());
            jFeedback.put("qq", feedback.getQq());
            jFeedback.put("email", feedback.getEmail());
            jFeedback.put("phone", feedback.getPhone());
            jFeedback.put("other", feedback.getOther());
            jFeedback.put("time", feedback.getTime());
            jFeedback.put("date", feedback.getDate());
            
            jFeedbackArr.put(jFeedback);
            
            // With exactly one element put just above, this check passes whenever execution
            // reaches it.
            if (jFeedbackArr.length() > 0) {
                jsonbody.put("feedback", jFeedbackArr);
            }
            
        } catch (Exception e) {
            AppLogger.e(e.getMessage());
        }
    }

    /**
     * 将kv放入jsonkv中
     * @param ekv
     * @param jEkv
     */
    private static void putMapKv(EkvTable ekv, JSONObject jEkv) {
        // Expects the text form of a map, such as "{a=1, b=2}". The first and last characters are
        // cut off, then each key=value pair is trimmed and added as a string value.
        try {
            String sMap = ekv.getMap_kv();
            // A stored text shorter than two characters makes substring throw, and a null one
            // throws on length. Either is caught below, and no pairs are added.
            sMap = sMap.substring(1, sMap.length()-1);//去括号
            // Without a comma there is at most one pair: "{k=v}" gives k=v, while "{}" leaves an
            // empty string whose split has one part and adds nothing.
            if (sMap.contains(",")) {
            	// Pairs are split at Map.toString's ", " and each at its first "=", so a value may
            	// hold "=" or a "," without a space after it.
            	String[] sArr = sMap.split(", ");
            	for (String s : sArr) {
            		String[] kv = s.split("=", 2);
					if (kv != null && kv.length > 1) {
						String key = kv[0].trim();
						String value = kv[1].trim();
						// A pair is dropped when its key is empty, its value is empty, or its
						// value is the text "null" in any case; "b=null" and "=5" both add
						// nothing.
						if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)&& !"null".equalsIgnoreCase(value)) {
							jEkv.put(key, value);
						}
					}
				}
			}
            else {
            	String[] kv = sMap.split("=", 2);
				if (kv != null && kv.length > 1) {
					String key = kv[0].trim();
					String value = kv[1].trim();
					if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value)) {
						jEkv.put(key, value);
					}
				}
			}
        } catch (Exception e) {
        	AppLogger.e(e.getMessage());
        }
    }
    
    /**
     * 删除临时缓存
     */
    public static void cleanIdsMap() {
        // Public, so a caller can discard the queued ids without deleting their rows; the next
        // getBody then starts from an empty map.
        delMap = new HashMap<String, ArrayList<String>>();
    }
}
