package com.zalsalin.common;

import android.content.Context;

import com.zalsalin.statistics.StatisService;
import com.zalsalin.statistics.session.SessionManage;

/**
 * Reports an uncaught exception as an error row and closes the session, then hands the
 * exception to the handler that was installed before.
 */
public class UncatchExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * The single instance, created when the class loads.
	 */
	private static UncatchExceptionHandler instance = new UncatchExceptionHandler();

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private UncatchExceptionHandler() {
	}

	public static UncatchExceptionHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context.getApplicationContext();
		// The guard keeps a second init from recording this handler as its own previous handler,
		// which would make it call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Uses the context stored by init, which is the only place this handler gets installed.
		StatisService.getInstance().reportError(mContext, AppLogger.getThrowableStr(ex));
		SessionManage.getInstance().setSessionSuspended(mContext);
		try {
			// Delays the hand-over by 200 ms; an interrupt is only logged, and processing
			// continues.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			AppLogger.e(e.getMessage());
		}
		// If no handler was installed before, the exception goes no further than here.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
