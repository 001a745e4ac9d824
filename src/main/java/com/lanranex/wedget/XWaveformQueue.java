package com.lanranex.wedget;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 队列：方便使用
 * 
 */
public class XWaveformQueue<T> extends LinkedBlockingQueue<T> {
	private static final String TAG = "ZC_JAVA_XQueue";

	/**
	 * Interruption is printed and the thread's interrupt status kept, so put never throws a checked
	 * exception and the element may not be queued.
	 */
	@Override
	public void put(T e) {
		try {
			super.put(e);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	public T take() {
		try {
			return super.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return null;
	}

}
