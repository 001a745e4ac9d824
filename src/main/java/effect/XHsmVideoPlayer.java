/*
 * Wraps a YzVideoView in a RelativeLayout and drives it through an integer status held in
 * mPlayStatus. Callers go open, then play, then pause, resume or seek, then stop and close, or
 * release. open only records the file name, and play hands that name to the view. Callbacks from
 * the view reach the inner listener classes, which update the status and send message codes to
 * mHander, and mHander turns each code into one OnInfoListener call on its own thread. Once
 * playback starts, a ReadPlayerTime thread polls the position and posts onUpdateTime through the
 * same handler.
 */
package effect;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.tt.yzvideo.yzvideoview.YzMediaController;
import com.tt.yzvideo.yzvideoview.YzVideoView;

import effect.EffectType.PreviewMode;

public class XHsmVideoPlayer{

	private final static String TAG = "ZC_JAVA_XHsmVideoPlayer";
	
	private static boolean DEBUG = true;
	
	/**
	 * STATE_ERROR is 100, the same value as HSM_MSG_INFO_ERROR, but the two sets never mix:
	 * statuses live in mPlayStatus and message codes go only to mHander.
	 */
	public final static int STATUS_UNKNOW = 0;
	public final static int STATUS_OPENED = 1;
	public final static int STATE_PREPARING = 2;
	public final static int STATUS_PALYING = 3;
	public final static int STATUS_STOP = 4;
	public final static int STATUS_PAUSE = 5;
	public final static int STATE_ERROR = 100;

	/**
	 * Public; control methods write it under the object lock, while the view's info callback
	 * writes it without that lock.
	 */
	public int mPlayStatus = STATUS_UNKNOW;
	/**
	 * Each code maps to exactly one OnInfoListener method in handleMessage below.
	 */
	public final static int HSM_MSG_INFO_ERROR          = 100;
	public final static int HSM_MSG_INFO_PREPAREING          = 101;
	public final static int HSM_MSG_INFO_PREPARED          = 102;
	public final static int HSM_MSG_INFO_BUFFERINGING          = 103;
	public final static int HSM_MSG_INFO_PLAY          = 104;
	public final static int HSM_MSG_INFO_STOP          = 105;
	public final static int HSM_MSG_INFO_FINISH          = 106;
	public final static int HSM_MSG_INFO_TIMEOUT          = 107;
	
	private long mCurrTimestamp;
	/**
	 * Polling period in seconds for ReadPlayerTime; the default 1 gives one position report about
	 * every 1000 ms.
	 */
	private float mUpdateTimePeriod = 1f;
	/**
	 * Only ReadPlayerTime takes this lock, around reading the view's position.
	 */
	private Object mReadTimeLock = new Object();

	private View mViewBg;
	private YzVideoView mYzVideoView;
	/**
	 * Filled from the view's duration when playback start is reported, so it reads 0 before the
	 * first play.
	 */
	private double mTotalTime;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this player, so
	 * construction needs a thread with a Looper, and every listener call runs on that thread.
	 */
	private Handler mHander = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "[handleMessage] what:" + msg.what);
			switch (msg.what) {
			case HSM_MSG_INFO_ERROR:
				if(mOnInfoListener != null){
					mOnInfoListener.onError(XHsmVideoPlayer.this);
				}
				break;
			case HSM_MSG_INFO_PREPAREING:
				if(mOnInfoListener != null){
					mOnInfoListener.onPrepareingPlayer(XHsmVideoPlayer.this);
				}
				break;
			case HSM_MSG_INFO_PREPARED:
				if(mOnInfoListener != null){
					mOnInfoListener.onPreparedPlayer(XHsmVideoPlayer.this);
				}
				break;
			case HSM_MSG_INFO_BUFFERINGING:
				if(mOnInfoListener != null){
					mOnInfoListener.onBufferingingPlayer(XHsmVideoPlayer.this);
				}
				break;
			case HSM_MSG_INFO_PLAY:
				if(mOnInfoListener != null){
					mOnInfoListener.onStartPlayer(XHsmVideoPlayer.this);
				}
				break;
			case HSM_MSG_INFO_STOP:
				if(mOnInfoListener != null){
					mOnInfoListener.onStopPlayer(XHsmVideoPlayer.this);
				}
				break;
			case HSM_MSG_INFO_FINISH:
				if(mOnInfoListener != null){
					mOnInfoListener.OnFinishPlayer(XHsmVideoPlayer.this);
				}
				break;
			case HSM_MSG_INFO_TIMEOUT:
				if(mOnInfoListener != null){
					mOnInfoListener.onLoadTimeout(XHsmVideoPlayer.this);
				}
				break;

			default:
				break;
			}
		}
	};
	
	private boolean mIsCompletionPlayer = false;
	
	private YzMediaController mYzMediaController;
	private Context mContext;
	private String mfileName;
	private boolean mAddSurfaceView;
	private PreviewMode mPreviewMode;
	/**
	 * Starts in 16:9 mode without calling setVideoScale, and counts the surface as shown so the
	 * first hideVideoSurfaceView call takes effect.
	 */
	public XHsmVideoPlayer(Context context) {
		mContext = context;
		mYzVideoView = new YzVideoView(mContext);	
		
		mPreviewMode = PreviewMode.V_SHOW_MODLE_16P9;
		
		RelativeLayout rel = new RelativeLayout(context);
		rel.addView(mYzVideoView);
	    mViewBg = rel;
	    mAddSurfaceView = true;
		
		// These inner listeners are the only path by which the view moves mPlayStatus to playing,
		// preparing or error.
		mYzVideoView.setmYzOnCompletionListener(new MyOnCompletionListener());
		mYzVideoView.setmYzOnErrorListener(new MyOnErrorListener());
		mYzVideoView.setmYzOnInfoListener(new MyOnInfoListener());
	}

	/**
	 * Raw type; every callback gets this player as its argument, and a null listener means
	 * handleMessage drops the event.
	 */
	private OnInfoListener mOnInfoListener;
	public void setOnInfoListener(OnInfoListener onInfoListener){
		this.mOnInfoListener = onInfoListener;
	}
	
	/**
	 * Returns the wrapping layout, so hide and show toggle only the child video view while the
	 * container stays in place.
	 */
	public View getXSurfaceView(){
		return mViewBg;
	}
	
	public void hideVideoSurfaceView(){
		if(DEBUG){
			Log.i(TAG, "[hideVideoSurfaceView] mAddSurfaceView:" + mAddSurfaceView);
		}
		// The flag ignores repeated calls, so visibility changes only on a real switch.
		if(mAddSurfaceView){
			
			mAddSurfaceView = false;
			mYzVideoView.setVisibility(View.INVISIBLE);
			
		}
	}
	
	public void showVideoSurfaceView(){
		if(DEBUG){
			Log.i(TAG, "[showVideoSurfaceView] mAddSurfaceView:" + mAddSurfaceView);
		}
		if(!mAddSurfaceView){
			mAddSurfaceView = true;
			mYzVideoView.setVisibility(View.VISIBLE);
		}
	}
	
	public void setCurrentSurfaceViewMode(PreviewMode previewMode){
		mPreviewMode = previewMode;
		// Any mode other than the two checked falls back to scale 1, as 16:9 does; 4P3 sends 2.
		int type = 1;
		if(mPreviewMode == PreviewMode.V_SHOW_MODLE_16P9){
			type = 1;
		}else if(mPreviewMode == PreviewMode.V_SHOW_MODLE_4P3){
			type = 2;
		}
		mYzVideoView.setVideoScale(type);
	}
	
	public PreviewMode getCurrentSurfaceViewMode(){
	
		return mPreviewMode;
	}

	/**
	 * Accepts every name without looking at the file.
	 */
	public boolean isSupportOpen(String fileName){
		return true;
	}
	
	public int open(String fileName){
		synchronized (this) {
			// Opened, playing or paused refuse with -1 and keep the current file; stopped closes
			// first so the status returns to unknown, while preparing and error reopen directly.
			if(mPlayStatus == STATUS_PAUSE || mPlayStatus == STATUS_PALYING || mPlayStatus == STATUS_OPENED){
				if(DEBUG){
					Log.i(TAG, "this file has opened.");
				}
				return -1;
			}else if(mPlayStatus == STATUS_STOP){
				close();
			}
			
			if(DEBUG){
				Log.i(TAG, "[open]filename:" + fileName);
			}
			this.mfileName = fileName;
			if (DEBUG) {
				Log.i(TAG, ("open:" + mfileName));
			}
			mPlayStatus = STATUS_OPENED;
			// Reports prepared at once without touching the view; nothing loads until play.
			mHander.sendEmptyMessage(HSM_MSG_INFO_PREPARED);
		}
		return 0;
	}
	
	public int play(){
		
		synchronized (this) {
			if(DEBUG){
				Log.i(TAG, "play-->mPlayStatus:"+mPlayStatus+",mfileName:"+mfileName);
			}

			// Starts only from opened or stopped; the status stays as is until the view reports
			// playback start through MyOnInfoListener.
			if(STATUS_OPENED == mPlayStatus || STATUS_STOP == mPlayStatus){
				
				mYzVideoView.start(mfileName,0,5000);
				
			}
		}
		// Returns -1 on every path, as pause, resume, seek, stop and close do, so the result
		// carries no success signal.
		return -1;
	}
	
	public int pause(){
		synchronized (this) {
			if(DEBUG){
				Log.i(TAG, "pause");
			}
			
			// Only a playing player pauses; the status changes before the view is told.
			if(STATUS_PALYING == mPlayStatus){
				mPlayStatus = STATUS_PAUSE;
				mYzVideoView.pause();
			}
		}
		return -1;
	}
	
	public int resume(){
		if(DEBUG){
			Log.i(TAG, "resume");
		}
		synchronized (this) {
			// Sets playing directly rather than waiting for the view's start report.
			if(STATUS_PAUSE == mPlayStatus){
				mYzVideoView.start();
				mPlayStatus = STATUS_PALYING;
			}
		}
		return -1;
	}
	
	public int seek(float msec){
		Log.i(TAG, "seek offset:" + msec);
		// isOpen holds for any status but unknown, so a stopped or errored player still forwards
		// seeks to the view.
		if(isPlaying() || isOpen() || isPause()){
		
			synchronized (this) {
				// Seconds to milliseconds before the cast, so 2.7 becomes 2700.
				mYzVideoView.seekTo((int) (msec*1000));
			}
		}
		return -1;
	}
	
	public int stop(){
	
		synchronized (this) {
			if(DEBUG){
				Log.i(TAG, "stop-->mPlayStatus:" + mPlayStatus);
			}
			
			// The view is released only from these states; opened or unknown keeps its status.
			if(STATUS_PALYING == mPlayStatus || STATUS_PAUSE == mPlayStatus || STATE_PREPARING == mPlayStatus
					|| STATE_ERROR == mPlayStatus){
				mPlayStatus = STATUS_STOP;
				mYzVideoView.release();
			}

			// The stop event and the cleared run flag happen on every call, even when nothing
			// played; clearing the flag ends the time thread after its current wait.
			mHander.sendEmptyMessage(HSM_MSG_INFO_STOP);
			mIsPlayerRun = false;
		}
		return -1;
	}
	
	public int getBufferPercentage(){
		return mYzVideoView.getBufferPercentage();
	}

	public int close(){
		if(DEBUG){
			Log.i(TAG, "close-->mPlayStatus:" + mPlayStatus);
		}
		
		synchronized (this) {
			if(DEBUG){
				Log.i(TAG, "stop-->mPlayStatus:" + mPlayStatus);
			}
			// Only stopped or opened return to unknown; a playing or paused player keeps its
			// status unless stopped first.
			if(STATUS_STOP == mPlayStatus || STATUS_OPENED == mPlayStatus){
				mPlayStatus = STATUS_UNKNOW;
			}
			mIsPlayerRun = false;
		}
		return -1;
	}
	
	public void release(){
		if(DEBUG){
			Log.i(TAG, "release");
		}
		
		// Stop then close takes any status to unknown: playing becomes stopped, then unknown.
		stop();
		close();
		this.mPlayStatus = STATUS_UNKNOW;
		this.mIsPlayerRun = false;
	}
	
	public Boolean isPlaying(){
		if(mPlayStatus == STATUS_PALYING){
			return true;
		}
		return false;
	}
	
	public Boolean isOpen(){
		if(mPlayStatus != STATUS_UNKNOW){
			return true;
		}
		return false;
	}
	
	public Boolean isPause(){
		if(mPlayStatus == STATUS_PAUSE){
			return true;
		}
		return false;
	}
	
	public int getStatus(){
		return mPlayStatus;
	}
	
	public double getTotalTime(){
		if (DEBUG) {
			Log.i(TAG, "getTotalTime mTotalTime:" + mTotalTime);
		}
		return mTotalTime;
	}
	
	public long getCurrentTime(){
		if(mYzVideoView != null){
			// Caches the view position times 1000, while the time thread stores the unscaled
			// position in the same field.
			mCurrTimestamp = mYzVideoView.getCurrentPosition()*1000;
		}
		return mCurrTimestamp;
	}
	
	public void setUpdateTimePeriod(float period){
		mUpdateTimePeriod = period;
	}
	
	public interface OnInfoListener<T>{	
		void onError(T t);
		void onPrepareingPlayer(T t);
		void onPreparedPlayer(T t);
		void onBufferingingPlayer(T t);
		void onStartPlayer(T t);
		void onStopPlayer(T t);
		void OnFinishPlayer(T t);
		void onLoadTimeout(T t);
		void onUpdateTime(T t,double timestamp);
	}

	/**
	 * Polls the position while mIsPlayerRun is true and it is the current time thread, and
	 * reports it through onUpdateTime on the handler's thread.
	 */
	class ReadPlayerTime extends Thread{

		private long mDiffTime;
		private long mStartTime;

		@Override
		public void run() {
			
			// Ends once the run flag clears or a newer thread replaces this one in
			// mReadPlayerTime, so a thread left from an earlier play stops at its next check.
			while(mIsPlayerRun && mReadPlayerTime == this){
				
				mStartTime = SystemClock.uptimeMillis();
					synchronized (mReadTimeLock) {
						if(mYzVideoView.isInPlaybackState()){
							final long msec = mYzVideoView.getCurrentPosition();
							mCurrTimestamp = msec;
							// msec is a final local, so the posted Runnable reports the value read
							// in this pass.
							mHander.post(new Runnable() {
								@Override
								public void run() {
									if(mOnInfoListener != null){
										mOnInfoListener.onUpdateTime(XHsmVideoPlayer.this, msec);
									}
								}
							});
						}
					}
				
				mDiffTime = SystemClock.uptimeMillis() - mStartTime;
				try {

					// Sleeps the rest of the period: with the default 1 s and 30 ms spent reading,
					// it waits 970 ms; if reading took longer, the loop goes again at once.
					mDiffTime =  (long)(mUpdateTimePeriod*1000) - mDiffTime;
					if(mDiffTime > 0 && mIsPlayerRun){
						Thread.sleep(mDiffTime);
					}
				} catch (InterruptedException e) {
					// An interrupt is only printed and the loop goes on, so only the two fields
					// stop the thread.
					e.printStackTrace();
				}
				
			}
			
		}
		
	}
	
	/**
	 * Volatile because the time thread reads both while callbacks and control methods write them
	 * on other threads.
	 */
	private volatile boolean mIsPlayerRun;
	private volatile ReadPlayerTime mReadPlayerTime;
	class MyOnCompletionListener implements YzVideoView.YzOnCompletionListener {
		@Override
		public void onCompletion(YzVideoView mp) {
			
			Log.i(TAG, "[onCompletion]播放完成");
			// Leaves mPlayStatus as playing after the end until stop is called.
			mIsCompletionPlayer = true;
			mHander.sendEmptyMessage(HSM_MSG_INFO_FINISH);
		}
	}
	
	class MyOnErrorListener implements YzVideoView.YzOnErrorListener {
		@Override
		public boolean onError(YzVideoView mp) {
			
			Log.e(TAG, "[onError]播放出错");
			mHander.sendEmptyMessage(HSM_MSG_INFO_ERROR);
			// Leaves mPlayStatus unchanged; only the info callback's code 23 sets STATE_ERROR.
			return false;
		}
	}
	
	class MyOnInfoListener implements YzVideoView.YzOnInfoListener {
		
		@Override
		public boolean onInfo(YzVideoView mp, int what) {
			Log.i(TAG, "[onInfo] what:"+what);
			switch (what) {
			case 23:
				Log.i(TAG, "[onInfo]" + "出错..");
				// From this status stop releases the view and open can start over.
				mPlayStatus = STATE_ERROR;
				mHander.sendEmptyMessage(HSM_MSG_INFO_ERROR);
				break;
				
			case 51:
				mIsCompletionPlayer = false;
				Log.i(TAG, "[onInfo]" + "初始化...");
				mHander.sendEmptyMessage(HSM_MSG_INFO_PREPAREING);
				break;
			case 52:
				mIsCompletionPlayer = false;
				Log.i(TAG, "[onInfo]" + "正在缓冲...");
				// Preparing is also a status from which stop releases the view.
				mPlayStatus = STATE_PREPARING;
				mHander.sendEmptyMessage(HSM_MSG_INFO_BUFFERINGING);
				break;
			case 54:
				mIsCompletionPlayer = false;
				Log.i(TAG, "[onInfo]" + "开始播放..");
				// Starts at most one time thread while the flag stays set. stop(), close() and
				// release() clear the flag so a later play starts a fresh thread; the old one ends.
				if(!mIsPlayerRun){
					mIsPlayerRun = true;
					mReadPlayerTime = new ReadPlayerTime();
					mReadPlayerTime.start();
				}
				// Playing is set only here and in resume, and the total time is read at this
				// point.
				mPlayStatus = STATUS_PALYING;
				if(mYzVideoView != null){
					mTotalTime = mYzVideoView.getDuration();
				}
				mHander.sendEmptyMessage(HSM_MSG_INFO_PLAY);
				break;
			case 28:
				mIsCompletionPlayer = false;
				Log.e(TAG, "[onInfo]" + "加载播放超时");
				mHander.sendEmptyMessage(HSM_MSG_INFO_TIMEOUT);
				break;

			default:
				Log.i(TAG, "[onInfo].." + what);
				break;
			}
			// Every code, handled or not, returns false to the view.
			return false;
		}
	}
}
