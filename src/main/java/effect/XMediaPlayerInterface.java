/*
 * Declares the contract for media players: status numbers, a generic info listener that receives
 * the player itself, a stop listener, and default bodies so an implementation overrides only what
 * it supports. Its status numbering differs from XHsmVideoPlayer's: here 2 means playing, there it
 * means preparing.
 */
package effect;

import android.graphics.Bitmap;
import android.view.View;

import com.lanranex.workers.XMediaPlayer;

import effect.EffectType.PreviewMode;

public interface XMediaPlayerInterface {
	
	public final static int STATUS_UNKNOW = 0;
	public final static int STATUS_OPENED = 1;
	public final static int STATUS_PALYING = 2;
	public final static int STATUS_STOP = 3;
	public final static int STATUS_PAUSE = 4;
	
	/**
	 * Each method carries the player as T, plus the time or the video width and height where
	 * given.
	 */
	public interface OnInfoListener<T>{
		void onPreparedPlayer(T t);
		void onStartPlayer(T t);
		void onStopPlayer(T t);
		void OnFinishPlayer(T t);
		void onUpdateTime(T t,double timestamp);
		void onVideoSizeChanged(T t,int width,int height);
	}
	
	/**
	 * Has no player argument, so one listener shared by several players cannot tell from the call
	 * which one stopped.
	 */
	public interface OnStopListener{
		void onStopPlayer();
		void OnFinishPlayer();
	}

	/**
	 * Neutral defaults: each player overrides what it supports.
	 */
	/**
	 * Hands on to setOnInfoListener(OnInfoListener), which the more specific type would hide.
	 */
	default void setOnInfoListener(XMediaPlayer.XMediaPlayerInfoListener listener) {
		// A listener that does not also implement OnInfoListener fails here with
		// ClassCastException at runtime, while null passes through the cast.
		setOnInfoListener((OnInfoListener) listener);
	}
	default void setOnInfoListener(OnInfoListener listener) { }
	default void setOnStopListener(OnStopListener listener) { }
	default void setSurfaceListener(XMediaPlayer.XMediaPlayerInfoListener listener) { }
	/**
	 * Defaults return -1 here and in seek_waveform, 0 for sizes and audio properties, and null for
	 * captures, views, modes and arrays, so callers must handle those values.
	 */
	default int prepare(String path) { return -1; }
	default void release() { }
	default int getStatus() { return STATUS_UNKNOW; }
	default double getTotalTime() { return 0; }
	default void setUpdateTimePeriod(float period) { }
	default int getVideoWidth() { return 0; }
	default int getVideoHeight() { return 0; }
	default int getAngle() { return 0; }
	default int getWidth() { return 0; }
	default int getHeight() { return 0; }
	default Bitmap videScreenCapture(float pos, int dstWidth, int dstHeight) { return null; }
	default Bitmap videScreenCapture_ffmpeg(float pos, int dstWidth, int dstHeight) { return null; }
	default View getXSurfaceView() { return null; }
	default void setCurrentSurfaceViewMode(PreviewMode previewMode) { }
	default PreviewMode getCurrentSurfaceViewMode() { return null; }
	default void showVideoSurfaceView() { }
	default void hideVideoSurfaceView() { }
	default int seek_waveform(float offset) { return -1; }
	default short[] readWaveformPlayer(float startTime, float endTime, int limit) { return null; }
	default boolean isOnlyAudio() { return false; }
	default void setEnableWaveform(boolean enable, int type) { }
	default int getCurrentOrientation() { return 0; }
	default void setCurrentOrientatin(int rotation) { }
	default int getchannels() { return 0; }
	default int getbitsperchannel() { return 0; }
	default int getsamplerate() { return 0; }
}
