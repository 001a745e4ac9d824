/*
 * Drives the diary-detail screen through its controls and checks both the widgets and the server's
 * stored copy of diary d1 afterwards. Each test opens d1 through the inherited open(uid), and d1
 * is owned by u2, so u1 acts as a visitor and u2 as the owner. Clicks that reach the server go
 * through toastAfter, which waits for the toast that reports the result. Clicks that start another
 * screen go through started, which reads the next intent the activity launched. The refreshes
 * counter is fed by a local-broadcast receiver that countRefreshes registers once the screen is
 * open.
 */
package com.zalsalin.looklook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsalin.looklook.R;
import com.zalsalin.looklook.dialog.ShareDialog;
import com.zalsalin.looklook.info.profile.DiaryManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Praise, favourite, permission, navigation and the screen's own controls. */
public class DiaryDetailActionTest extends DiaryDetailBase {
	/**
	 * Counts "diary_edit_refresh" local broadcasts received after countRefreshes ran. JUnit builds
	 * a fresh instance for each test method, so the count starts at zero in every test.
	 */
	int refreshes;

	/**
	 * Uses the current activity as the context for LocalBroadcastManager, so it must be called
	 * after open has set activity.
	 */
	void countRefreshes() {
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				refreshes++;
			}
		}, new IntentFilter("diary_edit_refresh"));
	}

	/**
	 * Visitor u1 praises d1. The praise group grows from one avatar (u3's) to two, the button
	 * switches to the cancel drawable, DiaryManager records the praise under d1/p100, and the
	 * server's praisers become [u1,u3]. A second click undoes the server list and the avatar
	 * count. Each of the two changes sends one refresh broadcast, which is why the count ends at
	 * 2.
	 */
	@Test
	public void praisesAndTakesPraiseBack() throws Exception {
		open("u1");
		countRefreshes();
		View praise = view(R.id.ib_operate_praise);
		assertEquals("赞成功", toastAfter(praise));
		assertEquals(2, ((ViewGroup) view(R.id.vb_praisegroup)).getChildCount());
		assertEquals(R.drawable.btn_diarydetail_praise_cancel, shadowOf(praise.getBackground()).getCreatedFromResId());
		assertTrue(DiaryManager.getInstance().isPraise("d1", "p100"));
		assertEquals("[\"u1\",\"u3\"]", server.diary("d1").get("praisers").toString());
		assertEquals("取消赞成功", toastAfter(praise));
		assertEquals(1, ((ViewGroup) view(R.id.vb_praisegroup)).getChildCount());
		assertEquals("[\"u3\"]", server.diary("d1").get("praisers").toString());
		assertEquals(2, refreshes);
	}

	/**
	 * Visitor u1 favourites d1, which turns the icon to the yes drawable, turns the label orange
	 * and adds u1 to the server's collectors. Clicking the label rather than the icon removes the
	 * favourite again, so both views act as the toggle. Opened by owner u2, the favourite icon is
	 * INVISIBLE.
	 */
	@Test
	public void collectsOthersDiaryOnly() throws Exception {
		open("u1");
		countRefreshes();
		assertEquals("收藏成功", toastAfter(view(R.id.ib_favorite_icon)));
		assertEquals(R.drawable.icon_favorite_yes, shadowOf(view(R.id.ib_favorite_icon).getBackground()).getCreatedFromResId());
		assertEquals(activity.getResources().getColor(R.color.activ_tv_orange), ((TextView) view(R.id.tv_favorite_text)).getCurrentTextColor());
		assertEquals("[\"u1\"]", server.diary("d1").get("collectors").toString());
		assertEquals("移除收藏成功", toastAfter(view(R.id.tv_favorite_text)));
		assertEquals("[]", server.diary("d1").get("collectors").toString());
		assertEquals(2, refreshes);
		// Reopening builds a new activity, so later view lookups read the owner's screen and not
		// the one above.
		open("u2");
		assertEquals(View.INVISIBLE, view(R.id.ib_favorite_icon).getVisibility());
	}

	/**
	 * The share-status title opens a dialog. For owner u2 the open option is marked as selected,
	 * and picking friends stores publish_status "2" and relabels the title. Visitor u1 gets the
	 * same dialog, but the server refuses the change and the status stays "2".
	 */
	@Test
	public void ownerSetsPermissionOthersAreRefused() throws Exception {
		open("u2");
		view(R.id.iv_title_sharestatus).performClick();
		// The null check is needed because no dialog has been shown yet in this test; the later
		// waits can assume one exists.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_share_open_select).getVisibility());
		assertEquals("设置成功", toastAfter(dialog.findViewById(R.id.btn_share_friend)));
		assertEquals("好友", text(R.id.iv_title_sharestatus));
		assertEquals("2", server.diary("d1").get("publish_status").getAsString());

		open("u1");
		view(R.id.iv_title_sharestatus).performClick();
		await(() -> ShadowDialog.getLatestDialog().isShowing());
		dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("设置失败", toastAfter(dialog.findViewById(R.id.btn_share_private)));
		assertEquals("2", server.diary("d1").get("publish_status").getAsString());

		// Turning the device with the dialog open recreates the screen and its fragments.
		view(R.id.iv_title_sharestatus).performClick();
		await(() -> ShadowDialog.getLatestDialog().isShowing());
		controller.recreate();
	}

	/**
	 * Clicks the view and returns the next intent the activity started, or null if it started
	 * none. Each call consumes one intent, so every click must start exactly one screen or later
	 * calls read the wrong intent.
	 */
	Intent started(View view) {
		view.performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Checks the extras each navigation control hands on. Share opens ShareDialog with type 103,
	 * the diary list JSON holding d1 and the diary array JSON. The owner avatar opens u2's zone,
	 * the praise counter opens the praise list for u2/p100 with type "1", and the first cover
	 * opens preview mode 2 for uuid-d1. The first group's more area opens all comments with share
	 * status "100".
	 */
	@Test
	public void opensTheWiderAppsScreens() throws Exception {
		open("u1");
		Intent share = started(view(R.id.ib_operate_share));
		assertEquals(ShareDialog.class.getName(), share.getComponent().getClassName());
		assertEquals(103, share.getIntExtra("typy_share", 0));
		assertTrue(share.getStringExtra("intent_action_diarylist_string").contains("\"diaryid\":\"d1\""));
		assertTrue(share.getStringExtra("intent_action_diary_string").startsWith("[{"));
		assertEquals("", share.getStringExtra("type_share_v"));

		assertEquals("u2", started(view(R.id.iv_master_icon)).getStringExtra("OTHER_ZONE_USERID"));

		Intent praises = started(view(R.id.ib_showpraise));
		assertEquals(PraiseListActivity.class.getName(), praises.getComponent().getClassName());
		assertEquals("u2", praises.getStringExtra(DiaryDetailActivity.INTENT_DIARY_USER));
		assertEquals("p100", praises.getStringExtra(DiaryDetailActivity.INTENT_DIARY_PUBLISHID));
		assertEquals("1", praises.getStringExtra(DiaryDetailActivity.INTENT_DIARY_TYPE));

		Intent preview = started(((ViewGroup) view(R.id.vb_covergroup)).getChildAt(0));
		assertEquals("uuid-d1", preview.getStringExtra("intent_action_diary_uuid"));
		assertEquals(2, preview.getIntExtra("intent_action_show_mode", 0));

		Intent all = started(row(0, R.id.lly_comment_more_area));
		assertEquals(del_AllCommentsActivity.class.getName(), all.getComponent().getClassName());
		assertEquals("p100", all.getStringExtra("publishid"));
		assertEquals("100", all.getStringExtra("share_status"));

		// A long press on back goes home with FLAG_ACTIVITY_CLEAR_TOP and finishes the screen.
		view(R.id.ib_title_back).performLongClick();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(LookLookActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
		// A fresh screen is needed because the long press finished the previous one; a plain click
		// on back finishes it too.
		open("u1");
		view(R.id.ib_title_back).performClick();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Covers the screen's own toggles: the content text switches between 100 and 6 max lines, and
	 * the more menu switches between VISIBLE with a running animation and GONE. With the comment
	 * box open, a move on the scroll view clears the draft and a touch on the activity hides the
	 * input panel.
	 */
	@Test
	public void expandsTextOpensMenuAndHidesInput() throws Exception {
		open("u1");
		TextView content = view(R.id.tv_share_content);
		// Advances the main looper by 100 ms so delayed work posted while the screen was built,
		// such as showing the more button, has run before the button is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		view(R.id.btn_share_content_more).performClick();
		assertEquals(100, content.getMaxLines());
		view(R.id.btn_share_content_more).performClick();
		assertEquals(6, content.getMaxLines());

		View menu = view(R.id.ll_operate_menu);
		view(R.id.ib_operate_more).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertNotNull(menu.getAnimation());
		view(R.id.ib_operate_more).performClick();
		assertEquals(View.GONE, menu.getVisibility());

		view(R.id.ib_operate_comment).performClick();
		EditText input = view(R.id.edit_input);
		input.setText("草稿");
		// A lone ACTION_MOVE without a preceding DOWN is enough to clear the typed text.
		view(R.id.sv_content).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
		assertEquals("", input.getText().toString());
		// The activity consumes the DOWN, and afterwards the recorder input panel is GONE.
		assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		assertEquals(View.GONE, view(R.id.inp_recoder_view).getVisibility());
	}
}
