/*
 * Process-wide singleton that holds at most one open android.hardware.Camera, hands it out through
 * open/tryOpen, and frees it in release. open asserts there is no current user. It then reuses the
 * held device for the same id through reconnect, restoring the saved Parameters, or frees it and
 * opens a new one. If keep() was called within the last 3000 ms, the real release is deferred by
 * posting RELEASE_CAMERA to a background HandlerThread, which frees the device once the window
 * ends. Instance methods that change state synchronize on the holder, and the handler takes the
 * same lock. The static helpers choose picture, preview and frame-rate values from
 * camera-supported lists and set the display orientation.
 */
package com.lanranex.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.List;

public class CameraHolder {
	private static final String TAG = "ZC_JAVA_CameraHolder";
	private static final boolean DEBUG = true;

	/**
	 * Message code the handler uses for a deferred release.
	 */
	private static final int RELEASE_CAMERA = 1;

	/**
	 * Created lazily by instance() and never cleared.
	 */
	private static CameraHolder sHolder;

	/**
	 * Filled once by the constructor, indexed by camera id.
	 */
	private CameraInfo[] mInfo;
	private final Handler mHandler;
	private int mNumberOfCameras;
	/**
	 * -1 whenever no device is held; otherwise the id last passed to Camera.open.
	 */
	private int mCameraId = -1;

	/**
	 * Can stay non-null after release() while a deferred release is pending; open() reuses it for
	 * the same id.
	 */
	private Camera mCameraDevice;
	/**
	 * 0 means no keep window. open() resets it so an earlier keep() cannot affect the next
	 * release.
	 */
	private long mKeepBeforeTime = 0; // Keep the Camera before this time.
	/**
	 * open asserts 0 before incrementing and release only decrements from 1, so the value is
	 * always 0 or 1.
	 */
	private int mUsers = 0; // number of open() - number of release()

	/**
	 * Read only when a new device is opened and re-applied on reconnect, so the reused device gets
	 * the same settings.
	 */
	private Parameters mParameters;

	/**
	 * The dedicated HandlerThread lets deferred releases run off the caller's thread. The camera
	 * count and CameraInfo are read once here, so later changes are not seen.
	 */
	private CameraHolder() {
		HandlerThread ht = new HandlerThread("CameraHolder");
		ht.start();
		mHandler = new MyHandler(ht.getLooper());
		mNumberOfCameras = Camera.getNumberOfCameras();
		mInfo = new CameraInfo[mNumberOfCameras];
		for (int i = 0; i < mNumberOfCameras; i++) {
			mInfo[i] = new CameraInfo();
			Camera.getCameraInfo(i, mInfo[i]);
		}
	}

	/**
	 * CameraHolder
	 * 
	 * @return CameraHolder
	 */
	public static synchronized CameraHolder instance() {
		// Synchronized so that concurrent first calls still create only one instance.
		if (sHolder == null) {
			sHolder = new CameraHolder();
		}
		return sHolder;
	}

	/**
	 * getNumberOfCameras
	 * 
	 * @return int
	 */
	public int getNumberOfCameras() {
		return mNumberOfCameras;
	}

	/**
	 * getcamCameraInfo
	 * 
	 * @return CameraInfo[]
	 */
	public CameraInfo[] getcamCameraInfo() {
		// Returns the cached array itself, so changes a caller makes to it change what every later
		// caller sees.
		return mInfo;
	}

	/**
	 * open
	 * 
	 * @param cameraId
	 * @return Camera
	 * @throws Exception 
	 */
	public synchronized Camera open(int cameraId) throws Exception {
		if (DEBUG)
			Log.i(TAG, "[open] cameraIs" + cameraId);
		// A second open without a release throws AssertionError, which is an Error and not the
		// declared Exception.
		Assert(mUsers == 0, "mUser not equal to 0 mUsers:" + mUsers);
		// Only one device can be held, so a different id frees the current one before opening.
		if (mCameraDevice != null && mCameraId != cameraId) {
			mCameraDevice.release();
			mCameraDevice = null;
			mCameraId = -1;
		}
		if (mCameraDevice == null) {
			try {
				Log.v(TAG, "open camera " + cameraId);
				// A RuntimeException from Camera.open is wrapped in a checked Exception, leaving
				// mCameraDevice null and mUsers unchanged.
				mCameraDevice = Camera.open(cameraId);
				mCameraId = cameraId;
			} catch (RuntimeException e) {
                Log.e(TAG, "fail to connect camera", e);
                throw new Exception(e);
            }
			mParameters = mCameraDevice.getParameters();
		} else {
		    if (DEBUG) Log.i(TAG, "[reconnect] ");
			try {
				// The same id is still held, for example during a keep window, so it is
				// reconnected instead of reopened.
				mCameraDevice.reconnect();
			} catch (IOException e) {
				Log.e(TAG, "r4econnect failed");
				throw new Exception(e);
			}
			mCameraDevice.setParameters(mParameters);
		}

		++mUsers;
		// Cancels any pending deferred release, so the device just returned is not freed under the
		// caller.
		mHandler.removeMessages(RELEASE_CAMERA);
		mKeepBeforeTime = 0;
		return mCameraDevice;
	}

	/**
	 * tryOpen
	 * 
	 * @param cameraId
	 * @return Camera
	 */
	public synchronized Camera tryOpen(int cameraId) {
		if (DEBUG)
			Log.i(TAG, "[tryOpen] cameraId：" + cameraId);
		try {
			// Returns null instead of throwing when the camera is in use or the open fails; the
			// mUsers check rules out the assertion in open.
			return mUsers == 0 ? open(cameraId) : null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * release
	 */
	public synchronized void release() {
		if (DEBUG)
			Log.i(TAG, "[release] ");
		// With no user this is a no-op, so extra release calls are harmless. Preview is stopped
		// even when the actual release is deferred.
		if (mUsers == 1) {
			--mUsers;
			mCameraDevice.stopPreview();
			releaseCamera();
		}
	}

	/**
	 * keep
	 */
	public synchronized void keep() {
		if(DEBUG) Log.i(TAG, "[keep] ");
		Assert(mUsers == 1 || mUsers == 0, "mUser not equal to 0 mUsers:" + mUsers);
		// For example, keep at time t followed by release at t+1000 posts RELEASE_CAMERA delayed
		// by 2000 ms, keeping the device for a quick reopen.
		mKeepBeforeTime = System.currentTimeMillis() + 3000;
	}

	private synchronized void releaseCamera() {
		if(DEBUG) Log.i(TAG, "[releaseCamera]");
		Assert(mUsers == 0, "mUser not equal to 0 mUsers:" + mUsers);
		Assert(mCameraDevice != null, "mCameraDevice is null");
		long now = System.currentTimeMillis();
		// Defers instead of freeing; the handler calls back in once the keep window ends.
		if (now < mKeepBeforeTime) {
			mHandler.sendEmptyMessageDelayed(RELEASE_CAMERA, mKeepBeforeTime - now);
			return;
		}
		mCameraDevice.release();
		mCameraDevice = null;
		mCameraId = -1;
	}

	/**
	 * Throws regardless of whether the JVM runs with assertions enabled, unlike a Java assert
	 * statement.
	 */
	private void Assert(boolean cond, String errString) {
		if (!cond) {
			throw new AssertionError(errString);
		}
	}

	private class MyHandler extends Handler {

		MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case RELEASE_CAMERA: {
				synchronized (CameraHolder.this) {
					// Rechecked under the lock because an open may have taken the device between
					// posting and delivery.
					if (mUsers == 0) {
						releaseCamera();
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * getCameraPictureMaxSize
	 * 
	 * @param camera
	 * @return Size
	 */
	public static Size getCameraPictureMaxSize(Camera camera) {
		// Picks the supported picture size with the largest width*height, keeping the earlier
		// entry on ties. For example, 1920x1080 (2,073,600) wins over 1600x1200 (1,920,000).
		// Returns null when the camera is null or the list is empty.
		if (camera == null) {
			Log.e(TAG, "[getCameraPictureMaxSize] camera is null");
			return null;
		} else {
			List<Size> picSizes = camera.getParameters().getSupportedPictureSizes();
			if (picSizes.size() <= 0) {
				return null;
			}

			Size picSize = picSizes.get(0);
			int size = picSize.width * picSize.height;
			for (int i = 0; i < picSizes.size(); i++) {
				Size tmpSize = picSizes.get(i);
				int tmp = tmpSize.width * tmpSize.height;
				if (tmp > size) {
					size = tmp;
					picSize = tmpSize;
				}
			}
			return picSize;
		}
	}

	/**
	 * getMaxOptimalSize
	 * 
	 * @param preivewsizes
	 * @param videosizes
	 * @return Size
	 */
	public static Size getMaxOptimalSize(List<android.hardware.Camera.Size> preivewsizes,
			List<android.hardware.Camera.Size> videosizes) {
		// When both lists are non-null, prefers the largest video size if the preview list has
		// exactly the same width and height; otherwise returns the largest preview size.
		boolean bContain = false;
		Size picSize = null;
		if ((videosizes != null) && (preivewsizes != null)) {
			picSize = getMaxSize(videosizes);
			bContain = containsSize(preivewsizes, picSize.width, picSize.height);
			if (bContain) {
				return picSize;
			}
		}

		picSize = getMaxSize(preivewsizes);
		return picSize;
	}

	/**
	 * getMaxSize
	 * 
	 * @param sizes
	 * @return Size
	 */
	public static Size getMaxSize(List<android.hardware.Camera.Size> sizes) {
		// Same largest-area rule as getCameraPictureMaxSize, returning null for an empty list.
		Size picSize = null;
		if (sizes.size() <= 0) {
			return picSize;
		}

		picSize = sizes.get(0);
		int size = picSize.width * picSize.height;
		for (int i = 0; i < sizes.size(); i++) {
			Size tmpSize = sizes.get(i);
			int tmp = tmpSize.width * tmpSize.height;
			if (tmp > size) {
				size = tmp;
				picSize = tmpSize;
			}
		}
		return picSize;
	}

	/**
	 * containsSize
	 * 
	 * @param sizes
	 * @param w
	 * @param h
	 * @return boolean
	 */
	public static boolean containsSize(List<android.hardware.Camera.Size> sizes, int w, int h) {
		// Exact width and height match only; aspect ratio and area are not considered.
		if (sizes.size() <= 0) {
			return false;
		}
		boolean bFind = false;
		for (int i = 0; i < sizes.size(); i++) {
			Size tmpSize = sizes.get(i);
			if (tmpSize.width == w && tmpSize.height == h) {
				bFind = true;
				break;
			}
		}
		return bFind;
	}

	/**
	 * getCameraPreviewMatchSize
	 * 
	 * @param camera
	 * @param picSize
	 * @return Size
	 */
	public static Size getCameraPreviewMatchSize(Camera camera, Size picSize) {
		// Returns picSize itself if it is an exact supported preview size; otherwise returns the
		// preview size nearest in area, ignoring aspect ratio. For example, 1600x1200 (1,920,000)
		// against 1280x960 (diff 691,200) and 1920x1080 (diff 153,600) gives 1920x1080. A null
		// camera returns picSize unchanged.
		if (camera != null) {
			boolean bFind = false;
			List<Size> prevSizes = camera.getParameters().getSupportedPreviewSizes();
			for (int i = 0; i < prevSizes.size(); i++) {
				Size tmpSize = prevSizes.get(i);
				if (tmpSize.width == picSize.width && tmpSize.height == picSize.height) {
					bFind = true;
					break;
				}
			}
			if (!bFind) {
				int size = picSize.width * picSize.height;
				int diff = 0;
				for (int i = 0; i < prevSizes.size(); i++) {
					Size tmpSize = prevSizes.get(i);
					int tmpArea = tmpSize.width * tmpSize.height;
					int tmpdiff = Math.abs(size - tmpArea);
					// The first entry sets the best diff; a later one replaces it only when its
					// diff is smaller, so the first listed size at the minimum diff is returned.
					if (i == 0 || diff > tmpdiff) {
						diff = tmpdiff;
						picSize = tmpSize;
					}
				}
			}
			return picSize;
		} else {
			Log.e(TAG, "[getCameraPreviewMatchSize] camera is null");
			return picSize;
		}
	}

	/**
	 * getCameraPreviewMatchRate
	 * 
	 * @param camera
	 * @param iRate
	 * @return int
	 */
	public static int getCameraPreviewMatchRate(Camera camera, int iRate) {
		// Returns iRate if supported, else the nearest supported rate. For example, 25 against
		// [15, 24, 30] gives diffs 10, 1 and 5, so 24. On ties the strict comparison keeps the
		// earlier entry: 27 against [24, 30] gives 24.
		int retRate = iRate;
		if (camera != null) {
			boolean bFind = false;
			List<Integer> prevRate = camera.getParameters().getSupportedPreviewFrameRates();
			for (int i = 0; i < prevRate.size(); i++) {
				int tmpRate = prevRate.get(i);
				if (tmpRate == iRate) {
					retRate = iRate;
					bFind = true;
					break;
				}
			}
			if (!bFind) {
				int diff = 0;
				for (int i = 0; i < prevRate.size(); i++) {
					int tmpRate = prevRate.get(i);
					int tmpdiff = Math.abs(tmpRate - iRate);
					// A 0 diff is treated as unset; no rate here can give 0, as iRate was not found
					// above. An empty rate list returns iRate unchanged.
					if (diff > tmpdiff || diff == 0) {
						diff = tmpdiff;
						retRate = tmpRate;
					}
				}
			}
			return retRate;
		} else {
			Log.e(TAG, "[getCameraPreviewMatchSize] camera is null");
			return retRate;
		}
	}

	/**
	 * getCameraPictureMatchSize
	 * 
	 * @param camera
	 * @param width
	 * @param height
	 * @return Size
	 */
	public static Size getCameraPictureMatchSize(Camera camera, int width, int height) {
		// Same nearest-area rule as getCameraPreviewMatchSize but over picture sizes, starting
		// from a Size built from width and height. A null camera returns null rather than the
		// request.
		if (camera != null) {
			boolean bFind = false;
			Size picSize = camera.new Size(width, height);
			List<Size> pictSizes = camera.getParameters().getSupportedPictureSizes();
			for (int i = 0; i < pictSizes.size(); i++) {
				Size tmpSize = pictSizes.get(i);
				if (tmpSize.width == picSize.width && tmpSize.height == picSize.height) {
					bFind = true;
					break;
				}
			}
			if (!bFind) {
				int size = picSize.width * picSize.height;
				int diff = 0;
				for (int i = 0; i < pictSizes.size(); i++) {
					Size tmpSize = pictSizes.get(i);
					int tmpArea = tmpSize.width * tmpSize.height;
					int tmpdiff = Math.abs(size - tmpArea);
					if (i == 0 || diff > tmpdiff) {
						diff = tmpdiff;
						picSize = tmpSize;
					}
				}
			}
			return picSize;
		} else {
			Log.e(TAG, "[getCameraPreviewMatchSize] camera is null");
			return null;
		}
	}
	
	/**
	 * Compute optimal Camera.Size
	 * 
	 * @param view view
	 * @param sizes supported sizes
	 * @param targetRatio ratio
	 * @return Size
	 */
	public static Size getOptimalPreviewSize(android.view.View view, List<Size> sizes, double targetRatio) {
		if (sizes == null)
			return null;
		// Candidates must be within 0.05 of targetRatio and are then ranked by how close their
		// height is to targetHeight.
		final double ASPECT_TOLERANCE = 0.05;
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		// Try to find an size match aspect ratio and size
		int previewWidth = view.getWidth() - (view.getPaddingLeft() + view.getPaddingRight());
		int previewHeight = view.getHeight() - (view.getPaddingTop() + view.getPaddingBottom());

		// The smaller content dimension is used, so portrait and landscape views give the same
		// target. For example, 1080x1920 content gives 1080, and with a 16/9 ratio 1920x1080
		// (height diff 0) beats 1280x720 (diff 360).
		int targetHeight = Math.min(previewHeight, previewWidth);

		for (Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			Log.v(TAG, "No preview size match the aspect ratio");
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}
	
	/**
	 * Compute optimal Camera.Size
	 * 
	 * @param sizes supported sizes
	 * @param w width
	 * @param h height
	 * @return Size
	 */
	public static Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
		if (sizes == null)
			return null;
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		
        // If h is 0 the ratio is infinite or NaN, so no ratio diff is below minDiff and only an
        // exact size match can be returned.
        double targetRatio = (double) w / h;

        // Try to find an exact size match
        for (Size size : sizes) {
            if (size.width == w && size.height == h) {
                return size;
            }
        }
        
        // Otherwise pick the closest aspect ratio
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            double diff = Math.abs(ratio - targetRatio);
            if (diff < minDiff) {
            	optimalSize = size;
                minDiff = diff;
            }
        }
        
        return optimalSize;
	}
	
    
    /**
     * Maps Surface rotation constants to degrees; any other value gives 0.
     */
    private static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
        }
        return 0;
    }
	
	public static void setCameraDisplayOrientation(Activity activity,
	         int cameraId, android.hardware.Camera camera) {
	     // Queried fresh rather than from mInfo, so this works without the singleton.
	     android.hardware.Camera.CameraInfo info =
	             new android.hardware.Camera.CameraInfo();
	     android.hardware.Camera.getCameraInfo(cameraId, info);
	     int degrees = getDisplayRotation(activity);
	     int result;
	     // Examples: front camera with orientation 270 and display at 90 gives (270+90)%360=0,
	     // then mirrored to 0. Back camera with orientation 90 and display at 270 gives
	     // (90-270+360)%360=180.
	     if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	         result = (info.orientation + degrees) % 360;
	         result = (360 - result) % 360;  // compensate the mirror
	     } else {  // back-facing
	         result = (info.orientation - degrees + 360) % 360;
	     }
	     if (DEBUG) Log.i(TAG, "[setCameraDisplayOrientation] info.orientation" 
    		 + info.orientation  + ",info.facing:" + info.facing + ",degrees:" + degrees + ",result:" + result);
	     camera.setDisplayOrientation(result);
	}

}
