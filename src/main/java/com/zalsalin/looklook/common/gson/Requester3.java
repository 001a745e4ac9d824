/*
 * Turns each server action into one asynchronous POST: every public method fixes a message code, a
 * path and an answer type, and passes its arguments to request as name, value pairs. request
 * builds the form on the caller's thread, then a new thread runs fetch, which joins host, path and
 * postfix, posts the form and parses the reply with Gson. WeiboRequester and RenrenCmmLoader reuse
 * request, form and fetch for their own paths.
 */
package com.zalsalin.looklook.common.gson;

import android.os.Handler;

import cn.zipper.framwork.core.ZApplication;
import cn.zipper.framwork.core.ZLog;

import com.google.gson.Gson;
import com.zalsalin.common.PropertyUtility;
import com.zalsalin.common.net.HttpClientUtility;
import com.zalsalin.common.net.HttpConst;
import com.zalsalin.looklook.common.gson.GsonResponse3.commentResponse;
import com.zalsalin.looklook.common.gson.GsonResponse3.deleteCommentResponse;
import com.zalsalin.looklook.common.gson.GsonResponse3.diaryShareInfoResponse;
import com.zalsalin.looklook.common.gson.GsonResponse3.diarySharePermissionsResponse;
import com.zalsalin.looklook.common.gson.GsonResponse3.addCollectDiaryResponse;
import com.zalsalin.looklook.common.gson.GsonResponse3.removeCollectDiaryResponse;
import com.zalsalin.looklook.common.gson.GsonResponse3.enjoyResponse;
import com.zalsalin.looklook.common.gson.GsonResponse3.deleteEnjoyResponse;
import com.zalsalin.looklook.info.profile.ActiveAccount;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Requests to the app server. Each call posts its form, with the signed-in user's uid, on a new
 * thread and hands the parsed answer to the handler under its code (null when none came).
 */
public class Requester3 {

	public static void getDiaryShareInfo(Handler handler, String diaryid, String diaryids, String userid) {
		request(handler, -4024, "/diary/shareinfo", diaryShareInfoResponse.class, "diaryid", diaryid, "diaryids", diaryids, "userid", userid);
	}

	public static void enjoy(Handler handler, String diaryid, String publishid) {
		request(handler, -3994, "/diary/enjoy", enjoyResponse.class, "diaryid", diaryid, "publishid", publishid);
	}

	public static void deleteEnjoy(Handler handler, String diaryid, String publishid) {
		request(handler, -3992, "/diary/unenjoy", deleteEnjoyResponse.class, "diaryid", diaryid, "publishid", publishid);
	}

	public static void addcollectDiary(Handler handler, String diaryid, String publishid) {
		request(handler, -4031, "/diary/collect", addCollectDiaryResponse.class, "diaryid", diaryid, "publishid", publishid);
	}

	public static void removeCollectDiary(Handler handler, String diaryid, String publishid) {
		request(handler, -4030, "/diary/uncollect", removeCollectDiaryResponse.class, "diaryid", diaryid, "publishid", publishid);
	}

	public static void setDiarySharePermissions(Handler handler, String diaryid, String publish_status) {
		request(handler, -4022, "/diary/permission", diarySharePermissionsResponse.class, "diaryid", diaryid, "publish_status", publish_status);
	}

	public static void comment(Handler handler, String content, String commentid, String commenttype, String publishid,
			String commentway, String commentuuid, String diaryid, String flag) {
		request(handler, -3996, "/comment/add", commentResponse.class, "content", content, "commentid", commentid,
				"commenttype", commenttype, "publishid", publishid, "commentway", commentway, "commentuuid", commentuuid,
				"diaryid", diaryid, "flag", flag);
	}

	public static void deleteComment(Handler handler, String publishid, String commentid, String commentuuid) {
		request(handler, -3991, "/comment/delete", deleteCommentResponse.class, "publishid", publishid, "commentid", commentid, "commentuuid", commentuuid);
	}

	/**
	 * The form is built before the thread starts, so the uid is read on the calling thread and the
	 * thread only posts and parses. obtainMessage sets msg.what to the given code and msg.obj to
	 * the parsed answer or null. The message runs on the handler's own looper thread, not on this
	 * one.
	 */
	public static void request(final Handler handler, final int what, final String path, final Type type, String... pairs) {
		final HashMap<String, String> params = form(pairs);
		new Thread() {
			public void run() {
				handler.obtainMessage(what, fetch(path, params, type)).sendToTarget();
			}
		}.start();
	}

	/** The form of name, value pairs, with the signed-in user's uid added. */
	static HashMap<String, String> form(String... pairs) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Even indexes are names and odd ones are values: form("diaryid", "7", "userid", "9")
		// gives diaryid=7 and userid=9. An odd count throws on the last name, and a repeated name
		// keeps its later value.
		for (int i = 0; i < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		// This is put last, so a uid passed among the pairs is replaced by the signed-in one.
		params.put("uid", ActiveAccount.getInstance(ZApplication.getInstance()).getUID());
		return params;
	}

	/** Posts the form and parses the answer; null for no answer or one that is not JSON. */
	static <T> T fetch(String path, HashMap<String, String> params, Type type) {
		try {
			String url = PropertyUtility.getAppHost() + path + PropertyUtility.getPostfix();
			String answer = HttpClientUtility.getResponseStr(ZApplication.getInstance(), url, params, HttpConst.POST);
			// type may be a Class or a TypeToken type, as RenrenCmmLoader passes for a map. Gson
			// returns null for a null or empty answer, and a body that does not match the type
			// throws and lands in the catch.
			return new Gson().fromJson(answer, type);
		} catch (Exception e) {
			ZLog.e("request " + path + " failed: " + e);
			return null;
		}
	}
}
