/*
 * Records audio only by driving the XEffectMediaRecorder base with fixed video arguments. Callers
 * use start(String,String) instead of start(), then read audio bytes and stop, pause, resume or
 * release through the base class.
 */
package effect;

import android.media.AudioFormat;
import android.util.Log;

public class XEffectMediaRecorderAudio extends XEffectMediaRecorder{
	private final static String TAG = "ZC_JAVA_XEffectMediaRecorderAudio";
	/**
	 * Copied from OPEN_DEBUG once at class initialization, so later setLogLevel calls don't change
	 * it.
	 */
	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
	private boolean isReadAudioCallBack = true;
	
	public XEffectMediaRecorderAudio(){
		Log.i(TAG, "[XEffectMediaRecorderAudio] ");
	}
	
	/**
	 * Takes effect only at the next start(String,String), because prepare reads the flag then.
	 */
	public void setAudioCallback(boolean isCallbackEnable){
		isReadAudioCallBack = isCallbackEnable;
	}
	
	private void prepare(String fileId, String path,int bsmall){
		
		super.setAudioCallBack(isReadAudioCallBack);
		super.setParameters();
		// The video arguments are fixed placeholders for an audio-only recording. The audio
		// settings are a 1 << 16 (65536) byte buffer, mono and 44100 Hz.
		super.prepare(fileId,path,640,480,1 << 19,15, 0, 1 << 16,AudioFormat.CHANNEL_IN_MONO,44100, bsmall);
	}
	
	@Override 
	public int start() {
		// Recording needs a file id and path, which only start(String,String) passes to prepare.
		throw new RuntimeException("record audio Can't call this method,please call start(String,String)");
	}
	
	public int start(String fileId,String path){
		prepare(fileId,path,0);
		int res = super.start();
		if(DEBUG) Log.i(TAG, "[start] res = "+res);
		return res;
	}
	
	@Override
	public int stop() {
		int res = super.stop();
		if(DEBUG) Log.i(TAG, "[stop] res = "+res);
		return res;
	}
	
	@Override
	public int pause() {
		int res = super.pause();
		if(DEBUG) Log.i(TAG, "[pause] res = "+res);
		return res;
	}
	
	@Override
	public int resume(){
		int res = super.resume();
		if(DEBUG) Log.i(TAG, "[resume] res = "+res);
		return res;
	}
	
	@Override
	public int release(){
		int res = super.release();
		if(DEBUG) Log.i(TAG, "[release] res = "+res);
		return res;
	}
	
	public int read(byte[] data, int readSize){
		return super.readAudio(data, readSize);
	}
	
	
	
		@SuppressWarnings("hiding")
		public interface AudioRecorderInfoListener<T> extends XMediaRecorderInterface.OnInfoListener<T> {}

}
