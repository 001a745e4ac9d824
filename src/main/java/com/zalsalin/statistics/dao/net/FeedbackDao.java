package com.zalsalin.statistics.dao.net;

import android.content.Context;

import com.zalsalin.common.AppLogger;
import com.zalsalin.common.net.HttpClientUtility;
import com.zalsalin.statistics.HostConst;
import com.zalsalin.statistics.ZalsalinConst;
import com.zalsalin.statistics.dao.GenerLogJson;
import com.zalsalin.statistics.dao.RecordLogThread;
import com.zalsalin.statistics.database.table.FeedbackTable;

import java.util.HashMap;

/**
 * Sends one feedback at once, off the caller's thread; a feedback the server does not take is
 * stored and goes with the next upload.
 */
public class FeedbackDao {

	public static void uploadFeedback(Context context, final FeedbackTable feedback) {
		// The application context is kept because the thread may outlive the calling activity.
		final Context app = context.getApplicationContext();
		new Thread() {
			public void run() {
				// Starts empty so that a request that throws also counts as a failure below.
				String answer = "";
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("data", GenerLogJson.getFeedbackData(app, feedback));
					answer = HttpClientUtility.getGzipResponseStr(app, HostConst.HOST_FEEDBACK, params, "POST");
				} catch (Exception e) {
					AppLogger.e(e.getMessage());
				}
				// Any answer other than the exact success answer, after trimming, stores the
				// feedback for the next upload.
				if (!ZalsalinConst.REQ_SUCCESS.equals(answer.trim())) {
					new RecordLogThread(app, feedback, RecordLogThread.FLAG_RECORD_FEEDBACK).start();
				}
			}
		}.start();
	}
}
