/*
 * Checks how the diary-detail screen fills itself from the server for d1 and how it behaves when
 * loading cannot finish. A full load yields the owner's name, the public status label, one cover,
 * one praiser and four labelled comment groups, and every request carries uid u1. In the error
 * cases the screen finishes with a toast when there is no network or the diary is gone. It still
 * builds its page when the comment fetches for the external groups fail.
 */
package com.zalsalin.looklook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zalsalin.looklook.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;

/** The screen loads d1 with its comment groups, and its error paths. */
public class DiaryDetailLoadTest extends DiaryDetailBase {

	@Test
	public void showsDiaryWithItsCommentGroups() throws Exception {
		open("u1");
		assertEquals("小红", text(R.id.tv_master_name));
		assertEquals("公开", text(R.id.iv_title_sharestatus));
		assertEquals(1, ((ViewGroup) view(R.id.vb_covergroup)).getChildCount());
		assertEquals(1, ((ViewGroup) view(R.id.vb_praisegroup)).getChildCount());
		// Screen order follows the server's group order: the app's public group first, then the
		// three external ones.
		String[] labels = { "公开", "新浪", "人人", "腾讯" };
		for (int i = 0; i < 4; i++) {
			assertEquals(labels[i], text(groups().getChildAt(i), R.id.tv_comment_share_type));
		}
		assertEquals("写得真好", text(row(0, R.id.comment_group_one), R.id.tv_comment_text));
		View voice = row(0, R.id.comment_group_two);
		assertEquals(View.VISIBLE, voice.findViewById(R.id.rly_tack_area).getVisibility());
		assertEquals("5\"", text(voice, R.id.comment_tackview));
		assertEquals("回复阿强: 同意", text(row(0, R.id.comment_group_three), R.id.tv_comment_text));
		assertEquals(View.VISIBLE, row(0, R.id.lly_comment_more_area).getVisibility());
		assertEquals("海边真好", text(row(1, R.id.comment_group_one), R.id.tv_comment_text));
		assertEquals("人人张三", text(row(2, R.id.comment_group_one), R.id.tv_nickname));
		assertEquals("人人李四", text(row(2, R.id.comment_group_two), R.id.tv_nickname));
		// The third group fills two rows here, and its unused third slot is GONE.
		assertEquals(View.GONE, row(2, R.id.comment_group_three).getVisibility());
		assertEquals("腾讯网友", text(row(3, R.id.comment_group_one), R.id.tv_nickname));
		// Exactly three comment requests ask for count "4", and no request may carry another uid.
		int fetches = 0;
		for (AppServer.Request request : server.requests()) {
			assertEquals("u1", request.form.get("uid"));
			fetches += request.path.endsWith("/comments") && "4".equals(request.form.get("count")) ? 1 : 0;
		}
		assertEquals(3, fetches);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, view(R.id.btn_share_content_more).getVisibility());
		// The last dialog the screen created is no longer showing once the page is built.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertFalse(loading.isShowing());
	}

	@Test
	public void closesWhenNoAnswerOrDiaryDeleted() throws Exception {
		// prepare is called instead of open, because open waits for four comment groups that these
		// screens never build.
		prepare(server, "u1", "d1");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the screen toasts and finishes. The saved NetworkInfo is put back
		// before the second case.
		shadowOf(cm).setActiveNetworkInfo(null);
		DiaryDetailActivity offline = Robolectric.buildActivity(DiaryDetailActivity.class).setup().get();
		await(() -> offline.isFinishing());
		assertEquals("无法连接网络", ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(network);
		// Seeding d9 makes the server answer that the diary was deleted, which the screen reports
		// before finishing.
		prepare(server, "u1", "d9");
		DiaryDetailActivity deleted = Robolectric.buildActivity(DiaryDetailActivity.class).setup().get();
		await(() -> deleted.isFinishing());
		assertEquals("日记已经被删除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buildsPageWhenWeiboFetchesFail() throws Exception {
		for (int i = 1; i < 4; i++) {
			// Groups 1 to 3 get weibo ids the server has no comments for, so their fetches fail.
			server.diary("d1").getAsJsonArray("groups").get(i).getAsJsonObject().addProperty("weiboid", "gone" + i);
		}
		open("u1");
		// The failed groups show their first row GONE, and the first group is unaffected.
		assertEquals(View.GONE, row(1, R.id.comment_group_one).getVisibility());
		assertEquals(View.GONE, row(2, R.id.comment_group_one).getVisibility());
		assertEquals("写得真好", text(row(0, R.id.comment_group_one), R.id.tv_comment_text));
	}
}
