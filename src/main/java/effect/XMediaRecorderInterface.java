/*
 * Declares the contract for recorders: status numbers, a generic listener for start, pause,
 * resume, stop and onSmallBoxComplete events with file paths, and default bodies for optional
 * calls.
 */
package effect;

public interface XMediaRecorderInterface {
	
	/**
	 * Numbering skips 1.
	 */
	public static final int STATUS_UNKNOW = 0;
	public static final int STATUS_PREPARE = 2;
	public static final int STATUS_RECORDING = 3;
	public static final int STATUS_STOP = 4;
	public static final int STATUS_PAUSE = 5;
     
    public interface OnInfoListener<T>{
		void onStartRecorder(T t,String path);
		void onPauseRecorder(T t);
		void onResumeRecorder(T t);
		void onStopRecorder(T t,String path);
		void onSmallBoxComplete(T t,String path);
	}
    
	/**
	 * Neutral defaults: each recorder overrides what it supports.
	 */
	default int prepare(String path) { return -1; }
	/**
	 * False by default, matching pause and resume, which return -1 unless overridden; check this
	 * before calling them.
	 */
	default boolean isSupportPauseAndResume() { return false; }
	default int pause() throws Exception { return -1; }
	default int resume() throws Exception { return -1; }
	default long getRecordingTime() { return 0; }
	default void setVideoMode(EffectType.CamaraMode mode) throws Exception { }
	default int getStatus() { return STATUS_UNKNOW; }

}
