/*
 * Shared setup for the diary-detail tests. One AppServer serves each test class and is reset
 * before each test, together with the praise and collect marks DiaryManager keeps for d1.
 * open(uid) signs in with the server's login answer, seeds DiaryManager with a one-entry list for
 * a diary owned by u2, builds the activity and waits for four comment groups. await and toastAfter
 * idle the main looper until results posted from requests have been applied. The view, text and
 * row helpers read the current activity, so they work only after open.
 */
package com.zalsalin.looklook.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalsalin.looklook.AppState;
import com.zalsalin.looklook.R;
import com.zalsalin.looklook.common.gson.GsonResponse3.MyDiary;
import com.zalsalin.looklook.common.gson.GsonResponse3.MyDiaryList;
import com.zalsalin.looklook.common.gson.GsonResponse3.loginResponse;
import com.zalsalin.looklook.info.profile.DiaryManager;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;

/** The diary screen against the app server stand-in: sign in, fill the buffers, open, wait. */
@RunWith(RobolectricTestRunner.class)
public abstract class DiaryDetailBase {
	static AppServer server;
	/**
	 * Replaced on every open; views fetched before a reopen belong to the old screen.
	 */
	DiaryDetailActivity activity;
	ActivityController<DiaryDetailActivity> controller;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * DiaryManager is a singleton whose state outlives a test, so d1's praise mark (publish id
	 * p100) and collect mark are cleared along with the server data.
	 */
	@Before
	public void resetServer() throws Exception {
		server.reset();
		DiaryManager.getInstance().removePraiseDiaryID("d1", "p100");
		DiaryManager.getInstance().removeCollectDiaryID("d1");
	}

	/** Signs in and fills the DiaryManager buffers with diary d1 of u2, as the list screen does. */
	public static void prepare(AppServer server, String uid, String diaryid) throws Exception {
		// The login JSON comes from the server for uid. The list entry and the one-diary buffer
		// both carry the given diary id with owner u2, so passing d9 asks the screen for a diary
		// the server reports as deleted.
		AppState.setLoginResponse(new Gson().fromJson(server.login(uid), loginResponse.class));
		MyDiaryList list = new MyDiaryList();
		list.diaryid = diaryid;
		list.userid = "u2";
		MyDiary diary = new MyDiary();
		diary.diaryid = diaryid;
		diary.userid = "u2";
		ArrayList<MyDiary> diaries = new ArrayList<MyDiary>();
		diaries.add(diary);
		DiaryManager.getInstance().setmMyDiaryListBuf(list);
		DiaryManager.getInstance().setmMyDiaryBuf(diaries);
	}

	/** Opens d1 as uid and waits for the four comment groups. */
	DiaryDetailActivity open(String uid) throws Exception {
		prepare(server, uid, "d1");
		// setup() runs the whole launch lifecycle, so the screen starts loading before this
		// returns.
		controller = Robolectric.buildActivity(DiaryDetailActivity.class).setup();
		activity = controller.get();
		// d1 has four comment groups on the server, so four children mean every group has been
		// built.
		await(() -> groups().getChildCount() == 4);
		return activity;
	}

	/** Idles the main looper until the condition holds (at most 5 s). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Runs at most 250 rounds of idle plus a 20 ms sleep, about 5 s in all. The sleep gives
		// background requests time to post their results.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The final idle and check run after the loop, so a condition met on the last round still
		// passes and one never met fails with "timed out".
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Clicks and returns the toast that follows. */
	static String toastAfter(View view) throws InterruptedException {
		// The count is read before the click so that an earlier toast, even one with the same
		// text, cannot end the wait.
		int count = ShadowToast.shownToastCount();
		view.performClick();
		await(() -> ShadowToast.shownToastCount() > count);
		return ShadowToast.getTextOfLatestToast();
	}

	ViewGroup groups() {
		return (ViewGroup) activity.findViewById(R.id.ll_comment);
	}

	View row(int group, int row) {
		return groups().getChildAt(group).findViewById(row);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	String text(int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	<T extends View> T view(int id) {
		// The cast is unchecked, so a wrong type fails with ClassCastException at the caller's
		// assignment.
		return (T) activity.findViewById(id);
	}
}
