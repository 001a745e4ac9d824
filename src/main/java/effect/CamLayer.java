/*
 * Wraps one android.hardware.Camera in a SurfaceView. openCamera releases any camera held before,
 * opens the new one through CameraHolder, and records its id and display rotation. startPreview
 * then attaches the preview to this view's holder. The flash, zoom and size controls each read the
 * current Parameters, change a field and write them back; while no camera is open they do nothing
 * or return null, false or 0. Surface creation and orientation changes go to listeners that the
 * owner sets. release clears the camera, the id and the previewing flag together, so after
 * changeCamera the caller must open the camera again.
 */
package effect;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanranex.local.media.XMediaRecorder;
import com.lanranex.utils.CameraHolder;

import effect.EffectType.FlashMode;

import java.io.IOException;
import java.util.List;

/**
 * The camera preview: opens the camera through CameraHolder, shows its preview on this surface
 * and sets flash, focus, zoom and sizes through its parameters.
 */
public class CamLayer extends SurfaceView implements CamLayerInterface, SurfaceHolder.Callback {
	private static final String TAG = "ZC_JAVA_CamLayer";

	/**
	 * Null while no camera is open. Every method that touches the camera checks this field first.
	 */
	public Camera mCamera = null;
	private Context mContext;
	/**
	 * -1 means no camera. release sets it back to -1, and so does a failed openCamera.
	 */
	private int mCameraId = -1;
	/**
	 * Computed once in openCamera. It does not follow later turns of the display.
	 */
	private int mRotation = 0;
	private boolean mPreviewing = false;
	private XMediaRecorder.XMediaRecorderInfoListener mListener;
	private XMediaRecorder.XOrientationChangeListener mOrientationListener;
	private OrientationEventListener mOrientationEventListener;

	public CamLayer(Context context) {
		super(context);
		mContext = context;
		// Registers this view for its own surface events, so surfaceCreated can forward them to
		// mListener.
		getHolder().addCallback(this);
		// Created disabled. setXOrientationChange enables it only while a listener is set, so
		// sensor events are not delivered with nobody listening.
		mOrientationEventListener = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (mOrientationListener != null) {
					mOrientationListener.onOrientationChanged(orientation);
				}
			}
		};
	}

	public void setSurfaceListener(XMediaRecorder.XMediaRecorderInfoListener listener) {
		mListener = listener;
	}

	public void setXOrientationChange(XMediaRecorder.XOrientationChangeListener listener) {
		mOrientationListener = listener;
		if (listener != null) {
			mOrientationEventListener.enable();
		} else {
			mOrientationEventListener.disable();
		}
	}

	/**
	 * Opens the camera, releasing the one open before; tells the listener when it fails.
	 */
	public boolean openCamera(int cameraId) {
		// Runs first, so a failed open leaves mCamera null and mCameraId at -1 rather than
		// pointing at the old camera.
		release();
		try {
			mCamera = CameraHolder.instance().open(cameraId);
		} catch (Throwable e) {
			Log.e(TAG, "[openCamera] failed", e);
			if (mListener != null) {
				mListener.onCameraOpenFailed("open camera " + cameraId + " failed: " + e.getMessage());
			}
			return false;
		}
		mCameraId = cameraId;
		mRotation = displayOrientation(cameraId);
		if (mContext instanceof Activity) {
			// Sets the same angle on the camera that displayOrientation stored in mRotation.
			// Without an Activity neither is set, and mRotation keeps the rotation with the
			// display rotation taken as 0.
			CameraHolder.setCameraDisplayOrientation((Activity) mContext, cameraId, mCamera);
		}
		return true;
	}

	/**
	 * The angle the preview is turned by on the display, as setCameraDisplayOrientation sets it.
	 */
	private int displayOrientation(int cameraId) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		if (mContext instanceof Activity) {
			// getRotation returns a quarter-turn index from 0 to 3, so multiplying by 90 gives
			// degrees.
			degrees = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation() * 90;
		}
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// The front camera's image is mirrored, so its angle is negated. For example,
			// orientation 270 with the display at 0 gives (360 − 270) % 360 = 90.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// Back camera: orientation 90 with the display turned 90 gives (90 − 90 + 360) % 360 = 0.
		// Adding 360 keeps the result from going negative.
		return (info.orientation - degrees + 360) % 360;
	}

	public Boolean isFrontCamera() {
		if (mCameraId < 0) {
			return false;
		}
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		return info.facing == CameraInfo.CAMERA_FACING_FRONT;
	}

	/**
	 * Releases the camera and moves to the next id; the caller opens it.
	 */
	public void changeCamera() {
		// Computed before release because release resets the id to -1. With two cameras, id 1
		// gives 0 and -1 gives 0. Math.max avoids a modulo by zero when no camera is reported.
		int next = (mCameraId + 1) % Math.max(1, Camera.getNumberOfCameras());
		release();
		mCameraId = next;
	}

	public void release() {
		if (mCamera != null) {
			CameraHolder.instance().release();
			mCamera = null;
		}
		mPreviewing = false;
		mCameraId = -1;
	}

	@Override
	public Camera getCamera() {
		return mCamera;
	}

	@Override
	public int getCameraId() {
		return mCameraId;
	}

	@Override
	public int getCameraRotation() {
		return mRotation;
	}

	@Override
	public SurfaceView getSurfaceView() {
		return this;
	}

	@Override
	public boolean isPriviewing() {
		return mPreviewing;
	}

	@Override
	public void startPreview(boolean withBuffer) {
		if (mCamera == null) {
			return;
		}
		try {
			// If attaching the holder fails, the error is only logged and the preview is still
			// started.
			mCamera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			Log.e(TAG, "[startPreview] setPreviewDisplay failed", e);
		}
		mCamera.startPreview();
		mPreviewing = true;
	}

	@Override
	public void stopPreview() {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
		// Cleared even with no camera, so isPriviewing never reports a preview while mCamera is
		// null.
		mPreviewing = false;
	}

	@Override
	public void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
		if (mCamera != null) {
			mCamera.setPreviewCallbackWithBuffer(callback);
		}
	}

	@Override
	public void addCallbackBuffer(byte[] buffer) {
		if (mCamera != null) {
			mCamera.addCallbackBuffer(buffer);
		}
	}

	@Override
	public void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
		if (mCamera != null) {
			mCamera.setOneShotPreviewCallback(callback);
		}
	}

	@Override
	public Camera.Parameters getParameter() {
		// Each call returns a fresh Parameters object from the camera, so a change is kept only
		// once it is passed to setParameter.
		return mCamera != null ? mCamera.getParameters() : null;
	}

	@Override
	public void setParameter(Camera.Parameters parameters) {
		if (mCamera != null) {
			mCamera.setParameters(parameters);
		}
	}

	/**
	 * Sets the largest picture size and a preview size of its ratio; returns the preview size.
	 */
	public Camera.Size setPreviewSizeAndPicture(EffectType.CamaraMode mode) {
		Camera.Parameters params = getParameter();
		Camera.Size picture = CameraHolder.getCameraPictureMaxSize(mCamera);
		if (params == null || picture == null) {
			return null;
		}
		// The preview size is matched to the largest picture's dimensions, so preview and photo
		// share an aspect ratio. If no match is found, the preview size is left unchanged.
		Camera.Size preview = CameraHolder.getOptimalPreviewSize(params.getSupportedPreviewSizes(),
				picture.width, picture.height);
		params.setPictureSize(picture.width, picture.height);
		if (preview != null) {
			params.setPreviewSize(preview.width, preview.height);
		}
		setParameter(params);
		return preview;
	}

	private static String flashName(FlashMode mode) {
		switch (mode) {
			case ON:
				return Camera.Parameters.FLASH_MODE_ON;
			case AUTO:
				return Camera.Parameters.FLASH_MODE_AUTO;
			case TORCH:
				return Camera.Parameters.FLASH_MODE_TORCH;
			// OFF and any other value map to FLASH_MODE_OFF.
			default:
				return Camera.Parameters.FLASH_MODE_OFF;
		}
	}

	public boolean isSupportFlash(FlashMode mode) {
		Camera.Parameters params = getParameter();
		// Cameras without a flash can report a null list. Both that case and having no camera
		// count as unsupported.
		List<String> modes = params != null ? params.getSupportedFlashModes() : null;
		return modes != null && modes.contains(flashName(mode));
	}

	public void setCameraFlash(FlashMode mode) {
		// Unsupported modes are ignored silently, so the flash keeps its previous mode.
		if (isSupportFlash(mode)) {
			Camera.Parameters params = getParameter();
			params.setFlashMode(flashName(mode));
			setParameter(params);
		}
	}

	public boolean isSupprotAutoFocus() {
		Camera.Parameters params = getParameter();
		List<String> modes = params != null ? params.getSupportedFocusModes() : null;
		return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
	}

	public void setZoom(int zoom) {
		Camera.Parameters params = getParameter();
		// Without zoom support the call is dropped. The zoom value's range is not checked here.
		if (params != null && params.isZoomSupported()) {
			params.setZoom(zoom);
			setParameter(params);
		}
	}

	public int getZoom() {
		Camera.Parameters params = getParameter();
		return params != null ? params.getZoom() : 0;
	}

	public int getMaxZoom() {
		Camera.Parameters params = getParameter();
		return params != null ? params.getMaxZoom() : 0;
	}

	public void takePicture(Camera.PictureCallback callback) {
		if (mCamera != null) {
			// Passes no shutter or raw callback, so only the JPEG data reaches the callback.
			mCamera.takePicture(null, null, callback);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mListener != null) {
			mListener.onSurfaceCreated();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
