/*
 * Exercises commenting on diary d1. It covers text comments typed into the input box, a voice
 * comment passed straight to the activity's onSend, replies started from the dialog a comment row
 * opens, and deletion. Results are compared in three places: the rows on screen, the server's
 * first (LookLook) comment group as read by serverComment and serverCount, and the signed-in
 * user's recent contacts. Refusals come from rewriting the signed-in userid after the screen has
 * loaded, so the server rejects the next request. The test then checks the toast and that nothing
 * changed.
 */
package com.zalsalin.looklook.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zalsalin.looklook.AppState;
import com.zalsalin.looklook.R;
import com.zalsalin.looklook.common.gson.GsonResponse3.ContactUser;
import com.zalsalin.looklook.common.gson.Requester3;
import com.zalsalin.looklook.common.view.InputRecoderView.AudioRecoderBean;
import com.zalsalin.looklook.info.profile.AccountInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Comments, voice comments, replies, weibo replies and deletion, with their refusals. */
public class DiaryDetailCommentTest extends DiaryDetailBase {

	/** Types the text into the open box and sends it; returns the toast. */
	String send(String text) throws InterruptedException {
		((EditText) view(R.id.edit_input)).setText(text);
		// The text is set directly, so no key events reach the box; toastAfter then waits for the
		// server's answer.
		return toastAfter(view(R.id.btn_send));
	}

	/** Clicks a comment row and returns the dialog it opens. */
	View dialogOf(View row) throws InterruptedException {
		row.performClick();
		// The idle lets the click's posted work run. The wait also requires the cancel button, so
		// the decor view returned is that of a comment dialog.
		shadowOf(Looper.getMainLooper()).idle();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btn_comment_cancel) != null);
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	JsonObject serverComment(int i) {
		// New comments land at index 0, as the tests check right after sending.
		return server.diary("d1").getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonArray("comments").get(i).getAsJsonObject();
	}

	int serverCount() {
		return server.diary("d1").getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonArray("comments").size();
	}

	/**
	 * Lists user ids in the order the recent-contact manager returns them; the tests expect the
	 * person just addressed first.
	 */
	List<String> recentContacts(String uid) {
		List<String> ids = new ArrayList<String>();
		for (ContactUser user : AccountInfo.getInstance(uid).recentContactManager.getRecentContacts()) {
			ids.add(user.userid);
		}
		return ids;
	}

	/**
	 * u1's comment appears in the first row and the box is cleared. The server's four comments
	 * become five, with u1 as the newest author and diary owner u2 at the top of u1's recent
	 * contacts. As u9 the server answers error code 2 and the count stays at five.
	 */
	@Test
	public void commentsOnTheDiary() throws Exception {
		open("u1");
		view(R.id.ib_operate_comment).performClick();
		assertEquals(View.VISIBLE, view(R.id.inp_recoder_view).getVisibility());
		assertEquals("评论成功", send("真不错"));
		assertEquals("真不错", text(row(0, R.id.comment_group_one), R.id.tv_comment_text));
		assertEquals("", text(R.id.edit_input));
		assertEquals(5, serverCount());
		assertEquals("u1", serverComment(0).get("userid").getAsString());
		assertEquals("u2", recentContacts("u1").get(0));

		AppState.getLoginResponse().userid = "u9";
		view(R.id.ib_operate_comment).performClick();
		assertEquals("服务器返回错误，错误码：2", send("无名"));
		assertEquals(5, serverCount());
	}

	@Test
	public void uploadsVoiceComment() throws Exception {
		open("u1");
		// The file lives under external storage, while bean.localFilePath gives the same location
		// relative to it, beginning with a slash.
		File voice = new File(Environment.getExternalStorageDirectory(), "looklook/audio/v1.amr");
		voice.getParentFile().mkdirs();
		// 7.2 s of AMR-NB: 360 frames of 20 ms, at 12.2 kbit/s (32 bytes) and 4.75 kbit/s (13 bytes) in turn.
		ByteArrayOutputStream amr = new ByteArrayOutputStream();
		amr.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
		// Even frames are 32 bytes and odd frames 13, giving 180 of each: 180*32 + 180*13 = 8100
		// bytes after the 6-byte header, 8106 in total.
		for (int i = 0; i < 360; i++) {
			byte[] frame = new byte[i % 2 == 0 ? 32 : 13];
			frame[0] = (byte) (i % 2 == 0 ? 0x3c : 0x04);
			amr.write(frame);
		}
		byte[] bytes = amr.toByteArray();
		Files.write(voice.toPath(), bytes);
		AudioRecoderBean bean = new AudioRecoderBean();
		bean.commenttype = "2";
		bean.commentuuid = "uuid-v1";
		bean.localFilePath = "/looklook/audio/v1.amr";
		// The row shows this playtime string ("7" becomes 7") and not the length computed from the
		// frames.
		bean.playtime = "7";
		activity.onSend(bean);
		// The wait needs both the fifth comment and a non-empty audiourl, so the upload checks
		// below run only after the URL has been stored.
		await(() -> serverCount() == 5 && serverComment(0).get("audiourl").getAsString().length() > 0);
		String cid = serverComment(0).get("commentid").getAsString();
		// The server stores the upload under the comment id it assigned, so the file is fetched by
		// that id and must match byte for byte.
		assertArrayEquals(bytes, server.upload("audio/" + cid + ".amr"));
		assertEquals("http://app.example:8081/files/audio/" + cid + ".amr", serverComment(0).get("audiourl").getAsString());
		View row = row(0, R.id.comment_group_one);
		assertEquals(View.VISIBLE, row.findViewById(R.id.rly_tack_area).getVisibility());
		assertEquals("7\"", text(row, R.id.comment_tackview));
		// Reopening loads from the server again, which shows that the duration was stored there
		// and not only kept on the first screen.
		open("u1");
		assertEquals("7\"", text(row(0, R.id.comment_group_one), R.id.comment_tackview));
	}

	/**
	 * The first LookLook comment is not u1's, so its dialog hides delete. Replying keeps the voice
	 * recorder enabled and shows a reply-prefixed text in the top row. On the server the reply is
	 * stored with commenttype "2" and the replied-to nickname, and that comment's author u3 moves
	 * to the top of u1's recent contacts.
	 */
	@Test
	public void repliesToLookLookComments() throws Exception {
		open("u1");
		View dialog = dialogOf(row(0, R.id.comment_group_one));
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_comment_delete).getVisibility());
		dialog.findViewById(R.id.btn_comment_reply).performClick();
		assertTrue(view(R.id.btn_recorder).isEnabled());
		assertEquals("评论成功", send("谢谢"));
		assertEquals("回复阿强: 谢谢", text(row(0, R.id.comment_group_one), R.id.tv_comment_text));
		assertEquals("2", serverComment(0).get("commenttype").getAsString());
		assertEquals("阿强", serverComment(0).get("replynickname").getAsString());
		assertEquals("u3", recentContacts("u1").get(0));

		// The third row's dialog has no reply button at all, so findViewById returns null; cancel
		// closes it before the test ends.
		dialog = dialogOf(row(0, R.id.comment_group_three));
		assertNull(dialog.findViewById(R.id.btn_comment_reply));
		dialog.findViewById(R.id.btn_comment_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Replies to the first comments of groups 1 and 3 go to the server's "sina" list for s100 and
	 * its "tencent" list for t300, not to d1. The voice recorder is disabled for them, and the
	 * input panel stays visible after sending. As u9 the reply fails with the generic failure
	 * toast, and the tencent list keeps its two entries.
	 */
	@Test
	public void repliesToSinaAndTencentComments() throws Exception {
		open("u1");
		dialogOf(row(1, R.id.comment_group_one)).findViewById(R.id.btn_comment_reply).performClick();
		assertFalse(view(R.id.btn_recorder).isEnabled());
		assertEquals("评论成功", send("谢谢新浪"));
		assertEquals(View.VISIBLE, view(R.id.inp_recoder_view).getVisibility());
		assertEquals("谢谢新浪", server.weiboComments("sina", "s100").get(0).getAsJsonObject().get("text").getAsString());

		dialogOf(row(3, R.id.comment_group_one)).findViewById(R.id.btn_comment_reply).performClick();
		assertEquals("评论成功", send("谢谢腾讯"));
		assertEquals("谢谢腾讯", server.weiboComments("tencent", "t300").get(0).getAsJsonObject().get("text").getAsString());

		AppState.getLoginResponse().userid = "u9";
		dialogOf(row(3, R.id.comment_group_one)).findViewById(R.id.btn_comment_reply).performClick();
		assertEquals("评论失败", send("无名"));
		assertEquals(2, server.weiboComments("tencent", "t300").size());
	}

	/**
	 * u1 deletes its own comment in the second row, so the former third row moves up and the
	 * server keeps three. Owner u2 then gets a delete button on another user's comment, and
	 * removing it leaves two.
	 */
	@Test
	public void deletesOwnCommentsAndOwnerDeletesAny() throws Exception {
		open("u1");
		View dialog = dialogOf(row(0, R.id.comment_group_two));
		assertEquals("删除评论成功", toastAfter(dialog.findViewById(R.id.btn_comment_delete)));
		assertEquals("回复阿强: 同意", text(row(0, R.id.comment_group_two), R.id.tv_comment_text));
		assertEquals(3, serverCount());

		open("u2");
		dialog = dialogOf(row(0, R.id.comment_group_one));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_comment_delete).getVisibility());
		assertEquals("删除评论成功", toastAfter(dialog.findViewById(R.id.btn_comment_delete)));
		assertEquals(2, serverCount());
	}

	/**
	 * Loaded as owner u2 and then switched to u1, the dialog still offers delete, but the server
	 * refuses with code 1 and the row is kept. Back as u2, c2 is removed behind the screen, which
	 * is not reloaded. Deleting from the third row then gets code 2, and the row text stays.
	 */
	@Test
	public void refusesDeletingOthersOrMissingComments() throws Exception {
		open("u2");
		AppState.getLoginResponse().userid = "u1";
		View dialog = dialogOf(row(0, R.id.comment_group_one));
		assertEquals("服务器返回错误，错误码：1", toastAfter(dialog.findViewById(R.id.btn_comment_delete)));
		assertEquals("写得真好", text(row(0, R.id.comment_group_one), R.id.tv_comment_text));

		AppState.getLoginResponse().userid = "u2";
		// The Handler is bound to the main looper, so its reply is handled while await idles that
		// looper.
		Requester3.deleteComment(new Handler(Looper.getMainLooper()), "p100", "c2", "uuid-c2");
		await(() -> serverCount() == 3);
		dialog = dialogOf(row(0, R.id.comment_group_three));
		assertEquals("服务器返回错误，错误码：2", toastAfter(dialog.findViewById(R.id.btn_comment_delete)));
		assertEquals("回复阿强: 同意", text(row(0, R.id.comment_group_three), R.id.tv_comment_text));
	}
}
