package com.zalsalin.looklook;

import cn.zipper.framwork.core.ZApplication;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The LookLook application: keeps its instance and sets up the image loader.
 */
public class MainApplication extends ZApplication {

	public static MainApplication getAppInstance() {
		return (MainApplication) getInstance();
	}

	@Override
	public void onCreate() {
		// The image loader is set up once, after the framework's own start, before any screen
		// shows a picture.
		super.onCreate();
		// Must run before any displayImage call; ContentThumbnailView relies on this setup.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
