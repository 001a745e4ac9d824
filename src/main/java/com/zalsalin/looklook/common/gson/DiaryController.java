package com.zalsalin.looklook.common.gson;

import android.os.Environment;

import com.zalsalin.looklook.AppState;

import java.util.UUID;

/**
 * Names and places of the signed-in user's diary files.
 */
public class DiaryController {

	/** A new 32-digit hex id. */
	public static String getNextUUID() {
		// Dashes are dropped, so 8-4-4-4-12 hex groups become one 32-character run, usable as a
		// file name.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The signed-in user's folder: {@code <external>/looklook/<uid>}. */
	public static String getAbsolutePathUnderUserDir() {
		// The uid is read on every call, so a new sign-in changes the folder.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/looklook/"
				+ AppState.getLoginResponse().userid;
	}
}
