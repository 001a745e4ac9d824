package com.zalsalin.looklook.common.utils;

import android.content.Context;
import android.os.Handler;

import cn.zipper.framwork.core.ZApplication;
import cn.zipper.framwork.core.ZLog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalsalin.common.PropertyUtility;
import com.zalsalin.common.net.HttpClientUtility;
import com.zalsalin.common.net.HttpConst;
import com.zalsalin.looklook.common.gson.WeiboResponse;
import com.zalsalin.looklook.info.profile.ActiveAccount;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Looks up the names and avatars of the authors of Renren comments through the app server's relay.
 */
public class RenrenCmmLoader {
	private static RenrenCmmLoader instance = new RenrenCmmLoader();

	public static RenrenCmmLoader getInstance() {
		return instance;
	}

	public static class TaskInfo {
		public String name;
		public String imageUrl;
	}

	/** Posts what=1 with the authors' Map<Long, TaskInfo>, or null when the lookup failed. */
	public void loadCmmInfo(Context context, final Handler handler, List<WeiboResponse.RWCommentsInfo> comments) {
		Set<String> ids = new LinkedHashSet<String>();
		for (WeiboResponse.RWCommentsInfo info : comments) {
			for (int i = 0; info != null && info.response != null && i < info.response.length; i++) {
				if (info.response[i] != null) {
					ids.add(String.valueOf(info.response[i].authorId));
				}
			}
		}
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("ids", android.text.TextUtils.join(",", ids));
		params.put("uid", ActiveAccount.getInstance(context).getUID());
		new Thread() {
			public void run() {
				Map<Long, TaskInfo> users = null;
				try {
					String url = PropertyUtility.getAppHost() + "/weibo/renren/users" + PropertyUtility.getPostfix();
					String answer = HttpClientUtility.getResponseStr(ZApplication.getInstance(), url, params, HttpConst.POST);
					users = new Gson().fromJson(answer, new TypeToken<HashMap<Long, TaskInfo>>() {}.getType());
				} catch (Exception e) {
					ZLog.e("renren users: " + e);
				}
				handler.obtainMessage(1, users).sendToTarget();
			}
		}.start();
	}
}
