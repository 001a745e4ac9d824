package effect;

/**
 * Recorder status codes. Value 1 is not used.
 */
public interface XMediaRecorderInterface {
	
	public static final int STATUS_UNKNOW = 0;
	public static final int STATUS_PREPARE = 2;
	public static final int STATUS_RECORDING = 3;
	public static final int STATUS_STOP = 4;
	public static final int STATUS_PAUSE = 5;
     
    public interface OnInfoListener<T>{
		/**
		 * Start, stop and small-box events carry the output path.
		 */
		void onStartRecorder(T t,String path);
		void onPauseRecorder(T t);
		void onResumeRecorder(T t);
		void onStopRecorder(T t,String path);
		void onSmallBoxComplete(T t,String path);
	}
    

}
