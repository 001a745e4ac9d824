/*
 * Wraps a native media player behind XMediaPlayerInterface. Decoded video is drawn into an
 * XGLLayer held inside a preview frame layout. Audio is played by native code or by a Java
 * AudioTrack, depending on USE_C_PLAYER_SOURCE. Native events arrive through postEventFromNative
 * and are forwarded to an EventHandler, which calls the listeners on a looper thread. Calls are
 * expected in the order open, play, pause/resume/seek, stop, close, release, and mPlayStatus gates
 * each step, mostly under the object's monitor. While playing, a ReadPlayerTime thread polls the
 * native clock and posts time updates.
 */
package effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lanranex.utils.XUtils;
import com.lanranex.wedget.XWgPreviewFrameLayout;
import com.lanranex.workers.XMediaPlayer;

import effect.EffectType.PreviewMode;

import java.lang.ref.WeakReference;

public class XEffectMediaPlayer implements XMediaPlayerInterface {

	private static final String TAG = "ZC_JAVA_XEffectMediaPlayer";
	/**
	 * Most logging is gated by DEBUG, but seek, frame capture and orientation changes log
	 * regardless.
	 */
	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
	// true: 由C层的PlayerSource播放声音；false: 由JAVA层AudioTrack播放声音
	private static boolean USE_C_PLAYER_SOURCE = true;

	// MediaMatch库加载计数器
	private int loadso = 1;

	/**
	 * Delivers native and polling events on a looper thread; if it is null, postEventFromNative
	 * drops every event.
	 */
	private EventHandler mEventHandler;

	/**
	 * Read by the ReadPlayerTime loop; stop, auto_stop, close and release clear it so the polling
	 * thread ends.
	 */
	private volatile boolean mIsPlayerRun;

	/**
	 * The polling thread in use; a thread that no longer matches this field leaves its loop.
	 */
	private volatile ReadPlayerTime mReadPlayerTime;

	/**
	 * Starts at 1x1 so the GL layer can be built before a file is open; open reads the values
	 * again after native_open.
	 */
	private int mWidth = 0, mHeight = 0;

	private int mAngle = 0;

	/**
	 * Compared against 1 by isOnlyAudio.
	 */
	private int mIsOnlyAudio = 0;// 只有音频

	/* 传递的数据都由C层回调赋值过来的 */
	private int mChannals = 0, mAFmt = 0, mSampleRate = 0;

	/**
	 * Kept so videScreenCapture can hand the path to XUtils.
	 */
	private String mfileName;

	private Context mContext;

	/**
	 * Created in open from the format reported by native code, and released in close and release.
	 */
	private EffectAudioTrack mEffectAudioTrack;

	/**
	 * initMediaPlayer runs before mContext is assigned, which is fine because it does not use the
	 * context. The GL layer gets the placeholder size and rotation 0 and is attached to the layout
	 * in 16:9 mode. mAddSurfaceView starts true because the layer is already attached and visible.
	 */
	public XEffectMediaPlayer(Context context) {
		mWidth = 1;
		mHeight = 1;
		mEffectAudioTrack = new EffectAudioTrack();
		this.initMediaPlayer();
		mContext = context;
		mGLLayer = new XGLLayer(mContext, mWidth, mHeight, true);
		mGLLayer.changeRotation(0);
		this.mXPreviewFrameLayout = new XWgPreviewFrameLayout(context);
		mXPreviewFrameLayout.setPreivewMode(PreviewMode.V_SHOW_MODLE_16P9);
		mXPreviewFrameLayout.setSurfaceView(mGLLayer);
		ViewGroup.LayoutParams layer_params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mXPreviewFrameLayout.addView(mGLLayer, layer_params);
		mAddSurfaceView = true;
		Log.i(TAG, "[XEffectMediaRecorder] USE_C_PLAYER_SOURCE:"
				+ USE_C_PLAYER_SOURCE);
	}

	/**
	 * Channel masks matched against mChannals; getchannels uses the mono value to choose between 1
	 * and 2.
	 */
	public static final int JAVA_CHANNEL_OUT_STEREO = 12;
	public static final int JAVA_CHANNEL_OUT_MONO = 4;
	/**
	 * JNI 代码区
	 */
	private int mNativeContext; // accessed by native methods
	/**
	 * Shared by seek and ReadPlayerTime so a native seek never interleaves with a clock read and
	 * post.
	 */
	private Object mReadTimeLock = new Object();

	static {
		// Loads the JNI library before any native method runs, including native_setup in the
		// constructor.
		XEffectJniUtils.loaderJni();
	}

	/**
	 * 
	 * @param mediaPlayer_this
	 * @return
	 */
	private native int native_setup(Object mediaPlayer_this);

	/**
	 * 
	 * @param width
	 * @param height
	 * @param videoSubFilterId
	 * @param textureID
	 * @param muxlxData
	 * @return
	 */
	private native int native_setFrameParameters(int width, int height,
			long videoSubFilterId, int textureID, byte[] muxlxData);

	/**
	 * 获得播放的时间
	 * 
	 * @return
	 */
	private native long native_getPlayerTime();

	/**
	 * 获得媒体播放的波形片段
	 * 
	 * @param startTime
	 * @param endTime
	 * @param limitNum
	 * @return
	 */
	private native short[] native_readAudioWaveform(float startTime,
			float endTime, int limitNum);

	/**
	 * 读取音频帧数据
	 * 
	 * @return
	 */
	private native int native_readAudio(byte[] buffer, int size);

	/**
	 * 设置AudioTrack
	 * 
	 * @return
	 */
	private native int native_SetAudioTrack(AudioTrack audioTrack);

	/**
	 * 设置更新的时间间隔
	 */
	private native int native_setUpdateTimePeriod(float period);

	/**
	 * native播放器状态的结构体
	 * 
	 * @param mediaplayer_this
	 *            :指定需是弱引用，不需要垃圾收集
	 * @param what
	 * @param arg1
	 */
	private static void postEventFromNative(Object mediaplayer_this, int what,
			int arg1, int arg2, Object obj) {
		// The object is the WeakReference given to native_setup, so once the player is collected
		// get() returns null and the event is dropped.
		XEffectMediaPlayer player = (XEffectMediaPlayer) ((WeakReference) mediaplayer_this)
				.get();
		if (player == null || player.mEventHandler == null) {
			return;
		}
		// what, arg1, arg2 and obj pass through unchanged; EventHandler matches what against its
		// MEDIA_PLAYER_EVENT_* codes.
		Message m = player.mEventHandler.obtainMessage(what, arg1, arg2, obj);
		player.mEventHandler.sendMessage(m);
	}

	private native int native_isSupportOpen(String filename);

	private native int native_open(String file);

	private native int native_start();

	private native int native_pause();

	private native int native_resume();

	private native int native_seek(float offset);

	private native int native_seek_waveform(float offset);

	private native int native_stop();

	private native int native_close();

	private native int native_release();

	private native byte[] native_videoScreenCapture(float pos);

	private native int[] native_videoScreenCapture2(float pos, int dstWidth,
			int dstHeight);

	private native void native_enableWaveform(int enable, int type);

	private OnInfoListener mOnInfoListener;

	private OnStopListener mOnStopListener;

	// 是否add ViewSurface到View上
	private boolean mAddSurfaceView;

	private XWgPreviewFrameLayout mXPreviewFrameLayout;

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		this.mOnInfoListener = listener;
	}

	@Override
	public void setOnStopListener(OnStopListener listener) {
		this.mOnStopListener = listener;
	}

	/**
	 * After release mGLLayer is null, and the listener is then ignored.
	 */
	@Override
	public void setSurfaceListener(XMediaPlayer.XMediaPlayerInfoListener listener) {
		if (this.mGLLayer != null) {
			mGLLayer.setSurfaceListener(listener);
		}
	}

	// 获得预览视图
	@Override
	public View getXSurfaceView() {
		// Returns the frame layout that wraps the GL layer, not the layer itself; callers add this
		// view to their hierarchy.
		return this.mXPreviewFrameLayout;
	}

	/**
	 * 切换到后台，隐藏视频画面
	 */
	@Override
	public void hideVideoSurfaceView() {
		if (DEBUG) {
			Log.i(TAG, "[hideVideoSurfaceView] mAddSurfaceView:"
					+ mAddSurfaceView);
		}
		// The flag tracks visibility here: the layer stays in the layout and is only hidden. A
		// repeated call does nothing.
		if (mAddSurfaceView) {
			mAddSurfaceView = false;
			mGLLayer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 切换到前台
	 */
	@Override
	public void showVideoSurfaceView() {
		if (DEBUG) {
			Log.i(TAG, "[showVideoSurfaceView] mAddSurfaceView:"
					+ mAddSurfaceView);
		}
		if (!mAddSurfaceView) {
			mAddSurfaceView = true;
			if (mGLLayer != null) {
				mGLLayer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 设置预览窗口模式
	 * 
	 * @param previewMode
	 *            FULL_SHOW_MODE,按照横屏全屏,V_SHOW_MODLE_16P9 竖屏16:9,V_SHOW_MODLE_CUT_16P9
	 *            竖屏16:9,
	 *            V_SHOW_MODLE_CUT_3P4竖屏3:4,V_SHOW_MODLE_CUT_9P16竖屏9:16,
	 *            V_SHOW_MODLE_CUT_1P1竖屏1:1,V_SHOW_MODLE_CUT_4P3 竖屏4:3
	 */
	@Override
	public void setCurrentSurfaceViewMode(PreviewMode previewMode) {
		// Changes only the layout mode; the aspect ratio set in open is kept.
		mXPreviewFrameLayout.setPreivewMode(previewMode);
	}

	/**
	 * 获得预览窗口模式
	 * 
	 * @return
	 */
	@Override
	public PreviewMode getCurrentSurfaceViewMode() {
		return mXPreviewFrameLayout.getPreviewMode();
	}

	/**
	 * 特效类
	 */
	public XEffects mEffects = null;
	private XGLLayer mGLLayer = null;

	/**
	 * Effects reach native code only through setParameters, which open calls; effects set later
	 * take effect only when setParameters runs again.
	 */
	public void setEffects(XEffects effects) {
		if (DEBUG) {
			Log.i(TAG, "setEffects effects:" + effects);
		}
		this.mEffects = effects;
	}

	public XEffects getEffects() {
		return this.mEffects;
	}

	public GLLayerInterface getGLLayer() {
		return mGLLayer;
	}

	/**
	 * Sends the video size, the effect list's native handle (0 if none) and the GL layer's native
	 * context (0 if none); the extra data argument is always null here.
	 */
	public int setParameters() {
		long mNativeEffectList = 0;
		if (mEffects != null) {
			mNativeEffectList = mEffects.mNativeEffectList;
		}
		int glId = 0;
		if (mGLLayer != null) {
			glId = mGLLayer.getNativeContext();
		}
		if (DEBUG) {
			Log.i(TAG, "setParameters effectId:" + mNativeEffectList);
		}
		return this.native_setFrameParameters(mWidth, mHeight,
				mNativeEffectList, glId, null);
	}

	/**
	 * 初始化播放器
	 * 
	 */
	public void initMediaPlayer() {
		// The default listener only logs and keeps mCurrTimestamp in milliseconds.
		// setOnInfoListener replaces it entirely, while the handler still updates mCurrTimestamp
		// on its own.
		MyOnInfoListener info = new MyOnInfoListener();
		setOnInfoListener(info);
		Looper looper;
		// Events go to the calling thread's looper if it has one, otherwise to the main looper.
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		// Load counter: release unloads MediaMatch only when the count drops from 1.
		loadso = 1;
		XEffectJniUtils.loadMediaMatch();
		// Native code keeps only a weak reference, so it does not keep this player reachable.
		native_setup(new WeakReference<XEffectMediaPlayer>(this));
	}

	class MyOnInfoListener implements OnInfoListener<XEffectMediaPlayer> {
		@Override
		public void onPreparedPlayer(XEffectMediaPlayer player) {
			if (DEBUG)
				Log.i(TAG, "[onPreparedPlayer]");

		}

		@Override
		public void onStartPlayer(XEffectMediaPlayer player) {
			if (DEBUG)
				Log.i(TAG, "[onStartPlayer]");
		}

		@Override
		public void onStopPlayer(XEffectMediaPlayer player) {
			if (DEBUG)
				Log.i(TAG, "[onStopPlayer]");

		}

		@Override
		public void OnFinishPlayer(XEffectMediaPlayer player) {
			if (DEBUG)
				Log.i(TAG, "[onEndPlayer]");
		}

		@Override
		public void onUpdateTime(XEffectMediaPlayer player, double time) {
			if (DEBUG)
				Log.i(TAG, "[onUpdateTime] maCurrTimestamp:" + time);
			// time is in seconds; 2.5 becomes 2500 ms.
			mCurrTimestamp = (long) (1000 * time);
		}

		@Override
		public void onVideoSizeChanged(XEffectMediaPlayer player, int w, int h) {
			if (DEBUG)
				Log.i(TAG, "[onVideoSizeChanged] w:" + w + ",h:" + h);
		}

	}

	/**
	 * Uses new Message rather than obtainMessage; arg1 and arg2 stay 0.
	 */
	private void sendMessage(int what, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		mEventHandler.sendMessage(msg);
	}

	private class EventHandler extends Handler {
		private static final int MEDIA_PLAYER_EVENT_START = 1;
		private static final int MEDIA_PLAYER_EVENT_STOP = 2;
		private static final int MEDIA_PLAYER_EVENT_END = 3;
		private static final int MEDIA_PLAYER_EVENT_UPDATE_TIME = 4;
		private static final int MEDIA_PLAYER_EVENT_FRAME_DRAW = 5;
		private static final int MEDIA_PLAYER_EVENT_AUDIO_DATA = 6;
		private static final int MEDIA_PLAYER_EVENT_PREPARED = 7;
		private static final int MEDIA_PLAYER_EVENT_SELF_STOP = 8;
		private XEffectMediaPlayer mXEffectMediaPlayer;

		public EventHandler(XEffectMediaPlayer mp, Looper looper) {
			super(looper);
			mXEffectMediaPlayer = mp;
		}

		@Override
		public void handleMessage(Message msg) {
			if (DEBUG) {
				Log.i(TAG, "handleMessage:" + msg.what + ",msg.obj:" + msg.obj);
			}
			switch (msg.what) {
			case MEDIA_PLAYER_EVENT_START:
				if (mOnInfoListener != null) {
					mOnInfoListener.onStartPlayer(mXEffectMediaPlayer);
				}
				break;
			case MEDIA_PLAYER_EVENT_STOP:
				// A stop reported by native code only updates Java state through auto_stop, which
				// does not call native_stop again; then both listeners are told.
				auto_stop();
				if (mOnStopListener != null) {
					mOnStopListener.onStopPlayer();
				}
				if (mOnInfoListener != null) {
					mOnInfoListener.onStopPlayer(mXEffectMediaPlayer);
				}
				break;
			case MEDIA_PLAYER_EVENT_SELF_STOP:
				// Runs the full stop, including native_stop.
				stop();
				break;
			case MEDIA_PLAYER_EVENT_PREPARED:
				if (mOnInfoListener != null) {
					mOnInfoListener.onPreparedPlayer(mXEffectMediaPlayer);
				}
				break;
			case MEDIA_PLAYER_EVENT_END:
				if (mOnStopListener != null) {
					mOnStopListener.OnFinishPlayer();
				}
				if (mOnInfoListener != null) {
					mOnInfoListener.OnFinishPlayer(mXEffectMediaPlayer);
				}
				break;
			case MEDIA_PLAYER_EVENT_UPDATE_TIME:
				// obj is a Double from ReadPlayerTime or anything whose string form parses. An
				// unparsable or negative value leaves the timestamp and listener untouched. For
				// example, 12.345 gives mCurrTimestamp 12345.
				double time = -1;
				if (msg.obj != null) {
					try {
						time = Double.parseDouble(msg.obj + "");
					} catch (Exception e) {
						e.printStackTrace();
						if (DEBUG) {
							Log.i(TAG, e.getMessage() + "");
						}
					}
					if (time >= 0) {
						mCurrTimestamp = (long) (1000 * time);
					}
					if (mOnInfoListener != null && time >= 0) {
						mOnInfoListener.onUpdateTime(mXEffectMediaPlayer, time);
					}
				}
				break;
			case MEDIA_PLAYER_EVENT_FRAME_DRAW:
				// Only requests a GL render; the frame index in arg1 is not used.
				onFrameDraw(msg.arg1);
				break;
			case MEDIA_PLAYER_EVENT_AUDIO_DATA:
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 检查是否支持解码器
	 * 
	 * @param filename
	 * @return
	 */
	public boolean isSupportOpen(String filename) {
		if (DEBUG) {
			Log.i(TAG, "isSupportOpen:" + filename + ",mPlayStatus:"
					+ mPlayStatus);
		}
		// Native code is asked only while nothing is open; with a file open the method returns
		// true without checking filename.
		if (mPlayStatus == STATUS_NULL) {
			int res = this.native_isSupportOpen(filename);
			if (res < 0) {
				return false;
			} else {
				return true;
			}
		}

		return true;
	}

	/**
	 * 播放状态定义
	 */
	public int mPlayStatus = STATUS_NULL;
	private static final int STATUS_NULL = 0;
	private static final int STATUS_OPEN = 1;// 打开
	private static final int STATUS_PLAYING = 2;// 播放
	private static final int STATUS_STOP = 3;
	private static final int STATUS_PAUSE = 4;

	/**
	 * Seconds between clock polls; 1 gives one time update per second.
	 */
	private float mUpdateTimePeriod = 1f;

	/**
	 * 打开文件
	 * 
	 * @param filename
	 */
	public int open(String filename) {
		synchronized (this) {
			// Opening again while OPEN, PLAYING or PAUSE returns -1 and keeps the current file; a
			// stopped file is closed before the new one opens.
			if (mPlayStatus == STATUS_PAUSE || mPlayStatus == STATUS_PLAYING
					|| mPlayStatus == STATUS_OPEN) {
				if (DEBUG) {
					Log.i(TAG, "this file has opened.");
				}
			} else {
				if (mPlayStatus == STATUS_STOP) {
					close();
				}
				int nret;
				if (DEBUG) {
					Log.i(TAG, "[open]filename:" + filename);
				}
				mfileName = filename;
				if (DEBUG)
					Log.i(TAG, "open:" + filename);
				nret = native_open(filename);
				// 如果打开媒体文文件失败，直接返回-1
				if (DEBUG)
					Log.i(TAG, "mFileId=" + mNativeContext + " mVideoWidth = "
							+ mWidth + " mVideoHeight = " + mHeight
							+ "\r\nmChannals=" + mChannals + " mAFmt=" + mAFmt
							+ " mSampleRate=" + mSampleRate
							+ ",mIsOnlyAudio:" + this.mIsOnlyAudio);

				if (nret != 0) {
					if (DEBUG)
						Log.i(TAG, "native_open error.");
				} else {
					// After a successful native_open, the size and audio fields hold the new
					// file's values, and the steps below read them. For example, 1280x720 gives an
					// aspect ratio of about 1.778.
					mPlayStatus = STATUS_OPEN;
					if (mGLLayer != null) {
						mGLLayer.resetVideoSize(mWidth, mHeight);
					}
					if (this.mXPreviewFrameLayout != null) {
						mXPreviewFrameLayout.setAspectRation((double) mWidth
								/ (double) mHeight);
					}
					if (this.mOnInfoListener != null) {
						mOnInfoListener.onVideoSizeChanged(this, mWidth,
								mHeight);
					}
					// initAudio drops any earlier track and builds a new one only if rate, channel
					// mask and format are all nonzero; otherwise native code receives a null
					// track.
					mEffectAudioTrack.initAudio(mSampleRate, mChannals, mAFmt);
					native_SetAudioTrack(mEffectAudioTrack.getAudioTrack());
					this.setParameters();
					if (mGLLayer != null)
						mGLLayer.changeRotation(0);
					return 0;
				}
			}
		}
		return -1;
	}

	public int seek(float offset) {
		int res = -1;
		Log.i(TAG, "seek offset:" + offset);
		// isOpen is true for every non-NULL status, so it already covers playing and paused.
		if (this.isPlaying() || this.isOpen() || this.isPause()) {
			synchronized (this) {
				// Locks are taken as this, then mReadTimeLock; ReadPlayerTime takes only
				// mReadTimeLock.
				synchronized (mReadTimeLock) {
					// Without an AudioTrack, seek returns -1 and does not call native_seek.
					if (mEffectAudioTrack.getAudioTrack() != null) {
						Log.i(TAG, "seek:" + offset);
						res = native_seek(offset);
						if (!USE_C_PLAYER_SOURCE)
							mEffectAudioTrack.flush();
					}
				}
			}
		}
		return res;
	}

	public int play() {
		synchronized (this) {
			int res = -1;
			if (DEBUG) {
				Log.i(TAG, "play-->mPlayStatus:" + mPlayStatus
						+ ",USE_C_PLAYER_SOURCE:" + USE_C_PLAYER_SOURCE);
			}

			// Allowed only from OPEN or STOP; from PLAYING or PAUSE it returns -1 and starts no
			// new thread.
			if (STATUS_OPEN == mPlayStatus || STATUS_STOP == mPlayStatus) {
				mPlayStatus = STATUS_PLAYING;
				if (!USE_C_PLAYER_SOURCE)
					mEffectAudioTrack.play();
				res = native_start();
				mIsPlayerRun = true;
				// The time thread is started only after mIsPlayerRun is set, otherwise its loop
				// would end at once. A thread left from an earlier play is no longer current and
				// ends.
				mReadPlayerTime = new ReadPlayerTime();
				mReadPlayerTime.start();
			}
			return res;
		}
	}

	/**
	 * Polls the native clock once per mUpdateTimePeriod while playback runs.
	 */
	class ReadPlayerTime extends Thread {
		private long mStartTime;
		private long mDiffTime;

		@Override
		public void run() {
			// Ends when mIsPlayerRun goes false or play installs a newer thread.
			while (mIsPlayerRun && mReadPlayerTime == this) {
				mStartTime = SystemClock.uptimeMillis();
				// Holds mReadTimeLock so a seek never runs between reading the native time and
				// posting it; the event handler reports it on its looper thread.
				synchronized (mReadTimeLock) {
					long time = native_getPlayerTime();
					mCurrTimestamp = time;
					sendMessage(EventHandler.MEDIA_PLAYER_EVENT_UPDATE_TIME,
							((double) time / (double) 1000));
				}
				mDiffTime = SystemClock.uptimeMillis() - mStartTime;
				try {
					// Sleeps for the period minus the time spent. With period 1 and 30 ms of work
					// it sleeps 970 ms; if the work took longer, it does not sleep.
					mDiffTime = (long) (mUpdateTimePeriod * 1000) - mDiffTime;
					if (mDiffTime > 0 && mIsPlayerRun) {
						Thread.sleep(mDiffTime);
					}
				} catch (InterruptedException e) {
					// An interrupt only cuts the sleep short; the loop condition decides whether
					// polling goes on.
					e.printStackTrace();
				}
			}
		}

	}

	public int pause() {
		synchronized (this) {
			int res = -1;
			if (DEBUG)
				Log.i(TAG, "pause");
			// Only a playing player can pause; native code pauses before the Java track.
			if (STATUS_PLAYING == mPlayStatus) {
				mPlayStatus = STATUS_PAUSE;
				res = native_pause();
				if (!USE_C_PLAYER_SOURCE)
					mEffectAudioTrack.pause();
			}
			return res;
		}
	}

	public int resume() {
		if (DEBUG)
			Log.i(TAG, "resume");
		synchronized (this) {
			int res = -1;
			// Only valid from PAUSE; the Java track resumes before native code.
			if (STATUS_PAUSE == mPlayStatus) {
				if (!USE_C_PLAYER_SOURCE)
					mEffectAudioTrack.resume();
				res = native_resume();
				mPlayStatus = STATUS_PLAYING;
			}
			return res;
		}
	}

	public int stop() {
		if (DEBUG) {
			Log.i(TAG, "stop-->mPlayStatus:" + mPlayStatus);
		}
		synchronized (this) {
			int res = -1;
			if (DEBUG) {
				Log.i(TAG, "stop-->mPlayStatus:" + mPlayStatus);
			}
			// native_stop runs only from PLAYING or PAUSE. From any other state the method returns
			// -1 but still clears mIsPlayerRun.
			if (STATUS_PLAYING == mPlayStatus || STATUS_PAUSE == mPlayStatus) {
				if (!USE_C_PLAYER_SOURCE)
					mEffectAudioTrack.stop();
				mPlayStatus = STATUS_STOP;
				res = native_stop();
			}
			mIsPlayerRun = false;
			return res;
		}
	}

	/**
	 * Always returns -1; it only mirrors a stop already done by native code.
	 */
	private int auto_stop() {
		synchronized (this) {
			int res = -1;
			if (DEBUG) {
				Log.i(TAG, "auto_stop-->mPlayStatus:" + mPlayStatus);
			}
			if (STATUS_PLAYING == mPlayStatus || STATUS_PAUSE == mPlayStatus) {
				if (!USE_C_PLAYER_SOURCE)
					mEffectAudioTrack.stop();
				mPlayStatus = STATUS_STOP;
			}
			mIsPlayerRun = false;
			return res;
		}
	}

	public int close() {
		if (DEBUG) {
			Log.i(TAG, "close-->mPlayStatus:" + mPlayStatus);
		}
		synchronized (this) {
			int res = -1;
			if (DEBUG) {
				Log.i(TAG, "stop-->mPlayStatus:" + mPlayStatus);
			}
			// Only valid from STOP or OPEN, so a playing or paused player must be stopped first,
			// as release does.
			if (STATUS_STOP == mPlayStatus || STATUS_OPEN == mPlayStatus) {
				mEffectAudioTrack.release();
				res = native_close();
				mPlayStatus = STATUS_NULL;
			}
			mIsPlayerRun = false;
			return res;
		}
	}

	public void release() {
		if (DEBUG) {
			Log.i(TAG, "release start");
		}
		// stop then close bring any status back to NULL, for example PLAYING to STOP to NULL,
		// before native_release.
		stop();
		close();
		mIsPlayerRun = false;
		native_release();
		// EffectAudioTrack.release accepts a null track, so calling it after close only clears
		// isStart.
		mEffectAudioTrack.release();
		if (mEffects != null) {
			mEffects.release();
			mEffects = null;
		}
		if (mGLLayer != null) {
			mGLLayer.release();
			mGLLayer = null;
		}
		mPlayStatus = STATUS_NULL;
		mIsPlayerRun = false;
		// Post-decrement compares the old value, so unloading happens when loadso was 1; a second
		// release sees 0 and skips it.
		if (loadso-- == 1) {
			XEffectJniUtils.unloadMediaMatch();
		}
		if (DEBUG) {
			Log.i(TAG, "release end");
		}
	}

	@Override
	public Bitmap videScreenCapture_ffmpeg(float pos, int dstWidth, int dstHeight) {
		Bitmap bitmap = null;
		// A width or height of zero or less falls back to the video size.
		if (dstWidth <= 0) {
			dstWidth = mWidth;
		}
		if (dstHeight <= 0) {
			dstHeight = mHeight;
		}

		// Fits the frame inside the box and keeps the aspect ratio. For a 1280x720 video (scale
		// about 1.778) in 300x300: 300 < 533, so height = (int)(300/1.778+0.5) = 169, giving
		// 300x169.
		float scale = (float) mWidth / (float) mHeight;
		// 用给定的最大的宽度计算高得到的宽度值小于给定的最大宽度，使用给定的最大高度计算宽，反之使用给定的最大宽度计算高
		if (dstWidth < dstHeight * scale) {
			dstHeight = (int) (dstWidth / scale + 0.5);
		} else {
			dstWidth = (int) (dstHeight * scale + 0.5);
		}
		int[] data = native_videoScreenCapture2(pos, dstWidth, dstHeight);
		if (data == null) {
			Log.e(TAG, "[videScreenCapture] colors is null");
		} else {
			Log.i(TAG, "colors:" + data.length + ",dstWidth:" + dstWidth
					+ ",dstHeight:" + dstHeight + ",scale:" + scale + ",pos:"
					+ pos);
			// data holds ARGB pixels, one int per pixel, row by row at dstWidth.
			bitmap = Bitmap
					.createBitmap(data, dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
			data = null;
		}
		return bitmap;
	}

	@Override
	public Bitmap videScreenCapture(float pos, int dstWidth, int dstHeight) {
		Log.i(TAG, "[videScreenCapture]dstWidth:" + dstWidth + ",dstHeight:"
				+ dstHeight);
		// -1 means the current position, read from the native clock in ms. Otherwise pos is in
		// seconds and scaled to ms, so 2.5 becomes 2500.
		if (pos == -1) {
			pos = this.getCurrentTime();
		} else {
			pos *= 1000;
		}
		return XUtils.videScreenCapture(mfileName, pos, dstWidth,
				dstHeight);
	}

	public Boolean isPlaying() {
		return (mPlayStatus == STATUS_PLAYING);
	}

	/**
	 * True in STOP as well as OPEN, PLAYING and PAUSE.
	 */
	public Boolean isOpen() {
		return (mPlayStatus != STATUS_NULL);
	}

	public Boolean isPause() {
		return (mPlayStatus == STATUS_PAUSE);
	}

	@Override
	public int getStatus() {
		return mPlayStatus;
	}

	private double mTotalTime;

	public double getTotalTime() {
		if (DEBUG) {
			Log.i(TAG, "getTotalTime mTotalTime:" + mTotalTime);
		}
		return mTotalTime;
	}

	private long mCurrTimestamp;

	/**
	 * Reads the native clock directly rather than the cached value, then refreshes the cache.
	 */
	public long getCurrentTime() {
		mCurrTimestamp = this.native_getPlayerTime();
		return mCurrTimestamp;
	}

	@Override
	public void setUpdateTimePeriod(float period) {
		mUpdateTimePeriod = period;
		// Both the Java polling period and native code receive the new period.
		native_setUpdateTimePeriod(period);
	}

	@Override
	public int seek_waveform(float offset) {
		int res = -1;
		if (DEBUG) {
			Log.i(TAG, "seek offset:" + offset);
		}
		// Needs only an open file, unlike seek, which also needs an audio track.
		if (this.isOpen()) {
			res = native_seek_waveform(offset);
		}
		return res;
	}

	@Override
	public short[] readWaveformPlayer(float startTime, float endTime,
			int limitNum) {
		return native_readAudioWaveform(startTime, endTime, limitNum);
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	@Override
	public int getAngle() {
		return mAngle;
	}

	@Override
	public boolean isOnlyAudio() {
		return mIsOnlyAudio == 1;
	}

	@Override
	public void setEnableWaveform(boolean enable, int type) {
		native_enableWaveform(enable ? 1 : 0, type);
	}

	/**
	 * Holds the AudioTrack built from the native format. With USE_C_PLAYER_SOURCE the track is
	 * only created, handed to native code and released here. Otherwise play starts
	 * PlayerAudioThread, which pulls PCM from native_readAudio.
	 */
	class EffectAudioTrack {
		private AudioTrack mAudioTrack;
		private boolean isPause;
		private boolean isStart;
		private Thread mAudioThread;
		private Object mLock = new Object();
		private int mMinBufSize;

		public EffectAudioTrack() {

		}

		private void initAudio(int SampleRate, int Channals, int AFmt) {
			// Android AudioTrack类 Java层的音频播放Api
			this.release();
			// If any of rate, channel mask or encoding is zero, mAudioTrack stays null and every
			// method below does nothing.
			if (SampleRate != 0 && Channals != 0 && AFmt != 0) {
				// The platform minimum buffer for this format; it is also the chunk size
				// PlayerAudioThread reads.
				mMinBufSize = AudioTrack.getMinBufferSize(SampleRate, Channals,
						AFmt);
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						SampleRate, Channals, AFmt, mMinBufSize,
						AudioTrack.MODE_STREAM);
			}
		}

		public AudioTrack getAudioTrack() {
			return mAudioTrack;
		}

		public void play() {
			if (mAudioTrack != null) {
				mAudioTrack.play();
				isStart = true;
				if (!USE_C_PLAYER_SOURCE) {
					mAudioThread = new PlayerAudioThread();
					mAudioThread.setPriority(Thread.NORM_PRIORITY);
					mAudioThread.start();
				}
			}
		}

		public void pause() {
			if (mAudioTrack != null) {
				mAudioTrack.pause();
				isPause = true;
			}
		}

		public void resume() {
			if (mAudioTrack != null) {
				mAudioTrack.play();
				isPause = false;
			}
		}

		public void stop() {
			if (mAudioTrack != null) {
				isStart = false;
				mAudioTrack.stop();
			}
		}

		// 缓存区数据废弃
		public void flush() {
			if (mAudioTrack != null) {
				mAudioTrack.flush();
			}
		}

		public void release() {
			isStart = false;
			if (mAudioTrack != null) {
				mAudioTrack.release();
			}
			mAudioTrack = null;
		}

		private void writeAudio(byte[] audioData, int sizeInBytes) {
			if (mAudioTrack != null) {
				mAudioTrack.write(audioData, 0, sizeInBytes);
			}
		}

		class PlayerAudioThread extends Thread {
			@Override
			public void run() {
				int readSize = mMinBufSize;
				byte[] readData = new byte[readSize];
				// Runs until stop or release clears isStart, or native code returns -100.
				while (isStart) {
					synchronized (mLock) {
						// Only positive byte counts are written. Zero and negatives other than
						// -100 are skipped, and the loop polls again.
						int audioSize = native_readAudio(readData, readSize);
						if (audioSize > 0) {
							writeAudio(readData, audioSize);
						}
						if (DEBUG) {
							Log.i(TAG, "[PlayerAudioThread] audioSize:"
									+ audioSize);
						}
						// 结尾
						if (audioSize == -100) {
							Log.e(TAG, "[PlayerAudioThread] break");
							break;
						}
					}
				}
				if (DEBUG) {
					Log.i(TAG, "[PlayerAudioThread] end");
				}
			}
		}
	}

	/**
	 * 获得当前播放的角度
	 * 
	 * @return
	 */
	@Override
	public int getCurrentOrientation() {
		if (mGLLayer != null) {
			return mGLLayer.getOrientation();
		}
		return 0;
	}

	/**
	 * 设置当前角度 0度 :横屏播放 180度：竖屏播放
	 * 
	 * @param rotation
	 */
	@Override
	public void setCurrentOrientatin(int rotation) {
		if (this.mGLLayer != null) {
			// Portrait 0
			// LandscapeRight 90
			// PortraitUpsideDown 180
			// LandscapeLeft 270
			int distrotation = (rotation + 180) % 360;
			Log.i(TAG, "[setCurrentOrientatin] rotation:" + rotation
					+ ",distrotation:" + distrotation);
			// (rotation + 180) % 360 maps 0 to 180, 90 to 270, 180 to 0 and 270 to 90.
			mGLLayer.changeRotation(distrotation);
			// No new frames arrive while not playing, so the current frame is redrawn to show the
			// new rotation.
			if (!this.isPlaying()) {
				mGLLayer.refreshFrameDraw();
			}
		}
	}

	private void onFrameDraw(int index) {
		if (this.mGLLayer != null) {
			mGLLayer.requestRender();
		}
	}

	@Override
	public int getchannels() {
		if (mPlayStatus == STATUS_NULL) {
			// The exception is only printed, not thrown; -1 signals that no file is open.
			new RuntimeException("must be open file").printStackTrace();
			return -1;
		}
		// mChannals holds the AudioFormat channel mask; any value other than mono counts as
		// stereo.
		return (mChannals == JAVA_CHANNEL_OUT_MONO ? 1 : 2);
	}

	@Override
	public int getbitsperchannel() {
		if (mPlayStatus == STATUS_NULL) {
			new RuntimeException("must be open file").printStackTrace();
			return -1;
		}
		// Default and 16-bit encodings report 16, 8-bit reports 8, and any other encoding also
		// reports 16.
		if (mAFmt == AudioFormat.ENCODING_DEFAULT) {
			return 16;
		} else if (mAFmt == AudioFormat.ENCODING_PCM_16BIT) {
			return 16;
		} else if (mAFmt == AudioFormat.ENCODING_PCM_8BIT) {
			return 8;
		}
		return 16;
	}

	@Override
	public int getsamplerate() {
		if (mPlayStatus == STATUS_NULL) {
			new RuntimeException("must be open file").printStackTrace();
			return -1;
		}
		// The rate native code reported when the file was opened.
		return mSampleRate;
	}
}
