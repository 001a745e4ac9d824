/*
 * Stand-in for the third-party video view com.tt.yzvideo.yzvideoview.YzVideoView: a SurfaceView
 * that hands playback on to one android.media.MediaPlayer. Info 51 and 52 while preparing, 54 once
 * playing, 28 when not prepared in time. Positions and durations are in seconds.
 */
package com.tt.yzvideo.yzvideoview;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

public class YzVideoView extends SurfaceView {
	public interface YzOnCompletionListener {
		void onCompletion(YzVideoView view);
	}

	public interface YzOnErrorListener {
		boolean onError(YzVideoView view);
	}

	public interface YzOnInfoListener {
		boolean onInfo(YzVideoView view, int what);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MediaPlayer mPlayer;
	private boolean mPrepared;
	private int mScale = 1;
	private YzOnCompletionListener mCompletionListener;
	private YzOnErrorListener mErrorListener;
	private YzOnInfoListener mInfoListener;

	public YzVideoView(Context context) {
		super(context);
	}

	public void setmYzOnCompletionListener(YzOnCompletionListener l) {
		mCompletionListener = l;
	}

	public void setmYzOnErrorListener(YzOnErrorListener l) {
		mErrorListener = l;
	}

	public void setmYzOnInfoListener(YzOnInfoListener l) {
		mInfoListener = l;
	}

	private void info(int what) {
		if (mInfoListener != null) {
			mInfoListener.onInfo(this, what);
		}
	}

	private void error() {
		if (mErrorListener != null) {
			mErrorListener.onError(this);
		}
	}

	public void start(String path, final int startMs, int timeoutMs) {
		release();
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(mp -> {
			mHandler.removeCallbacksAndMessages(null);
			mPrepared = true;
			requestLayout();
			mp.seekTo(startMs);
			mp.start();
			info(54);
		});
		mPlayer.setOnCompletionListener(mp -> {
			if (mCompletionListener != null) {
				mCompletionListener.onCompletion(this);
			}
		});
		mPlayer.setOnErrorListener((mp, what, extra) -> {
			error();
			return true;
		});
		info(51);
		try {
			mPlayer.setDataSource(path);
			mPlayer.setDisplay(getHolder());
			info(52);
			mPlayer.prepareAsync();
			mHandler.postDelayed(() -> info(28), timeoutMs);
		} catch (Exception e) {
			error();
		}
	}

	public void start() {
		if (mPrepared) {
			mPlayer.start();
		}
	}

	public void pause() {
		if (mPrepared) {
			mPlayer.pause();
		}
	}

	public void seekTo(int ms) {
		if (mPrepared) {
			mPlayer.seekTo(ms);
		}
	}

	public void release() {
		mHandler.removeCallbacksAndMessages(null);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
	}

	/**
	 * 1 fits the video into the view, 2 fills it.
	 */
	public void setVideoScale(int scale) {
		mScale = scale;
		requestLayout();
	}

	/**
	 * Fit keeps the whole video inside the view; fill covers the view, cropping the video.
	 */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int width = getDefaultSize(0, widthSpec);
		int height = getDefaultSize(0, heightSpec);
		int videoWidth = mPrepared ? mPlayer.getVideoWidth() : 0;
		int videoHeight = mPrepared ? mPlayer.getVideoHeight() : 0;
		if (videoWidth > 0 && videoHeight > 0) {
			boolean wider = width * videoHeight > height * videoWidth;
			if (wider == (mScale == 1)) {
				width = height * videoWidth / videoHeight;
			} else {
				height = width * videoHeight / videoWidth;
			}
		}
		setMeasuredDimension(width, height);
	}

	public int getBufferPercentage() {
		return 100;
	}

	public boolean isInPlaybackState() {
		return mPrepared;
	}

	public int getCurrentPosition() {
		return mPrepared ? mPlayer.getCurrentPosition() / 1000 : 0;
	}

	public int getDuration() {
		return mPrepared ? mPlayer.getDuration() / 1000 : 0;
	}
}
