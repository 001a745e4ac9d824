/*
 * Runs a media transcode from an input file to an output file, with a set of effects applied,
 * through one XEffectTransCode instance that every method here calls. start opens the files and
 * begins saving, stop ends saving, and the getters read status and media properties from the same
 * instance. A schedule listener can be attached at construction or later.
 */
package com.lanranex.workers;

import android.util.Log;

import effect.XEffectJniUtils;
import effect.XEffectTransCode;
import effect.XEffects;

public class XTransCode {
	private static final String TAG = "ZC_JAVA_XTransCode";
	private static final boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
	/**
	 * Created with the wrapper and used by every method, so status, properties and release all
	 * refer to the same transcode.
	 */
	XEffectTransCode  mTransCode = new XEffectTransCode();
	
	public interface TransCodeInfoListener extends XEffectTransCode.OnScheduleListener{
		
	}
	
	/**
	 * A null listener is ignored, so no listener is set on the transcoder.
	 */
	public XTransCode(TransCodeInfoListener listener) {
		if (listener != null) {
			mTransCode.setOnInfoListener(listener);
		}
	}
	
	public void setListener(TransCodeInfoListener listener){
		if (listener != null) {
			mTransCode.setOnInfoListener(listener);
		}
	}
	
	private int open(String infilename,String outfilename,XEffects effects) {
		int res = mTransCode.open(infilename, outfilename, effects);
		if (DEBUG) {
			Log.i(TAG, "[OPEN] totalTime:"+mTransCode.getTotalTime()+",video width:"+mTransCode.getVideoWidth()+",video height;"+mTransCode.getVideoHeight());
		}
		return res;
	}
	
	/**
	 * Saving starts only when open returns 0. A non-zero open result is returned as it is, and
	 * startSave is not called.
	 */
	public int start(String infilename,String outfilename,XEffects effects){
		int res = open(infilename, outfilename, effects);
		if (res ==0) {
			res = mTransCode.startSave();
		}
		if (DEBUG) {
			Log.i(TAG, "start res:"+res);
		}
		return res;
	}
	
	public int stop(){
		int res = mTransCode.stopSave();
		if (DEBUG) {
			Log.i(TAG, "stop res:"+res);
		}
		return res;
	}
	
	public int getStatus(){
		return mTransCode.getStatus();
	}
	
	public boolean isSaveing(){
		return mTransCode.isWriteing();
	}
	
	public void release(){
		if (mTransCode != null) {
			mTransCode.release();
		}
	}
	
	public double getTotalTime(){
		return mTransCode.getTotalTime();
	}
	
	public int getVideoWith(){
		return mTransCode.getVideoWidth();
	}
	
	public int getVideoHeight(){
		return mTransCode.getVideoHeight();
	}
	
	public int getAngle(){
		return mTransCode.getAngle();
	}
	
	public int getChannels(){
		return mTransCode.getChannels();
	}
	
	public int getBitsPerChannel(){
		return mTransCode.getBitsPerChannel();
	}
	
	public int getSampleRate(){
		return mTransCode.getSampleRate();
	}
}
