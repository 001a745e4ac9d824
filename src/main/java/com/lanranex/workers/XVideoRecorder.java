/*
 * Switches camera modes by holding one recorder object built for the current mode and forwarding
 * preview, camera, flash, zoom, overlay and recording calls to it, mostly behind null checks that
 * return 0, -1, false, null or true. setCameraMode releases the current recorder and builds a new
 * one from the stored context, effects and listener, so those fields outlive each mode change.
 * takePicture stores the caller's callback and path and hands the recorder one shared
 * PictureCallback. When data arrives, that callback starts a thread that writes a JPEG or the raw
 * bytes to disk and reports through XVideoTakePicture. A volatile flag allows one save at a time,
 * and pictures that arrive during a save are dropped.
 */
package com.lanranex.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lanranex.local.media.XMediaPicture;
import com.lanranex.local.media.XMediaRecorder;
import com.lanranex.local.media.XMediaRecorder.XMediaRecorderInfoListener;
import com.lanranex.local.media.XMediaRecorder.XOrientationChangeListener;
import com.lanranex.local.media.XMediaRecorder.XSurfaceSizeChangeListener;
import com.lanranex.utils.CameraHolder;
import com.lanranex.utils.XUtils;
import com.lanranex.wedget.XWgSurfaceView;

import effect.EffectType.CamaraMode;
import effect.EffectType.FlashMode;
import effect.EffectType.PreviewMode;
import effect.XEffectJniUtils;
import effect.XEffects;
import effect.XMediaRecorderInterface;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 视频录制类(主要负责create XMediaRecorder 内部调用 XMediaRecorder 方法实现录制，保证拍摄过程中切换拍摄模式实现多拍摄模式切换)
 * 
 * 拍照模式(DEF_PHOTO_COMMON、DEF_PHOTO_HEIGHT)使用 XMediaPicture，其余模式使用 XMediaRecorder
 */
public class XVideoRecorder implements XMediaRecorderInterface{
	
	private static final String TAG = "ZC_JAVA_XVideoRecorder";
    
	/**
	 * Copied once from the JNI debug switch; it gates only the verbose logging, while some calls
	 * log unconditionally.
	 */
	private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG; 
	
	/**
	 * Kept so that setCameraMode can hand the current listener to each newly built recorder.
	 */
	private  XVideoRecorderInfoListener  mListener;
	/**
	 * Replaced on every mode change; after the constructor it is never null, because setCameraMode
	 * always assigns a newly built object.
	 */
	private  XMediaRecorder mXMediaRecorder;
	/**
	 * Callback from the latest takePicture call; each save thread copies it when it is
	 * constructed, so a later call does not redirect an earlier save.
	 */
	private  XVideoTakePicture mTakePicture;
	/**
	 * One helper is reused for every picture, so the save path and the busy flag are shared across
	 * all requests.
	 */
	private  XTakePicture  mXTakePicture;
	private  Context mContext;
	/**
	 * Passed to each new recorder; it is released by release() and also by setEffects when a
	 * different object replaces it.
	 */
	private  XEffects mXEffects;
	
	public XVideoRecorder(Context context,
			XEffects effects,XVideoRecorderInfoListener listener,
			CamaraMode mode) {
		mContext = context;
		mXEffects = effects;
		mListener = listener;
		mXTakePicture = new XTakePicture();
		// No recorder exists yet, so the removal and release branch is skipped and passing no root
		// is enough.
		setCameraMode(mode,null);
	}
	
	/**
	 * 设置拍摄模式，释放原有录制对象并重新创建
	 * 
	 * @param cameraMode
	 *            拍摄模式
	 * @param surfaceViewRoot
	 *            原预览窗口的父容器，不为空时从中移除原预览窗口
	 */
	public void setCameraMode(CamaraMode cameraMode,ViewGroup surfaceViewRoot){
		if(DEBUG){
			Log.i(TAG, "[setCameraMode]");
		}
		if(mXMediaRecorder != null){
			// The old surface view is detached only when a root is given; without a root the
			// caller must remove it itself before the recorder is released.
			if(surfaceViewRoot != null)
			    surfaceViewRoot.removeView(mXMediaRecorder.getXSurfaceView());
			mXMediaRecorder.release();
		}
		// cameraMode must not be null, since its name is logged. Only the two photo modes get
		// XMediaPicture, and every other mode gets XMediaRecorder.
		if(CamaraMode.DEF_PHOTO_COMMON == cameraMode || CamaraMode.DEF_PHOTO_HEIGHT == cameraMode){
			Log.i(TAG,"[setCameraMode] create XMediaPicture cameraMode:"+cameraMode.name());
			mXMediaRecorder = new XMediaPicture(mContext, mXEffects, mListener, cameraMode);
		}else{
			Log.i(TAG,"[setCameraMode] create XMediaRecorder cameraMode:"+cameraMode.name());
			mXMediaRecorder = new XMediaRecorder(mContext, mXEffects, mListener, cameraMode);
		}
	}
	
	/**
	 * 是否使用插件
	 */
	public boolean usePlugin() {
		// Unguarded, unlike most forwarders; it relies on the constructor having already built a
		// recorder.
		return mXMediaRecorder.usePlugin();
	}
	
	/**
	 * 获取拍摄模式
	 */
	public CamaraMode getCameraMode(){
		if(DEBUG){
			Log.i(TAG, "[getCameraMode]");
		}
		return mXMediaRecorder != null?mXMediaRecorder.getVideoMode():null;
	}
	
	/**
	 * 替换原有XEffects
	 * 
	 * @param effects
	 * 
	 */
	public void setEffects(XEffects effects){
		if(DEBUG){
			Log.i(TAG, "[setEffects]");
		}
		// The previous effects are released unless the same object is passed in again, which is
		// kept and handed on as it is.
		if(mXEffects != null && mXEffects != effects){
			mXEffects.release();
			mXEffects = null;
		}
		mXEffects = effects;
		if(mXMediaRecorder != null)
            mXMediaRecorder.setEffects(effects);
	}
	
	/**
	 * @param listener
	 *            监听回调
	 */
    public void setListener(XVideoRecorderInfoListener listener){
		if(DEBUG){
			Log.i(TAG, "[setListener]");
		}
    	mListener = listener;
    	if(mXMediaRecorder != null)
            mXMediaRecorder.setListener(listener);
	}
	
	/**
	 * 获取录制视频宽度
	 * 
	 * @return
	 */
	public int getVideoWidth(){
		return mXMediaRecorder != null?mXMediaRecorder.getVideoWidth():0;
	}
	
	/**
	 * 获取录制视频高度
	 * 
	 * @return
	 */
	public int getVideoHeight(){
		return mXMediaRecorder != null?mXMediaRecorder.getVideoHeight():0;
	}
	
	/**
	 * 获取预览窗口
	 * 
	 * @return
	 */
	public XWgSurfaceView getXSurfaceView(){
		return mXMediaRecorder != null?mXMediaRecorder.getXSurfaceView():null;
	}
	
	/**
	 * 相机预览
	 * 
	 * @param cameraId
	 *            相机ID
	 */
	public void startPreview(int cameraId){
		if(DEBUG){
			Log.i(TAG, "[startPreview]");
		}
		if(mXMediaRecorder != null)
		    mXMediaRecorder.startPreview(cameraId);
	}
	
	/**
	 * 停止相机预览
	 */
	public void stopPreview(){
		if(DEBUG){
			Log.i(TAG, "[stopPreview]");
		}
		if(mXMediaRecorder != null)
            mXMediaRecorder.stopPreview();
	}
	
	/**
	 * 是否预览
	 */
	public boolean isPreview(){
		return mXMediaRecorder != null?mXMediaRecorder.isPreview():false;
	}
	
	/**
	 * 获取相机个数
	 */
	public int getNumberOfCameras(){
		// Comes from the shared CameraHolder singleton, so it does not depend on the current mode
		// or recorder.
		return CameraHolder.instance().getNumberOfCameras();
	}
	
	/**
	 * 切换前后摄像头
	 */
	public int changeCamera(){
		if(DEBUG){
			Log.i(TAG, "[changeCamera]");
		}		
		// Returns the recorder's result, or -1 when there is no recorder.
		return mXMediaRecorder != null?mXMediaRecorder.changeCamera():-1;
	}
	
	/**
	 * 是否前置相机
	 */
	public boolean isFrontCamera(){
		// Both the recorder and its camera layer must exist; if either is missing the result is
		// false, otherwise the Boolean is unboxed.
		return (mXMediaRecorder != null && mXMediaRecorder.getCamLayer() != null)?
				mXMediaRecorder.getCamLayer().isFrontCamera().booleanValue():false;
	}
	
	/**
	 * 是否支持闪光灯模式
	 * 
	 * @param mode
	 *            闪光灯模式
	 * 
	 * @return true:支持 false:不支持
	 */
	public boolean isSupportFlashMode(FlashMode mode){
		return mXMediaRecorder != null?mXMediaRecorder.isSupportFlashMode(mode):false;
	}
	
	/**
	 * 设置闪光灯模式
	 * 
	 * @param mode
	 *            闪光灯模式
	 */
	public void setFlashMode(FlashMode mode){
		if(mXMediaRecorder != null)
		    mXMediaRecorder.setFlashMode(mode);
	}
	
	/**
	 * 获取当前相机最大缩放值
	 * 
	 * @return 最大缩放值，无录制对象时为0
	 */
	public int getCameraMaxZoom(){
		// Read from the recorder's camera layer, which holds the live camera parameters.
		return mXMediaRecorder != null?mXMediaRecorder.getCamLayer().getMaxZoom():0;
	}
	
	/**
	 * 方向变化监听
	 */
	public void setXOrientationChange(XVideoOrientationChangedListener listener){
		if(mXMediaRecorder != null)
		    mXMediaRecorder.getCamLayer().setXOrientationChange(listener);
	}
	
	/**
	 * 设置当前相机缩放值
	 * 
	 * @param zoomValue
	 *            缩放值
	 */
	public void setCameraZoom(int zoomValue){
		// The value goes to the camera layer first and is then stored on the preview view, so the
		// view's zoom state matches the camera.
		if(mXMediaRecorder != null)
		    mXMediaRecorder.getCamLayer().setZoom(zoomValue);
		if(mXMediaRecorder != null)
		    mXMediaRecorder.getXSurfaceView().setCurrentZoom(zoomValue);
		}
	
	/**
	 * 获取当前相机缩放值
	 * 
	 * @return 当前缩放值，无录制对象时为0
	 */
	public int getCameraZoom(){
		return mXMediaRecorder != null?mXMediaRecorder.getCamLayer().getZoom():0;
	}
	
	/**
	 * 是否支持拍照动作
	 * 
	 * @return 
	 */
	public boolean isSupportTakePicuture(){
		// Defaults to true; it becomes false only while recording in DEF_VIDEO_HEIGHT on the one
		// device model matched through Build.MODEL. For example, recording in DEF_VIDEO_COMMON on
		// that model still returns true.
		boolean bRet = true;
		if(mXMediaRecorder != null){
			boolean isHeightMode = mXMediaRecorder.getVideoMode() == CamaraMode.DEF_VIDEO_HEIGHT;
			boolean isRecording = mXMediaRecorder.isRecording();
			boolean isGtN7000 = Build.MODEL.equals("GT-N7000");
			if(isRecording && isHeightMode && isGtN7000)
				bRet = false;
		}
		return bRet;
	}
	
	/**
	 * 拍照动作实现
	 */
	public void takePicture(XVideoTakePicture callback,String saveFilePath){
		// Stored before the picture is requested so the save thread can pick it up. If there is no
		// recorder it is stored anyway, and no callback ever fires.
		mTakePicture = callback;
		if(mXMediaRecorder != null){
			// Each save thread keeps the path and callback set when its picture arrives, so a new
			// picture does not change an earlier save.
			mXTakePicture.setImageSaveFilePath(saveFilePath);
			// The same PictureCallback instance is passed every time; any state per picture is
			// captured later, in SaveIMGThread's field initialisers.
			mXMediaRecorder.takePicture(mXTakePicture.getPictureCallback());
		}
	}
	
	/**
	 * 获取预览旋转角度
	 * 
	 * @return 角度值
	 */
	public int getPreviewRotation(){
		return mXMediaRecorder != null?mXMediaRecorder.getVideoRotation():0;
	}
	
	/**
	 * 开始录制视频
	 * 
	 * @param filePrefix
	 *            前缀名
	 * @param dirPath
	 *            路径地址
	 * 
	 * @return 无录制对象时为-1
	 */
	public int start(String filePrefix,String dirPath){
		if(DEBUG){
			Log.i(TAG, "[start] mXMediaRecorder:"+mXMediaRecorder);
		}
		// Returns the recorder's start result, or -1 when there is no recorder.
		return mXMediaRecorder != null?mXMediaRecorder.start(filePrefix,dirPath):-1;
	}
	
	/**
	 * 停止录制视频
	 * 
	 * @return 无录制对象时为-1
	 */
	public int stop(){
		if(DEBUG){
			Log.i(TAG, "[stop]");
		}
		return mXMediaRecorder != null?mXMediaRecorder.stop():-1;
	}
	
	/**
	 * 是否支持暂停恢复功能
	 */
	public boolean isSupportPauseAndResume(){
		return mXMediaRecorder != null?mXMediaRecorder.isSupportPauseAndResume():false;
	}
	
	/**
	 * 暂停视频录制
	 * 
	 * @return 无录制对象时为-1
	 */
	public int pause(){
		if(DEBUG){
			Log.i(TAG, "[pause]");
		}
		return mXMediaRecorder != null?mXMediaRecorder.pause():-1;
	}
	/**
	 * 恢复视频录制
	 * 
	 * @return 无录制对象时为-1
	 */
	public int resume(){
		if(DEBUG){
			Log.i(TAG, "[resume]");
		}
		return mXMediaRecorder != null?mXMediaRecorder.resume():-1;
	}
	
	/**
	 * 释放资源
	 */
	public int release(){
		if(DEBUG){
			Log.i(TAG, "[release]");
		}
		// Effects are released even when there is no recorder, in which case the result stays -1.
		int nRet = -1;
		if(mXMediaRecorder != null)
			nRet = mXMediaRecorder.release();
		if(DEBUG){
			Log.i(TAG, "[release] mXEffects:"+mXEffects);
		}
		if(mXEffects != null)
			mXEffects.release();
		return nRet;
	}
	
	/**
	 * 获取录制时间
	 * 
	 * @return
	 */
	public long getRecordingTime(){
		return mXMediaRecorder != null?mXMediaRecorder.getRecordingTime():0;
	}
	
	/**
	 * 当前录制状态，无录制对象时为-1
	 * @return
	 */
	public int getStatus(){
		return mXMediaRecorder != null?mXMediaRecorder.getStatus():-1;
	}
	
	/**
	 * 是否正在录制
	 * @return true:正在录制;  false:未在录制
	 */
	public boolean isRecording(){
		return mXMediaRecorder != null?mXMediaRecorder.isRecording():false;
	}
	
	/**
	 * 是否暂停录制
	 * @return true:暂停录制;  false:未暂停录制
	 */
	public boolean isPause(){
		return mXMediaRecorder != null?mXMediaRecorder.isPause():false;
	}
	
	/**
	 * 是否停止录制
	 * @return true:停止录制;  false:未停止录制
	 */
	public boolean isStop(){
		// With no recorder, the state counts as stopped (and, in isUnknow, as unknown) rather than
		// recording or paused.
		return mXMediaRecorder != null?mXMediaRecorder.isStop():true;
	}
	
	/**
	 * 是否未知状态
	 * @return true:未知状态;  false:非未知状态
	 */
	public boolean isUnknow(){
		return mXMediaRecorder != null?mXMediaRecorder.isUnknow():true;
	}
	
	/**
	 * 是否显示滑轨
	 */
	public boolean isShowGliderLine(){
		return mXMediaRecorder != null?mXMediaRecorder.getXSurfaceView().isShowGliderLine():false;
	}
	
	/**
	 * 回显,隐藏滑轨
	 * 
	 * @param show
	 *            true:显示；false:隐藏
	 */
	public void changeGliderLine(boolean show){
		if(mXMediaRecorder != null)
			mXMediaRecorder.getXSurfaceView().changeGliderLine(show);
	}
	
	/**
	 * 是否显示平衡线
	 */
	public boolean isShowBalance(){
		return mXMediaRecorder != null?mXMediaRecorder.getXSurfaceView().isEnableBalanView():false;
	}
	
	/**
	 * 画平衡线
	 * 
	 * @param show
	 *            true:显示平衡线；false:不显示平衡线
	 */
	public void changeBalance(boolean show){
		if(mXMediaRecorder != null)
		    mXMediaRecorder.getXSurfaceView().enableBalanceView(show);
	}
	
	/**
	 * 获取预览窗口显示模式
	 * 
	 * @return
	 */
	public PreviewMode getCurrentPreviewMode(){
		return mXMediaRecorder != null?mXMediaRecorder.getXSurfaceView().getSurfaceViewMode():null;
	}
	
	/**
	 * 设置预览窗口模式
	 * 
	 * @param previewMode
	 *            预览模式
	 */
	public void setCurrentPreviewMode(PreviewMode previewMode){
		if(mXMediaRecorder != null)
		    mXMediaRecorder.getXSurfaceView().setSurfaceViewMode(previewMode);
	}
	
	/**
	 * 设置预览窗口大小重新配置监听
	 */
	public void setXSurfaceSizeChange(XVideoSurfaceSizeChangeListener listener){
		if(mXMediaRecorder != null)
		    mXMediaRecorder.getXSurfaceView().setXSurfaceSizeChange(listener);
	}
	
	/**
	 * 触屏缩放实现
	 * 
	 * @param event
	 * 
	 * @return true:消费触屏事件 false:不消费
	 */
	public boolean onTouchZoomEvent(MotionEvent event){
		// Touch zoom is handled only when the recorder provides a zoom helper; otherwise the event
		// is reported as not consumed.
		return 	(mXMediaRecorder != null && mXMediaRecorder.getXCameraZoom() != null)?
				mXMediaRecorder.getXCameraZoom().onTouchZoomEvent(event):false;	
	}

	
	
	/**
	 * 触屏聚焦实现
	 */
	public boolean onTouchFocusEvent(MotionEvent event){
		return 	(mXMediaRecorder != null)?
				mXMediaRecorder.onTouchFocusEvent(event):false;		
	}	
	
	/**
	 * 拍照保存抽出
	 *
	 */
	class XTakePicture{
		
		/**
		 * Written by takePicture on the caller's thread and read by each SaveIMGThread at
		 * construction.
		 */
		private String mImagPath; 
		/**
		 * True means idle. It is cleared when a save starts and set back on every exit path of the
		 * save thread, and it is volatile because the camera callback thread and the save thread
		 * both touch it.
		 */
		private volatile boolean mSaveComplete = true;
		private Object mLock = new Object();
		private TakePictureCallback mTakePictureCallback = new TakePictureCallback();
		
		/**
		 * 拍照数据回调，上一张保存完成前忽略新数据
		 */
		class TakePictureCallback implements PictureCallback{

			public void onPictureTaken(byte[] data, Camera camera) {
				Log.i(TAG,"onPictureTaken");
				// Mode is read when the data arrives, so a mode change after the request decides
				// whether preview restarts.
				CamaraMode mode = XVideoRecorder.this.getCameraMode();
				// Preview is restarted for any mode outside this list, such as DEF_PHOTO_HEIGHT;
				// the listed modes leave it as it is.
				if(mode != CamaraMode.DEF_VIDEO_COMMON 
						&& mode != CamaraMode.DEF_VIDEO_HEIGHT 
						&& mode != CamaraMode.DEF_PHOTO_COMMON
						&& mode != CamaraMode.DEF_VIDEO_COMMON_API
						&& mode != CamaraMode.DEF_VIDEO_240_240)
				    camera.startPreview();
				// Example: two pictures arrive in quick succession. The first clears the flag and
				// starts a thread; the second sees it cleared, is logged and dropped, and gets no
				// callback at all.
				if(mSaveComplete){
					mSaveComplete = false;
				    new SaveIMGThread(data).start();
				}
				else{
					Log.e(TAG,"take pictrue too fast");
				}
			}
			
		}
		
		public XTakePicture(){
		}
		
		public PictureCallback getPictureCallback(){
			return mTakePictureCallback;
		}
		
		public void setImageSaveFilePath(String fileSavePath){
			mImagPath = fileSavePath;
		}
		
		/**
		 * 拍照保存进程
		 */
		class SaveIMGThread extends Thread{
			
			private byte[] mSaveData = null;
			// Copies of the shared path and callback, taken when the picture arrives.
			private final String mImagPath = XTakePicture.this.mImagPath;
			private final XVideoTakePicture mTakePicture = XVideoRecorder.this.mTakePicture;
			public SaveIMGThread(byte[] data){
				mSaveData = data;
			}
			
			@Override
			public void run() {
				// With no path, nothing is written and neither onPictureTaken nor
				// onPictureTakenComplete is called.
				if(mImagPath == null){
					Log.e(TAG,"[SaveIMGThread-run] save filePath:"+mImagPath);
					// An early return clears the busy flag, so the next picture is still accepted.
					mSaveComplete = true;
					return;
				}
				boolean bRet = true;
				// Read again on the save thread; this decides whether the data is treated as RGBA
				// pixels.
				CamaraMode mode =XVideoRecorder.this.getCameraMode();
				if(DEBUG){
					Log.i(TAG,"[SaveIMGThread-run] save filePath:"+mImagPath);
				}
				File saveFile = null;
				// Parent directories are created and any old file is removed, so the write below
				// starts from an empty file.
				try{
					saveFile = new File(mImagPath);
					if (!saveFile.getParentFile().exists()) {
                        saveFile.getParentFile().mkdirs();
                    }
                    if (saveFile.exists()) {
                        saveFile.delete();
                	}
				} catch (Exception ex) {
					bRet = false;
					mSaveComplete = true;
					ex.printStackTrace();
				}
				FileOutputStream fout = null;
				Bitmap bitmap = null;
				//这些模式下回调数据为RGBA像素，需转换生成图片
				if(mode == CamaraMode.DEF_VIDEO_COMMON 
						|| mode == CamaraMode.DEF_PHOTO_COMMON
						|| mode == CamaraMode.DEF_VIDEO_HEIGHT
						|| mode == CamaraMode.DEF_VIDEO_240_240
						|| mode == CamaraMode.DEF_VIDEO_COMMON_API){
					try{
						// Bitmap.createBitmap needs at least width times height colours, so the
						// buffer must match the recorder's current video size or an exception is
						// thrown and caught below.
						int[] colors = XUtils.convertByteRGBAToRGBAInt(mSaveData);
						int width = XVideoRecorder.this.getVideoWidth();
						int height = XVideoRecorder.this.getVideoHeight();
						Log.i(TAG,"save image width: "+width+",height:"+height);
						Bitmap frameBitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
						//旋转处理生成拍摄图片 
						int cameraAngle = mXMediaRecorder.getCamLayer().getCameraRotation();
						if( cameraAngle != 0 ){							
							Matrix matrix = new Matrix();
		    		    	matrix.setRotate(cameraAngle, frameBitmap.getWidth()/2, frameBitmap.getHeight()/2);
		    		    	 bitmap = Bitmap.createBitmap(frameBitmap, 0, 0,frameBitmap.getWidth(), frameBitmap.getHeight(), matrix,true);
		    		    	 frameBitmap.recycle();
						}else{
							bitmap = frameBitmap;
						}
						if(mTakePicture != null && bitmap != null){
							if(DEBUG){
								Log.i(TAG,"[SaveIMGThread-run] onPictureTaken bitmap:"+bitmap);
							}
							// In this branch the bitmap is delivered before the file is written,
							// so no path is passed yet.
							mTakePicture.onPictureTaken(bitmap,null);
						}
					}catch (Exception ex) {
						bRet = false;
						mSaveComplete = true;
						ex.printStackTrace();
			        }
				}
				try{
	                saveFile.createNewFile();
	                fout = new FileOutputStream(saveFile);
	                if( bitmap != null ){
	                	// Quality 100 is the highest JPEG setting; modes outside the RGBA list
	                	// write the camera bytes unchanged.
	                	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
	                }else{
	                	fout.write(mSaveData);
	                }
		            bRet = true;
				} catch (Exception ex) {
					bRet = false;
					mSaveComplete = true;
					ex.printStackTrace();
				} finally{
					try {
						// Both values are read here only to be logged.
						int cameraAngle = mXMediaRecorder.getCamLayer().getCameraRotation();
						int degree = XUtils.getExifOrientation(mImagPath);
						if(DEBUG)
						    Log.i(TAG,"[SaveIMGThread-run] rotation:" + cameraAngle+",imagerottion:" + degree);	                
		                // The flag is cleared before the stream closes and the callbacks run, so a
		                // new picture can start saving while they are still running.
		                mSaveComplete = true;
						if(fout != null) fout.close();
						// The path-only notification is sent when no bitmap was produced, which is
						// the case for the raw-bytes writes.
						if(mTakePicture != null && bitmap == null){
							if(DEBUG){
								Log.i(TAG,"[SaveIMGThread-run] onPictureTaken:" + mImagPath);
							}
							mTakePicture.onPictureTaken(null,mImagPath);
						}
						if(DEBUG){
							Log.i(TAG,"[SaveIMGThread-run] onPictureTakenComplete:" + mTakePicture);
						}
						if(mTakePicture != null)
						   mTakePicture.onPictureTakenComplete(bRet?mImagPath:null);
						// The bitmap is recycled after both callbacks have returned, on this
						// thread.
						if(bitmap != null) bitmap.recycle();
						mSaveData = null;
		            }
		            catch (Exception e) {
		               mSaveComplete = true;
		               e.printStackTrace();
		            }
				}
			}
		}
	}
	
	/**
	 * Adds no members; it extends XMediaRecorderInfoListener so the same listener can be passed
	 * straight to the recorder.
	 */
	public interface XVideoRecorderInfoListener<T> extends XMediaRecorderInfoListener<T>{	
	}
	
	/**
	 * 拍照回调
	 *
	 */
	public interface XVideoTakePicture{
		//传入的bitmap在保存完成后会被回收，不可在回调外继续持有
		public void onPictureTaken(Bitmap bitmap, String filePath);
		//拍照图片数据执行完毕后的回调处理，非主线程
		public void onPictureTakenComplete(String filePath);
	}
	
	/**
	 * 方向变化通知
	 * 
	 *
	 */
	public interface XVideoOrientationChangedListener extends XOrientationChangeListener{		
	}
	
	/**
	 * 预览窗口大小变化通知
	 *
	 */
	public interface XVideoSurfaceSizeChangeListener extends XSurfaceSizeChangeListener{
	}
}
