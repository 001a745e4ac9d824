package cn.zipper.framwork.core;

import android.app.Application;

/**
 * The framework's application: remembers the running instance for code that has no context.
 */
public class ZApplication extends Application {
	/**
	 * Null until onCreate has run; code that may run earlier must not rely on it.
	 */
	private static ZApplication instance;

	public static ZApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
