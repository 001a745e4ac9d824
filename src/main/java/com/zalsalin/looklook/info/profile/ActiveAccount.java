/*
 * Hands out one shared object whose getters read the current login answer on every call, so they
 * return null until a login answer is stored. The context argument is unused.
 */
package com.zalsalin.looklook.info.profile;

import android.content.Context;

import com.zalsalin.looklook.AppState;
import com.zalsalin.looklook.common.gson.GsonResponse3;

/**
 * The signed-in account, read from the last login answer.
 */
public class ActiveAccount {
	private static ActiveAccount instance = new ActiveAccount();

	public static ActiveAccount getInstance(Context context) {
		return instance;
	}

	public String getUID() {
		GsonResponse3.loginResponse login = AppState.getLoginResponse();
		return login == null ? null : login.userid;
	}

	public String getLookLookID() {
		GsonResponse3.loginResponse login = AppState.getLoginResponse();
		return login == null ? null : login.looklookid;
	}
}
