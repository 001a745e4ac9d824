/*
 * Base for looping sessions: it holds the status, config, timeouts and error shared between the
 * caller's thread and the SessionRunner loop. setStatus guards transitions, so once exiting only
 * exited is accepted, and exited is final. requestExit and cancel use this guard to stop the loop.
 * startLoop must follow configuration, because the runner calls loadConfig before the first
 * runStep.
 */
package com.iflytek.msc.session;

import android.content.Context;
import android.os.SystemClock;

import com.iflytek.msc.util.DebugLog;
import com.iflytek.param.ParamConstants;
import com.iflytek.param.Params;
import com.iflytek.speech.SpeechError;

/**
 * 执行循环任务的基类，循环在子类定义的{@link #runStep()}中运行
 */
public class Session {

	/**
	 * Session 当前运行状态
	 * 
	 */
	public static enum Status {
		/**
		 * exiting and exited stop the loop; idle means not started, which requestExit ignores.
		 */
		idle, init, start, recording, stoprecord, waitresult, exiting, exited
	}

	protected int speechTimeout = 30 * 1000;									// 录音超时值（毫秒）

	protected boolean plainResult = true;									// 为true时直接返回原始结果文本

	protected Context context = null;

	private Params config = new Params();

	/**
	 * Volatile because the runner's loop condition reads it on the loop thread.
	 */
	protected volatile boolean cancelled = false;

	protected volatile Status status = Status.idle;

	protected long statusTime = 0;

	protected int resultTimeout = 20 * 1000;

	protected SpeechError error = null;

	private Runnable loopRunnable = new SessionRunner(this);

	public Session(Context context) {
		this.context = context;
		this.cancelled = false;
	}

	protected String getSessionTag() {
		return getClass().toString();
	}

	/**
	 * Throws once more than timeout ms have passed since start; for example, with start 1000 and
	 * timeout 20000 it throws after elapsed time 21000.
	 */
	public static void checkTimeout(long start, int timeout)
			          throws SpeechError {
		if (SystemClock.elapsedRealtime() - start > timeout) {
			throw new SpeechError(2, 30000);
		}
	}

	/**
	 * 取消当前Session
	 */
	public void cancel() {
		this.cancelled = true;
		requestExit();
	}

	/**
	 * 设置会话配置
	 * 
	 * @param config
	 */
	protected void setConfig(Params config) {
		this.config = config.copy();
	}

	/**
	 * From exiting, a request for recording is ignored but exited succeeds; statusTime changes
	 * only on an accepted transition.
	 */
	protected synchronized void setStatus(Status status) {
		if (this.status != Status.exited
				&& !(this.status == Status.exiting && status != Status.exited)) {
			DebugLog.log("setStatus success=" + status);

			this.status = status;
			this.statusTime = SystemClock.elapsedRealtime();
		}
	}

	protected void mergeConfig(String params) {
		getConfig().merge(params, ParamConstants.MERGE_MODE);
	}

	/**
	 * Ignored while idle, so a session that was never started never reaches exiting.
	 */
	protected synchronized void requestExit() {
		if (status != Status.idle) {
			setStatus(Status.exiting);
		}
	}

	protected synchronized Status getStatus() {
		return status;
	}

	public Params getConfig() {
		return config;
	}

	/**
	 * Status is set to init before the loop starts, so the first runStep calls connect.
	 */
	protected void startLoop() {

		setStatus(Status.init);

		// With "crt" false, the whole loop runs on the calling thread and startLoop returns only
		// after finish.
		boolean shouldCreateThread = getConfig().getBoolean("crt", true);
		if (shouldCreateThread) {
			new Thread(loopRunnable).start();
		} else {
			loopRunnable.run();
		}
	}

	protected void runStep() throws Exception {
	}

	protected void finish() {
		setStatus(Status.exited);
	}

	/**
	 * 加载会话前的配置，子类可以override
	 */
	protected void loadConfig() {
		resultTimeout = getConfig().getInt("timeout", resultTimeout);

		plainResult = getConfig().getBoolean("plr", false);
	}

}
