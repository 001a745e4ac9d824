/*
 * Drives a native recorder that takes camera preview frames through an effect chain and writes
 * video plus microphone audio to a file, while Java tracks a recording status. The constructor
 * builds an audio helper, picks a looper for event delivery, loads the media library and gives
 * native code a weak reference to this object. Native code reports back through
 * postEventFromNative, and EventHandler sends each event to the info listener, the picture
 * callback, the autofocus callback or a GL render request. Callers set the camera layer, GL layer
 * and effects, then sizes and rate, then setParameters, startPriview, prepare, start, stop and
 * release.
 */
package effect;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanranex.utils.CameraHolder;
import com.lanranex.utils.XUtils;

import java.lang.ref.WeakReference;

public class XEffectMediaRecorder implements XMediaRecorderInterface {
	private final static String TAG = "ZC_JAVA_XEffectMediaRecorder";
	private EventHandler mEventHandler;
	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
	/**
	 * When true, no Java preview-frame thread or audio reader thread is created, and frames and
	 * audio are not pushed from Java.
	 */
	private static boolean USE_C_RECORDER_SOURCE = true;
	/**
	 * Set to 1 in initHandler; release unloads the media library only when it sees 1, so a second
	 * release does not unload it again.
	 */
	private int loadso = 1;
	private int mStatus = STATUS_UNKNOW;
	/**
	 * Output video size, taken from the GL layer, which can differ from the camera preview size
	 * below.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	private int mCameraPreviewWidth;
	private int mCameraPreviewHeight;
	private XEffects mEffects = null;
	private XGLLayer mGlLayer = null;
	private CamLayerInterface mCamLayer = null;
	private EffectAudioRecorder mEffectAudioRecorder;
	/**
	 * Last recording time read from native code; getRecordingTime returns it unchanged once the
	 * status is STATUS_STOP.
	 */
	private long mCurrentTime = 0;
	private Camera.AutoFocusCallback mAutoFocusCallback;
	private PreviewHandler mPreviewHandler;
	/**
	 * Milliseconds between written frames, e.g. a rate of 15 gives 1000/15 = 66.67 ms; only set
	 * when Java feeds frames.
	 */
	private float mFpsInverval;
	// for test
	private long video_fps_total_count;
	/**
	 * showFps counts fps_count down to zero, then logs the rate over the last fps_max_count
	 * frames; -42 in fps_last means nothing has been logged yet.
	 */
	private int fps_max_count = 100;
	private int fps_count = 1;
	private long fps_last = -42;
	/**
	 * -1 means no frame has been written, so pushVideo writes the next one and starts pacing from
	 * it.
	 */
	private long video_fps_start_time = -1;
	/**
	 * mVideoRate is the nearest rate the camera supports, while mEffectVideoRate keeps the target
	 * used for frame pacing.
	 */
	public int mVideoRate = 15;
	public float mEffectVideoRate = 15;
	
	private OnInfoListener mOnInfoListener;
	private Camera.PictureCallback mJpegCallback;

	static {
		// Loads the JNI library before any native method of this class can run.
		XEffectJniUtils.loaderJni();
	}

	public XEffectMediaRecorder() {
		// The audio helper is built before initHandler, which calls native_setup.
		mEffectAudioRecorder = new EffectAudioRecorder(this);
		initHandler();
		Log.i(TAG, "[XEffectMediaRecorder] USE_C_RECORDER_SOURCE:" + USE_C_RECORDER_SOURCE);
	}

	public int setCamera(CamLayerInterface camLayer) {
		if (DEBUG)
			Log.i(TAG, "[setCamera]");
		// Only stores the layer; the camera is bound to native code in startPriview.
		mCamLayer = camLayer;
		return -1;
	}
	
	/**
	 * Throws when no camera is open. The mode picks a requested size, CameraHolder picks the
	 * closest supported preview size, and the video size is then read from the GL layer, so
	 * setGLLayer must come first.
	 */
	public Camera.Size setVideoSize(final EffectType.CamaraMode mode) throws Exception {
		if (mCamLayer==null || mCamLayer.getCamera()==null) {
			Log.e(TAG, "mCamLayer is null or camera is null");
			throw new Exception("please open camera");
		}
		int width = 640;
		int height = 480;
		// Modes whose ordinal is past the table keep 640x480; otherwise the row at that ordinal
		// supplies width and height.
		if (mode.ordinal() < EffectType.VIDEO_EFFECT_PARAM_COUNT) {
			width = EffectType.VIDEO_EFFECT_PARAM[mode.ordinal()][0];
			height = EffectType.VIDEO_EFFECT_PARAM[mode.ordinal()][1];
		}
		Camera.Size size = mCamLayer.getCamera().new Size(width, height);
		Camera.Size sizeSupport = CameraHolder.getCameraPreviewMatchSize(mCamLayer.getCamera(), size);
		setCameraSize(sizeSupport.width, sizeSupport.height);
		// Video size comes from the GL layer, not from the matched camera size.
		setVideoSize(mGlLayer.getVideoWidth(), mGlLayer.getVideoHeight());
		return sizeSupport;
	}
	
	/**
	 * Picks a target rate from the core count: 1 core gives 10, 2 gives 12, 4 gives 12 or 14 by
	 * frequency, and any other count, such as 8, gives 14.
	 */
	public void autoSetRate() throws Exception {
		if (mCamLayer==null || mCamLayer.getCamera()==null) {
			Log.e(TAG, "mCamLayer is null or camera is null");
			throw new Exception("please open camera");
		}
		int nCores = XUtils.getNumCores();
		double nMaxFreq = XUtils.getCpuFrequence();
		Log.i(TAG, "mCamLayer getNumCores:" + nCores + ",nMaxFreq:" + nMaxFreq);
		float rate;
		if (1 == nCores) {// 单核直接为10帧
			rate = 10;
		} else if (2 == nCores) {// 双核直接为12帧
			rate = 12;
		} else if (4 == nCores) {// 4核根据CPU 频率 定帧率
			// For example 4 cores with a reported frequency of 1.4 give 12, and 1.8 gives 14.
			if (nMaxFreq < 1.6) {
				rate = 12;
			} else
				rate = 14;
		} else {
			rate = 14;
		}
		mEffectVideoRate = rate;
		// The camera may not support the target exactly, so the matched rate is kept apart from
		// mEffectVideoRate.
		mVideoRate = CameraHolder.getCameraPreviewMatchRate(mCamLayer.getCamera(), (int) rate);
	}

	private void setVideoSize(int width, int height) {
		if (DEBUG)
			Log.i(TAG, "[setVideoSize] width:" + width + ",height:" + height);
		mWidth = width;
		mHeight = height;
	}

	private void setCameraSize(int width, int height) {
		if (DEBUG)
			Log.i(TAG, "[setCameraSize] width:" + width + ",height:" + height);
		mCameraPreviewWidth = width;
		mCameraPreviewHeight = height;
	}

	public int getCameraPreviewWidth() {
		return mCameraPreviewWidth;
	}

	public int getCameraPreviewHeight() {
		return mCameraPreviewHeight;
	}

	public int getVideoWidth() {
		return mWidth;
	}

	public int getVideoHeight() {
		return mHeight;
	}

	public void setEffects(XEffects effects) {
		if (DEBUG)
			Log.i(TAG, "[setEffects] effects:" + effects);
		mEffects = effects;
	}

	public XEffects getEffects() {
		return mEffects;
	}

	public void setGLLayer(XGLLayer glLayer) {
		if (DEBUG)
			Log.i(TAG, "[setGLLayer] gllayer:" + glLayer);
		mGlLayer = glLayer;
	}

	public GLLayerInterface getGLLayer() {
		return mGlLayer;
	}

	/**
	 * A missing effect list or GL layer is passed as 0. Uses the camera preview size, so call it
	 * after the size is chosen.
	 */
	public void setParameters() {
		long effectList = 0L;
		int glContext = 0;
		if (mEffects != null)
			effectList = mEffects.mNativeEffectList;
		if (mGlLayer != null)
			glContext = mGlLayer.getNativeContext();
		if (DEBUG)
			Log.i(TAG, "[setParameters] effectId:" + effectList);
		native_setFrameParameters(mCameraPreviewWidth, mCameraPreviewHeight, effectList, glContext, null);
	}

	/**
	 * Returns -1 without a camera layer; otherwise it returns the result of native_startPrivew,
	 * and the result of native_setCamera is overwritten.
	 */
	public int startPriview() {
		int res = -1;
		if (mCamLayer != null) {
			if (!USE_C_RECORDER_SOURCE) {
				mFpsInverval = 1000.0F / this.mEffectVideoRate;
				// The thread starts in its constructor and registers itself as the preview
				// callback once its looper is ready.
				this.mPreviewHandler = new PreviewHandler("CameraPreviewHandler");
			}
			// Preview is started only if not already running.
			if (!mCamLayer.isPriviewing())
				mCamLayer.startPreview(true);
			res = native_setCamera(mCamLayer.getCamera());
			res = native_startPrivew();
		} 
		return res;
	}

	/**
	 * The frame thread is stopped before the camera so no new frames are posted to it; the
	 * returned value is -1.
	 */
	public int stopPriview() {
		if (DEBUG)
			Log.i(TAG, "[stopPriview] mCamLayer:" + mCamLayer);
		int res = -1;
		if ((mCamLayer != null) && (mCamLayer.isPriviewing())) {
			if (this.mPreviewHandler != null)
				this.mPreviewHandler.stopPreview();
			this.mPreviewHandler = null;
			mCamLayer.stopPreview();
		}
		return res;
	}

	public boolean isPreview() {
		if (DEBUG)
			Log.i(TAG, "[isPreview] mCamLayer:" + mCamLayer);
		boolean previewing = false;
		if (mCamLayer != null)
			previewing = mCamLayer.isPriviewing();
		return previewing;
	}

	public void setCurrentCameraOrientation(int orientation) {
		if (DEBUG)
			Log.i(TAG, "[setCurrentCameraOrientation] orientation:" + orientation);
		native_cameraOrientation(orientation);
	}

	/**
	 * On success the status becomes STATUS_PREPARE, which start requires. If the audio recorder
	 * fails, the status is reset to STATUS_UNKNOW. If the native step fails, the status is left as
	 * it was.
	 */
	public void prepare(String fileId, String path, int videoWidth, int videoHeight, int videoBitrate,
			int fps, int angle, int audioBufferSize, int channelConfig, int sampleRate, int small) {
		if (DEBUG)
			Log.i(TAG, "[prepare] ");
		int res = 0;
		// Resets the stored time so getRecordingTime starts from zero for this file.
		this.mCurrentTime = 0;
		res = this.mEffectAudioRecorder.initAudioRecorder();
		if (res < 0) {
			mStatus = STATUS_UNKNOW;
			Log.e(TAG, "[prepare] initAudioRecorder failed .res = " + res);
		} else {
			// The channel configuration is turned into a channel count before it goes to native
			// code.
			res = native_prepareRecorder(fileId, path, videoWidth, videoHeight, videoBitrate, fps,
					angle, audioBufferSize, checkChannel(channelConfig), sampleRate, small);
			if (res < 0) {
				Log.e(TAG, "[prepare] native_prepareRecorder failed .res = " + res);
			} else {
				mStatus = STATUS_PREPARE;
			}
		}
	}

	public int getStatus() {
		return mStatus;
	}

	/**
	 * Recording only starts from STATUS_PREPARE, but the status is set to STATUS_RECORDING in
	 * every case. Audio starts before the native recorder.
	 */
	public int start() {
		int res = -1;
		if (DEBUG)
			Log.i(TAG, "[start] mStatus:" + mStatus);
		if (mStatus == STATUS_PREPARE) {
			this.mEffectAudioRecorder.startRecorder();
			res = native_startRecorder();
		}
		// Clears the time kept from any earlier stop.
		this.mCurrentTime = 0;
		this.mStatus = STATUS_RECORDING;
		return res;
	}

	/**
	 * Native work is only done from STATUS_RECORDING or STATUS_PAUSE. The status is always set to
	 * STATUS_STOP.
	 */
	public int stop() {
		int res = -1;
		if (DEBUG)
			Log.i(TAG, "[stop] mStatus:" + mStatus);
		if ((mStatus == STATUS_RECORDING) || (mStatus == STATUS_PAUSE)) {
			res = native_stopRecorder();
			mEffectAudioRecorder.stopRecorder();
		}
		mStatus = STATUS_STOP;
		return res;
	}

	public boolean isSupportPauseAndResume() {
		return true;
	}

	/**
	 * Native work is only done from STATUS_RECORDING. The status is always set to STATUS_PAUSE.
	 */
	public int pause() {
		int res = -1;
		if (DEBUG)
			Log.i(TAG, "[pause] mStatus:" + mStatus);
		if (mStatus == STATUS_RECORDING) {
			res = native_pauseRecorder();
		}
		mStatus = STATUS_PAUSE;
		return res;
	}

	/**
	 * Native work is only done from STATUS_PAUSE. The status is always set to STATUS_RECORDING.
	 */
	public int resume() {
		int res = -1;
		if (DEBUG)
			Log.i(TAG, "[resume] mStatus:" + mStatus);
		if (mStatus == STATUS_PAUSE) {
			res = native_resumeRecorder();
		}
		mStatus = STATUS_RECORDING;
		return res;
	}

	/**
	 * Stops any recording first, then resets the status to STATUS_UNKNOW so getRecordingTime
	 * reports 0.
	 */
	public int release() {
		if (DEBUG)
			Log.i(TAG, "[start] mStatus:" + mStatus);
		stop();
		mStatus = STATUS_UNKNOW;
		int res = native_release();
		// Post-decrement: the first call sees 1 and unloads, leaving 0; later calls see 0 or less
		// and skip it.
		if (loadso-- == 1) {
			XEffectJniUtils.unloadMediaMatch();
		}
		return res;
	}

	public final void autoFocus(Camera.AutoFocusCallback callBack) {
		this.mAutoFocusCallback = callBack;
	}

	public int setAudioCallBack(boolean enable) {
		if (DEBUG)
			Log.i(TAG, "[setAudioCallBack] enable:" + enable);
		return native_setCallbackAudio(enable ? 1 : 0);
	}

	public int readAudio(byte[] data, int size) {
		return native_readAudioData(data, size);
	}

	public void setEnableWaveform(boolean enable) {
		native_enableWaveform(enable ? 1 : 0);
	}

	public short[] readAudioWaveform(int count) {
		// The zoom constant scales the waveform points native code returns.
		return native_readAudioWaveform(count, XEffectDefine.JAVA_A_WAVEFORM_POINT_ZOOM);
	}

	/**
	 * STATUS_STOP returns the last time read, so the value stays fixed after stop. STATUS_UNKNOW
	 * returns 0. Every other status asks native code and keeps the result.
	 */
	public long getRecordingTime() {
		long time = 0;
		if (this.mStatus == STATUS_UNKNOW) {
			time = 0;
		} else if (this.mStatus == STATUS_STOP) {
			time = this.mCurrentTime;
		} else {
			// The value is kept so that after stop the last reading is still returned.
			this.mCurrentTime = native_getRecordingTime();
			time = this.mCurrentTime;
		}
		return time;
	}

	private void setPreviewCallbackWithBuffer(Camera.PreviewCallback previewCb) {
		if (this.mCamLayer != null) {
			this.mCamLayer.setPreviewCallbackWithBuffer(previewCb);
		}
	}

	private void addCallbackBuffer(byte[] data) {
		if (this.mCamLayer != null) {
			this.mCamLayer.addCallbackBuffer(data);
		}
	}

	/**
	 * The first call at count 1 only records the time. Each later window logs fps and sizes the
	 * next window to about two seconds, e.g. 100 frames in 5000 ms logs 20 and sets the next
	 * window to 40 frames.
	 */
	private void showFps() {
		this.fps_count--;
		if (fps_count == 0) {
			long now = System.currentTimeMillis();
			if (fps_last != -42) {
				float fps = 1000.0f * fps_max_count / (now - fps_last);
				Log.i(TAG, "fps:" + fps);
				fps_max_count = (int) (fps * 2.0f);
			}
			fps_count = fps_max_count;
			fps_last = now;
		}
	}

	/**
	 * Drops frames arriving faster than the target rate. With 66.67 ms spacing and 15 frames
	 * written, a frame at 1000 ms gives 15.0, which is not above 15, so it is skipped; one at 1010
	 * ms gives 15.15 and is written.
	 */
	private void pushVideo(byte[] data) {
		long now = System.currentTimeMillis();
		boolean write = false;
		if (video_fps_start_time != -1) {
			long diff = now - video_fps_start_time;
			float count = diff / mFpsInverval;
			if (count > video_fps_total_count) {
				write = true;
			}
		} else {
			video_fps_start_time = now;
			write = true;
		}
		if (write) {
			showFps();
			video_fps_total_count++;
			native_writeVideo(data, data.length);
		}
	}

	/**
	 * The index is not used; each frame event only asks the GL layer to render.
	 */
	private void onFrameDraw(int index) {
		if (mGlLayer != null) {
			mGlLayer.requestRender();
		}
	}

	/**
	 * Runs its own looper thread and receives camera frames, then moves each one to that thread
	 * for pacing and writing. The lock on this guards mHandler and stopped between the camera
	 * thread and stopPreview.
	 */
	private class PreviewHandler extends HandlerThread implements Camera.PreviewCallback {
		private boolean stopped = false;
		private Handler mHandler = null;

		PreviewHandler(String name) {
			super(name);
			this.start();
		}

		public void onPreviewFrame(final byte[] data, final Camera camera) {
			synchronized (this) {
				// Frames are only posted after the looper is ready, and only for the camera
				// currently held by the layer.
				if ((mHandler != null) && (camera == mCamLayer.getCamera())) {
					mHandler.post(new Runnable() {
						public void run() {
							// Checked again because stopPreview may run between the post and this
							// runnable.
							if (!PreviewHandler.this.stopped) {
								pushVideo(data);
								if (PreviewHandler.this.mHandler != null) {
									// Returns the buffer to the camera for reuse, as the buffered
									// preview callback needs; skipped once the handler is cleared.
									XEffectMediaRecorder.this.addCallbackBuffer(data);
								}
							}
						}
					});
				}
			}
		}

		/**
		 * Runs on the new thread, so new Handler() binds to its looper. If stopPreview came first,
		 * the callback is never registered.
		 */
		protected void onLooperPrepared() {
			synchronized (this) {
				Log.v(TAG, "[onLooperPrepared]");
				if (!stopped) {
					mHandler = new Handler();
					Log.v(TAG, "[frame processing start]");
					XEffectMediaRecorder.this.setPreviewCallbackWithBuffer(this);
				}
			}
		}

		/**
		 * The camera callback is cleared only if it was registered, which mHandler being set
		 * shows.
		 */
		public void stopPreview() {
			synchronized (this) {
				Log.v(TAG, "[stopPreview]");
				stopped = true;
				if (mHandler != null) {
					XEffectMediaRecorder.this.setPreviewCallbackWithBuffer(null);
					mHandler = null;
				}
			}
		}
	}

	/**
	 * Events are delivered on the calling thread's looper, or on the main looper if the caller has
	 * none. The weak reference passed to native code lets postEventFromNative drop events once
	 * this object is collected.
	 */
	void initHandler() {
		MyOnInfoListener info = new MyOnInfoListener();
		setOnInfoListener(info);
		Looper looper = Looper.myLooper();
		if (looper != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			if ((looper = Looper.getMainLooper()) != null) {
				mEventHandler = new EventHandler(this, looper);
			} else {
				mEventHandler = null;
			}
		}
		loadso = 1;
		XEffectJniUtils.loadMediaMatch();
		native_setup(new WeakReference<XEffectMediaRecorder>(this));
	}

	/**
	 * The message codes must match those native code passes to postEventFromNative.
	 */
	private class EventHandler extends Handler {
		private final static int MEDIA_RECORDER_EVENT_START = 101;
		private final static int MEDIA_RECORDER_EVENT_END = 102;
		private final static int MEDIA_RECORDER_EVENT_FRAME_DRAW = 103;
		private final static int MEDIA_RECORDER_EVENT_SMALL_BOX_COMPLETE = 104;
		private final static int MEDIA_RECORDER_EVENT_COMPRESSED_IMAGE = 105;
		private final static int MEDIA_RECORDER_EVENT_PAUSE = 106;
		private final static int MEDIA_RECORDER_EVENT_RESUME = 107;
		
		private static final int CAMERA_MSG_FOCUS = 0x04;

		private XEffectMediaRecorder mXEffectMediaRecorder;

		public EventHandler(XEffectMediaRecorder mr, Looper looper) {
			super(looper);
			mXEffectMediaRecorder = mr;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MEDIA_RECORDER_EVENT_FRAME_DRAW:
				XEffectMediaRecorder.this.onFrameDraw(msg.arg1);
				break;
			case MEDIA_RECORDER_EVENT_SMALL_BOX_COMPLETE:
				if (XEffectMediaRecorder.this.mOnInfoListener != null)
					XEffectMediaRecorder.this.mOnInfoListener.onSmallBoxComplete(mXEffectMediaRecorder, (String) msg.obj);
				break;
			case MEDIA_RECORDER_EVENT_START:
				if (XEffectMediaRecorder.this.mOnInfoListener != null)
					XEffectMediaRecorder.this.mOnInfoListener.onStartRecorder(mXEffectMediaRecorder, (String) msg.obj);
				break;
			case MEDIA_RECORDER_EVENT_END:
				if (XEffectMediaRecorder.this.mOnInfoListener != null)
					XEffectMediaRecorder.this.mOnInfoListener.onStopRecorder(mXEffectMediaRecorder, (String) msg.obj);
				break;
			case MEDIA_RECORDER_EVENT_COMPRESSED_IMAGE:
				if (XEffectMediaRecorder.this.mJpegCallback != null) {
					// The message object holds the picture bytes, passed with the current camera.
					XEffectMediaRecorder.this.mJpegCallback.onPictureTaken((byte[]) msg.obj, mCamLayer.getCamera());
				}
				break;
			case MEDIA_RECORDER_EVENT_PAUSE:
				if (XEffectMediaRecorder.this.mOnInfoListener != null)
					XEffectMediaRecorder.this.mOnInfoListener.onPauseRecorder(mXEffectMediaRecorder);
				break;
			case MEDIA_RECORDER_EVENT_RESUME:
				if (XEffectMediaRecorder.this.mOnInfoListener != null)
					XEffectMediaRecorder.this.mOnInfoListener.onResumeRecorder(mXEffectMediaRecorder);
				break;
			case CAMERA_MSG_FOCUS:
            Camera camera = null;
            if(mCamLayer != null) {
            	camera = mCamLayer.getCamera();
            }
            // A non-zero arg1 is reported as a successful focus.
            if(mAutoFocusCallback != null) mAutoFocusCallback.onAutoFocus(msg.arg1 != 0, camera);
				
			break;
			default:
				break;
			}
		}
	}

	/**
	 * Entry point for native events; it does nothing if the recorder has been collected or no
	 * handler exists, and otherwise queues the message for the handler's looper thread.
	 */
	private static void postEventFromNative(Object ref, int msgId, int p1, int p2, Object object) {
		XEffectMediaRecorder recorder = (XEffectMediaRecorder) ((WeakReference) ref).get();
		if ((recorder != null) && (recorder.mEventHandler != null)) {
			Message msg = recorder.mEventHandler.obtainMessage(msgId, p1, p2, object);
			recorder.mEventHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Maps an AudioFormat channel constant to a channel count, e.g. CHANNEL_IN_STEREO gives 2; any
	 * value not listed gives 1.
	 */
	public int checkChannel(int channel) {
		int count = 1;
		switch (channel) {
		case AudioFormat.CHANNEL_CONFIGURATION_MONO:
			count = 1;
			break;
		case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
			count = 2;
			break;
		case AudioFormat.CHANNEL_IN_MONO:
			count = 1;
			break;
		case AudioFormat.CHANNEL_IN_STEREO:
			count = 2;
			break;
		case AudioFormat.CHANNEL_OUT_MONO:
			count = 1;
			break;
		default:
			count = 1;
			break;
		}
		return count;
	}
	
	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}
	
	public void setPictureCallback(Camera.PictureCallback listener) {
		mJpegCallback = listener;
	}
	
	/**
	 * The picture arrives later through the compressed-image event, on the handler's thread.
	 */
	public void takePicture(Camera.PictureCallback cb) {
		mJpegCallback = cb;
		native_takePicture();
	}
	
	/**
	 * Default listener installed by initHandler; it only logs, and only when DEBUG is set.
	 */
	class MyOnInfoListener implements OnInfoListener<XEffectMediaRecorder> {

		@Override
		public void onStartRecorder(XEffectMediaRecorder mr, String outfile) {
			if (DEBUG) Log.i(TAG, "onStartRecorder path:" + outfile);
		}

		@Override
		public void onStopRecorder(XEffectMediaRecorder mr, String outfile) {
			if (DEBUG) Log.i(TAG, "onStopRecorder path:" + outfile);
		}

		@Override
		public void onSmallBoxComplete(XEffectMediaRecorder mr, String outfile) {
			if (DEBUG) Log.i(TAG, "onSmallBoxComplete path:" + outfile);
		}

		@Override
		public void onPauseRecorder(XEffectMediaRecorder mr) {
			if (DEBUG) Log.i(TAG, "onPauseRecorder");
		}

		@Override
		public void onResumeRecorder(XEffectMediaRecorder mr) {
			if (DEBUG) Log.i(TAG, "onResumeRecorder");
		}
	}

	/**
	 * Owns the AudioRecord; its methods lock on this object so setup, start and stop do not
	 * overlap.
	 */
	class EffectAudioRecorder {
		private int mBufferSizeInBytes = 0;
		private AudioRecord mAudioRecord;
		private boolean isReading = false;
		private Thread mReadAudioData;
		private XEffectMediaRecorder mXEffectMediaRecorder;

		public EffectAudioRecorder(XEffectMediaRecorder mr) {
			mXEffectMediaRecorder = mr;
		}

		/**
		 * Releases any earlier AudioRecord before making a new one. The buffer passed is twice the
		 * minimum size, while native code is given the minimum size. Returns -1 and releases and
		 * clears the record if it did not initialize.
		 */
		public int initAudioRecorder() {
			int res = 0;
			synchronized (this) {
				if (mAudioRecord != null) {
					mAudioRecord.stop();
					mAudioRecord.release();
				}
				// Always 44100 Hz, mono, 16-bit, whatever sample rate and channels prepare was
				// given.
				mBufferSizeInBytes = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				if (DEBUG)
					Log.i(TAG, "bufferSizeInBytes:" + mBufferSizeInBytes);
				mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, mBufferSizeInBytes * 2);
				// A record that failed to initialize is released here, so native code is only told
				// about one that did.
				if ((mAudioRecord != null) && (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)) {
					res = -1;
					mAudioRecord.release();
					mAudioRecord = null;
				} else if (mXEffectMediaRecorder != null) {
					res = mXEffectMediaRecorder.native_setAudioRecord(mAudioRecord, 44100,
							checkChannel(AudioFormat.CHANNEL_IN_MONO), AudioFormat.ENCODING_PCM_16BIT, mBufferSizeInBytes);
				}
				return res;
			}
		}

		public int getAudioBufferSizeInBytes() {
			return this.mBufferSizeInBytes;
		}

		/**
		 * Does nothing if initAudioRecorder failed and left the record null.
		 */
		public void startRecorder() {
			synchronized (this) {
				if (mAudioRecord != null) {
					isReading = true;
					mAudioRecord.startRecording();
					if (!USE_C_RECORDER_SOURCE) {
						mReadAudioData = new ReadAudioData();
						mReadAudioData.start();
					}
				}
			}
		}

		/**
		 * The reader thread is joined before the record is released, so a read does not run on a
		 * released record.
		 */
		public void stopRecorder() {
			synchronized (this) {
				if (!USE_C_RECORDER_SOURCE) {
					try {
						isReading = false;
						mReadAudioData.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (mAudioRecord != null) {
					mAudioRecord.stop();
					mAudioRecord.release();
					mAudioRecord = null;
				}
			}
		}

		/**
		 * Reads until isReading is cleared. Only positive sizes other than
		 * AudioRecord.ERROR_INVALID_OPERATION are passed to native code.
		 */
		class ReadAudioData extends Thread {
			@Override
			public void run() {
				int readsize = 0;
				// The buffer is the minimum size, half of what the AudioRecord was given.
				final byte[] audioData = new byte[mBufferSizeInBytes];
				while (isReading) {
					readsize = mAudioRecord.read(audioData, 0, mBufferSizeInBytes);
					if ((AudioRecord.ERROR_INVALID_OPERATION != readsize) && (readsize > 0) && (mAudioRecord != null)) {
						native_writeAudio(audioData, readsize);
					}
				}
			}
		}
	}

	// 准备
	private native int native_prepareRecorder(String fileId, String path, int videoWidth, int videoHeight,
			int videoBitrate, int fps, int angle, int audioBufferSize, int channels, int sampleRate, int small);

	// 开始预览
	private native int native_startPrivew();

	// 开始录制
	private native int native_startRecorder();

	// 停止录制
	private native int native_stopRecorder();

	// 设置摄像头
	private native int native_setCamera(Camera camera);

	// 释放
	private native int native_release();

	// 初始化 底层的东西
	private native int native_setup(Object ref);

	// 写入视频
	private native int native_writeVideo(byte[] data, int size);

	// 写入音频
	private native int native_writeAudio(byte[] data, int size);

	// 设置录音的回调
	private native int native_setCallbackAudio(int enable);

	// 读取音频pcm数据
	private native int native_readAudioData(byte[] data, int size);

	// 设置摄像头方向
	private native int native_cameraOrientation(int orientation);

	/**
	 * Takes the preview size, the native effect list handle and the GL context; the last argument
	 * is passed as null here.
	 */
	private native int native_setFrameParameters(int previewWidth, int previewheight, long effectId, int nativeContext,
			byte[] objects);

	private native long native_getRecordingTime();

	private native int native_setAudioRecord(AudioRecord audioRecord, int sampleRate, int channels, int format, int bufferSize);

	private native void native_enableWaveform(int enable);

	private native short[] native_readAudioWaveform(int count, int zoom);
	
	private native int native_takePicture();
	
	private native int native_pauseRecorder();
	
	private native int native_resumeRecorder();
}
