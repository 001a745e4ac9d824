/*
 * Drives a native XEffectMediaRecorderAudio and also acts as the waveform data source for an
 * optional recorder-mode XWgWaveformView. The view exists only after setEnableWaveform(true), so
 * that call must come before start for the display to follow the recording. start, pause and
 * resume act on the recorder first and then the view; stop and release stop the view first. The
 * view pulls samples through readWaveform and the time getters, and times are converted from the
 * recorder's milliseconds to seconds.
 */
package com.lanranex.workers;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.lanranex.utils.ContextHolder;
import com.lanranex.wedget.XWgWaveformView;

import effect.XEffectJniUtils;
import effect.XEffectMediaRecorderAudio;

public class XAudioRecorder implements XWaveformInteface {	
	private static final String TAG = "ZC_JAVA_XAudioRecorder";
	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG; 
	private Context mContext;
	/**
	 * Controls both whether the native recorder produces waveform data and whether
	 * createWaveformView builds the view.
	 */
	private boolean mEnableWaveform = false;
	private XWgWaveformView mXWgWaveformView;
	XEffectMediaRecorderAudio mXEffectMediaRecorderAudio;
	
	public XAudioRecorder(XAudioRecorderInfoListener listener) {
		mContext = ContextHolder.getContext();
		mXEffectMediaRecorderAudio = new XEffectMediaRecorderAudio();
		if(null != listener) mXEffectMediaRecorderAudio.setOnInfoListener(listener);
	}
	
	public XAudioRecorder(XAudioRecorderInfoListener listener, Context context) {
		mContext = context;
		mXEffectMediaRecorderAudio = new XEffectMediaRecorderAudio();
		if(null != listener) mXEffectMediaRecorderAudio.setOnInfoListener(listener);
	}
	
	public void setListener(XAudioRecorderInfoListener listener) {
		if(null != listener) mXEffectMediaRecorderAudio.setOnInfoListener(listener);
	}
	
	/**
	 * The view is created once, in recorder mode 1, and kept even if waveform display is later
	 * disabled; the one-argument constructor builds it with the ContextHolder context.
	 */
	private void createWaveformView() { 
		if(mEnableWaveform) {
			if(null == mXWgWaveformView) {
		    	mXWgWaveformView = new XWgWaveformView(mContext, 1, 0, this, null);
		    	mXWgWaveformView.setWaveformBuilder(this);
			}
		}
	}
	
	public void setEnableWaveform(boolean enableWaveform) {
		// The native recorder is told first. Disabling later does not remove a view that was
		// already built.
		mEnableWaveform = enableWaveform;
		mXEffectMediaRecorderAudio.setEnableWaveform(enableWaveform);
		createWaveformView();
	}
	
	public View getWaveformView() {
		return mXWgWaveformView ;
	}
	
	public int start(String filePath, String parameters){
		int res = mXEffectMediaRecorderAudio.start(filePath, parameters);
		// The display is started even when the recorder returned a nonzero result.
		if(null != mXWgWaveformView) mXWgWaveformView.startWaveform();
		else Log.e(TAG, "[start]mXWgWaveformView is null");
		if(DEBUG) Log.i(TAG, "[start] res = " + res);
		return res;
	}
	
	public int stop(){
		// The display is stopped before the recorder, the reverse of the order used in start.
		if(null != mXWgWaveformView) mXWgWaveformView.stopWaveform();
		else Log.e(TAG, "[start]mXWgWaveformView is null");
		int res = mXEffectMediaRecorderAudio.stop();
		if(DEBUG) Log.i(TAG, "[stop] res = " + res);
		return res;
	}
	
	public int pause(){
		int res = mXEffectMediaRecorderAudio.pause();
		if(null != mXWgWaveformView) mXWgWaveformView.pauseWaveform();
		else Log.e(TAG, "[start]mXWgWaveformView is null");
		if(DEBUG) Log.i(TAG, "[pause] res = " + res);
		return res;
	}
	
	public int resume(){
		int res = mXEffectMediaRecorderAudio.resume();
		if(null != mXWgWaveformView) mXWgWaveformView.resumeWaveform();
		else Log.e(TAG, "[start]mXWgWaveformView is null");
		if(DEBUG) Log.i(TAG, "[resume] res = " + res);
		return res;
	}
	
	public int release(){
		// releaseWaveform empties the view, but mXWgWaveformView still refers to it afterwards, so
		// getWaveformView keeps returning it.
		if(null != mXWgWaveformView) mXWgWaveformView.releaseWaveform();
		else Log.e(TAG, "[start]mXWgWaveformView is null");
		int res = mXEffectMediaRecorderAudio.release();
		if(DEBUG) Log.i(TAG, "[release] end res = " + res);
		return res;
	}
	
	public int getStatus() { 
		return mXEffectMediaRecorderAudio.getStatus();
	}  
	
	public void enableReadCallback(boolean enable) {
		mXEffectMediaRecorderAudio.setAudioCallback(enable);
	}
	
	public int read(byte[] buffer, int pos){
		return mXEffectMediaRecorderAudio.read(buffer, pos);
	}
	
	@Override
	public int seekFromScroll(float time) {
		return 0;
	}
	
	@Override
	public short[] readWaveform(float startTime, float endTime, int displayNumber, int clipIndex) {
		return mXEffectMediaRecorderAudio.readAudioWaveform(displayNumber);
	}
	
	@Override
	public double getCurrentTime() {
		// Converts milliseconds to seconds, so 2500 becomes 2.5. Current and total time are the
		// same value while recording.
		return (double)mXEffectMediaRecorderAudio.getRecordingTime() / 1000.0f;
	}

	@Override
	public double getTotalTime() {
		return (double)mXEffectMediaRecorderAudio.getRecordingTime() / 1000.0f;
	}
	
	public long getRecordingTime() {
		return mXEffectMediaRecorderAudio.getRecordingTime();
	}
	
	public interface XAudioRecorderInfoListener<T> extends XEffectMediaRecorderAudio.AudioRecorderInfoListener<T> { }
}
