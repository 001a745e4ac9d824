/*
 * Fetches and answers comments on Sina, Renren and Tencent posts through the app server rather
 * than the networks themselves. Fetches go through Requester3.request and deliver the parsed
 * WeiboResponse holder. Replies run their own thread so they can reduce the relay's JSON answer to
 * a Boolean. The boolean these methods return tells only whether a request was started, not
 * whether it worked.
 */
package com.zalsalin.looklook.common.gson;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zalsalin.common.net.HttpClientUtility;
import com.zalsalin.looklook.common.gson.WeiboResponse.RWCommentsInfo;
import com.zalsalin.looklook.common.gson.WeiboResponse.SinaComments;
import com.zalsalin.looklook.common.gson.WeiboResponse.TencentComments;

import java.util.HashMap;

/**
 * Sina, Renren and Tencent comments, fetched and answered through the app server's relay.
 */
public class WeiboRequester {

	public static boolean GetSinaComment(Context context, Handler handler, String weiboid, String count, String page) {
		return get(context, handler, -268435708, "/weibo/sina/comments", SinaComments.class, weiboid, count, page);
	}

	public static boolean GetRenrenComment(Context context, Handler handler, String weiboid, String count, String page) {
		return get(context, handler, -268435964, "/weibo/renren/comments", RWCommentsInfo.class, weiboid, count, page);
	}

	public static boolean GetTencentComment(Context context, Handler handler, String weiboid, String count, String page) {
		return get(context, handler, -268436220, "/weibo/tencent/comments", TencentComments.class, weiboid, count, page);
	}

	/**
	 * Each reply code differs from the matching fetch code, so one handler can tell the two kinds
	 * of answer apart.
	 */
	public static boolean replySinaComment(Context context, Handler handler, String weiboid, String cid, String text) {
		return reply(handler, -268435705, "/weibo/sina/reply", weiboid, cid, text);
	}

	public static boolean replyRenrenComment(Context context, Handler handler, String weiboid, String cid, String text) {
		return reply(handler, -268435961, "/weibo/renren/reply", weiboid, cid, text);
	}

	public static boolean replyTencentComment(Context context, Handler handler, String weiboid, String cid, String text) {
		return reply(handler, -268436217, "/weibo/tencent/reply", weiboid, cid, text);
	}

	/** Sends nothing and answers false for an empty weiboid or no network. */
	private static boolean get(Context context, Handler handler, int what, String path, Class<?> type, String weiboid, String count, String page) {
		// On a false return no message reaches the handler, so the caller learns of the skip only
		// from this value.
		if (TextUtils.isEmpty(weiboid) || !HttpClientUtility.isNetActive(context)) {
			return false;
		}
		Requester3.request(handler, what, path, type, "weiboid", weiboid, "count", count, "page", page);
		return true;
	}

	/** Posts Boolean.TRUE only when the relay answers {"result":true}. */
	private static boolean reply(final Handler handler, final int what, final String path, String weiboid, String cid, String text) {
		final HashMap<String, String> params = Requester3.form("weiboid", weiboid, "cid", cid, "text", text);
		new Thread() {
			public void run() {
				JsonObject answer = Requester3.fetch(path, params, JsonObject.class);
				// No answer, an unparsable answer, a missing result key or a false result all
				// yield FALSE.
				boolean done = answer != null && answer.has("result") && answer.get("result").getAsBoolean();
				handler.obtainMessage(what, done ? Boolean.TRUE : Boolean.FALSE).sendToTarget();
			}
		}.start();
		// Unlike get, reply checks neither the weiboid nor the network, so it always reports a
		// started request.
		return true;
	}
}
