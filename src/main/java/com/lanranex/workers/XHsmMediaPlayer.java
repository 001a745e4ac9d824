/*
 * Wraps an XHsmVideoPlayer so callers drive playback and receive events that carry this wrapper
 * instead of the inner player's sender object. The constructor builds the inner player and
 * registers an adapter listener with it. Each adapter callback forwards to the OnInfoListener set
 * through setListener, and drops the event when none is set. Playback calls go straight to the
 * inner player, with play, pause and resume each guarded by its open, playing or paused state.
 */
package com.lanranex.workers;

import android.content.Context;
import android.util.Log;
import android.view.View;

import effect.EffectType;
import effect.XHsmVideoPlayer;

public class XHsmMediaPlayer 
{
	private static final String TAG = "ZC_JAVA_XHsmMediaPlayer";
	private static boolean DEBUG = true;

	private Context mContext;

	private String mFileName;
	private XHsmVideoPlayer mXEffectMediaPlayer;
	private XEffectMediaPlayerOnInfoListener mXeffectListener;

	private OnInfoListener mListener;

	public interface OnInfoListener {
		public void onPrepareingPlayer(XHsmMediaPlayer media);
		public void onBufferingingPlayer(XHsmMediaPlayer media);

		public void onPreparedPlayer(XHsmMediaPlayer media);
		public void onStartPlayer(XHsmMediaPlayer media);
		public void onStopPlayer(XHsmMediaPlayer media);
		public void onUpdateTime(XHsmMediaPlayer media, double time);

		public void onError(XHsmMediaPlayer media);
		public void OnFinishPlayer(XHsmMediaPlayer media);
		public void onLoadTimeout(XHsmMediaPlayer media);
	}

	/**
	 * Adapter that ignores the Object sender the inner player passes and hands
	 * XHsmMediaPlayer.this to the client listener, so clients only ever see the wrapper.
	 */
	class XEffectMediaPlayerOnInfoListener implements XHsmVideoPlayer.OnInfoListener<Object> {

		@Override
		public void onPrepareingPlayer(Object s) {
			if(mListener != null) {
				mListener.onPrepareingPlayer(XHsmMediaPlayer.this);
			}
		}

		@Override
		public void onBufferingingPlayer(Object s) {
			if(mListener != null) {
				mListener.onBufferingingPlayer(XHsmMediaPlayer.this);
			}
		}
		
		public void onPreparedPlayer(Object s) {
			if(mListener != null) {
				mListener.onPreparedPlayer(XHsmMediaPlayer.this);
			}
		}

		@Override
		public void onStartPlayer(Object s) {
			if(DEBUG) Log.i(TAG, "[onStartPlayer]");
			
			if(mListener != null) {
				mListener.onStartPlayer(XHsmMediaPlayer.this);
			}
		}

		@Override
		public void onStopPlayer(Object s) {
			if(DEBUG) Log.i(TAG, "[onStopPlayer]");

			if(mListener != null) {
				mListener.onStopPlayer(XHsmMediaPlayer.this);
			}
		}

		@Override
		public void onUpdateTime(Object sender, double t) {
			if(DEBUG) Log.i(TAG, "[onUpdateTime]");

			if(mListener != null) {
				mListener.onUpdateTime(XHsmMediaPlayer.this, t);
			}
		}

		@Override
		public void OnFinishPlayer(Object sender) {
			if(DEBUG) Log.i(TAG, "[onEndPlayer]");

			if(mListener != null) {
				mListener.OnFinishPlayer(XHsmMediaPlayer.this);
			}
		}

		@Override
		public void onLoadTimeout(Object sender) {
			if(DEBUG) Log.i(TAG, "[onLoadTimeout] ");

			if(mListener != null) {
				mListener.onLoadTimeout(XHsmMediaPlayer.this);
			}
		}

		@Override
		public void onError(Object s) {
			if(DEBUG) Log.i(TAG, "[onError] ");

			if(mListener != null) {
				mListener.onError(XHsmMediaPlayer.this);
			}
		}
	}

	/**
	 * The adapter is attached before any open, so events from the first open reach it. Until
	 * setListener is called, mListener is null and those events are dropped.
	 */
	public XHsmMediaPlayer(Context context) {
		mContext = context;
		mXeffectListener = new XEffectMediaPlayerOnInfoListener();
		
		mXEffectMediaPlayer = new XHsmVideoPlayer(context);
		mXEffectMediaPlayer.setOnInfoListener(mXeffectListener);
	}

	public void setListener(OnInfoListener listener) {
		mListener = listener;
	}

	public View getXSurfaceView() {
		return mXEffectMediaPlayer.getXSurfaceView();
	}

	public EffectType.PreviewMode getCurrentSurfaceViewMode() {
		return mXEffectMediaPlayer.getCurrentSurfaceViewMode();
	}

	public void setCurrentSurfaceViewMode(EffectType.PreviewMode mode) {
		mXEffectMediaPlayer.setCurrentSurfaceViewMode(mode);
	}

	/**
	 * The name is stored before the inner open runs, so getOpenFileName returns it even when that
	 * open reports failure. The int result is passed through unchanged.
	 */
	public int open(String name) {
		Log.e("", "### MediaPlayer.open(" + name + ")");
		mFileName = name;
		return mXEffectMediaPlayer.open(name);
	}

	public void play() {
		if(DEBUG) Log.i(TAG, "[play]");
		// Calling play before a successful open is a silent no-op rather than an error.
		if(isOpen()) {
			mXEffectMediaPlayer.play();
		}
	}

	public void seek(double seconds) {
		// Narrowed to float, so a value is rounded to the nearest float before it is sent.
		mXEffectMediaPlayer.seek((float)seconds);
	}

	/**
	 * Stops and then closes the inner player, unlike release, which stops and then releases it.
	 */
	public void stop() {
		mXEffectMediaPlayer.stop();
		mXEffectMediaPlayer.close();
	}

	public void pause() {
		// Pausing only when playing, and resuming only when paused, makes repeated calls to either
		// method harmless.
		if(isPlaying()) {
			mXEffectMediaPlayer.pause();
		}
	}

	public void resume() {
		if(isPause()) {
			mXEffectMediaPlayer.resume();
		}
	}

	public int getBufferPercentage() {
		return mXEffectMediaPlayer.getBufferPercentage();
	}
	
	public void release() {
		mXEffectMediaPlayer.stop();
		mXEffectMediaPlayer.release();
	}

	public String getOpenFileName() {
		return mFileName;
	}

	public int	getStatus() {
		// Falls back to -1 when there is no inner player.
		return mXEffectMediaPlayer != null ? mXEffectMediaPlayer.getStatus() : -1;
	}

	public boolean isOpen() {
		return mXEffectMediaPlayer.isOpen();
	}

	public boolean isPlaying() {
		return mXEffectMediaPlayer.isPlaying();
	}

	public boolean isPause() {
		return mXEffectMediaPlayer.isPause();
	}

	public double getTotalTime() {
		return mXEffectMediaPlayer.getTotalTime();
	}

	public double getCurrentTime(){
		// Divides the inner player's value by 1000, so 2500 becomes 2.5. getTotalTime, by
		// contrast, is returned unscaled.
		return (double) mXEffectMediaPlayer.getCurrentTime() / 1000.0f;
	}
	
	public void setUpdateTimePeriod(float seconds) {
		mXEffectMediaPlayer.setUpdateTimePeriod(seconds);
	}
}
