/*
 * Puts camera preview, photo capture and video recording behind one interface, with two backends:
 * a native effect recorder when the plugin is usable, or an Android SDK based AMediaRecorder
 * otherwise. The constructor resolves a camera mode and sizes the surface view from that mode's
 * parameter row. It then wires the camera layer, GL layer and listener into the chosen backend.
 * startPreview opens a camera, resizes the preview for the mode and arms zoom. Recording and
 * status calls re-query isPluginUseable each time and forward to the matching backend. The inner
 * XCameraFocus and XCameraZoom turn touch gestures into autofocus and zoom calls on the camera
 * layer.
 */
package com.lanranex.local.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.MotionEvent;

import com.lanranex.local.AMediaRecorder;
import com.lanranex.utils.ContextHolder;
import com.lanranex.utils.PluginUtils;
import com.lanranex.utils.XUtils;
import com.lanranex.wedget.XWgFocusView.FocusListener;
import com.lanranex.wedget.XWgPreviewFrameLayout.onSizeChangedListener;
import com.lanranex.wedget.XWgScaleZoomView;
import com.lanranex.wedget.XWgScaleZoomView.OnZoomScaleGestureListener;
import com.lanranex.wedget.XWgSurfaceView;

import effect.CamLayer;
import effect.EffectType;
import effect.EffectType.CamaraMode;
import effect.EffectType.FlashMode;
import effect.XEffectJniUtils;
import effect.XEffectMediaRecorder;
import effect.XEffects;
import effect.XGLLayer;
import effect.XMediaRecorderInterface;
import effect.XMediaRecorderInterface.OnInfoListener;

import java.io.File;
import java.io.IOException;

public class XMediaRecorder implements XMediaRecorderInterface {
	private static final String TAG = "ZC"+"_JAVA_"+XMediaRecorder.class.getSimpleName();

	/**
	 * Read once at class load; it gates the verbose Log.i calls.
	 */
	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;

	/**
	 * Compile-time switches: focus controls whether XCameraFocus binds the focus view's listener,
	 * zoom whether XCameraZoom hooks the pinch gesture.
	 */
	private static final boolean ENABLE_FOCUS = true;
	private static final boolean ENABLE_ZOOM = true;

	private XMediaRecorderInfoListener mListener;
	private XGLLayer mGLLayer = null;
	protected CamLayer mCamLayer;
	/**
	 * Only a default; the constructor always overwrites it through setVideMode.
	 */
	protected CamaraMode mCameraMode = CamaraMode.DEF_VIDEO_HEIGHT;
	private XEffects mEffects;

	private XEffectMediaRecorder mXEffectMediaRecorder;
	private AMediaRecorder mAMediaRecorder;
	private XCameraFocus mXCameraFocus;
	private XCameraZoom mXCameraZoom;
	private XWgSurfaceView mXWgSurfaceView;
	private PluginUtils mPluginUtils;
	private Context mContext;
	/**
	 * True only when constructed with DEF_VIDEO_AUTO. resetVideoMode then lets the effect recorder
	 * pick its own frame rate.
	 */
	private Boolean mBAuto;
	/**
	 * 构造函数
	 */
	public XMediaRecorder(Context context,XEffects effects, XMediaRecorderInfoListener listener, CamaraMode mode,boolean isVideo) {
		mContext = context;
		mPluginUtils = new PluginUtils();
		mBAuto = false;
		// DEF_VIDEO_AUTO is not used as a mode itself; it is replaced by autoMode's pick, and
		// mBAuto remembers that it was requested.
		CamaraMode tmpMode = mode;
		if(CamaraMode.DEF_VIDEO_AUTO == mode){
			mBAuto = true;
			tmpMode = autoMode();
		}

		Log.i(TAG,"tmpMode:"+tmpMode+",index:"+tmpMode.ordinal()+",EffectType.VIDEO_EFFECT_PARAM_COUNT:"+EffectType.VIDEO_EFFECT_PARAM_COUNT);

		setVideMode(tmpMode,isVideo);

		// 参数表中下标2为宽，下标3为高
		if(usePlugin()){
			// The mode's ordinal indexes a row of VIDEO_EFFECT_PARAM, so a mode past the table's
			// row count is rejected before indexing.
			if (tmpMode.ordinal() >= EffectType.VIDEO_EFFECT_PARAM_COUNT) {
				throw new RuntimeException("mode(" + tmpMode.name() + ") illegal");
			}
			mXWgSurfaceView = new XWgSurfaceView(context,EffectType.VIDEO_EFFECT_PARAM[tmpMode.ordinal()][2],
														EffectType.VIDEO_EFFECT_PARAM[tmpMode.ordinal()][3],usePlugin());
		} else if( tmpMode == CamaraMode.DEF_VIDEO_COMMON_API){
			mXWgSurfaceView = new XWgSurfaceView(context,EffectType.VIDEO_API_PARAM[0][2],
					EffectType.VIDEO_API_PARAM[0][3],usePlugin());
		} else {
			// Any mode that is neither a plugin mode nor DEF_VIDEO_COMMON_API gets a fixed 640x480
			// surface.
			mXWgSurfaceView = new XWgSurfaceView(context,640,480,usePlugin());
		}

		// The camera layer belongs to the surface view, so it exists only once the view is built.
		mCamLayer = mXWgSurfaceView.getCamLayer();
		mCamLayer.setSurfaceListener(listener);

		// Plugin path: the GL layer feeds the effect recorder. Note that mEffects and mListener
		// are stored only in this branch.
		if(mPluginUtils.isPluginUseable()){
			Log.e(TAG,"[XMediaRecorder] user plugin");
			mGLLayer = mXWgSurfaceView.getGLLayer();
			mXEffectMediaRecorder = new XEffectMediaRecorder();

			if (mGLLayer != null) {
				mXEffectMediaRecorder.setGLLayer(mGLLayer);
			}

			mEffects = effects;
			mListener = listener;
			if (mListener != null) {
				mXEffectMediaRecorder.setOnInfoListener(listener);
			}

			// Runs last, so that the camera, effects and GL layer assigned above are all pushed
			// into the effect recorder.
			setParameters();
		}else{
			Log.e(TAG,"[XMediaRecorder] not use plugin");
			// 使用API接口录制视频
			if (isVideo){
				mAMediaRecorder = new AMediaRecorder(mCamLayer);
				mAMediaRecorder.setOnInfoListener(listener);
			}
		}
		// 初始化缩放
		mXCameraZoom = new XCameraZoom();
		// 初始化对焦
		mXCameraFocus = new XCameraFocus();
	}

	/**
	 * 构造函数
	 */
	public XMediaRecorder(Context context,XEffects effects,XMediaRecorderInfoListener listener,CamaraMode cameraMode) {
		// Delegates with isVideo set to true, so this form always builds a video-capable recorder.
		this(context,effects,listener,cameraMode,true);

	}
	
	/**
	 * Each branch yields DEF_VIDEO_COMMON, so the core count and CPU frequency only end up in the
	 * log.
	 */
	public CamaraMode autoMode(){
		CamaraMode retMode = CamaraMode.DEF_VIDEO_COMMON;

		int nCores = XUtils.getNumCores();
		double nMaxFreq = XUtils.getCpuFrequence();
		Log.i(TAG,"mCamLayer getNumCores:"+nCores+",nMaxFreq:"+nMaxFreq);

		if (1 == nCores) {
            retMode = CamaraMode.DEF_VIDEO_COMMON;
        } else if (2 == nCores) {
            retMode = CamaraMode.DEF_VIDEO_COMMON;
        } else if (4 == nCores && nMaxFreq < 1.6){
            retMode = CamaraMode.DEF_VIDEO_COMMON;
        } else {
            retMode = CamaraMode.DEF_VIDEO_COMMON;
        }

		return retMode;

	}

	/**
	 * A null listener is ignored by both registrations below, so the previous listener stays
	 * attached even though mListener becomes null.
	 */
	public void setListener(XMediaRecorderInfoListener listener) {
		mListener = listener;
		if (mListener != null && mCamLayer != null) {
			mCamLayer.setSurfaceListener(listener);
		}

		if (mListener != null && mXEffectMediaRecorder != null) {
			mXEffectMediaRecorder.setOnInfoListener(listener);
		}
	}
	
	/**
	 * Three routes. With the plugin, the effect recorder captures. With an SDK recorder, the
	 * callback is only registered on it. Photo-only without the plugin, the camera layer captures
	 * at once. A null callback does nothing on any route.
	 */
	private void setPictureCallback(PictureCallback callback){
		if(mPluginUtils.isPluginUseable()){
			takePictureJNI(callback);
		}else{
			if(mAMediaRecorder != null){
				if(callback != null){
					mAMediaRecorder.setPictureCallback(callback);
				}
			}else if(callback != null){
				// Photo-only use has no SDK recorder, so the camera layer takes the picture.
				mCamLayer.takePicture(callback);
			}
		}
	}

	private void takePictureJNI(PictureCallback callback){
		if(mXEffectMediaRecorder != null){
			if(callback != null){
				mXEffectMediaRecorder.takePicture(callback);
			}
		}
	}

	/**
	 * Returns 0 when no SDK recorder exists. resetVideoMode treats 0 as the cue to fall back to
	 * the camera's picture size.
	 */
	public int getVideoWidth(){
		int nWidth = 0;

		if(mPluginUtils.isPluginUseable()){
			nWidth = mXEffectMediaRecorder.getVideoWidth();
		}else{
			if(mAMediaRecorder != null){
				nWidth = mAMediaRecorder.getVideoWidth();
			}
		}

		return nWidth;
	}

	public int getVideoHeight(){
		int nHeight = 0;
		if(mPluginUtils.isPluginUseable()){
			nHeight = mXEffectMediaRecorder.getVideoHeight();
		}else{
			if(mAMediaRecorder != null){
				nHeight = mAMediaRecorder.getVideoHeight();
			}
		}
		return nHeight;
	}


	/**
	 * Called from the constructor, changeCamera and resetVideoMode. It pushes camera, effects and
	 * GL layer, turns the audio callback off, and only then applies them with setParameters().
	 */
	private void setParameters() {
		if(mPluginUtils.isPluginUseable()){
			if (mCamLayer != null) {
				mXEffectMediaRecorder.setCamera(mCamLayer);
			}

			if (mEffects != null) {
				mXEffectMediaRecorder.setEffects(mEffects);
			}

			if (mGLLayer != null) {
				mXEffectMediaRecorder.setGLLayer(mGLLayer);
			}

			mXEffectMediaRecorder.setAudioCallBack(false);
			mXEffectMediaRecorder.setParameters();
		}
	}

	/**
	 * A no-op without the effect recorder.
	 */
	public void setEffects(XEffects effects) {
		if (mXEffectMediaRecorder != null) {
			mXEffectMediaRecorder.setEffects(effects);
		}
	}

	public XWgSurfaceView getXSurfaceView() {
		return mXWgSurfaceView;
	}

	public XGLLayer getGLLayer(){
		return  mGLLayer;
	}
	
	public CamLayer getCamLayer(){
		return  mCamLayer;
	}
	
	/**
	 * A failed open is only logged; no listener is told here.
	 */
	public void startPreview(int cameraId) {
		Log.i(TAG, "[startPreview] ");
		boolean isopensuccess = mCamLayer.openCamera(cameraId);
		if(!isopensuccess){
			Log.e(TAG, "open camera failed");
		}else{
			try {
				// Errors while sizing for the mode are printed and swallowed, so the preview still
				// starts at whatever size the camera has.
				resetVideoMode(mCameraMode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(mPluginUtils.isPluginUseable()){
				// Rotation comes from the saved or derived value of geGLRotation. The front or
				// back switch follows, so the GL output matches the camera now open.
				mGLLayer.changeRotation(geGLRotation());
				if(mCamLayer.isFrontCamera()){
					mGLLayer.changeFrontCamera();
				}else{
					mGLLayer.changeBrackCamera();
				}
				mXEffectMediaRecorder.startPriview();
			}else{
				mCamLayer.startPreview(false);
			}
			// 缩放控件.
			if (mXCameraZoom != null) {
				// Zoom setup needs a live Camera; reaching here without one throws.
				if (mCamLayer == null || mCamLayer.getCamera() == null) {
					Log.e(TAG, "mCamLayer:" + mCamLayer);
					throw new RuntimeException("null");
				}
				// The zoom control is seeded with the camera's own range and current step. It is
				// re-enabled here after stopPreview disabled it.
				int maxZoom = mCamLayer.getCamera().getParameters().getMaxZoom();
				int zoomValue = mCamLayer.getCamera().getParameters().getZoom();
				mXCameraZoom.setZoom(maxZoom, zoomValue);
				mXCameraZoom.setEnable(ENABLE_ZOOM);
			}
		}
			
	}
	
	/**
	 * Comes straight from the camera layer. It is also the angle passed to the effect recorder's
	 * prepare in start.
	 */
	public int getVideoRotation() {
		int orientation = mCamLayer.getCameraRotation();
		if(DEBUG){
			Log.i(TAG, "[getVideoRotation]orientation:"+orientation);
		}
		return orientation;
	}

	
	/**
	 * Stores the GL layer's current orientation under the front or back key. geGLRotation reads it
	 * back on the next startPreview for that camera.
	 */
	public void saveCameraRotation() {
		if(mPluginUtils.isPluginUseable()){
			String key = ContextHolder.DIRECTION_BACK_CAMERA;
			if(mCamLayer.isFrontCamera()){
				key = ContextHolder.DIRECTION_FRONT_CAMERA;
			}
			ContextHolder.setRotationDirection(key, mGLLayer.getOrientation());
		}
		
	}
	/**
	 * -1 means nothing has been saved for this facing. The fallback then takes the camera
	 * rotation, turned 180 degrees for the back camera: 90 gives (90+360-180)%360 = 270, and 270
	 * gives 90. Adding 360 keeps the sum non-negative before the modulo.
	 */
	private int geGLRotation(){
		String key = ContextHolder.DIRECTION_BACK_CAMERA;
		if(mCamLayer.isFrontCamera()){
			key = ContextHolder.DIRECTION_FRONT_CAMERA;
		}
		int rotation = ContextHolder.getRotationDirection(key);
		if(DEBUG){
			Log.i(TAG, "[geGLRotation] file rotation:"+rotation);
		}
		if(rotation == -1){
			rotation = mCamLayer.getCameraRotation();
			if(!mCamLayer.isFrontCamera()){
				rotation = (rotation + 360 - 180 ) % 360;
			}
			if(DEBUG){
				Log.i(TAG, "[geGLRotation]camera rotation:"+rotation);
			}
		}
		return rotation;
	}
	public void stopPreview() {
		if(DEBUG){
			Log.i(TAG, "[stopPreview] ");
		}
		if(mPluginUtils.isPluginUseable()){
			mXEffectMediaRecorder.stopPriview();
		}else{
			mCamLayer.stopPreview();
		}
		// Zoom gestures are disabled while the preview is stopped; startPreview turns them back
		// on.
		if (mXCameraZoom != null) {
			mXCameraZoom.setEnable(false);
		}
	}
	
	public boolean isPreview(){
		boolean isPreview = false;
		if(mPluginUtils.isPluginUseable()){
			isPreview = mXEffectMediaRecorder.isPreview();
		}else{
			isPreview = mCamLayer.isPriviewing();
		}
		
		return isPreview;
	}
	


	/**
	 * Switches the camera, re-pushes recorder parameters, then restarts preview through
	 * startPreview. That reopens the camera by id and re-sizes it for the current mode. Returns
	 * the new camera id.
	 */
	public int changeCamera() {
		if(DEBUG){
			Log.i(TAG, "[changeCamera] ");
		}
		mCamLayer.changeCamera();
		setParameters();
		int id = mCamLayer.getCameraId();
		// While recording with the plugin, the effect recorder is told the new camera's orientation
		// before preview restarts, so the rest of the clip is rotated to match.
		if(isRecording() && mXEffectMediaRecorder != null){
			mXEffectMediaRecorder.setCurrentCameraOrientation(getVideoRotation());
		}

		startPreview(id);
		return id;
	}

	/**
	 * Returns the backend's start result, or -1 when the SDK path has no recorder or prepare
	 * fails.
	 */
	public int start(String fileId, String path) {
		Log.i(TAG, "[start] path:"+path);
		int ret;
		if(mPluginUtils.isPluginUseable()){
			int vangle = getVideoRotation();
			int bsmall = 0;
			// The encoder settings are fixed: this bitrate and a 32*2*1024 = 65536 audio buffer.
			// Only the size, rate and angle vary.
			int vbitrate = 563200;
			if (mCameraMode.ordinal() >= EffectType.VIDEO_EFFECT_PARAM_COUNT) {
				throw new RuntimeException("mode(" + mCameraMode.name() + ") illegal");
			}
			// Output size comes from the mode's row (column 2 width, column 3 height), matching
			// the size resetVideoMode gave the GL layer.
			int video_width = EffectType.VIDEO_EFFECT_PARAM[mCameraMode.ordinal()][2];
			int video_height = EffectType.VIDEO_EFFECT_PARAM[mCameraMode.ordinal()][3];

			mXEffectMediaRecorder.prepare(fileId,path, video_width, video_height, vbitrate,
					mXEffectMediaRecorder.mVideoRate,
					vangle,
					32 * 2 * 1024,	//最大音频缓存
					16, 44100,
					bsmall);
			ret = mXEffectMediaRecorder.start();
			
			if(DEBUG){
				Log.i(TAG, "[start] res = "+ret);
			}
		}else{
			//使用Anroid SDK的录象方式
			if(mAMediaRecorder == null){
				Log.i(TAG,"mAMediaRecorder is null");
				ret = -1;
			}else{
				// The file name is built from the two arguments: path "/sdcard/v" with fileId "a1"
				// gives "/sdcard/v/a1.mp4".
				String localpath = path+"/"+fileId+".mp4";
				File videoFilePath = new File(localpath);
				File parentFile = videoFilePath.getParentFile();
				if(!parentFile.exists()){
					parentFile.mkdirs();
				}
				
				if(!videoFilePath.exists()){
					// A failure to create the file is only printed; prepare is still attempted on
					// the path.
					try {
						videoFilePath.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				ret = mAMediaRecorder.prepare(localpath);
				Log.e(TAG,"mAMediaRecorder res:"+ret);
				if(ret < 0){
					Log.e(TAG,"mAMediaRecorder prepare failed");
					// The empty file is removed on a failed prepare, so no zero-length clip is
					// left behind.
					if(videoFilePath.exists()){
						videoFilePath.delete();
					}
					ret = -1;
				}else{
					ret = mAMediaRecorder.start();
				}
			}		
		}
		return ret;
	}

	/**
	 * The SDK path maps a missing recorder or any thrown exception to -1.
	 */
	public int stop() {
		int ret;
		if(mPluginUtils.isPluginUseable()){
			ret = mXEffectMediaRecorder.stop();
			if(DEBUG){
				Log.i(TAG, "[stop] res = "+ret);
			}
		}else{
			try {
				if(mAMediaRecorder != null){
					ret = mAMediaRecorder.stop();
				}else{
					ret = -1;
				}
				
			} catch (Exception e) {
				ret = -1;
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * False when only a photo-mode camera layer exists.
	 */
	public boolean isSupportPauseAndResume(){
		boolean support = false;
		if(mPluginUtils.isPluginUseable()){
			support = mXEffectMediaRecorder.isSupportPauseAndResume();
		}else{
			if(mAMediaRecorder != null){
				support = mAMediaRecorder.isSupportPauseAndResume();
			}else{
				support = false;
			}
		}
		return support;
	}

	/**
	 * Only the plugin path returns a real result. The SDK path reports -1 after calling pause,
	 * whether or not it worked; resume behaves the same way.
	 */
	public int pause() {
		int res;
		if(mPluginUtils.isPluginUseable()){
			res = mXEffectMediaRecorder.pause();
			if(DEBUG){
				Log.i(TAG, "[pause] res = "+res);
			}
		}else{
			try {
				if(mAMediaRecorder != null){
					mAMediaRecorder.pause();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			res = -1;
		}
		return res;
	}

	public int resume() {
		int res;
		if(mPluginUtils.isPluginUseable()){
			res = mXEffectMediaRecorder.resume();
			if(DEBUG){
				Log.i(TAG, "[resume] res = "+res);
			}
		}else{
			try {
				if(mAMediaRecorder != null){
					mAMediaRecorder.resume();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			res = -1;
		}
		return res;
	}

	/**
	 * Teardown order: surface view, raw camera preview, effect recorder (stop, stop preview,
	 * release), SDK recorder, camera layer, GL layer. Returns the effect recorder's release
	 * result, or 0 without one.
	 */
	public int release() {
		if (mXWgSurfaceView != null) {
			mXWgSurfaceView.release();
		}

		try {
			// Stopping the Camera directly, inside the try, keeps a failure here from blocking the
			// release of the recorders below.
			if(mCamLayer.mCamera != null)
				mCamLayer.mCamera.stopPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int res = 0;
		if (mXEffectMediaRecorder != null) {
			mXEffectMediaRecorder.stop();
			mXEffectMediaRecorder.stopPriview();
			res = mXEffectMediaRecorder.release();
			if(DEBUG){
				Log.i(TAG, "[release] res = "+res);
			}
		}
		
		if(mAMediaRecorder != null){
			mAMediaRecorder.stop();
			mAMediaRecorder.release();
		}
		
		try {
			if(mCamLayer != null){
				mCamLayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (mGLLayer != null) {
			mGLLayer.release();
		}

		return res;
	}

	/**
	 * 返回读取的音频数据
	 */
	public short[] readWaveform(float frameTime, float length,
			int limitNum, int limitType) {
		// Of the arguments only limitNum is used. Without the plugin the result is null.
		short[] waveformdata = null;
		if (mPluginUtils.isPluginUseable()) {
			waveformdata = mXEffectMediaRecorder.readAudioWaveform(limitNum);
		}
		return waveformdata;
	}

	/**
	 * 0 when no backend recorder exists.
	 */
	public long getRecordingTime() {
		long time = 0;
		if (mPluginUtils.isPluginUseable()) {
			time = mXEffectMediaRecorder.getRecordingTime();
		}else{
			if(mAMediaRecorder != null){
				time = mAMediaRecorder.getRecordingTime();
			}else{
				time = 0;
			}
		}
		return time;
	}
	public int getStatus(){
		int status = 0;
		if (mPluginUtils.isPluginUseable()) {
			status = mXEffectMediaRecorder.getStatus();
		}else{
			if(mAMediaRecorder != null){
				status = mAMediaRecorder.getStatus();
			}else{
				status = 0;
			}
		}
		return status;
	}
	
	/**
	 * A paused recording counts as recording. changeCamera relies on this to pass the new
	 * orientation mid-clip.
	 */
	public boolean isRecording(){
		boolean isRecord = false;
		if (mPluginUtils.isPluginUseable()) {
			// Queries the status twice, once per state compared.
			if(mXEffectMediaRecorder.getStatus() == STATUS_RECORDING ||
					mXEffectMediaRecorder.getStatus() == STATUS_PAUSE){
				isRecord = true;
			}else{
				isRecord = false;
			}
		}else{
			if(mAMediaRecorder != null){
				if(mAMediaRecorder.getStatus() == STATUS_RECORDING ||
						mAMediaRecorder.getStatus() == STATUS_PAUSE){
					isRecord = true;
				}else{
					isRecord = false;
				}
			}
		}
		return isRecord;
	}
	
	/**
	 * False without any recorder.
	 */
	public boolean isPause(){
		boolean isPause = false;
		if (mPluginUtils.isPluginUseable()) {
			if(mXEffectMediaRecorder.getStatus() == STATUS_PAUSE){
				isPause = true;
			}else{
				isPause = false;
			}
		}else{
			if(mAMediaRecorder != null){
				if(mAMediaRecorder.getStatus() == STATUS_PAUSE){
					isPause = true;
				}else{
					isPause = false;
				}
			}
		}
		return isPause;
	}
	
	/**
	 * Defaults to true, so an SDK instance with no recorder reports itself as stopped.
	 */
	public boolean isStop(){
		boolean isStop = true;
		if (mPluginUtils.isPluginUseable()) {
			if(mXEffectMediaRecorder.getStatus() == STATUS_STOP){
				isStop = true;
			}else{
				isStop = false;
			}
		}else{
			if(mAMediaRecorder != null){
				if(mAMediaRecorder.getStatus() == STATUS_STOP){
					isStop = true;
				}else{
					isStop = false;
				}
			}
		}
		return isStop;
	}
	
	/**
	 * Like isStop, this reports true when no SDK recorder exists.
	 */
	public boolean isUnknow(){
		boolean isUnKnow = true;
		if (mPluginUtils.isPluginUseable()) {
			if(mXEffectMediaRecorder.getStatus() == STATUS_UNKNOW){
				isUnKnow = true;
			}else{
				isUnKnow = false;
			}
		}else{
			if(mAMediaRecorder != null){
				if(mAMediaRecorder.getStatus() == STATUS_UNKNOW){
					isUnKnow = true;
				}else{
					isUnKnow = false;
				}
			}
		}
		return isUnKnow;
	}
	

	/**
	 * 设置录象模式
	 * @param mode
	 */
	private void setVideMode(CamaraMode mode,boolean isVideo) {
		// Uses the static isPluginMounted, not the instance isPluginUseable used elsewhere. When
		// mounted, the requested mode is kept, and only the four modes listed allow PuQing.
		if(PluginUtils.isPluginMounted()){
			mCameraMode = mode;
			boolean isPuQing = false;
			if(mode == CamaraMode.DEF_PHOTO_COMMON ||
					mode == CamaraMode.DEF_VIDEO_COMMON ||
					mode == CamaraMode.DEF_VIDEO_240_240||
					mode == CamaraMode.DEF_VIDEO_1280_720){
				isPuQing = true;
			}
			mPluginUtils.setAllowablePuQing(isPuQing);
		}else{
			// Without the plugin, only DEF_VIDEO_COMMON_API survives for video. Other video modes
			// become DEF_VIDEO_HEIGHT, and photo use always becomes DEF_PHOTO_HEIGHT.
			if(isVideo){
				if( mode == CamaraMode.DEF_VIDEO_COMMON_API ){
					mCameraMode = CamaraMode.DEF_VIDEO_COMMON_API;
				}else{
					mCameraMode = CamaraMode.DEF_VIDEO_HEIGHT;
				}
			}else{
				mCameraMode = CamaraMode.DEF_PHOTO_HEIGHT;
			}
		}

	}

	public CamaraMode getVideoMode(){
		return  mCameraMode;
	}

	/**
	 * 是否使用插件.
	 * @return
	 */
	public boolean usePlugin(){
		return mPluginUtils.isPluginUseable();
	}

	/**
	 * Sizes the whole pipeline for a mode: GL output, camera preview size and frame rate, then the
	 * on-screen surface.
	 */
	private void resetVideoMode(CamaraMode mode) throws Exception {
		if(mode == null ){
			throw new IllegalArgumentException("camra mode is null");
		}

		int width = 0;
		int height = 0;

		if(mPluginUtils.isPluginUseable()){
			if(mode.ordinal()>= EffectType.VIDEO_EFFECT_PARAM_COUNT){
				throw new RuntimeException("mode("+mode.name()+") illegal");
			}
			width = EffectType.VIDEO_EFFECT_PARAM[mode.ordinal()][2];
			height = EffectType.VIDEO_EFFECT_PARAM[mode.ordinal()][3];

			// mGLLayer设置预览的宽和高.
			mGLLayer.resetVideoSize(width, height);

			// The effect recorder picks the camera preview size for the mode, and its frame rate
			// is written back to the camera. With mBAuto it first tunes that rate itself.
			Size size = mXEffectMediaRecorder.setVideoSize(mode);
			if(mBAuto){
				mXEffectMediaRecorder.autoSetRate();
			}

			//设置预览
			Parameters params = mCamLayer.getParameter();
			if (params != null) {
				params.setPreviewSize(size.width, size.height);
				params.setPreviewFrameRate(mXEffectMediaRecorder.mVideoRate);
				mCamLayer.setParameter(params);
			}

			setParameters();
		}else{
			//使用Anroid SDK的录象方式
			if(mAMediaRecorder != null){
				mAMediaRecorder.setVideoMode(mode);
			}
		}


		// The backend's video size wins. If it is 0 (photo use or no SDK recorder), the camera
		// layer picks preview and picture sizes and its picture size is used instead.
		height = getVideoHeight();
		width = getVideoWidth();
		if (0==width || 0==height) {
			Size pictureSize = mCamLayer.setPreviewSizeAndPicture(mode);
			if(pictureSize != null){
				height = pictureSize.height;
				width = pictureSize.width;
			}
		}
		Log.i(TAG, "[resetVideoMode] width:" + width + ",height:" + height);

		// mContext must be an Activity here; any other Context fails the cast.
		Configuration config = ((Activity)mContext).getResources().getConfiguration();

		// In portrait the size is swapped, so 640x480 becomes a 480x640 surface.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			int tmp = height;
			height = width;
			width = tmp;
		}

		// If no size could be found, the surface keeps its current size.
		if (width != 0 && height != 0) {
			mXWgSurfaceView.setSurfaceViewSize(width, height);
		}
	}



	/**
	 * Flash.
	 */
	public boolean isSupportFlashMode(FlashMode mode) {
		// False when there is no camera layer.
		boolean isSupport = false;
		if (mCamLayer != null) {
			 isSupport = mCamLayer.isSupportFlash(mode);
		}
		return isSupport;
	}

	public void setFlashMode(FlashMode mode){
		if (mCamLayer != null) {
			mCamLayer.setCameraFlash(mode);
		}
	}

	public void takePicture(PictureCallback callback) {
		if(DEBUG){
			Log.i(TAG, "[takePicture] ");
		}
		setPictureCallback(callback);
	}

	/**
	 * 点击对焦时调用.
	 * @param event
	 * @return
	 */
	public boolean onTouchFocusEvent(MotionEvent event) {
		return mXCameraFocus != null ? mXCameraFocus.onTouchEvent(event) : false;
	}

	public XCameraZoom getXCameraZoom() {
		return mXCameraZoom;
	}

	/**
	 * Camera对焦操作.
	 */
	public class XCameraFocus {
		/**
		 * Null when focus is disabled or the surface view has no focus view; the callbacks then
		 * only update state.
		 */
		private FocusListener mFocusListener;

		/**
		 * Blocks a new focus request until the camera reports the last one. autoFocus clears it
		 * and onAutoFocus sets it again.
		 */
		private boolean isAutoFocusComplete = true;

		private MyAutoFocusCallback mMyAutoFocusCallback;

		public XCameraFocus() {
			if (ENABLE_FOCUS) {
				if (mXWgSurfaceView != null && mXWgSurfaceView.getXWgFocusView() != null) {
					mFocusListener = mXWgSurfaceView.getXWgFocusView().getListener();
				}
			}
			mMyAutoFocusCallback = new MyAutoFocusCallback();
		}

		private class MyAutoFocusCallback implements AutoFocusCallback {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				Log.i(TAG, "[onAutoFocus] success:"+success);
				isAutoFocusComplete = true;
				if (mFocusListener != null) {
					if (success) {
						mFocusListener.onFocusSuccess();
					} else {
						mFocusListener.onFocusFailed();
					}
				}
			}
		}

		public boolean isSupportAutoFocus() {
			boolean support = false;
			if (mCamLayer != null) {
				support = mCamLayer.isSupprotAutoFocus();
			}
			Log.i(TAG, "[isSupportAutoFocus] support:"+support);
			return support;
		}

		/**
		 * Only ACTION_UP starts focusing. It returns true whenever autofocus is supported, even if
		 * a pending request makes autoFocus skip.
		 */
		public boolean onTouchEvent(MotionEvent event){
			boolean isAutoFocus = false;
			Log.i(TAG, "[onTouchEvent] event.getAction():"+event.getAction());

			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (isSupportAutoFocus()) {
						autoFocus(event);
						isAutoFocus = true;
					}
					break;
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
			}
			return isAutoFocus;
		}

		/**
		 * Does nothing while a request is pending or no Camera is open. Otherwise it tells the
		 * listener, marks the request pending, and gives the same callback to the effect recorder
		 * (when present) and to the Camera.
		 */
		public void autoFocus(MotionEvent event) {
			if (isAutoFocusComplete && mCamLayer != null && mCamLayer.getCamera() != null) {
				if (mFocusListener != null) {
					mFocusListener.onFocusStart(event);
				}
				isAutoFocusComplete = false;
				if (mXEffectMediaRecorder != null) {
					mXEffectMediaRecorder.autoFocus(mMyAutoFocusCallback);
				}
				mCamLayer.getCamera().autoFocus(mMyAutoFocusCallback);
			}
		}
	}

	/**
	 * Camera缩放.
	 *
	 */
	public class XCameraZoom {
		/**
		 * The constructor requires the surface view's zoom view; setEnable calls it without a null
		 * check.
		 */
		private XWgScaleZoomView mXWgScaleZoomView = null;
		public XCameraZoom() {
			if (ENABLE_ZOOM) {
				mXWgScaleZoomView = mXWgSurfaceView.getXWgScaleZoomView();
				mXWgScaleZoomView.setOnZoomScaleGestureListener(new ZoomScaleListener());
			}
		}

		public void setEnable(boolean enable) {
			if(DEBUG){
				Log.i(TAG, "[setEnable] enable:"+enable);
			}
			mXWgScaleZoomView.setEnableScaleGesture(enable);
		}

		/**
		 * Only updates the surface view's zoom display; camera zoom is applied through
		 * ZoomScaleListener.
		 */
		public void setZoom(int maxZoom,int zoomValue) {
			if(DEBUG){
				Log.i(TAG, "[setZoom] maxZoom:"+maxZoom+"," +
						"zoomValue:"+zoomValue);
			}
			mXWgSurfaceView.changeZoom(maxZoom, zoomValue);
		}

		/**
		 * ACTION_DOWN clears the previous gesture's scale state, so each pinch starts fresh. The
		 * return value says whether a scale is in progress, so callers can skip tap-to-focus.
		 */
		public boolean onTouchZoomEvent(MotionEvent event) {
			boolean isScaleZoom = false;
			if (mXWgScaleZoomView != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mXWgScaleZoomView.cleanScaleZoom();
				}
				mXWgScaleZoomView.getZoomScaleGestureDetector().onTouchEvent(event);
				isScaleZoom = mXWgScaleZoomView.isScaleZoom();
			}
			return isScaleZoom;
		}

		public XWgScaleZoomView getXWgScaleZoomView() {
			return mXWgScaleZoomView;
		}
		
		private class ZoomScaleListener implements OnZoomScaleGestureListener {
			@Override
			public void onScaleBegin() {
			}

			@Override
			public void onScael(int nextZoomValue) {
				// Each intermediate step and the final value are both applied to the camera, so
				// zoom follows the pinch live.
				if (mCamLayer != null) {
					mCamLayer.setZoom(nextZoomValue);
				}

			}

			@Override
			public void onScaleEnd(int endZoomValue) {
				if (mCamLayer != null) {
					mCamLayer.setZoom(endZoomValue);
				}

			}
		}
	}
	
	public static interface XSurfaceSizeChangeListener extends onSizeChangedListener{
		
	}
	
	public static interface XOrientationChangeListener{
		void onOrientationChanged(int orientation);
	}

	/**
	 * One listener serves two roles: the camera layer's surface listener and the recorders' info
	 * listener.
	 */
	public static interface XMediaRecorderInfoListener<T> extends OnInfoListener<T> {
		public void onCameraOpenFailed(String msg);
		public void onSurfaceCreated();
	}
}
