package com.zalsalin.looklook.common.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.zalsalin.looklook.common.gson.Requester3;
import com.zalsalin.looklook.common.gson.WeiboResponse;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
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
	public void loadCmmInfo(Context context, Handler handler, List<WeiboResponse.RWCommentsInfo> comments) {
		// The LinkedHashSet drops repeated authors and keeps first-seen order: 5,7,5 sends "5,7".
		Set<String> ids = new LinkedHashSet<String>();
		for (WeiboResponse.RWCommentsInfo info : comments) {
			// Null pages, null response arrays and null entries are skipped.
			for (int i = 0; info != null && info.response != null && i < info.response.length; i++) {
				if (info.response[i] != null) {
					ids.add(String.valueOf(info.response[i].authorId));
				}
			}
		}
		// The TypeToken keeps the generic type so Gson builds a Long-keyed map. No comments at all
		// sends ids as "".
		Requester3.request(handler, 1, "/weibo/renren/users", new TypeToken<HashMap<Long, TaskInfo>>() {}.getType(),
				"ids", TextUtils.join(",", ids));
	}
}
