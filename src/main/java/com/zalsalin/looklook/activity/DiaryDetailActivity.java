/*
 * Shows one shared diary: its cover thumbnails, owner, share text, praise avatars and comment
 * groups, and lets the viewer praise, favourite, share, change the share permission, comment,
 * reply and delete. onCreate takes the diary from DiaryManager's buffers and requests the share
 * info, and every network answer comes back as a Message to handleMessage on this activity's
 * handler. When the share info arrives, comments for Sina, Renren and Tencent groups are fetched
 * one request at a time per service. A pending-fetch counter and a Renren flag make sure initUI
 * builds the page only after every fetch has answered. Later actions update mCurrDiaryInfo in
 * place and redraw, and the two dialog fragments pass the chosen comment and its group back to
 * onClick through view tags.
 */
package com.zalsalin.looklook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zipper.framwork.core.ZApplication;
import cn.zipper.framwork.core.ZDialog;
import cn.zipper.framwork.core.ZLog;

import com.zalsalin.looklook.MainApplication;
import com.zalsalin.looklook.R;
import com.zalsalin.looklook.common.gson.GsonResponse3;
import com.zalsalin.looklook.common.gson.GsonResponse3.DiaryDetailComment;
import com.zalsalin.looklook.common.gson.GsonResponse3.DiaryDetailCommentList;
import com.zalsalin.looklook.common.gson.GsonResponse3.EnjoyHead;
import com.zalsalin.looklook.common.gson.GsonResponse3.MyDiary;
import com.zalsalin.looklook.common.gson.GsonResponse3.MyDiaryList;
import com.zalsalin.looklook.common.gson.GsonResponse3.addCollectDiaryResponse;
import com.zalsalin.looklook.common.gson.GsonResponse3.commentResponse;
import com.zalsalin.looklook.common.gson.GsonResponse3.deleteCommentResponse;
import com.zalsalin.looklook.common.gson.GsonResponse3.deleteEnjoyResponse;
import com.zalsalin.looklook.common.gson.GsonResponse3.diaryShareInfoResponse;
import com.zalsalin.looklook.common.gson.GsonResponse3.diarySharePermissionsResponse;
import com.zalsalin.looklook.common.gson.GsonResponse3.enjoyResponse;
import com.zalsalin.looklook.common.gson.GsonResponse3.removeCollectDiaryResponse;
import com.zalsalin.looklook.common.gson.Requester3;
import com.zalsalin.looklook.common.gson.WeiboRequester;
import com.zalsalin.looklook.common.gson.WeiboResponse;
import com.zalsalin.looklook.common.gson.WeiboResponse.RWComment;
import com.zalsalin.looklook.common.gson.WeiboResponse.TencentCommentInfo;
import com.zalsalin.looklook.common.gson.WeiboResponse.TencentComments;
import com.zalsalin.looklook.common.gson.WeiboResponse.sinComment;
import com.zalsalin.looklook.common.utils.ZalsalinClickAgentWrapper;
import com.zalsalin.looklook.common.utils.DateUtils;
import com.zalsalin.looklook.common.utils.RenrenCmmLoader;
import com.zalsalin.looklook.common.utils.RenrenCmmLoader.TaskInfo;
import com.zalsalin.looklook.common.view.ContentThumbnailView;
import com.zalsalin.looklook.common.view.DiaryDetailCoverGroup;
import com.zalsalin.looklook.common.view.DiaryDetailPraiseGroup;
import com.zalsalin.looklook.common.view.FriendsExpressionView;
import com.zalsalin.looklook.common.view.InputRecoderView;
import com.zalsalin.looklook.common.view.InputRecoderView.AudioRecoderBean;
import com.zalsalin.looklook.common.view.InputRecoderView.OnSendListener;
import com.zalsalin.looklook.common.web.TackView;
import com.zalsalin.looklook.dialog.ShareDialog;
import com.zalsalin.looklook.info.profile.AccountInfo;
import com.zalsalin.looklook.info.profile.ActiveAccount;
import com.zalsalin.looklook.info.profile.DiaryManager;
import com.zalsalin.looklook.info.profile.NetworkTaskInfo;
import com.zalsalin.looklook.info.profile.TimeHelper;
import com.zalsalin.looklook.networktask.UploadNetworkTask;
import com.zalsalin.looklook.prompt.Prompt;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.api.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Acts as the click, long-click, send and Handler callback for its own views, dialogs and
 * requests, so one instance holds all page state across those paths.
 */
public class DiaryDetailActivity extends FragmentActivity implements OnLongClickListener, OnSendListener, Handler.Callback, OnClickListener {
	/**
	 * Extra keys this activity puts on the intent for PraiseListActivity; INTENT_DIARY_TYPE goes
	 * out as "1" from here.
	 */
	public static final String INTENT_DIARY_DIARYID = "intent_diary_diaryid";
	public static final String INTENT_DIARY_PUBLISHID = "intent_diary_publishid";
	public static final String INTENT_DIARY_USER = "intent_diary_user";
	public static final String INTENT_DIARY_TYPE = "intent_diary_type";
	
	private final String TAG = "DiaryDetailActivity";
	private static final int HANDLER_REFRESH_LINE = 0;
	private int mCurMaxLine;					// 正文初始的最大行数，默认为6，折叠时恢复到该行数，否则恢复到页面最大值
	private ScrollView svContent;				// 内容整体框
	private InputRecoderView inpRecoderView;	// 评论框
	private LinearLayout mllyComment;			// 评论
	
	/**
	 * 记录当前选中的评论数据，不为null时表示是要回复给某人的，否则是回复主日记的
	 */
	private Object mCurrCCmment;
	/**
	 * Set together with mCurrCCmment when Reply is chosen. onSend reads its weiboid for Sina,
	 * Renren and Tencent replies, and the comment handler matches its share_status to find the
	 * group that gets the new reply.
	 */
	private GsonResponse3.DiaryDetailCommentList mCurrCmmList; // 评论所属的组
	
	/**
	 * Stored by onSend and read when the comment result arrives. Its content, localFilePath,
	 * playtime and commenttype feed the local copy of the new comment and decide whether an audio
	 * upload starts.
	 */
	private InputRecoderView.AudioRecoderBean mCurrSendBean; // 保存当前要发送的评论
	
	/**
	 * Type codes for CommentAlertDialogFragment.onCreateDialog. Each picks a layout and which of
	 * its buttons forward clicks to the activity's listener.
	 */
	private final static int FRAGFLAG_DIALOG_SHARE_STATUS = 0x01;
	private final static int FRAGFLAG_DIALOG_COMMENT_NOREPLAY = 0x02;		// 单无回复
	private final static int FRAGFLAG_DIALOG_COMMENT_REPLAY = 0x03;			// 单有回复
	/**
	 * Set from the Delete button's tags in onClick and read by the delete result handler. That
	 * handler sets both back to null whatever the outcome.
	 */
	private GsonResponse3.DiaryDetailComment mCurrDelCmm; // 删除时临时使用
	private GsonResponse3.DiaryDetailCommentList mCurrDelCmmList;
	
	/**
	 * Built on the thread that creates the activity and passed to every requester, so each
	 * response reaches handleMessage on that thread, one message at a time.
	 */
	protected Handler handler = new Handler(this);
	
	private boolean mRenrenUserTaskFlag = false;							// 是否还有人人的用户信息需要再请求
	/**
	 * Keyed by Renren author id and replaced whole when message 1 brings a non-null map. Renren
	 * rows whose author has no entry show an empty name and an empty image url.
	 */
	private Map<Long, RenrenCmmLoader.TaskInfo> mRenrenUserInfo = new HashMap<Long, RenrenCmmLoader.TaskInfo>();
	
	/**
	 * Runs its steps in a fixed order. Views are found and wired first. The diary header and a
	 * copy of the diary list are taken from DiaryManager, and the shared buffer is emptied. When
	 * no diary is available finish() is called, and the isFinishing check after super.onCreate
	 * stops the share-info request from going out.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_diarydetail);
		setContent();
		setListener();

		mDiaryList = DiaryManager.getInstance().getmMyDiaryListBuf();
		// ArrayList.clone gives this activity its own shallow list before the shared buffer is
		// replaced, so later changes to the buffer do not reach mListDiary.
		mListDiary = (ArrayList<MyDiary>) DiaryManager.getInstance().getmMyDiaryBuf().clone();
		if (mDiaryList == null || mListDiary == null || mListDiary.size() == 0) {
			finish();
			Log.v(TAG, "diary is null");
		}
		// Leaves an empty buffer behind. The thumbnail click handlers in initUI put mListDiary
		// back before they open the preview screen.
		DiaryManager.getInstance().setmMyDiaryBuf(new ArrayList<MyDiary>());
		mUserID = ActiveAccount.getInstance(ZApplication.getInstance()).getUID();

		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return;
		}

		// This progress dialog stays up until initUI runs from one of the fetch-result branches,
		// or until the activity finishes because of an error.
		ZDialog.show(R.layout.progressdialog, false, true, this, true);
		// The diary id is passed twice, with the owner taken from the first buffered diary. The
		// answer arrives as message -4024.
		Requester3.getDiaryShareInfo(handler, mDiaryList.diaryid, mDiaryList.diaryid, mListDiary.get(0).userid);
	}
	
	protected void onResume() {
		super.onResume();
		// Paired with the unregister call in onStop, so the input view's receivers are registered
		// only between those two callbacks.
		inpRecoderView.mRegisterReceiver();
	}
	
	protected void onStop() {
		super.onStop();
		inpRecoderView.mUnRegisterReceiver();
	}

	private ImageButton mBtnBack = null;
	private TextView mBtnShareStatus = null;
	private TextView mTVShareTimeLast = null;
	private LinearLayout mMoreMenu = null;
	private Animation mHideMoreMenu = null;
	private Animation mShowMoreMenu = null;
	private ImageButton mBtnPraise = null;
	private ImageButton mBtnComment = null;
	private ImageButton mBtnShare = null;
	private ImageButton mBtnShowPraise = null;
	private ImageView mIVMasterIcon = null;
	private TextView mTVMasterName = null;
	private TextView mTVShareText = null;
	private Button mBtnMoreContent = null;			// 全文 、 收起
	private ImageButton mBtnFavoriteIcon = null;
	private TextView mTVFavoriteText = null;
	/**
	 * Must run before setListener, which uses every field filled here. The praise avatar strip
	 * gets its click listener here rather than in setListener.
	 */
	private void setContent() {
		mBtnBack = (ImageButton) findViewById(R.id.ib_title_back);
		mBtnShareStatus = (TextView) findViewById(R.id.iv_title_sharestatus);
		mTVShareTimeLast = (TextView) findViewById(R.id.tv_share_lasttime);
		mMoreMenu = (LinearLayout) findViewById(R.id.ll_operate_menu);
		mHideMoreMenu = AnimationUtils.loadAnimation(this, R.anim.diarydetail_operator_menu_hide);
		mShowMoreMenu= AnimationUtils.loadAnimation(this, R.anim.diarydetail_operator_menu_show);
		mBtnPraise = (ImageButton) findViewById(R.id.ib_operate_praise);
		mBtnComment = (ImageButton) findViewById(R.id.ib_operate_comment);
		mBtnShare = (ImageButton) findViewById(R.id.ib_operate_share);
		mBtnShowPraise = (ImageButton) findViewById(R.id.ib_showpraise);
		mIVMasterIcon = (ImageView) findViewById(R.id.iv_master_icon);
		mTVMasterName = (TextView) findViewById(R.id.tv_master_name);
		mTVShareText = (TextView) findViewById(R.id.tv_share_content);
		mBtnMoreContent = (Button) findViewById(R.id.btn_share_content_more);
		mBtnFavoriteIcon = (ImageButton) findViewById(R.id.ib_favorite_icon);
		mTVFavoriteText = (TextView) findViewById(R.id.tv_favorite_text);
		mCoverGroup = (DiaryDetailCoverGroup) findViewById(R.id.vb_covergroup);
		mPraiseGroup = (DiaryDetailPraiseGroup) findViewById(R.id.vb_praisegroup);
		mPraiseGroup.setOnClickListener(this);
		svContent = (ScrollView) findViewById(R.id.sv_content);
		mllyComment = (LinearLayout) findViewById(R.id.ll_comment);
		inpRecoderView = (InputRecoderView) findViewById(R.id.inp_recoder_view);	// 评论框
	}

	/**
	 * Almost every view routes its clicks to this.onClick, which switches on the view id. The back
	 * button also gets a long-click handler.
	 */
	private void setListener() {
		mBtnBack.setOnClickListener(this);
		mBtnBack.setOnLongClickListener(this);
		mBtnShareStatus.setOnClickListener(this);
		mIVMasterIcon.setOnClickListener(this);
	    mBtnPraise.setOnClickListener(this);
	    mBtnComment.setOnClickListener(this);
	    mBtnShare.setOnClickListener(this);
	    mBtnShowPraise.setOnClickListener(this);
	    mBtnMoreContent.setOnClickListener(this);
	    mBtnFavoriteIcon.setOnClickListener(this);
	    mTVFavoriteText.setOnClickListener(this);
	    findViewById(R.id.ib_operate_more).setOnClickListener(this);
		inpRecoderView.setOnSendListener(this);
		// If the user scrolls while the comment box is showing, the typed content and the reply
		// target are cleared, but the box stays visible. Returning false lets the ScrollView still
		// handle the move and scroll.
		svContent.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE && inpRecoderView.isShown()){
					inpRecoderView.clearView();
					cleanCmmData();
				}
				return false;
			}
		});			
	}	
	
	/**
	 * With both fields null, the next send goes to the diary itself rather than as a reply to a
	 * comment.
	 */
	public void cleanCmmData() {
		mCurrCCmment = null;
		mCurrCmmList = null;
	}

	/**
	 * Fetched comment pages, one entry per weibo group, with null for a failed fetch. Entries are
	 * pushed at the head, in the same way the id stacks below are popped. Example: Sina groups A
	 * and B push ids to give [B, A], so B is fetched first, then A. Results are pushed as rB, then
	 * rA, giving [rA, rB]. loadViewDataComments then reads index 0 for A and index 1 for B, which
	 * matches group order.
	 */
	private LinkedList<WeiboResponse.SinaComments> mSinaComments = new LinkedList<WeiboResponse.SinaComments>();
	private LinkedList<WeiboResponse.RWCommentsInfo> mRenrenComments = new LinkedList<WeiboResponse.RWCommentsInfo>();
	private LinkedList<WeiboResponse.TencentComments> mTencentComments = new LinkedList<WeiboResponse.TencentComments>();
	
	private LinkedList<String> mSinaTask = new LinkedList<String>();
	private LinkedList<String> mRenrenTask = new LinkedList<String>();
	private LinkedList<String> mTencentTask = new LinkedList<String>();
	
	/**
	 * Counts weibo fetches that have not answered yet. Each Sina, Renren or Tencent group with a
	 * weiboid adds one, and each result message takes one away, whether the fetch succeeded or
	 * not.
	 */
	private int mPendingFetches = 0;
	private MyDiaryList mDiaryList = null; 											// 列表项内容
	private ArrayList<MyDiary> mListDiary = null;									// 日记内容列表
	private diaryShareInfoResponse mCurrDiaryInfo = null;							// 当前显示的整体信息
	private String mUserID = null;													// 当前登录用户id
	/**
	 * The diary whose id equals diaryidr.diaryid, or the only diary. Its publish_status drives the
	 * share-status label and the check marks in the share-status dialog.
	 */
	private MyDiary myDiary = null; 
	/**
	 * Publish id of the first comment group with share_status "100", "101" or "103", set in
	 * initUI. Praise, favourite and praise-list requests send it, and it stays null when no group
	 * matches.
	 */
	private String mPublishid = null;
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Posted 100 ms after initUI so the share text has been laid out and getLineCount is real.
		// More than 6 lines shows the full-text toggle and marks the text as collapsed; shorter
		// texts leave the toggle hidden and mCurMaxLine at 0.
		case HANDLER_REFRESH_LINE:
			Log.v(TAG, "max line = " + mTVShareText.getLineCount());
			if (mTVShareText.getLineCount() > 6) {
				mBtnMoreContent.setVisibility(View.VISIBLE);
				mCurMaxLine = 6;
			}
			
			break;
		case 1: // 人人评论的用户信息
			mRenrenUserTaskFlag = false;
			if (msg.obj != null) {
				mRenrenUserInfo = (Map<Long, TaskInfo>) msg.obj;
			}
			// Message 1 brings the Renren user info. mPendingFetches is already zero by now unless other
			// services are still pending. Only the last arriving result may build the page.
			if (mPendingFetches == 0) {
				ZDialog.dismiss();
				initUI();
			}
			break;
		case -4024: // 日记以及评论信息
			// A null result means the request itself failed, so the user is told and the screen
			// closes.
			if (msg.obj == null) {
				Prompt.Alert("无法连接网络");
				finish();
			} else {
				diaryShareInfoResponse diaryInfo = (diaryShareInfoResponse) msg.obj;
				// Any status other than "0" is treated as a deleted diary and the screen closes.
				if ("0".equals(diaryInfo.status)) {
					Log.v(TAG, "show diarydetail");
					mCurrDiaryInfo = diaryInfo;
					
					// Counts one pending fetch in mPendingFetches for each comment group that has a weiboid
					// and a share_status of 1, 2 or 6. Groups with other statuses use the comments
					// already in the response and add nothing to the count.
					for (int i = 0; diaryInfo.commentlistr != null && i < diaryInfo.commentlistr.length; i++) {
						// Example: groups with weiboids and share_status 1, 100, 2, 1 give two
						// Sina ids, one Renren id and a count of 3. The "100" group is drawn later
						// from its own comments.
						DiaryDetailCommentList cmmlist = diaryInfo.commentlistr[i];
						if (!TextUtils.isEmpty(cmmlist.weiboid)) {
							if ("1".equals(cmmlist.share_status)) { // sina
								mSinaTask.push(cmmlist.weiboid);
								mPendingFetches++;
							} else if ("2".equals(cmmlist.share_status)) { // rw
								mRenrenTask.push(cmmlist.weiboid);
								mPendingFetches++;
							} else if ("6".equals(cmmlist.share_status)) { // tencent
								mTencentTask.push(cmmlist.weiboid);
								mPendingFetches++;
							}
						}
					}
					// With no weibo groups there is nothing to wait for, so the page is built
					// straight away and the progress dialog is closed.
					if (mPendingFetches == 0) {
						initUI();
						ZDialog.dismiss();
					}
					// Only the first id of each service is requested here. Each result branch
					// requests the next one, so every service has at most one fetch in flight and
					// its results arrive in request order.
					if (mSinaTask.size() != 0) {
						// A false return from the requester posts the same message code with a
						// null obj. The fetch still counts as answered, mPendingFetches still drops, and
						// loading cannot stall.
						if (!WeiboRequester.GetSinaComment(this, handler, mSinaTask.pop(), "4", "1")) {
							handler.sendEmptyMessage(-268435708);
						}
					}
					if (mRenrenTask.size() != 0) {
						// Set before the first Renren request and kept set until the user-info
						// lookup reports back (message 1). This holds initUI back even after mPendingFetches
						// reaches zero.
						mRenrenUserTaskFlag = true;
						if (!WeiboRequester.GetRenrenComment(this, handler, mRenrenTask.pop(), "4", "1")) {
							handler.sendEmptyMessage(-268435964);
						}
					}
					if (mTencentTask.size() != 0) {
						if (!WeiboRequester.GetTencentComment(this, handler, mTencentTask.pop(), "4", "1")) {
							handler.sendEmptyMessage(-268436220);
						}
					}
				}else{
					Prompt.Alert("日记已经被删除");
					finish();
				}
			}
			break;
		case -268435708: // 新浪评论
			// A failed fetch pushes null so the result list stays aligned with the group order.
			// loadViewDataComments then shows no rows for that group.
			if (msg.obj != null) {
				WeiboResponse.SinaComments comment = (WeiboResponse.SinaComments) msg.obj;
				mSinaComments.push(comment);
			} else {
				mSinaComments.push(null);
				Log.v(TAG, "obj == null");
			}

			// Starts the next queued Sina fetch before this one is counted off, so the counter
			// cannot reach zero while a queued id still has to be sent.
			if (!mSinaTask.isEmpty()) {
				String id = mSinaTask.pop();
				if (!WeiboRequester.GetSinaComment(this, handler, id, "4", "1")) {
					handler.sendEmptyMessage(-268435708);		
				}
			}
			// initUI runs exactly once, on the last answered fetch. It must wait for Renren user
			// info, because Renren rows look up their names and avatars in mRenrenUserInfo.
			if (--mPendingFetches == 0 && !mRenrenUserTaskFlag) {
				ZDialog.dismiss();
				initUI();
			}
			break;
		// Renren results follow the Sina pattern. After the last queued id has answered, the
		// collected comments go to RenrenCmmLoader to look up their authors. The flag set earlier
		// stays true until message 1 arrives. Example: two Renren groups and nothing else: the
		// first result sends the second request, and the second result starts the lookup and
		// brings the count to 0. Message 1 then builds the page.
		case -268435964: // 人人评论
			if (msg.obj != null) {
				WeiboResponse.RWCommentsInfo comment = (WeiboResponse.RWCommentsInfo) msg.obj;
				mRenrenComments.push(comment);
			} else {
				mRenrenComments.push(null);
				Log.v(TAG, "obj == null");
			}

			if (!mRenrenTask.isEmpty()) {
				String id = mRenrenTask.pop();
				if (!WeiboRequester.GetRenrenComment(this, handler, id, "4", "1")) {
					handler.sendEmptyMessage(-268435964);		
				}
			} else if (!mRenrenComments.isEmpty()) {
				RenrenCmmLoader.getInstance().loadCmmInfo(this, handler, mRenrenComments);
			} else {
				mRenrenUserTaskFlag = false;
			}
			
			if (--mPendingFetches == 0 && !mRenrenUserTaskFlag) {
				ZDialog.dismiss();
				initUI();
			}
			break;
		// Tencent results follow the Sina pattern: push the result or null, fetch the next id,
		// count this one off.
		case -268436220: // 腾讯评论
			if (msg.obj != null) {
				TencentComments comment = (TencentComments) msg.obj;
				mTencentComments.push(comment);
			} else {
				mTencentComments.push(null);
				Log.v(TAG, "obj == null");
			}

			if (!mTencentTask.isEmpty()) {
				String id = mTencentTask.pop();
				if (!WeiboRequester.GetTencentComment(this, handler, id, "4", "1")) {
					handler.sendEmptyMessage(-268436220);		
				}
			}
			if (--mPendingFetches == 0 && !mRenrenUserTaskFlag) {
				ZDialog.dismiss();
				initUI();
			}
			break;
		// Results of replies sent to Sina, Renren or Tencent comments. A Boolean true is success.
		// Only a prompt is shown; the stored comment lists and the rows stay as they were.
		case -268436217:
		case -268435961:
		case -268435705: // 回复微博评论
			ZDialog.dismiss();
			if (msg.obj != null && (Boolean) msg.obj == true){
				Prompt.Alert("评论成功");
			}else{
				Prompt.Alert("评论失败");
			}
			break;
		// Result of a comment on the diary or on a server comment. A non-zero status shows the
		// code and leaves the input as it is. On success a local copy of the new comment is put at
		// the front of its group and the groups are redrawn, so no new fetch is needed.
		case -3996:// 评论
			ZDialog.dismiss();
			commentResponse cmmresp = (commentResponse) msg.obj;
			if (cmmresp != null) {
				if (!"0".equals(cmmresp.status)) {
					Prompt.Alert("服务器返回错误，错误码：" + cmmresp.status);
					break;
				}
				
				Prompt.Alert("评论成功");

				// 添加评论
				if (mCurrSendBean != null) {
					// 更新云笔记的评论
					String userID = ActiveAccount.getInstance(ZApplication.getInstance()).getUID();
					// These stay empty when mCurrDiaryInfo is null and no comment is selected. The
					// local copy then carries empty ids.
					String diaryID = "";
					String publishid = "";
					String commenttype = "";
					String replynickname = "";
					// The selected comment, if any, decides the kind of comment. Type 2 is a reply
					// to that comment and takes its publishid. Type 1 is a comment on the diary
					// and takes the publishid of the first 100, 101 or 103 group, as onSend did.
					if (mCurrCCmment != null) {
						diaryID = mCurrDiaryInfo.diaryidr.diaryid;
						commenttype = "2";
						DiaryDetailComment comment = (DiaryDetailComment) mCurrCCmment;
						replynickname = comment.nickname;
						publishid = comment.publishid;
					} else if (mCurrCCmment == null && mCurrDiaryInfo != null) {
						diaryID = mCurrDiaryInfo.diaryidr.diaryid;
						commenttype = "1";
						publishid = mPublishid;
					}
					// Bean types "2" and "3" carry a recording. Its upload starts as a background
					// task keyed by the commentid and audiopath the server returned. localFilePath
					// is appended directly to the external storage path, so it must begin with its
					// own separator. Errors from building or starting the task are only printed.
					if ("2".equals(mCurrSendBean.commenttype) || "3".equals(mCurrSendBean.commenttype)) {
						try {
							NetworkTaskInfo uploadInfo = new NetworkTaskInfo(userID, diaryID, cmmresp.commentid,
										Environment.getExternalStorageDirectory() + mCurrSendBean.localFilePath, cmmresp.audiopath, "3", "2");
							new UploadNetworkTask(uploadInfo).start();
						} catch (Exception e) {
							e.printStackTrace();
						}  
					}
					// 添加到当前评论中
					AccountInfo accinfo = AccountInfo.getInstance(userID);
					// Built from the sender's account info and the current time rather than from a
					// server read. audiourl holds the local recording path, so a voice row plays
					// the local file.
					DiaryDetailComment addCmm = new DiaryDetailComment();
				    addCmm.userid = userID;
					addCmm.headimageurl = accinfo.headimageurl;
					addCmm.nickname = accinfo.nickname;
					addCmm.sex = accinfo.sex;
					addCmm.commentid = cmmresp.commentid;
					addCmm.commentuuid = cmmresp.commentuuid;
					addCmm.createtime = TimeHelper.getInstance().now() + "";
					addCmm.publishid = publishid;
					addCmm.commentcontent = mCurrSendBean.content;
					addCmm.audiourl = mCurrSendBean.localFilePath;
					addCmm.playtime = mCurrSendBean.playtime;
					addCmm.commentway = mCurrSendBean.commenttype; //1,文字，2，语音
					addCmm.commenttype = commenttype; // 1，给日记本评论，2，给评论评论
					addCmm.replynickname = replynickname;
					// 添加到主数据中
					if (mCurrCCmment != null && mCurrCmmList != null) {
						// 回复别人的评论
						int n;
						for (n = 0; n < mCurrDiaryInfo.commentlistr.length; n++) {
							if (mCurrCmmList.share_status.equals(mCurrDiaryInfo.commentlistr[n].share_status)) {
								break;
							}
						}
						DiaryDetailComment[] newComments = new DiaryDetailComment[mCurrCmmList.comments.length + 1];
						newComments[0] = addCmm;
						for (int i = 0; i < mCurrCmmList.comments.length; i++) {
							newComments[i + 1] = mCurrCmmList.comments[i];
						}
						mCurrDiaryInfo.commentlistr[n].comments = newComments;
						mCurrDiaryInfo.commentlistr[n].comment_count = (Integer.parseInt(mCurrCmmList.comment_count) + 1) + "";
						
					} else if (mCurrDiaryInfo != null) {
						// A comment on the diary goes into the first group with status "100",
						// "101" or "103". That is the same rule onSend and initUI use to choose
						// the publish id.
						for (DiaryDetailCommentList item : mCurrDiaryInfo.commentlistr) {
							if ("100".equals(item.share_status) || "101".equals(item.share_status) || "103".equals(item.share_status)) {
								DiaryDetailComment[] newComments = new DiaryDetailComment[item.comments.length + 1];
								newComments[0] = addCmm;
								for (int i = 0; i < item.comments.length; i++) {
									newComments[i + 1] = item.comments[i];
								}
								item.comments = newComments;
								item.comment_count = (Integer.parseInt(item.comment_count) + 1) + "";
								break;
							}
						}
					}
					// 更新数据
					loadViewDataComments();
					
					// 复位评论框
					inpRecoderView.clearView();
					cleanCmmData();
				}
				
			}
			break;
		// Removes the deleted comment from its group's array and lowers the count by one. Any
		// exception inside is caught and printed, leaving the page as it was.
		case -3991: // 删除评论
			ZDialog.dismiss();
			deleteCommentResponse delCmmResp = (deleteCommentResponse) msg.obj;
			if (delCmmResp != null) {
				if (!"0".equals(delCmmResp.status)) {
					Prompt.Alert("服务器返回错误，错误码：" + delCmmResp.status);
				} else {
					Prompt.Alert("删除评论成功");
					
					// 删除当前的评论项
					try {
						DiaryDetailComment[] newComments = new DiaryDetailComment[mCurrDelCmmList.comments.length - 1];
						int n;
						for (n = 0; n < mCurrDiaryInfo.commentlistr.length; n++) {
							if (mCurrDiaryInfo.commentlistr[n].share_status.equals(mCurrDelCmmList.share_status)) {
								break;
							}
						}
						// j is the write position. On a match, j-- and the loop's j++ cancel, so
						// the next item fills the gap. Example: deleting b from [a, b, c]: a goes
						// to slot 0, b is skipped with j back to 1, and c goes to slot 1, giving
						// [a, c].
						int j = 0;
						for (int i = 0; i < mCurrDelCmmList.comments.length; i++, j++) {
							if (mCurrDelCmmList.comments[i].commentid.equals(mCurrDelCmm.commentid)) {
								j--;
								continue;
							}
							newComments[j] = mCurrDelCmmList.comments[i];
						}
						mCurrDiaryInfo.commentlistr[n].comments = newComments;
						mCurrDiaryInfo.commentlistr[n].comment_count = (Integer.parseInt(mCurrDelCmmList.comment_count) - 1) + "";
						loadViewDataComments();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			mCurrDelCmm = null;
			mCurrDelCmmList = null;
			
			break;
		// tempStatus holds the permission value onClick asked for. It is copied to myDiary only on
		// success and is cleared in every case.
		case -4022: // 修改分享权限
			if (msg.obj != null) {
				diarySharePermissionsResponse res = (diarySharePermissionsResponse) msg.obj;
				if ("0".equals(res.status)) {
					Prompt.Alert("设置成功");
					myDiary.publish_status = tempStatus;
					setShareStatus();
				} else {
					Prompt.Alert("设置失败");
				}
			} else {
				Prompt.Alert("设置失败");
			}
			tempStatus = "";
			ZDialog.dismiss();
			break;
		// On success the collect set in DiaryManager is updated, the favourite controls are
		// redrawn, and a local "diary_edit_refresh" broadcast goes to receivers registered for
		// that action. Removing a favourite follows the same pattern.
		case -4031: // 收藏
			if (msg.obj != null) {
				addCollectDiaryResponse res = (addCollectDiaryResponse) msg.obj;
				if ("0".equals(res.status)) {
					Prompt.Alert("收藏成功");
					DiaryManager.getInstance().addCollectDiaryID(mDiaryList.diaryid);
					setFavorite();
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("diary_edit_refresh"));
				} else {
					Prompt.Alert("收藏失败");
					Log.e(TAG, "RESPONSE_TYPE_ADD_COLLECT_DIARY status is " + res.status);
				}
			} else {
				Prompt.Alert("收藏失败");
				Log.e(TAG, "response null");
			}
			ZDialog.dismiss();
			break;
		case -4030: // 移除收藏
			if (msg.obj != null) {
				removeCollectDiaryResponse res = (removeCollectDiaryResponse) msg.obj;
				if ("0".equals(res.status)) {
					Prompt.Alert("移除收藏成功");
					DiaryManager.getInstance().removeCollectDiaryID(mDiaryList.diaryid);
					setFavorite();
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("diary_edit_refresh"));
				} else {
					Prompt.Alert("移除收藏失败");
					Log.e(TAG, "RESPONSE_TYPE_ADD_COLLECT_DIARY status is " + res.status);
				}
			} else {
				Prompt.Alert("移除收藏失败");
				Log.e(TAG, "response null");
			}
			ZDialog.dismiss();
			break;
		// On success the current user's avatar is added at the front of the praise heads unless it
		// is already there. Example: heads [x, y] become [me, x, y], and a null array becomes
		// [me]. The praise button icon is then taken again from DiaryManager.
		case -3994: // 赞
			if (msg.obj != null) {
				enjoyResponse res = (enjoyResponse) msg.obj;
				if ("0".equals(res.status)) {
					Prompt.Alert("赞成功");
					DiaryManager.getInstance().addPraiseDiaryID(mDiaryList.diaryid, mPublishid);
					boolean flag = true;
					if (mCurrDiaryInfo.enjoyheadurl != null) {
						for (EnjoyHead head : mCurrDiaryInfo.enjoyheadurl) {
							if (mUserID.equals(head.userid)) {
								flag = false;
							}
						}
						if (flag) {
							EnjoyHead[] tmp = mCurrDiaryInfo.enjoyheadurl;
							mCurrDiaryInfo.enjoyheadurl = new EnjoyHead[tmp.length + 1];
							EnjoyHead eh = new EnjoyHead();
							eh.userid = mUserID;
							eh.headimageurl = AccountInfo.getInstance(mUserID).headimageurl;
							mCurrDiaryInfo.enjoyheadurl[0] = eh;
							for (int i = 1; i < mCurrDiaryInfo.enjoyheadurl.length; i++) {
								mCurrDiaryInfo.enjoyheadurl[i] = tmp[i - 1];
							}
							
							initPraiseHead();
						}
					} else {
						EnjoyHead eh = new EnjoyHead();
						eh.userid = mUserID;
						eh.headimageurl = AccountInfo.getInstance(mUserID).headimageurl;
						mCurrDiaryInfo.enjoyheadurl = new EnjoyHead[1];
						mCurrDiaryInfo.enjoyheadurl[0] = eh;
						initPraiseHead();
					}
					setPraise();
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("diary_edit_refresh"));
				} else {
					Prompt.Alert("赞失败");
					Log.e(TAG, "RESPONSE_TYPE_DIARY_ENJOY status is " + res.status);
				}
			} else {
				Prompt.Alert("赞失败");
				Log.e(TAG, "response null");
			}
			ZDialog.dismiss();
			break;
		// Keeps every head whose userid differs from the current user's, so all of this user's
		// entries are dropped, then redraws the avatars and the button.
		case -3992: // 取消赞
			if (msg.obj != null) {
				deleteEnjoyResponse res = (deleteEnjoyResponse) msg.obj;
				if ("0".equals(res.status)) {
					Prompt.Alert("取消赞成功");
					DiaryManager.getInstance().removePraiseDiaryID(mDiaryList.diaryid, mPublishid);
					if (mCurrDiaryInfo.enjoyheadurl != null) {
						ArrayList<EnjoyHead> heads = new ArrayList<EnjoyHead>();
						for (EnjoyHead head : mCurrDiaryInfo.enjoyheadurl) {
							if (!mUserID.equals(head.userid)) {
								heads.add(head);
							}
						}
						mCurrDiaryInfo.enjoyheadurl = heads.toArray(new EnjoyHead[heads.size()]);
						
						initPraiseHead();
					}
					setPraise();
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("diary_edit_refresh"));
				} else {
					Prompt.Alert("取消赞失败");
					Log.e(TAG, "RESPONSE_TYPE_DELETE_ENJOY_DIARY status is " + res.status);
				}
			} else {
				Prompt.Alert("取消赞失败");
				Log.e(TAG, "response null");
			}
			ZDialog.dismiss();
			break;
		default:
			break;
		}
		return false;
	}
	

	/**
	 * Animation frames passed to each voice comment's TackView.
	 */
	private int[] icons = { R.drawable.wave1, R.drawable.wave2, R.drawable.wave3 };
	DiaryDetailCoverGroup mCoverGroup = null; 	// 封面
	DiaryDetailPraiseGroup mPraiseGroup = null;
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		
		case R.id.ib_title_back:
			finish();
			break;
		case R.id.iv_title_sharestatus:
			showShareStatusMunu();
			break;
		case R.id.iv_master_icon: // 主人头像
			// 跳转到个人空间
			if (!isMyself()) {
				intent = new Intent(this, OtherZoneActivity.class);
				intent.putExtra("OTHER_ZONE_USERID", mListDiary.get(0).userid);
				startActivity(intent);
			}
			break;
		case R.id.btn_share_content_more: // 显示更多
			// Switches between collapsed (6 lines) and expanded (100 lines); mCurMaxLine tracks
			// which one is showing.
			if (mCurMaxLine == 6) {
				mTVShareText.setMaxLines(100);
				mCurMaxLine = 100;
			} else {
				mTVShareText.setMaxLines(6);
				mCurMaxLine = 6;
			}
			break;
		case R.id.ib_favorite_icon:
		case R.id.tv_favorite_text:
			ZDialog.show(R.layout.progressdialog, false, true, this);
			// Whether to add or remove the favourite comes from DiaryManager's collect set, keyed
			// by diary id only. The answer arrives as -4030 or -4031.
			if (getStoreStatus()) {
				Requester3.removeCollectDiary(handler, mDiaryList.diaryid, mPublishid);
			} else {
				ZalsalinClickAgentWrapper.onEvent(this, "content_favorite",mDiaryList.diaryid);
				Requester3.addcollectDiary(handler, mDiaryList.diaryid, mPublishid);
			}
			break;
		case R.id.ib_operate_praise: 
			ZDialog.show(R.layout.progressdialog, false, true, this);
			// Praise state is looked up by diary id and publish id together, and the answer
			// arrives as -3992 or -3994.
			if (getPraiseStatus()) {
				ZalsalinClickAgentWrapper.onEvent(this, "cancel_thrumb_up",mDiaryList.diaryid);
				Requester3.deleteEnjoy(handler, mDiaryList.diaryid, mPublishid);
			} else {
				ZalsalinClickAgentWrapper.onEvent(this, "content_thrumb_up",mDiaryList.diaryid);
				Requester3.enjoy(handler, mDiaryList.diaryid, mPublishid);
			}
			break;
		case R.id.ib_operate_comment: 
			// Opens the box for a comment on the diary itself. Clearing the reply target first
			// makes onSend take its diary branch, and recording is allowed.
			inpRecoderView.clearView();  // 清空正在编辑的内容
			cleanCmmData();
			inpRecoderView.setRecordBtnEnabled(true);
			inpRecoderView.setVisibility(View.VISIBLE);
			ZalsalinClickAgentWrapper.onEvent(this, "content_comment");
			break;
		case R.id.ib_operate_share: 
			showShareMenu();
			break;
		case R.id.vb_praisegroup:
		case R.id.ib_showpraise: // 跳转到赞列表
			// The praise list opens only when at least one praise avatar is stored.
			if (mCurrDiaryInfo.enjoyheadurl != null && mCurrDiaryInfo.enjoyheadurl.length > 0) {
				Intent praiseintent = new Intent(this, PraiseListActivity.class);
				praiseintent.putExtra(INTENT_DIARY_USER, mDiaryList.userid);
				praiseintent.putExtra(INTENT_DIARY_DIARYID, mDiaryList.diaryid);
				praiseintent.putExtra(INTENT_DIARY_PUBLISHID, mPublishid);
				praiseintent.putExtra(INTENT_DIARY_TYPE, "1");
				startActivity(praiseintent);
			}
			break;
		case R.id.ib_operate_more: 	// 更多
			if (mMoreMenu.isShown()) {
				mMoreMenu.startAnimation(mHideMoreMenu);
				mMoreMenu.setVisibility(View.GONE);
			} else {
				mMoreMenu.startAnimation(mShowMoreMenu);
				mMoreMenu.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_comment_reply:
			if(dialogFragment!=null)
				dialogFragment.dismiss();
			inpRecoderView.clearView();  // 清空正在编辑的内容
			// Tags set by CommentDialogFragment: the comment object, and the group under the
			// button's id. Recording stays enabled only for server comments, so replies to Sina,
			// Renren or Tencent comments are text only.
			mCurrCCmment = v.getTag();
			mCurrCmmList = (DiaryDetailCommentList) v.getTag(v.getId());
			inpRecoderView.setRecordBtnEnabled(mCurrCCmment instanceof DiaryDetailComment); // 只有回复云端评论时可以录制语音
			inpRecoderView.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_comment_delete:
			if(dialogFragment!=null)
				dialogFragment.dismiss();
			mCurrDelCmm = (GsonResponse3.DiaryDetailComment) v.getTag();
			mCurrDelCmmList = (DiaryDetailCommentList)v.getTag(v.getId());
			ZDialog.show(R.layout.progressdialog, true, true, this);
			// The delete request uses the comment's own publishid, commentid and commentuuid, and
			// the result is handled as -3991.
			Requester3.deleteComment(handler, mCurrDelCmm.publishid, mCurrDelCmm.commentid, mCurrDelCmm.commentuuid);
			break; 
		case R.id.comment_group_one:
		case R.id.comment_group_two:
		case R.id.comment_group_three:
			Object obj = v.getTag();
			// Own comments get the delete-only dialog. Other people's server comments get Reply,
			// and Delete too when the viewer owns the diary; an exception in that check leaves
			// Delete shown. Renren rows get no dialog, and Sina and Tencent rows get Reply only.
			if (obj instanceof DiaryDetailComment) {
				DiaryDetailComment item = (GsonResponse3.DiaryDetailComment) v.getTag();
				DiaryDetailCommentList cmmlist = (DiaryDetailCommentList)v.getTag(v.getId());
				String myUserid = ActiveAccount.getInstance(this).getLookLookID();
				boolean toReply = true;
				if (!TextUtils.isEmpty(myUserid) && myUserid.equals(item.userid)) {
					toReply = false;
				}
				boolean replyShowDel = true; // 回复后面是否显示删除

				if (toReply) {
					try {
						if (!TextUtils.isEmpty(myUserid) && myUserid.equals(mCurrDiaryInfo.diaryidr.userid)) {
							replyShowDel = true;
						} else {
							replyShowDel = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				dialogFragment = CommentDialogFragment.newInstance(this,item,cmmlist, toReply,replyShowDel);
				dialogFragment.show(getSupportFragmentManager(), "dialog");
			} else if (obj instanceof RWComment) { // 人人评论不弹出操作框
			
			} else { // 新浪、腾讯评论只能回复
				DiaryDetailCommentList cmmlist = (DiaryDetailCommentList)v.getTag(v.getId());
				dialogFragment = CommentDialogFragment.newInstance(this,obj,cmmlist, true,false);
				dialogFragment.show(getSupportFragmentManager(), "dialog");
			}
			
			break;
		case R.id.btn_share_open:
			ZDialog.show(R.layout.progressdialog, false, true, this);
			Requester3.setDiarySharePermissions(handler, mDiaryList.diaryid, "3");
			// Stored after the request call but still before its answer. The answer is a message
			// on this handler, and it cannot run until this click handler returns.
			tempStatus = "3";
			// shareStatusFragment is the share-status dialog from showShareStatusMunu. These buttons exist
			// only in that dialog.
			shareStatusFragment.dismiss();
			ZalsalinClickAgentWrapper.onEvent(this, "edit_state", 2); 
			break;
		case R.id.btn_share_friend:
			ZDialog.show(R.layout.progressdialog, false, true, this);
			Requester3.setDiarySharePermissions(handler, mDiaryList.diaryid, "2");
			tempStatus = "2";
			shareStatusFragment.dismiss();
			ZalsalinClickAgentWrapper.onEvent(this, "edit_state", 1); 
			break;
		case R.id.btn_share_private:
			ZDialog.show(R.layout.progressdialog, false, true, this);
			Requester3.setDiarySharePermissions(handler, mDiaryList.diaryid, "1");
			tempStatus = "1";
			shareStatusFragment.dismiss();
			ZalsalinClickAgentWrapper.onEvent(this, "edit_state", 3);
			break;
		default:
			break;
		}
	}

	private CommentAlertDialogFragment shareStatusFragment = null;
	/**
	 * Bottom sheet built from a type code and a click listener. For share status it forwards the
	 * three permission buttons to the activity and marks the diary's current permission; its
	 * Cancel button only dismisses.
	 */
	public static class CommentAlertDialogFragment extends DialogFragment {
		private int type;
		private View.OnClickListener listener;

		public CommentAlertDialogFragment () {
		}

		/**
		 * Used when the dialog is opened from code. A fragment rebuilt by the system goes through
		 * the no-argument constructor, so type stays 0 and listener stays null.
		 */
		public CommentAlertDialogFragment (int type, View.OnClickListener listener) {
			this.type = type;
			this.listener = listener;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// One the fragment manager rebuilds after a restart has no type or listener, and the
			// screen loads its diary afresh, so it shows nothing.
			setShowsDialog(listener != null);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The view is added to a plain Dialog; the window is anchored to the bottom of the
			// screen and widened to full width.
			final Dialog d = new Dialog(getActivity(), R.style.DiaryDetailDialog);
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View v = null;
			switch (type) {
			case FRAGFLAG_DIALOG_SHARE_STATUS:
				v = inflater.inflate(R.layout.dialogfragment_sharestatus, null);
				v.findViewById(R.id.btn_share_open).setOnClickListener(listener);
				v.findViewById(R.id.btn_share_friend).setOnClickListener(listener);
				v.findViewById(R.id.btn_share_private).setOnClickListener(listener);
                v.findViewById(R.id.btn_comment_cancel).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				
				ImageView open = (ImageView) v.findViewById(R.id.iv_share_open_select);
				ImageView friend = (ImageView) v.findViewById(R.id.iv_share_friend_select);
				ImageView privately = (ImageView) v.findViewById(R.id.iv_share_private_select);
				// Reads the owning activity's myDiary. Statuses "3", "2" and "1" each show one
				// check mark, and any other value leaves the layout's own visibility.
				MyDiary myDiary = ((DiaryDetailActivity) getActivity()).myDiary;
				if ("3".equals(myDiary.publish_status)) {
					open.setVisibility(View.VISIBLE);
					friend.setVisibility(View.INVISIBLE);
					privately.setVisibility(View.INVISIBLE);
		
				} else if ("2".equals(myDiary.publish_status)) {
					open.setVisibility(View.INVISIBLE);
					friend.setVisibility(View.VISIBLE);
					privately.setVisibility(View.INVISIBLE);
	
				} else if ("1".equals(myDiary.publish_status)) {
					open.setVisibility(View.INVISIBLE);
					friend.setVisibility(View.INVISIBLE);
					privately.setVisibility(View.VISIBLE);
				}

				break;
			case FRAGFLAG_DIALOG_COMMENT_NOREPLAY:
				v = inflater.inflate(R.layout.dialogfragment_comment_operate_two, null);
				v.findViewById(R.id.btn_comment_delete).setOnClickListener(listener);
				v.findViewById(R.id.btn_comment_cancel).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				
				
				break;
			case FRAGFLAG_DIALOG_COMMENT_REPLAY:
				v = inflater.inflate(R.layout.dialogfragment_comment_operate_three, null);
				v.findViewById(R.id.btn_comment_reply).setOnClickListener(listener);
				v.findViewById(R.id.btn_comment_delete).setOnClickListener(listener);
				v.findViewById(R.id.btn_comment_cancel).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				break;
			default:
				break;		
			}
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			d.addContentView(v, params);

			Window window = d.getWindow();
			window.setGravity(Gravity.BOTTOM);
			LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
			p.width = LayoutParams.MATCH_PARENT;
			window.setAttributes(p);
			
			return d;
		}
	}
	
	private DialogFragment dialogFragment;
	/**
	 * newInstance keeps a single static instance and writes the new listener, comment, group and
	 * flags into it on each call. The Reply and Delete buttons carry the comment and its group as
	 * tags, so the activity's onClick knows which comment to act on.
	 */
	public static class CommentDialogFragment extends DialogFragment {

		private static CommentDialogFragment dialog;
		private OnClickListener listener;
		private boolean hasReply;
		private Object ccmm;
		private DiaryDetailCommentList cmmlist;
		private boolean replyShowDel;
		
		public static CommentDialogFragment newInstance(OnClickListener listener, Object ccmm, DiaryDetailCommentList cmmlist, boolean hasReply,boolean replyShowDel) {
			if(dialog ==null)
			{
				dialog = new CommentDialogFragment();
			}
			dialog.listener = listener;
			dialog.hasReply = hasReply;
			dialog.ccmm = ccmm;
			dialog.cmmlist = cmmlist;
			dialog.replyShowDel = replyShowDel;
			return dialog;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// The kept instance lets go of the activity once its dialog is gone.
			listener = null;
		}
				
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			final Dialog d = new Dialog(getActivity(), R.style.dialog_theme);
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View v;
			// Without reply, the layout has Delete and Cancel only.
			if (!hasReply) {
				v = inflater.inflate(R.layout.dialogfragment_comment_operate_two, null);
				Button delete = (Button) v.findViewById(R.id.btn_comment_delete);
				delete.setTag(ccmm);
				delete.setTag(delete.getId(), cmmlist);
				Button cancel = (Button) v.findViewById(R.id.btn_comment_cancel);
				delete.setOnClickListener(listener);
				cancel.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
			} else {
				v = inflater.inflate(R.layout.dialogfragment_comment_operate_three, null);
				Button reply = (Button) v.findViewById(R.id.btn_comment_reply);
				reply.setTag(ccmm);
				reply.setTag(reply.getId(), cmmlist);
				reply.setOnClickListener(listener);
				Button delete = (Button) v.findViewById(R.id.btn_comment_delete);
				delete.setTag(ccmm);
				delete.setTag(delete.getId(), cmmlist);
				delete.setOnClickListener(listener);
				
				// Hiding Delete leaves Reply alone, so it gets the single-button background.
				if(!replyShowDel){
					delete.setVisibility(View.GONE);
					reply.setBackgroundResource(R.drawable.btn_menu_one);
				}
				Button cancel = (Button) v.findViewById(R.id.btn_comment_cancel);
				cancel.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
			}
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			d.addContentView(v, params);

			Window window = d.getWindow();
			window.setGravity(Gravity.BOTTOM);
			LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
			p.width = LayoutParams.MATCH_PARENT;
			window.setAttributes(p);

			return d;
		}		
	}
	
	private boolean isMyself() {
		// Compares the logged-in UID with the first buffered diary's userid. It decides the
		// favourite controls, the avatar click and whether the safebox value is passed to
		// thumbnails.
		return ActiveAccount.getInstance(MainApplication.getAppInstance()).getUID().equals(mListDiary.get(0).userid);
	}		
	
	private boolean getPraiseStatus() {
		return DiaryManager.getInstance().isPraise(mDiaryList.diaryid, mPublishid);
	}
	
	private boolean getStoreStatus() {
		return DiaryManager.getInstance().isEnshrine(mDiaryList.diaryid);
	}
	
	/**
	 * 赞按钮的状态
	 */
	private void setPraise() {
		if (getPraiseStatus() ) {
			mBtnPraise.setBackgroundResource(R.drawable.btn_diarydetail_praise_cancel);
		} else {
			mBtnPraise.setBackgroundResource(R.drawable.btn_diarydetail_praise);

		}
	}
	
	private void showShareMenu() {
		// Sends the list header and every diary as JSON strings for ShareDialog to read.
		MyDiary[] diarys = mListDiary.toArray(new MyDiary[mListDiary.size()]);
		
		Intent intent = new Intent(this, ShareDialog.class);
		intent.putExtra("typy_share", 103);
		intent.putExtra("intent_action_diarylist_string", new Gson().toJson(mDiaryList));
		intent.putExtra("intent_action_diary_string", new Gson().toJson(diarys));
		intent.putExtra("type_share_v", "");
		startActivity(intent);
	}
	
	private void setShareStatus() {
		// Maps publish_status "3", "2" and "1" to public, friends and private labels; any other
		// value shows an empty label.
		if ("3".equals(myDiary.publish_status)) {
			mBtnShareStatus.setText("公开");
		} else if ("2".equals(myDiary.publish_status)) {
			mBtnShareStatus.setText("好友");
		} else if ("1".equals(myDiary.publish_status)) {
			mBtnShareStatus.setText("私密");
		} else {
			mBtnShareStatus.setText("");
		}
	}
	
	private void setFavorite() {
		// Owners cannot favourite their own diary, so the controls are hidden. Otherwise the icon
		// and text colour follow the collect set in DiaryManager.
		if (isMyself()) { // 自己日记
			mBtnFavoriteIcon.setVisibility(View.INVISIBLE);
			mTVFavoriteText.setVisibility(View.INVISIBLE);
		} else {
			if (getStoreStatus()) {
				mBtnFavoriteIcon.setBackgroundResource(R.drawable.icon_favorite_yes);				
				mTVFavoriteText.setTextColor(getResources().getColor(R.color.activ_tv_orange));
				mBtnFavoriteIcon.setVisibility(View.VISIBLE);
				mTVFavoriteText.setVisibility(View.VISIBLE);
			} else {
				mBtnFavoriteIcon.setBackgroundResource(R.drawable.icon_favorite_no);
				mTVFavoriteText.setTextColor(getResources().getColor(R.color.share_edit_text_color));
				mBtnFavoriteIcon.setVisibility(View.VISIBLE);
				mTVFavoriteText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private String tempStatus = "";
	private String mShareTime = null;   // 最后分享页面的时间
	private void showShareStatusMunu() {
		// A new fragment is made for each tap and kept in shareStatusFragment, so the permission
		// buttons in onClick can dismiss it.
		shareStatusFragment = new CommentAlertDialogFragment(FRAGFLAG_DIALOG_SHARE_STATUS, this);
		shareStatusFragment.show(getSupportFragmentManager(), "dialog");
		
	}
	
	/**
	 * Builds the page once all data is in. It takes the publish id and share time, adds the
	 * thumbnails and picks myDiary. Then it shows the owner, the praise avatars, the share text
	 * and the comment groups, and sets up the line-count check, favourite and praise. A response
	 * with no diaries closes the screen.
	 */
	private void initUI() {
		// 更新分享的最后时间
		if (mCurrDiaryInfo.commentlistr != null) {
			// The first group with status "100", "101" or "103" supplies mPublishid and
			// mShareTime. Without one both stay null, and the time parse below fails into its
			// catch.
			for (DiaryDetailCommentList item:mCurrDiaryInfo.commentlistr) {
				if ("100".equals(item.share_status) || "101".equals(item.share_status) || "103".equals(item.share_status)) {
					mPublishid = item.publishid;
					mShareTime = item.share_time;
					break;
				}
			}
		}
		 
		if (mCurrDiaryInfo.diaries != null && mCurrDiaryInfo.diaries.length > 0) {
			// One diary is both thumbnail and myDiary. With several, the diary matching
			// diaryidr.diaryid becomes myDiary and is left out of the thumbnails. Example: diaries
			// [A, B, C] with diaryidr A give thumbnails B and C.
			if (mCurrDiaryInfo.diaries.length == 1) {
				ContentThumbnailView view = new ContentThumbnailView(this);
				// The safebox value is passed only when the viewer owns the diary; anyone else's
				// view gets "0".
				view.setContentDiaries(isMyself() ? mCurrDiaryInfo.diaries[0].join_safebox : "0", mCurrDiaryInfo.diaries[0]);
				mCoverGroup.addView(view);
				view.setTag(mCurrDiaryInfo.diaries[0].diaryuuid);
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// 设置当前的点击项，以及其他日记列表
						String uuid = (String) v.getTag();
						Intent intent = new Intent(DiaryDetailActivity.this, DiaryPreviewActivity.class);
						intent.putExtra("intent_action_diary_uuid", uuid);
						// Puts the list back into the buffer that onCreate emptied, before
						// starting the preview with the tapped diary's uuid and mode 2.
						DiaryManager.getInstance().setmMyDiaryBuf(mListDiary);
						intent.putExtra("intent_action_show_mode", 2);
						startActivity(intent);
					} 
				});
				myDiary = mCurrDiaryInfo.diaries[0];
				setShareStatus();
			} else {
				for (int i = 0; i < mCurrDiaryInfo.diaries.length; i++) {
					if (!mCurrDiaryInfo.diaries[i].diaryid.equals(mCurrDiaryInfo.diaryidr.diaryid)) {
						ContentThumbnailView view = new ContentThumbnailView(this);
						view.setContentDiaries(isMyself() ? mCurrDiaryInfo.diaries[i].join_safebox : "0", mCurrDiaryInfo.diaries[i]);
						mCoverGroup.addView(view);
						view.setTag(mCurrDiaryInfo.diaries[i].diaryuuid);
						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// 设置当前的点击项，以及其他日记列表
								String uuid = (String) v.getTag();
								Intent intent = new Intent(DiaryDetailActivity.this, DiaryPreviewActivity.class);
								intent.putExtra("intent_action_diary_uuid", uuid);
								DiaryManager.getInstance().setmMyDiaryBuf(mListDiary);
								intent.putExtra("intent_action_show_mode", 2);
								startActivity(intent);
							} 
						});
					} else {
						myDiary = mCurrDiaryInfo.diaries[i];
						setShareStatus();
					}
				}
			}
			
			ImageLoader loader = ImageLoader.getInstance();
			DisplayImageOptions options = new DisplayImageOptions.Builder()
							  .showStubImage(R.drawable.icon_head_default)
							  .showImageForEmptyUri(R.drawable.icon_head_default)
							  .showImageOnFail(R.drawable.icon_head_default)
							  .cacheInMemory(true)
							  .cacheOnDisc(true)
							  .imageScaleType(ImageScaleType.EXACTLY)
							  .displayer(new SimpleBitmapDisplayer()).build();
			AnimateFirstDisplayListener imageLoadingListener = new AnimateFirstDisplayListener();
			// The owner avatar and nickname come from myDiary, chosen in the loop above.
			loader.displayImage(myDiary.headimageurl, mIVMasterIcon, options, imageLoadingListener);
			
			initPraiseHead();
			mTVMasterName.setText(myDiary.nickname); // 显示主人昵称
			// With no share text the toggle button is hidden and the text view keeps its layout
			// content.
			if (TextUtils.isEmpty(mCurrDiaryInfo.sharecontent)) {
				mBtnMoreContent.setVisibility(View.GONE);
			} else {
				mTVShareText.setText(mCurrDiaryInfo.sharecontent); // 分享内容
			}
			
			loadViewDataComments();

			try {
				// mShareTime holds epoch milliseconds as a string. A null or non-numeric value is
				// caught and leaves the time view unchanged.
				String time = DateUtils.getDetailShowDate(new Date(Long.parseLong(mShareTime)));
				mTVShareTimeLast.setText(time);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			handler.sendEmptyMessageDelayed(HANDLER_REFRESH_LINE, 100);
			setFavorite();
			setPraise();
			
		} else {
			finish();
			Log.v(TAG, "diary is empty");
		}
		
	}

	private void initPraiseHead() {
		// Clears and re-adds one avatar per praise head in array order, so a head prepended by a
		// praise appears first.
		mPraiseGroup.removeAllViews();
		ImageLoader loader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
						  .showStubImage(R.drawable.icon_head_default)
						  .showImageForEmptyUri(R.drawable.icon_head_default)
						  .showImageOnFail(R.drawable.icon_head_default)
						  .cacheInMemory(true)
						  .cacheOnDisc(true)
						  .imageScaleType(ImageScaleType.EXACTLY)
						  .displayer(new SimpleBitmapDisplayer()).build();
		AnimateFirstDisplayListener imageLoadingListener = new AnimateFirstDisplayListener();

		if (mCurrDiaryInfo.enjoyheadurl != null) {
			for (int i = 0; i < mCurrDiaryInfo.enjoyheadurl.length; i++) {
				ImageView praise = new ImageView(this);
				praise.setScaleType(ImageView.ScaleType.FIT_XY);
				loader.displayImage(mCurrDiaryInfo.enjoyheadurl[i].headimageurl, praise, options, imageLoadingListener);
				mPraiseGroup.addView(praise);
			}
		}
	}
	
	/**
	 * Clears the comment container and adds one group view per entry of commentlistr, in order.
	 * The sina, renren and tencent counters index the fetched result lists in that same order.
	 * Each group shows at most three rows, plus a more link to del_AllCommentsActivity when it has
	 * over three comments.
	 */
	private void loadViewDataComments() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		  .showStubImage(R.drawable.icon_head_default)
		  .showImageForEmptyUri(R.drawable.icon_head_default)
		  .showImageOnFail(R.drawable.icon_head_default)
		  .cacheInMemory(true)
		  .cacheOnDisc(true)
		  .imageScaleType(ImageScaleType.EXACTLY)
		  .displayer(new SimpleBitmapDisplayer()).build();
		
		int sina = 0;
		int renren = 0;
		int tencent = 0;
		
		mllyComment.removeAllViews();
		for (int i = 0; mCurrDiaryInfo.commentlistr != null && i < mCurrDiaryInfo.commentlistr.length; i++) {
			DiaryDetailCommentList cmmlist = mCurrDiaryInfo.commentlistr[i];
			// Weibo groups take their rows from the fetched results. Groups without a weiboid are
			// drawn from their own comments only when share_status is "101" or "100"; any other
			// such group adds no view.
			if (!TextUtils.isEmpty(cmmlist.weiboid)) {
				if ("1".equals(cmmlist.share_status)) { // sina
					WeiboResponse.SinaComments sinacomment = mSinaComments.get(sina);
					sina++;
					int count = 0;
					try {
						// A failed fetch stored null here, so the access throws, the catch keeps
						// count at 0, and all rows and the more link are hidden.
						count = sinacomment.comments.length;
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					View cmmgroup = LayoutInflater.from(this).inflate(R.layout.diary_comment_group, null);
					TextView cmmShareTime = (TextView) cmmgroup.findViewById(R.id.tv_comment_share_time);
					TextView cmmShareType = (TextView) cmmgroup.findViewById(R.id.tv_comment_share_type);
					View cmmMore = cmmgroup.findViewById(R.id.lly_comment_more_area);
					RelativeLayout one = (RelativeLayout) cmmgroup.findViewById(R.id.comment_group_one);
					RelativeLayout two = (RelativeLayout) cmmgroup.findViewById(R.id.comment_group_two);
					RelativeLayout three = (RelativeLayout) cmmgroup.findViewById(R.id.comment_group_three);
					mllyComment.addView(cmmgroup);
		
					try {
						String cmmSharetime = DateUtils.getMyShareShowDate(new Date(Long.parseLong(cmmlist.share_time))); 
						cmmShareTime.setText(cmmSharetime);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					cmmShareType.setText("新浪");
	
					// Count 0 hides everything. Up to 3 hides only the more link. Example: count 2
					// fills rows one and two and hides row three.
					if (count == 0) {
						cmmMore.setVisibility(View.GONE);
						one.setVisibility(View.GONE);
						two.setVisibility(View.GONE);
						three.setVisibility(View.GONE);
					} else {
						// 判断是否显示更多
						if (count <= 3) {
							cmmMore.setVisibility(View.GONE);
						} else {
							cmmMore.setTag(cmmlist);
							cmmMore.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									DiaryDetailCommentList tag = (DiaryDetailCommentList) v.getTag();
									Intent intent = new Intent();
									intent.setClass(DiaryDetailActivity.this, del_AllCommentsActivity.class);
									intent.putExtra("publishid", tag.publishid);
									intent.putExtra("share_status", tag.share_status);
									intent.putExtra("weiboid", tag.weiboid);
									startActivity(intent);
								}
							});
						}
						View[] vs = new View[3];
						vs[0] = one;
						vs[1] = two;
						vs[2] = three;
						for (int j = 0; j < vs.length; j++){
							View view = vs[j];
							if (j < count) {
								WeiboResponse.sinComment ccmmitem = sinacomment.comments[j];
								if (ccmmitem == null) {
									view.setVisibility(View.GONE);
								} else {
									// Each filled row sends clicks to onClick's comment-row cases,
									// tagged with its comment and, under its own id, its group.
									view.setOnClickListener(this);
									view.setTag(ccmmitem);
									view.setTag(view.getId(), cmmlist);
									
									ImageView iv = (ImageView) view.findViewById(R.id.iv_portrait);
									ImageLoader.getInstance().displayImage(ccmmitem.user.profile_image_url, iv, options);
	
									TextView cmmNickName = (TextView) view.findViewById(R.id.tv_nickname);
									cmmNickName.setText(ccmmitem.user.name);
									
									RelativeLayout cmmRlyTackArea = (RelativeLayout) view.findViewById(R.id.rly_tack_area);
									TextView cmmTvCmmText = (TextView) view.findViewById(R.id.tv_comment_text);
									TextView cmmTvTime = (TextView) view.findViewById(R.id.tv_comment_time);
									
									cmmRlyTackArea.setVisibility(View.GONE);
									cmmTvCmmText.setVisibility(View.VISIBLE);
									FriendsExpressionView.replacedExpressions(ccmmitem.text, cmmTvCmmText);
									try {
										String cmmtime = DateUtils.getMyCommonShowDate(new Date(ccmmitem.created_at));
										cmmTvTime.setText(cmmtime);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								view.setVisibility(View.GONE);
							}
						}
					}
				} else if ("2".equals(cmmlist.share_status)) { // rw 
					WeiboResponse.RWCommentsInfo renrencomment = mRenrenComments.get(renren);
					renren++;
					
					int count = 0;
					try {
						count = renrencomment.response.length;
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					View cmmgroup = LayoutInflater.from(this).inflate(R.layout.diary_comment_group, null);
					TextView cmmShareTime = (TextView) cmmgroup.findViewById(R.id.tv_comment_share_time);
					TextView cmmShareType = (TextView) cmmgroup.findViewById(R.id.tv_comment_share_type);
					View cmmMore = cmmgroup.findViewById(R.id.lly_comment_more_area);
					RelativeLayout one = (RelativeLayout) cmmgroup.findViewById(R.id.comment_group_one);
					RelativeLayout two = (RelativeLayout) cmmgroup.findViewById(R.id.comment_group_two);
					RelativeLayout three = (RelativeLayout) cmmgroup.findViewById(R.id.comment_group_three);
					mllyComment.addView(cmmgroup);
		
					try {
						String cmmSharetime = DateUtils.getMyShareShowDate(new Date(Long.parseLong(cmmlist.share_time))); 
						cmmShareTime.setText(cmmSharetime);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					cmmShareType.setText("人人");
		
					if (count == 0) {
						cmmMore.setVisibility(View.GONE);
						one.setVisibility(View.GONE);
						two.setVisibility(View.GONE);
						three.setVisibility(View.GONE);
					} else {
						// 判断是否显示更多
						if (count <= 3) {
							cmmMore.setVisibility(View.GONE);
						} else {
							cmmMore.setTag(cmmlist);
							cmmMore.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// 统计查看更多
									ZalsalinClickAgentWrapper.onEvent(DiaryDetailActivity.this, "ect_botton", mDiaryList.diaryid);
									DiaryDetailCommentList tag = (DiaryDetailCommentList) v.getTag();
									Intent intent = new Intent();
									intent.setClass(DiaryDetailActivity.this, del_AllCommentsActivity.class);
									intent.putExtra("publishid", tag.publishid);
									intent.putExtra("share_status", tag.share_status);
									intent.putExtra("weiboid", tag.weiboid);
									startActivity(intent);
								}
							});
						}
						View[] vs = new View[3];
						vs[0] = one;
						vs[1] = two;
						vs[2] = three;
						for (int j = 0; j < vs.length; j++){
							View view = vs[j];
							if (j < count) {
								WeiboResponse.RWComment ccmmitem = renrencomment.response[j];
								if (ccmmitem == null) {
									view.setVisibility(View.GONE);
								} else {
									view.setOnClickListener(this);
									view.setTag(ccmmitem);
									view.setTag(view.getId(), cmmlist);
									
									ImageView iv = (ImageView) view.findViewById(R.id.iv_portrait);
									
									String url  = "";
									String name = "";
									// Names and avatars come from the Renren user-info map. A
									// missing author gives an empty url, which the loader shows as
									// the default head image set by showImageForEmptyUri.
									TaskInfo userInfo = mRenrenUserInfo.get(ccmmitem.authorId);
									if (userInfo != null) {
										url = userInfo.imageUrl;
										name = userInfo.name;
									}
									ImageLoader.getInstance().displayImage(url, iv, options);
	
									TextView cmmNickName = (TextView) view.findViewById(R.id.tv_nickname);
									cmmNickName.setText(name);
									
									RelativeLayout cmmRlyTackArea = (RelativeLayout) view.findViewById(R.id.rly_tack_area);
									TextView cmmTvCmmText = (TextView) view.findViewById(R.id.tv_comment_text);
									TextView cmmTvTime = (TextView) view.findViewById(R.id.tv_comment_time);
									
									cmmRlyTackArea.setVisibility(View.GONE);
									cmmTvCmmText.setVisibility(View.VISIBLE);
									FriendsExpressionView.replacedExpressions(ccmmitem.content, cmmTvCmmText);
									try {
										// Renren comment times arrive as "yyyy-MM-dd HH:mm:ss"
										// text, and a parse failure only leaves the time view
										// unset.
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");								    
										String cmmtime = DateUtils.getMyCommonShowDate(sdf.parse(ccmmitem.time));
										cmmTvTime.setText(cmmtime);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								view.setVisibility(View.GONE);
							}
						}
					}
				} else if ("6".equals(cmmlist.share_status)) { // tencent
					WeiboResponse.TencentComments tencentcomment = mTencentComments.get(tencent);
					tencent++;
					
					int count = 0;
					try {
						count = tencentcomment.data.info.length;
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					View cmmgroup = LayoutInflater.from(this).inflate(R.layout.diary_comment_group, null);
					TextView cmmShareTime = (TextView) cmmgroup.findViewById(R.id.tv_comment_share_time);
					TextView cmmShareType = (TextView) cmmgroup.findViewById(R.id.tv_comment_share_type);
					View cmmMore = cmmgroup.findViewById(R.id.lly_comment_more_area);
					RelativeLayout one = (RelativeLayout) cmmgroup.findViewById(R.id.comment_group_one);
					RelativeLayout two = (RelativeLayout) cmmgroup.findViewById(R.id.comment_group_two);
					RelativeLayout three = (RelativeLayout) cmmgroup.findViewById(R.id.comment_group_three);
					mllyComment.addView(cmmgroup);
		
					try {
						String cmmSharetime = DateUtils.getMyShareShowDate(new Date(Long.parseLong(cmmlist.share_time))); 
						cmmShareTime.setText(cmmSharetime);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					cmmShareType.setText("腾讯");
		
					if (count == 0) {
						cmmMore.setVisibility(View.GONE);
						one.setVisibility(View.GONE);
						two.setVisibility(View.GONE);
						three.setVisibility(View.GONE);
					} else {
						// 判断是否显示更多
						if (count <= 3) {
							cmmMore.setVisibility(View.GONE);
						} else {
							cmmMore.setTag(cmmlist);
							cmmMore.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// 统计查看更多
									ZalsalinClickAgentWrapper.onEvent(DiaryDetailActivity.this, "ect_botton", mDiaryList.diaryid);
									DiaryDetailCommentList tag = (DiaryDetailCommentList) v.getTag();
									Intent intent = new Intent();
									intent.setClass(DiaryDetailActivity.this, del_AllCommentsActivity.class);
									intent.putExtra("publishid", tag.publishid);
									intent.putExtra("share_status", tag.share_status);
									intent.putExtra("weiboid", tag.weiboid);
									startActivity(intent);
								}
							});
						}
						View[] vs = new View[3];
						vs[0] = one;
						vs[1] = two;
						vs[2] = three;
						for (int j = 0; j < vs.length; j++){
							View view = vs[j];
							if (j < count) {
								WeiboResponse.TencentCommentInfo ccmmitem = tencentcomment.data.info[j];
								if (ccmmitem == null) {
									view.setVisibility(View.GONE);
								} else {
									view.setOnClickListener(this);
									view.setTag(ccmmitem);
									view.setTag(view.getId(), cmmlist);
									ImageView iv = (ImageView) view.findViewById(R.id.iv_portrait);
									ImageLoader.getInstance().displayImage(ccmmitem.head, iv, options);
	
									TextView cmmNickName = (TextView) view.findViewById(R.id.tv_nickname);
									cmmNickName.setText(ccmmitem.nick);
									
									RelativeLayout cmmRlyTackArea = (RelativeLayout) view.findViewById(R.id.rly_tack_area);
									TextView cmmTvCmmText = (TextView) view.findViewById(R.id.tv_comment_text);
									TextView cmmTvTime = (TextView) view.findViewById(R.id.tv_comment_time);
									
									cmmRlyTackArea.setVisibility(View.GONE);
									cmmTvCmmText.setVisibility(View.VISIBLE);
									FriendsExpressionView.replacedExpressions(ccmmitem.text, cmmTvCmmText);
									try {
										// Tencent timestamps are in seconds, so they are
										// multiplied by 1000 for Date. Example: "5" becomes 5000
										// ms.
										String cmmtime = DateUtils.getMyCommonShowDate(new Date(Long.parseLong(ccmmitem.timestamp) * 1000l));
										cmmTvTime.setText(cmmtime);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								view.setVisibility(View.GONE);
							}
						}
					}
				}
			
			} else {
				if ("101".equals(cmmlist.share_status) || "100".equals(cmmlist.share_status)) {
					int count = 0;
					try {
						// An unparsable comment_count gives 0, which hides every row.
						count = Integer.parseInt(cmmlist.comment_count);
					} catch (Exception e) {
						
					}
					
					// Measures how many milliseconds inflating and adding this group takes, and
					// logs it.
					long start = System.currentTimeMillis();
					View cmmgroup = LayoutInflater.from(this).inflate(R.layout.diary_comment_group, null);
					TextView cmmShareTime = (TextView) cmmgroup.findViewById(R.id.tv_comment_share_time);
					TextView cmmShareType = (TextView) cmmgroup.findViewById(R.id.tv_comment_share_type);
					View cmmMore = cmmgroup.findViewById(R.id.lly_comment_more_area);
					RelativeLayout one = (RelativeLayout) cmmgroup.findViewById(R.id.comment_group_one);
					RelativeLayout two = (RelativeLayout) cmmgroup.findViewById(R.id.comment_group_two);
					RelativeLayout three = (RelativeLayout) cmmgroup.findViewById(R.id.comment_group_three);
					mllyComment.addView(cmmgroup);
					long end = System.currentTimeMillis();
					ZLog.e("getview time0 = "+(end - start));

					try {
						String cmmSharetime = DateUtils.getMyShareShowDate(new Date(Long.parseLong(cmmlist.share_time))); 
						cmmShareTime.setText(cmmSharetime);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if("103".equals(cmmlist.share_status)){
						cmmShareType.setText("微享");
					}else if("101".equals(cmmlist.share_status)){
						cmmShareType.setText("朋友");
					}else if("100".equals(cmmlist.share_status)){
						cmmShareType.setText("公开");
					}else if("5".equals(cmmlist.share_status)){
						cmmShareType.setText("QQ空间");
					}else if("9".equals(cmmlist.share_status)){
						cmmShareType.setText("微信朋友圈");
					}else if("10".equals(cmmlist.share_status)){
						cmmShareType.setText("短信");
					}else if("11".equals(cmmlist.share_status)){
						cmmShareType.setText("邮箱");
					}else if("12".equals(cmmlist.share_status)){
						cmmShareType.setText("微信");
					}
	
					if (count == 0) {
						cmmMore.setVisibility(View.GONE);
						one.setVisibility(View.GONE);
						two.setVisibility(View.GONE);
						three.setVisibility(View.GONE);
					} else {
						// 判断是否显示更多
						if (count <= 3) {
							cmmMore.setVisibility(View.GONE);
						} else {
							cmmMore.setTag(cmmlist);
							cmmMore.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// 统计查看更多
									ZalsalinClickAgentWrapper.onEvent(DiaryDetailActivity.this, "ect_botton", mDiaryList.diaryid);
									
									DiaryDetailCommentList tag = (DiaryDetailCommentList) v.getTag();
									Intent intent = new Intent();
									intent.setClass(DiaryDetailActivity.this, del_AllCommentsActivity.class);
									intent.putExtra("publishid", tag.publishid);
									intent.putExtra("share_status", tag.share_status);
									intent.putExtra("weiboid", tag.weiboid);
									startActivity(intent);
								}
							});
						}
						View[] vs = new View[3];
						vs[0] = one;
						vs[1] = two;
						vs[2] = three;
						for (int j = 0; j < vs.length; j++){
							View view = vs[j];
							// Both limits apply because comment_count can exceed the comments held
							// locally. Example: count 10 with 3 stored comments fills three rows
							// and shows the more link.
							if (j < count && j < cmmlist.comments.length) {
								DiaryDetailComment ccmmitem = cmmlist.comments[j];
								if (ccmmitem == null) {
									view.setVisibility(View.GONE);
								} else {
									view.setOnClickListener(this);
									view.setTag(ccmmitem);
									view.setTag(view.getId(), cmmlist);
									
									ImageView iv = (ImageView) view.findViewById(R.id.iv_portrait);
									ImageLoader.getInstance().displayImage(ccmmitem.headimageurl, iv, options);
	
									TextView cmmNickName = (TextView) view.findViewById(R.id.tv_nickname);
									// A mark name, when set, is shown in place of the nickname.
									if (!TextUtils.isEmpty(ccmmitem.nickmarkname)) {
										cmmNickName.setText(ccmmitem.nickmarkname);
									} else if (mUserID.equals(ccmmitem.userid)) {
										cmmNickName.setText(ccmmitem.nickname);
									} else {
										cmmNickName.setText(ccmmitem.nickname);
									}
									
									RelativeLayout cmmRlyTackArea = (RelativeLayout) view.findViewById(R.id.rly_tack_area);
									TackView cmmAudioView = (TackView) view.findViewById(R.id.comment_tackview); 
									TextView cmmTvTackText = (TextView) view.findViewById(R.id.tv_tack_text);
									TextView cmmTvCmmText = (TextView) view.findViewById(R.id.tv_comment_text);
									TextView cmmTvTime = (TextView) view.findViewById(R.id.tv_comment_time);
									
									// Commentway "1" is text. Other rows show the voice player
									// with the play time, and a tap plays audiourl when it is not
									// empty.
									if ("1".equals(ccmmitem.commentway)) { // 文字评论
										
										cmmRlyTackArea.setVisibility(View.GONE);
										cmmTvCmmText.setVisibility(View.VISIBLE);
										try {
											// Commenttype "2" is a reply, so the text gets an HTML
											// prefix naming the replied-to user before the
											// expressions are replaced.
											if ("2".equals(ccmmitem.commenttype)) {
												String replyHtml = String.format("回复<font color=\"black\">%s</font>: %s",ccmmitem.replynickname, ccmmitem.commentcontent.trim());
												FriendsExpressionView.replacedExpressions(replyHtml, cmmTvCmmText);
											} else {
												FriendsExpressionView.replacedExpressions(ccmmitem.commentcontent.trim(), cmmTvCmmText);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										
									} else {
										cmmRlyTackArea.setVisibility(View.VISIBLE);
										cmmAudioView.setVisibility(View.VISIBLE);
										cmmTvCmmText.setVisibility(View.GONE);
										cmmAudioView.setSoundIcons(icons);
										cmmAudioView.setPlaytime(ccmmitem.playtime);
										if (ccmmitem.audiourl != null) {
											cmmAudioView.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													if (!TextUtils.isEmpty(ccmmitem.audiourl)) {
														cmmAudioView.setAudio(ccmmitem.audiourl, 1);
													}
												}
											});
										}
										
										if ("2".equals(ccmmitem.commenttype)) {
											String name;
											// Voice replies prefer replymarkname over
											// replynickname for the prefix. A voice reply with no
											// text still shows that prefix.
											if (!TextUtils.isEmpty(ccmmitem.replymarkname)) {
												name = ccmmitem.replymarkname;
											} else {
												name = ccmmitem.replynickname;
											}
											if(!TextUtils.isEmpty(ccmmitem.commentcontent)){
												cmmTvTackText.setVisibility(View.VISIBLE);
												String replyHtml = String.format("回复<font color=\"black\">%s</font>: %s",name,ccmmitem.commentcontent.trim());
												FriendsExpressionView.replacedExpressions(replyHtml, cmmTvTackText);
											}else{
												cmmTvTackText.setVisibility(View.VISIBLE);
												String replyHtml = String.format("回复<font color=\"black\">%s</font>: ",name);
												cmmTvTackText.setText(Html.fromHtml(replyHtml));
											}
										} else {
											if(!TextUtils.isEmpty(ccmmitem.commentcontent)){
												cmmTvTackText.setVisibility(View.VISIBLE);
												FriendsExpressionView.replacedExpressions(ccmmitem.commentcontent.trim(), cmmTvTackText);
											}else{
												cmmTvTackText.setVisibility(View.GONE);
											}
										}
										
									}
	
									// createtime is epoch milliseconds as a string; local copies
									// set it from TimeHelper's now().
									String cmmtime = DateUtils.getMyCommonShowDate(new Date(Long.parseLong(ccmmitem.createtime)));
									cmmTvTime.setText(cmmtime);
								}
							} else {
								view.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		}
		
	}

	@Override
	public void onSend(AudioRecoderBean bean) {
		String userid = ActiveAccount.getInstance(this).getUID();
		AccountInfo accountInfo = AccountInfo.getInstance(userid);
		mCurrSendBean = bean;
		if (mCurrCCmment == null && mCurrDiaryInfo != null) {
			// 对日记的评论
			ZDialog.show(R.layout.progressdialog, true, true, this);
			String publishid = "";
			String diaryid = "";
			try {
				// Uses the first "100", "101" or "103" group for the publish id, the rule initUI
				// and the result handler also follow. With none found, empty strings are sent.
				for (DiaryDetailCommentList item:mCurrDiaryInfo.commentlistr) {
					if ("100".equals(item.share_status) || "101".equals(item.share_status) || "103".equals(item.share_status)) {
						publishid = item.publishid;
						diaryid = mCurrDiaryInfo.diaryidr.diaryid;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Requester3.comment(handler, bean.content, "", "1", publishid, bean.commenttype, bean.commentuuid, diaryid, "1");
			// Commenting on someone else's diary adds its owner to the recent contacts.
			if (!mCurrDiaryInfo.diaryidr.userid.equals(userid)) {
				accountInfo.recentContactManager.addRecentContact(accountInfo.friendsListName.findUserByUserid(mCurrDiaryInfo.diaryidr.userid));
			}
			
			// Analytics kind: bean type "1" gives 2, "2" gives 1, "3" gives 3, and anything else
			// gives 0.
			int commentKind=0;
			if ("1".equals(bean.commenttype)) {
				commentKind=2;//文字
			} else if ("2".equals(bean.commenttype)) {
				commentKind=1;//语音
			}
			if("3".equals(bean.commenttype)){
				commentKind=3;
			}
			ZalsalinClickAgentWrapper.onEvent(this,"con_com_success",mDiaryList.diaryid,commentKind);
			
		} else if (mCurrCCmment != null) {
			// 对评论的评论（云笔记） / 回复新浪 、 人人 、 腾讯的评论
			ZDialog.show(R.layout.progressdialog, true, true, this);
			// Weibo replies send the group's weiboid, the comment's id and the text, and their
			// results come back as the three reply codes. A server reply sends type "2" with the
			// comment's id and publishid and comes back as -3996.
			if (mCurrCCmment instanceof sinComment) {
				sinComment comment = (sinComment) mCurrCCmment;
				WeiboRequester.replySinaComment(this, handler, mCurrCmmList.weiboid, String.valueOf(comment.id), bean.content);
			} else if (mCurrCCmment instanceof RWComment) {
				RWComment comment = (RWComment) mCurrCCmment;
				WeiboRequester.replyRenrenComment(this, handler, mCurrCmmList.weiboid, String.valueOf(comment.id), bean.content);
			} else if (mCurrCCmment instanceof TencentCommentInfo) {
				TencentCommentInfo comment = (TencentCommentInfo) mCurrCCmment;
				WeiboRequester.replyTencentComment(this, handler, mCurrCmmList.weiboid, comment.id, bean.content);
			} else {
				DiaryDetailComment comment = (DiaryDetailComment) mCurrCCmment;
				Requester3.comment(handler, bean.content, comment.commentid, "2", comment.publishid, bean.commenttype, bean.commentuuid, mCurrDiaryInfo.diaryidr.diaryid, "1");
				if (!comment.userid.equals(userid)) {
					accountInfo.recentContactManager.addRecentContact(accountInfo.friendsListName.findUserByUserid(comment.userid));
				}
			}

		} else {
			ZLog.e("send error。。。。");
		}
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch-down outside the visible comment box hides it and consumes the event, so that
		// tap does not also reach the view under it. Example: tapping the praise button while the
		// box is open only closes the box.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (isShouldHideInput(inpRecoderView, ev)) { //隐藏输入按钮面板
				if (hideInputView()) {
					return true;
				} 
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Tests the touch against the view's window bounds with strict inequalities, so a touch on the
	 * edge counts as outside. Example: a view at top 1000 with height 200 gives true for y 900 and
	 * false for y 1100. A null view gives false.
	 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null) {
			int[] leftTop = { 0, 0 };
		    v.getLocationInWindow(leftTop);
		    int left = leftTop[0];
		    int top = leftTop[1];
			int bottom = top + v.getHeight();
		    int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 在范围内点击
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true only when the box was visible; it also clears its content and the reply target.
	 */
	private Boolean hideInputView() {
		Boolean hidden = false;
		if (inpRecoderView.getVisibility() == View.VISIBLE) {
			inpRecoderView.clearView();  // 清空评论数据
			cleanCmmData();
			inpRecoderView.setVisibility(View.GONE);
			hidden = true;
		}
		return hidden;
	}

	@Override
	public boolean onLongClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ib_title_back:
			intent = new Intent(this, LookLookActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
		return false;
	}
	
}
