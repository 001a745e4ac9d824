/*
 * Plays one local video or media path through Android's MediaPlayer behind XMediaPlayerInterface,
 * drawing frames on a SurfaceView that sits inside a preview frame layout sized to the video's
 * aspect ratio. prepare() builds the player, but prepareAsync() runs only once a SurfaceHolder
 * exists: either at once, or later from surfaceCreated() when mWaitOpen was set. The mStatus field
 * gates play, pause, resume, seek and stop, and stop() releases the player, so after a stop or a
 * finished clip prepare() must be called again. While playing, a Handler sends periodic position
 * updates to the info listener, which also receives prepared, start, stop, finish, size, surface
 * and error events.
 */
package com.lanranex.local;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.lanranex.utils.XUtils;
import com.lanranex.wedget.XWgPreviewFrameLayout;
import com.lanranex.workers.XMediaPlayer.XMediaPlayerInfoListener;

import effect.EffectType.PreviewMode;
import effect.GLLayerInterface;
import effect.XEffectJniUtils;
import effect.XMediaPlayerInterface;

public class AMediaPlayer implements XMediaPlayerInterface,OnErrorListener,OnInfoListener{

	private final static String TAG = "ZC_JAVA_AMediaPlayer";
	/**
	 * Gates only the verbose Log.i traces; error logs and a few info logs are written regardless.
	 */
	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
	
	private final static int UPDATE_TIME = 0x1;
	/**
	 * Static, so setUpdateTimePeriod() on any instance changes the tick period for every instance.
	 */
	private static int UPDATE_TIME_DELAYED = 1000;//定时更新播放时间  单位：毫秒

	/**
	 * Mirrors the surface layer's visibility; it starts true because the constructor adds the
	 * layer visible.
	 */
	private boolean mAddSurfaceView ;
	private MediaPlayer mMediaPlayer ;
	// 0 未初始化, 1 已准备, 2 播放中, 3 已停止, 4 已暂停
	private int mStatus;
	private Context mContext;
	/**
	 * Position in seconds recorded by pause() and replayed by resume(); reset to 0 after resume
	 * and on completion.
	 */
	private double mPauseSeconds;
	
	private String mFilePath;
	/**
	 * Set in surfaceCreated() and cleared in surfaceDestroyed(); prepare() can start preparing
	 * only while it is non-null.
	 */
	private SurfaceHolder mSurfaceHolder = null;
	private XMediaPlayerInfoListener<AMediaPlayer> mOnInfoListener;
	/**
	 * True when prepare() has set the data source but no surface existed yet, so surfaceCreated()
	 * must call prepareAsync().
	 */
	private boolean mWaitOpen = false;
	private int mVideoWidth;
	private int mVideoHeight;
	private XWgPreviewFrameLayout mXPreviewFrameLayout;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private SurfaceViewLayer mSurfaceViewLayer;
	
	/**
	 * Builds the view tree once: the surface layer fills the frame layout, which uses 16:9 until
	 * onPrepared or a size change supplies the real ratio.
	 */
	public AMediaPlayer(Context context) {
		
		mContext = context;
		mWaitOpen = false;
		mPauseSeconds = 0;
		mSurfaceViewLayer = new SurfaceViewLayer(mContext);
		mXPreviewFrameLayout = new XWgPreviewFrameLayout(context);
		mXPreviewFrameLayout.setPreivewMode(PreviewMode.V_SHOW_MODLE_16P9);
		mXPreviewFrameLayout.setSurfaceView(mSurfaceViewLayer);
		LayoutParams layer_params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		mXPreviewFrameLayout.addView(mSurfaceViewLayer, layer_params);
		mAddSurfaceView = true;
	}
	/**
	 * 设置播放器信息的监听
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void setOnInfoListener(XMediaPlayerInfoListener listener) {
		mOnInfoListener = listener;
	}

	/**
	 * 加入缓存监听设置
	 * @param listener
	 */
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener){
		// Kept in a field so prepare() also attaches it to players created later.
		mOnBufferingUpdateListener = listener;
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnBufferingUpdateListener(listener);
		}
	}
	/**
	 * 初始化视频对象
	 * @param filePath：文件路径
	 * @return 0 成功，-1 失败
	 */
	@Override
	public int prepare(String filePath) {

		if (DEBUG) {
			Log.i(TAG, "[prepare] filePath:" + filePath+",mStatus:" + mStatus);
		}
		
		int result = 0;
		// Only an unprepared player may be prepared; any other status returns -1 without touching
		// the current player.
		if (mStatus != STATUS_UNKNOW) {
			Log.e(TAG, "[prepare] mMediaPlayer already init");
			return -1;
		}

		try {
			// A player left at status 0, for example one still waiting for a surface or one whose
			// setup threw, is released before a new one is built.
			if(mMediaPlayer != null){
				release();
			}
			
			//暂停音乐播放
			Intent intent = new Intent( "com.android.music.musicservicecommand" );
		    intent.putExtra( "command", "pause" );
		    mContext.sendBroadcast( intent );
		    
			mFilePath = filePath;
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					mStatus = STATUS_OPENED;
					mVideoWidth = mediaPlayer.getVideoWidth();
					mVideoHeight = mediaPlayer.getVideoHeight();
					
					if (DEBUG) {
						Log.i(TAG, "[onPrepared] videoWidth:" + mVideoWidth+",videoHeight:"+mVideoHeight);
					}
					// Skips zero sizes, such as audio-only files, to avoid dividing by zero;
					// 1920x1080 gives a ratio of about 1.778.
					if (mVideoWidth != 0 && mVideoHeight != 0) {
						double viewRatio = (double)mVideoWidth/(double)mVideoHeight;
						mXPreviewFrameLayout.setAspectRation(viewRatio);
					}
					if (mOnInfoListener != null) {
						mOnInfoListener.onPreparedPlayer(AMediaPlayer.this);
					}
				}
			});
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnInfoListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
			if (mOnBufferingUpdateListener != null) {
				mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
			}
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			mMediaPlayer.setDataSource(filePath);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			// The display must be attached before prepareAsync(); without a holder the preparation
			// is deferred to surfaceCreated().
			if (mSurfaceHolder != null) {
				mMediaPlayer.setDisplay(mSurfaceHolder);
				mMediaPlayer.prepareAsync();
				if (DEBUG) {
					Log.i(TAG, "[onPrepared] prepareAsync");
				}
			}else {
				if (DEBUG) {
					Log.i(TAG, "[onPrepared] mWaitOpen is true");
				}
				mWaitOpen = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
			mStatus = STATUS_UNKNOW;
		}
		return result;
	}
	
	/**
	 * Keeps the frame layout's ratio and the listener in step when the stream reports new
	 * dimensions after preparation.
	 */
	MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		  @Override
		  public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		    mVideoWidth = mp.getVideoWidth();
		    mVideoHeight = mp.getVideoHeight();
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				double viewRatio = (double)mVideoWidth/(double)mVideoHeight;
				mXPreviewFrameLayout.setAspectRation(viewRatio);
			}
			if (mOnInfoListener != null) {
				mOnInfoListener.onVideoSizeChanged(AMediaPlayer.this, mVideoWidth, mVideoHeight);
			}
			Log.i(TAG, "[onVideoSizeChanged] videoWidth:" + mVideoWidth+",videoHeight:"+mVideoHeight);
		  }
	};

	/**
	 * 播放初始化视频
	 */
	public void play() {
		if (DEBUG) {
			Log.i(TAG, "[play] mStatus:" + mStatus);
		}
		
		// Playback starts from prepared, paused or stopped status only.
		if ((mStatus != STATUS_OPENED) && (mStatus != STATUS_PAUSE)&&(mStatus != STATUS_STOP)) {
			Log.e(TAG,"mStatus:" + mStatus);
			return;
		}
		
		if (mMediaPlayer == null) {
			Log.e(TAG,"mMediaPlayer is null");
				return;
		}

		// On completion the clip is rewound, then stopped, which releases the player; the listener
		// sees time 0 and then the finish event, and stopUpdateTime() cancels the tick that seek()
		// rescheduled.
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.i(TAG, "[onCompletion]");
			   seek(0);
			   mPauseSeconds = 0;
			   stopUpdateTime();
			   stop();
			   if (mOnInfoListener != null) {
				   mOnInfoListener.onUpdateTime(AMediaPlayer.this, 0);
				   mOnInfoListener.OnFinishPlayer(AMediaPlayer.this);				   
			   }
			}
		});
		// A paused player starts again where it paused; any other starts from the beginning.
		if (mStatus != STATUS_PAUSE) {
			mMediaPlayer.seekTo(0);
		}
		mMediaPlayer.start();
		// Ticks start only with a listener, because the handler reschedules only while one is set.
		if (mOnInfoListener != null) {
			mOnInfoListener.onStartPlayer(AMediaPlayer.this);
			startUpdateTime();
		}
		mStatus = STATUS_PALYING;	
	}

	/**
	 * seek 到某个时间
	 * @param second:时间 单位秒
	 */
	public void seek(double second){
		if (DEBUG) {
			Log.i(TAG, "[seek] mStatus:" + mStatus+",offset:"+second);
		}
		
		if (mStatus == STATUS_UNKNOW) {
			Log.e(TAG," mStatus:"+mStatus);
			return;
		}
		
		if (mMediaPlayer == null) {
			Log.e(TAG,"mMediaPlayer is null");
			return;
		}
		
		// Seconds become whole milliseconds by truncation: 12.3456 s seeks to 12345 ms.
		mMediaPlayer.seekTo((int)(second*1000));
		// Restarting the timer makes the next tick a full period after the seek; this also happens
		// while paused if a listener is set.
		stopUpdateTime();
		if (mOnInfoListener != null) {
			mOnInfoListener.onUpdateTime(AMediaPlayer.this, second);
			startUpdateTime();
		}
	}
	
	/**
	 * 停止播放
	 */
	public void stop() {

		if (DEBUG) {
			Log.i(TAG, "[stop] mStatus:" + mStatus);
		}
		
		// Only a playing or paused player can be stopped.
		if ((mStatus != STATUS_PALYING) && (mStatus != STATUS_PAUSE)) {
			Log.e(TAG, " mStatus:" + mStatus);
			return;
		}
		
		if (mMediaPlayer == null) {
			Log.e(TAG,"mMediaPlayer is null");
			return;
		}
		
		mMediaPlayer.stop();
		if (mOnInfoListener != null) {
			mOnInfoListener.onStopPlayer(AMediaPlayer.this);
		}
		
		stopUpdateTime();
		mStatus = STATUS_STOP;
		// release() overwrites the stopped status with status 0, so a stopped player needs
		// prepare() before play().
		release();
	}
	
	private void startUpdateTime(){
		mHandler.sendEmptyMessageDelayed(UPDATE_TIME, UPDATE_TIME_DELAYED);
	}
	private void stopUpdateTime() {
		mHandler.removeMessages(UPDATE_TIME);
	}
	
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * this object, and the time callbacks run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			if (DEBUG) {
				Log.i(TAG, "[handleMessage] msg.what:" + msg.what);
			}
        	switch (msg.what) {
			case UPDATE_TIME:
				// Removes any queued duplicate so at most one tick is pending; each tick schedules
				// the next, forming a repeating timer.
				removeMessages(UPDATE_TIME);
				if (mOnInfoListener != null) {
					mOnInfoListener.onUpdateTime(AMediaPlayer.this, getCurrentTime());
					startUpdateTime();
				}
				break;
			default:
				break;
			}
        }
    };
	/**
	 * 暂停播放
	 */
	public void pause() {
		if (DEBUG) {
			Log.i(TAG, "[pause] mStatus:" + mStatus);
		}
		
		if (mStatus != STATUS_PALYING) {
			Log.e(TAG, " mStatus:" + mStatus);
			return;
		}
		
		if (mMediaPlayer == null) {
			Log.e(TAG,"mMediaPlayer is null");
			return;
		}
		mMediaPlayer.pause();
		// Read after pausing so the saved position matches the frozen frame.
		mPauseSeconds = getCurrentTime();
		mStatus = STATUS_PAUSE;
		stopUpdateTime();
	}

	/**
	 * 恢复播放
	 */
	public void resume() {
		if (DEBUG) {
			Log.i(TAG, "[resume] mStatus:" + mStatus);
		}
		
		if (mStatus != STATUS_PAUSE) {
			Log.e(TAG, " mStatus:" + mStatus);
			return;
		}

		if (mMediaPlayer == null) {
			Log.e(TAG,"mMediaPlayer is null");
			return;
		}
		
		// Reattaches the current surface in case it was recreated while paused.
		if (mSurfaceHolder != null) {
			mMediaPlayer.setDisplay(mSurfaceHolder);
		}
		play();
		// Resume restarts through play(), which starts at the paused position, and then seeks to
		// the position saved by pause(), which also reports it to the listener.
		seek(mPauseSeconds);
		// Status is set again here because play() and seek() leave it as playing only when they
		// succeed.
		mPauseSeconds = 0;
		mStatus = STATUS_PALYING;
	}

	/**
	 * 释放对象
	 */
	@Override
	public void release() {
		if (DEBUG) {
			Log.i(TAG, "[release] mStatus:" + mStatus);
		}
		
		// stop is called before reset and release, but only on a prepared player (status 0 means it
		// still waits for a surface, is preparing or failed), and the reference is cleared so later
		// calls see null.
		if (mMediaPlayer != null) {
			if (mStatus != STATUS_UNKNOW) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		stopUpdateTime();
		mWaitOpen = false;
		mStatus = STATUS_UNKNOW;
	}

	/**
	 * 获取播放器状态
	 * @return
	 */
	@Override
	public int getStatus() {
		if (DEBUG) {
			Log.i(TAG, "[getStatus] mStatus:" + mStatus);
		}
		return mStatus;
	}

	/**
	 * 获取总时间
	 * @return:总时间
	 */
	@Override
	public double getTotalTime() {

		// Returns -1 before preparation; otherwise milliseconds become seconds, so 90500 ms gives
		// 90.5.
		double totalTime = -1;
		if (mStatus != STATUS_UNKNOW) {
			totalTime =  mMediaPlayer.getDuration()/1000.0;
			if (DEBUG) {
				Log.i(TAG, "getTotalTime totalTime:" + totalTime);
			}
		}
		return totalTime;
	}

	/**
	 * 获取当前播放位置
	 * @return：当前播放位置
	 */
	public double getCurrentTime() {
		// Same rule as getTotalTime(): -1 until prepared, else the position in seconds, e.g. 4250
		// ms gives 4.25.
		double currentTime = -1;
		if (mStatus != STATUS_UNKNOW) {
			currentTime = mMediaPlayer.getCurrentPosition()/(double)1000;
		}
		return currentTime;
	}

	/**
	 * 设置定时器更新时间间隔
	 * @param second：调用onUpdateTime的时间间隔，单位：秒
	 */
	@Override
	public void setUpdateTimePeriod(float second) {
		// Seconds become whole milliseconds by truncation: 0.25 gives 250 ms; it takes effect from
		// the next scheduled tick.
		UPDATE_TIME_DELAYED = (int)(1000*second);
	}

	/**
	 * 获取视频的宽
	 * @return 视频的宽
	 */
	@Override
	public int getVideoWidth() {
		// Returns 0 when no player exists, as after release or before prepare().
		if (mMediaPlayer != null) {
			
			return mMediaPlayer.getVideoWidth();
		}
		return 0;
	}

	/**
	 * 获取视频的高
	 * @return 视频的高
	 */
	@Override
	public int getVideoHeight() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.getVideoHeight();
		}
		return 0;
	}

	/**
	 * 获取视频的旋转角度
	 * @return 视频旋转角度
	 */
	@Override
	public int getAngle() {
		// Always returns 0 whether or not a player exists.
		if (mMediaPlayer != null) {
			
		}
		return 0;
	}

	/**
	 * 获取视频某一帧图片
	 * @param second：视频时间 单位：秒 
	 * @param dstWidth：缩放的宽
	 * @param dstHeight：缩放的高
	 * @return：视频帧图片
	 */
	@Override
	public Bitmap videScreenCapture(float second, int dstWidth, int dstHeight) {
		
		Log.i(TAG, "[videScreenCapture]dstWidth:" + dstWidth+",dstHeight:"+dstHeight);

		
		// A second of -1 means the current playback position; other values are seconds turned into
		// milliseconds, e.g. 2.5 becomes 2500.
		float milliTime = second;
		if (second == -1) {
			milliTime =  (float) (getCurrentTime()*1000);
		}else {
			milliTime *= 1000;
		}
		
		// The frame is read from the path saved by prepare(), not from the live player, so it does
		// not disturb playback.
		return XUtils.videScreenCapture(mFilePath, milliTime, dstWidth, dstHeight);
	}
	

	/**
	 * 获取当前播放器显示画面的view
	 * @return：SurfaceView
	 */
	@Override
	public View getXSurfaceView() {
		return mXPreviewFrameLayout;
	}
	
	
	/**
	 * The surface that the player draws on; its GLLayerInterface methods are empty because
	 * MediaPlayer renders directly into the holder.
	 */
	private class SurfaceViewLayer extends SurfaceView implements GLLayerInterface,SurfaceHolder.Callback{

		public SurfaceViewLayer(Context context) {
			super(context);
			getHolder().addCallback(this);
			// Push-buffer type lets the media player post frames to the surface itself.
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
			setBackgroundColor(0x000000);
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			if(DEBUG) {
				Log.i(TAG, "[surfaceChanged] width:" + width+",height:"+height);
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if(DEBUG) {
				Log.i(TAG, "[surfaceCreated] ");
			}
			mSurfaceHolder = holder;
			
			if (holder != null) {
				
				// Display attachment and the deferred prepare run only while the surface is being
				// created.
				if (holder.isCreating()) {
					if (mMediaPlayer != null) {
						mMediaPlayer.setDisplay(mSurfaceHolder);
					}
					// Completes a prepare() that found no surface; mWaitOpen is cleared first so
					// the deferred preparation runs once.
					if (mWaitOpen) {
						mWaitOpen = false;
						mMediaPlayer.prepareAsync();
					}
				}
			}
			if (mOnInfoListener != null) {
				mOnInfoListener.onSurfaceCreated();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mSurfaceHolder = null;
			if (DEBUG) {
				Log.i(TAG, "[surfaceDestroyed] ");
			}
			// An active or paused player is stopped, which releases it; release() then runs for
			// any other remaining state so no player keeps the destroyed surface.
			if (mStatus == STATUS_PALYING ||
					mStatus == STATUS_PAUSE) {
				stop();
			}

			if (mStatus != STATUS_PAUSE) {
				release();
			}
		}

		@Override
		public void requestRender() {
			
		}

		@Override
		public void changeRotation(int rotation) {
			
		}

		@Override
		public void resetVideoSize(int videoWidth, int videoHeight) {
			
		}
		
	}

	@Override
	public void setCurrentSurfaceViewMode(PreviewMode previewMode) {
		// Changes how the frame layout fits the video; the aspect ratio from the stream is left as
		// set.
		mXPreviewFrameLayout.setPreivewMode(previewMode);
	}
	
	public PreviewMode getCurrentSurfaceViewMode() {
		return mXPreviewFrameLayout.getPreviewMode();
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i(TAG, "[onInfo] what:" + what+",extra:"+extra);
		// Returning false reports the info event as not handled; it is only logged.
		return false;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "[onError] what:" + what+",extra:"+extra);
		// After an error the player is released and returns to status 0; status 0 is set first
		// because the failed player cannot be stopped. Returning false lets MediaPlayer also call
		// the completion listener.
		mStatus = STATUS_UNKNOW;
		release();
		if (mOnInfoListener != null) {
			mOnInfoListener.onError(what, extra);
		}
		// Status 0 afterwards means play(), seek() and the time getters refuse to act until
		// prepare() runs again.
		return false;
	}

	
	@Override
	public void showVideoSurfaceView() {
		if (DEBUG) {
			Log.i(TAG, "[showVideoSurfaceView] mAddSurfaceView:" + mAddSurfaceView);			
		}
		// Show and hide change visibility instead of adding or removing the layer, and act only
		// when the state actually changes.
		if (!mAddSurfaceView) {
			mAddSurfaceView = true;
			mSurfaceViewLayer.setVisibility(SurfaceView.VISIBLE);
		}
	}

	@Override
	public void hideVideoSurfaceView() {
		if (DEBUG) {
			Log.i(TAG, "[hideVideoSurfaceView] mAddSurfaceView:" + mAddSurfaceView);			
		}
		if (mAddSurfaceView) {
			mAddSurfaceView = false;
			mSurfaceViewLayer.setVisibility(SurfaceView.INVISIBLE);
		}
	}
}
