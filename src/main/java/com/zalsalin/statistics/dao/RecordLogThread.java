/*
 * Writes one prepared table row to the database on its own thread, choosing the DatabaseManager
 * insert by the flag given at construction. run first reads the policy's sdk switch and skips all
 * writes when it is -500. The activities case also builds a terminate update for the same session,
 * with the time elapsed since the stored session start. Each case logs how many milliseconds the
 * write took, and a flag without a case writes nothing.
 */
package com.zalsalin.statistics.dao;

import android.content.Context;
import android.os.SystemClock;

import com.zalsalin.common.AppLogger;
import com.zalsalin.common.ZalsalinTools;
import com.zalsalin.statistics.database.DatabaseManager;
import com.zalsalin.statistics.database.table.ActivitiesTable;
import com.zalsalin.statistics.database.table.BaseTable;
import com.zalsalin.statistics.database.table.EkvTable;
import com.zalsalin.statistics.database.table.ErrorTable;
import com.zalsalin.statistics.database.table.EventTable;
import com.zalsalin.statistics.database.table.FeedbackTable;
import com.zalsalin.statistics.database.table.LaunchTable;
import com.zalsalin.statistics.database.table.LocationTable;
import com.zalsalin.statistics.database.table.TerminateTable;
import com.zalsalin.statistics.policy.PolicyBean;

public class RecordLogThread extends Thread{
	
	/**
	 * The flag picks the cast in run, so the bean must be the matching table subclass or run
	 * throws ClassCastException on the worker thread.
	 */
	public static final int FLAG_RECORD_LAUNCH 		= 1;
	public static final int FLAG_RECORD_ACTIVITIES 	= 2;
	public static final int FLAG_RECORD_TERMINATE 	= 3;
	public static final int FLAG_RECORD_LOACTION 	= 4;
	public static final int FLAG_RECORD_ERROR 		= 5;
	public static final int FLAG_RECORD_EVENT 		= 6;
	public static final int FLAG_RECORD_EKV 		= 7;
	public static final int FLAG_RECORD_FEEDBACK   = 8;
	
	private int flag = 0;
	private Context context;
	private BaseTable bean;
	
	/**
	 * Only stores the arguments; nothing touches the database until start() runs run.
	 */
	public RecordLogThread(Context _context, BaseTable _bean , int _flag){
		context = _context;
		bean = _bean;
		flag = _flag;
	}
	
	@Override
	public void run() {
		int sdk_switch = PolicyBean.getInstance(context).getSdk_switch();
		// -500 is the only value that disables recording; every other value falls through to the
		// switch.
		if(-500 == sdk_switch){
			AppLogger.d("Sdk_Switch - OFF_NO_RECORD , and no record = " + flag);
		}else{
			switch (flag) {
			case FLAG_RECORD_LAUNCH:
				// Wall-clock timing here feeds only the debug log.
				long recordLaunch = System.currentTimeMillis();
				DatabaseManager.getInstance(context).addLaunch((LaunchTable)bean);
				long recordLaunch1 = System.currentTimeMillis();
				AppLogger.d("record launch = " + (recordLaunch1 - recordLaunch));
				break;
				
			case FLAG_RECORD_ACTIVITIES:
				long recordActivities = System.currentTimeMillis();
				DatabaseManager.getInstance(context).addActivities((ActivitiesTable)bean);
				//after add activities , now update the  last   activities table terminate .
				TerminateTable updatabean = new TerminateTable();
				// Built after the activity insert, the update carries the activity's session id
				// with a fresh duration, time and date and is passed to updataTerminate.
				updatabean.setSession_id(((ActivitiesTable)bean).getSession_id());
				long startTime = SettingUtility.getSessionStartTime(context);
				// Duration uses elapsedRealtime, so it means something only if the stored start
				// came from the same clock: a start of 120000 and a reading of 150000 give
				// "30000".
				long endTime = SystemClock.elapsedRealtime();
				long duration = endTime - startTime;
				// A negative gap, such as a stored start later than the current clock reading, is
				// clamped to 0.
				duration = duration < 0 ? 0 : duration;
				updatabean.setDuration(duration+"");
				updatabean.setTime(ZalsalinTools.getTime(context));
				updatabean.setDate(ZalsalinTools.getDate(context));
				DatabaseManager.getInstance(context).updataTerminate(updatabean);
				
				
				long recordActivities1 = System.currentTimeMillis();
				AppLogger.d("record activities = " + (recordActivities1 - recordActivities));
				
				break;
				
			case FLAG_RECORD_TERMINATE:
				long recordTerminate = System.currentTimeMillis();
				DatabaseManager.getInstance(context).addTerminate((TerminateTable)bean);
				long recordTerminate1 = System.currentTimeMillis();
				AppLogger.d("record terminate = " + (recordTerminate1 - recordTerminate));
				break;
				
			case FLAG_RECORD_LOACTION:
				long recordLocation = System.currentTimeMillis();
				DatabaseManager.getInstance(context).addLocation((LocationTable)bean);
				long recordLocation1 = System.currentTimeMillis();
				AppLogger.d("record location = " + (recordLocation1 - recordLocation));
				break;
				
			case FLAG_RECORD_ERROR:
				long recordError = System.currentTimeMillis();
				DatabaseManager.getInstance(context).addError((ErrorTable)bean);
				long recordError1 = System.currentTimeMillis();
				AppLogger.d("record ERROR = " + (recordError1 - recordError));
				break;
				
			case FLAG_RECORD_EVENT:
				long recordEvent = System.currentTimeMillis();
				DatabaseManager.getInstance(context).addEvent((EventTable)bean);
				long recordEvent1 = System.currentTimeMillis();
				AppLogger.d("record event = " + (recordEvent1 - recordEvent));
				break;
				
			case FLAG_RECORD_EKV:
				long recordEkv = System.currentTimeMillis();
				DatabaseManager.getInstance(context).addEkv((EkvTable)bean);
				long recordEkv1 = System.currentTimeMillis();
				AppLogger.d("record EKV = " + (recordEkv1 - recordEkv));
				break;
			
			case FLAG_RECORD_FEEDBACK:
				long recordFdb = System.currentTimeMillis();
				DatabaseManager.getInstance(context).addFeedback((FeedbackTable)bean);
				long recordFdb1 = System.currentTimeMillis();
				AppLogger.d("record feedback = " + (recordFdb1 - recordFdb));
				break;
			}
		}
	}
	

}
