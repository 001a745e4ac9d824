/*
 * Thin wrapper over a native-backed XEffectAudioReader. start opens a file and then starts
 * reading, read pulls data into a caller buffer, and the remaining calls pass straight through,
 * logging and returning the reader's int result codes unchanged. Any info listener is registered
 * directly on the underlying reader.
 */
package com.lanranex.workers;

import android.util.Log;

import effect.XEffectAudioReader;
import effect.XEffectJniUtils;

public class XAudioReader {
	private static final String TAG = "ZC_JAVA_XAudioReader";
	/**
	 * Taken from the JNI utility flag, so debug logging here follows the native library's setting.
	 */
	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG; 
	XEffectAudioReader mEffectAudioReader = new XEffectAudioReader();
	private XAudioReaderInfoListener mListener;
	
	public XAudioReader(XAudioReaderInfoListener listener) {
		mListener = listener;
		// A null listener is not forwarded, so a listener set earlier stays registered on the
		// reader.
		if(null != mListener) mEffectAudioReader.setOnInfoListener(mListener);
	}
	
	public void setListener(XAudioReaderInfoListener listener) {
		mListener = listener;
		if(null != mListener) mEffectAudioReader.setOnInfoListener(mListener);
	}
	
	private int open(String filePath) {
		int res = mEffectAudioReader.open(filePath);
		if(DEBUG) Log.i(TAG, "[open] res = " + res);
		return res;
	}
	
	/**
	 * Any nonzero open result is turned into -1 and the reader is never started. For example, if
	 * open returns 3, start returns -1; if open returns 0, start returns whatever
	 * mEffectAudioReader.start() returns.
	 */
	public int start(String filePath){
		int res = open(filePath);
		if(0 != res) {
			Log.i(TAG, "[start] res = " + res);
			res = -1;
		} else {
			res = mEffectAudioReader.start();
			if(DEBUG) Log.i(TAG, "[start] res = " + res);
		}
		return res;
	}
	
	public int stop(){
		int res = mEffectAudioReader.stop();
		if(DEBUG) Log.i(TAG, "[stop] res = " + res);
		return res;
	}
	
	public int pause(){
		int res = mEffectAudioReader.pause();
		if(DEBUG) Log.i(TAG, "[pause] res = " + res);
		return res;
	}
	
	public int resume(){
		int res = mEffectAudioReader.resume();
		Log.i(TAG, "[resume] res = " + res);
		return res;
	}
	
	public int release(){
		int res = mEffectAudioReader.release();
		if(DEBUG) Log.i(TAG, "[release] res = " + res);
		return res;
	}
	
	public int getStatus() {
		return mEffectAudioReader.getStatus();
	}
	
	public int read(byte[] buffer, int pos){
		// The buffer and position go through untouched; the meaning of the return value is defined
		// by XEffectAudioReader.read.
		return mEffectAudioReader.read(buffer, pos);
	}
	
	/**
	 * Adds no methods; it lets callers implement the reader's listener under this package's name.
	 */
	public interface XAudioReaderInfoListener extends XEffectAudioReader.OnInfoListener {
	}
}
