/*
 * Transcodes an input media file to an output file through native code, guarded by a status field.
 * open moves from UNKNOW or STOP to OPENED, startSave moves to START (or to STOP on failure), and
 * stopSave or a native end event moves back to STOP. The constructor passes a weak reference to
 * itself to native_setup. postEventFromNative posts events to an EventHandler on the creating
 * thread's looper or the main looper, which updates status and calls the OnScheduleListener.
 */
package effect;

import android.media.AudioFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class XEffectTransCode {
	private final static String TAG = "ZC_JAVA_transCode";
	/**
	 * Copied once from OPEN_DEBUG at class initialization.
	 */
	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;

	public final static int STATUS_UNKNOW = 0;	//初始状态
	public final static int STATUS_OPENED = 1;	//打开后的状态
	public final static int STATUS_START = 2;	//处理中状态
	public final static int STATUS_STOP = 3;	//结束状态
	
	
	private int mChannals = 0;
	private int mAFmt = 0;
	private int mSampleRate = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	
	private double mTotalTime;
	private int mAngle;
	private String mInputFileName;
	private String mOutputFileName;
	// 由native层使用
	private int mNativeContext;

	private XEffects mEffects = null;
	static{
		// Ensures the native libraries are loaded before any native method of this class runs.
		XEffectJniUtils.loaderJni();//jni lib
	}
	
	public XEffectTransCode() {
		// Field initializers run first, so the default logging listener already exists when
		// initMediaPlayer re-registers it.
		initMediaPlayer();
		mStatus = STATUS_UNKNOW;
	}

	/**
	 * 打开 转码方法
	 * 
	 * @param infilename
	 *            输入文件名
	 * @param outfilename
	 *            y输出文件名
	 * @param effects
	 *            编辑参数接口XEffects
	 * @return 成功0,失败负数,小于<br>
	 *         -1 出错
	 */
	public int open(String infilename, String outfilename, XEffects effects) {
		mEffects = effects;
		if (mEffects == null) {
			Log.i(TAG, "XEffects must be require");
			return -1;
		}

		// Reopening is allowed only before the first open or after a stop.
		if (mStatus != STATUS_UNKNOW && mStatus != STATUS_STOP) {
			return -1;
		}

		mInputFileName = infilename;
		mOutputFileName = outfilename;
		// Effects are passed by their native handle; any nonzero native result becomes -1.
		int res = native_open(infilename, outfilename, mEffects.mNativeEffectList, 0, 0);
		if (res != 0) {
			if(DEBUG) Log.e(TAG, "open error.");
			return -1;
		}
		if(DEBUG) Log.i(TAG, "open res:" + res);
		mStatus = STATUS_OPENED;
		return res;
	}

	
	/**
	 * 
	 * @return int
	 */
	public int getVideoWidth() {
		return mWidth;
	}

	/**
	 * 
	 * @return int
	 */
	public int getVideoHeight() {
		return mHeight;
	}

	/**
	 * 
	 * @return int
	 */
	public int getChannels() {
		// Any value other than the mono mask, including the initial 0, reports stereo.
		return (mChannals == AudioFormat.CHANNEL_OUT_MONO) ? 1 : 2;
	}

	/**
	 * 
	 * @return int
	 */
	public int getBitsPerChannel() {
		int bitperchannel = 16;
		// Encodings other than 8-bit PCM, including the initial 0, report 16 bits.
		switch (mAFmt) {
		case AudioFormat.ENCODING_PCM_16BIT:
			bitperchannel = 16;
			break;
		case AudioFormat.ENCODING_PCM_8BIT:
			bitperchannel = 8;
			break;
		}
		return bitperchannel;
	}

	/**
	 * 
	 * @return int
	 */
	public int getSampleRate() {
		return mSampleRate;
	}

	/**
	 * 
	 * @return double
	 */
	public double getTotalTime() {
		return mTotalTime;
	}

	/**
	 * 
	 * @return int
	 */
	public int getAngle() {
		return mAngle;
	}

	/**
	 * 开始转码并保存，失败为-1
	 * 
	 * @return int
	 */
	public int startSave() {

		if(DEBUG) Log.i(TAG, "startSave mStatus:"+mStatus);
		
		// Requires a successful open; a second call while running fails because status is then
		// START.
		if (mStatus != STATUS_OPENED) {
			return -1;
		}

		if (mEffects == null) {
			Log.i(TAG, "Effects must be require");
			return -1;
		}

		int res = native_startSave();
		// A failed start ends as STOP, so the transcoder can be opened again.
		mStatus = res == 0 ? STATUS_START : STATUS_STOP;
		if(DEBUG) Log.i(TAG, "startSave res:" + res);

		return res;
	}

	/**
	 * 停止转码保存并返回值
	 * 
	 * @return int
	 */
	public int stopSave() {
		if(DEBUG) Log.i(TAG, "stopSave mStatus:"+mStatus);
		
		// Only a running transcode can be stopped; a second call after a stop returns -1.
		if (mStatus != STATUS_START) {
			return -1;
		}

		int res =  native_stopSave();
		mStatus = STATUS_STOP;
		if(DEBUG) Log.i(TAG, "stopSave res:" + res);
		return res;
	}

	/**
	 * 释放转码资源
	 */
	public void release() {
		// Status is not changed here, so getStatus still reports the last state.
		if(DEBUG) Log.i(TAG, "release transcode");
		native_release();
		if(DEBUG) Log.i(TAG, "release transcode end");
	}

	/**
	 * 查询转码是否已经开始 已经开始返回true，未开始或者结束返回false
	 * 
	 * @return boolean
	 */
	public boolean isWriteing() {
		if(DEBUG) Log.i(TAG, "isWriteing mStatus "+ mStatus);
		return (mStatus == STATUS_START);
	}

	/**
	 * Also written by EventHandler on its looper thread.
	 */
	public int mStatus;

	public int getStatus() {
		return mStatus;
	}

	private class EventHandler extends Handler {
		private static final int MEDIA_TRAN_EVENT_END = 1;
		private static final int MEDIA_TRAN_EVENT_UPDATE_TIME = 2;
		private static final int MEDIA_TRAN_EVENT_SELF_STOP = 3;
		private XEffectTransCode mtransCode;

		public EventHandler(XEffectTransCode transCode, Looper looper) {
			super(looper);
			mtransCode = transCode;
		}

		@Override
		public void handleMessage(Message msg) {
			if(DEBUG) Log.i(TAG, "handleMessage:"+msg.what);
			switch (msg.what) {
			// obj is parsed from its string form; a null or non-numeric obj leaves time at -1, and
			// negative times are dropped without a callback.
			case MEDIA_TRAN_EVENT_UPDATE_TIME:
				if (mOnInfoListener != null) {
					double time = -1;
					try {
						time = Double.parseDouble("" + msg.obj);
					} catch (Exception e) {
						e.printStackTrace();
						if (DEBUG)
							Log.i(TAG, "" + e.getMessage());
					}
					if (time >= 0)
						mOnInfoListener.OnSchedule(time);
				}
				break;
				
			case MEDIA_TRAN_EVENT_END:
				// Status becomes STOP before OnFinish runs, so the listener sees a transcoder that
				// can be reopened.
				mStatus = STATUS_STOP;
				if (mOnInfoListener != null) {
					mOnInfoListener.OnFinish();
				}
				break;
				
			case MEDIA_TRAN_EVENT_SELF_STOP:
				// Has no effect unless status is START.
				stopSave();
			break;
			}
		}
	}

	/**
	 * 注册回调类/接口
	 */
	public interface OnScheduleListener {
		/**
		 * 
		 * @param percent
		 *            double
		 */
		void OnSchedule(double percent);

		void OnFinish();
	}

	/**
	 * Defaults to a listener that only logs; setting null makes the handler skip callbacks.
	 */
	private OnScheduleListener mOnInfoListener = new MyOnInfoListener();

	/**
	 * 注册回调函数
	 * 
	 * @param listener
	 *            OnScheduleListener
	 */
	public void setOnInfoListener(OnScheduleListener listener) {
		mOnInfoListener = listener;
	}

	class MyOnInfoListener implements OnScheduleListener {
		@Override
		public void OnSchedule(double percent) {
			if(DEBUG) Log.i(TAG, "[OnSchedule] percent:" + percent);
		}

		@Override
		public void OnFinish() {
			if(DEBUG) Log.i(TAG, "[OnFinish] ");
		}
	}

	/**
	 * 初始化播放器
	 */
	public void initMediaPlayer() {
		setOnInfoListener(mOnInfoListener);

		Looper looper;
		// Uses the constructing thread's looper when it has one, otherwise the main looper.
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}

		// A weak reference lets this object be collected even while native code holds the
		// reference.
		native_setup(new WeakReference<XEffectTransCode>(this));
	}

	private EventHandler mEventHandler;

	/**
	 * Expects the WeakReference given to native_setup. Drops the event when that object has been
	 * collected or has no handler; otherwise the arguments become a Message handled on the
	 * handler's looper.
	 */
	private static void postEventFromNative(Object weakThis, int what,
			int extra1, int extra2, Object obj) {
		XEffectTransCode transCode = (XEffectTransCode) ((WeakReference) weakThis)
				.get();
		if (transCode == null) {
			Log.e(TAG, "XEffectTransCode is null");
			return;
		}
		if (transCode.mEventHandler != null) {
			Message m = transCode.mEventHandler.obtainMessage(what, extra1, extra2, obj);
			transCode.mEventHandler.sendMessage(m);
		} else {
			Log.e(TAG, "mEventHandler is null");
		}

	}

	public native int native_setup(Object weakThis);

	public native int native_open(String inFileName, String outFileName,
			long effectlist, int hasaudio, int hasvideo);

	public native int native_startSave();

	public native int native_stopSave();

	public native int native_release();

}
