package effect;

/**
 * Player status codes differ from XHsmVideoPlayer's, where PALYING is 3; compare by name, not by
 * number.
 */
public interface XMediaPlayerInterface {
	
	public final static int STATUS_UNKNOW = 0;
	public final static int STATUS_OPENED = 1;
	public final static int STATUS_PALYING = 2;
	public final static int STATUS_STOP = 3;
	public final static int STATUS_PAUSE = 4;
	
	public interface OnInfoListener<T>{
		void onPreparedPlayer(T t);
		void onStartPlayer(T t);
		void onStopPlayer(T t);
		void OnFinishPlayer(T t);
		void onUpdateTime(T t,double timestamp);
		void onVideoSizeChanged(T t,int width,int height);
	}
	
	/**
	 * Callbacks that carry no player argument.
	 */
	public interface OnStopListener{
		void onStopPlayer();
		void OnFinishPlayer();
	}
}
