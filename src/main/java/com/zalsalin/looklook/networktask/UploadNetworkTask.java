/*
 * Once started, runs on its own thread and posts the whole local file as an octet-stream body to
 * the app host joined with the task's remote path.
 */
package com.zalsalin.looklook.networktask;

import cn.zipper.framwork.core.ZLog;

import com.zalsalin.common.PropertyUtility;
import com.zalsalin.common.net.AndroidHttpClient;
import com.zalsalin.common.net.HttpClientUtility;
import com.zalsalin.looklook.info.profile.NetworkTaskInfo;

import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;

/**
 * Uploads one local file to its path on the app server.
 */
public class UploadNetworkTask extends Thread {
	private NetworkTaskInfo mInfo;

	public UploadNetworkTask(NetworkTaskInfo info) {
		mInfo = info;
	}

	@Override
	public void run() {
		AndroidHttpClient client = HttpClientUtility.getHttpClient();
		try {
			HttpPost post = new HttpPost(PropertyUtility.getAppHost() + mInfo.remotepath);
			post.setEntity(new FileEntity(new File(mInfo.localpath), "application/octet-stream"));
			client.execute(post);
		} catch (Exception e) {
			// A failure is logged with the local path and not retried; the response status is not
			// checked.
			ZLog.e("upload " + mInfo.localpath + " failed: " + e);
		} finally {
			// Closed in finally, so the client is released on success and failure alike.
			client.close();
		}
	}
}
