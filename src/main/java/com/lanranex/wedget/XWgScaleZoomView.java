/*
 * Turns a pinch gesture into an integer zoom level from 0 to a maximum and reports it to a
 * listener. A ScaleGestureDetector built in init drives the inner listener. onScaleBegin fixes the
 * start level and the span worth one zoom step. onScale maps the span change since then to a
 * clamped level and stores it, and onScaleEnd reports the last level. The preview's size is copied
 * once in setSurfaceView and sets the step size; the view itself draws nothing extra and starts
 * invisible.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 手势变焦类
 */
public class XWgScaleZoomView extends View {
	private static final String TAG = "ZC_JAVA_XWgScaleZoomView";
	private static final boolean DEBUG = true;
	private static final boolean DRAW_ZOOM = false;

	private static final float MIN_RADIUS_RATIO = 5.0f;
	private static final int DELAY_HIDE_ZOOM_VIEW = 500;    // 隐藏延时
	private static final int HIDE_ZOOM_VIEW = 1;    // 隐藏信息

	public interface OnZoomScaleGestureListener {
		public void onScaleBegin();

		public void onScael(int zoom);

		public void onScaleEnd(int zoom);
	}

	private View mSurfaceView;//预览界面
	private Paint mLinePaint;//画笔
	private int mCurrentZoomValue = 2;//当前值
	private int mMaxZoomValue = 3;//最大范围值
	private float mScaleStep;//变化步长(短边*0.8/最大范围值)
	private float mScaleDiffValue;//差值
	/**
	 * Level captured at gesture start; every onScale offsets from this, not from the previous
	 * level.
	 */
	private int mStartScaleValue;
	/**
	 * Copied from the preview in setSurfaceView and not updated afterwards.
	 */
	private int mHeight;
	private int mWidth;
	private ScaleGestureDetector mScaleGestureDetector;
	private boolean mEnableScaleGesture = false;

	private OnZoomScaleGestureListener mOnZoomScaleGestureListener;

	private Context mContext;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HIDE_ZOOM_VIEW:
					hideZoom();
					break;
			}
		}
	};

	public XWgScaleZoomView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public XWgScaleZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public XWgScaleZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public void init() {
		// Within this class only hideZoom changes visibility, and showZoom is empty, so the view
		// stays invisible.
		hideZoom();

		// 绘制
		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setARGB(255, 255, 255, 255);
		mLinePaint.setStrokeWidth(2.0f);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setTextSize(20);
		// Zoom callbacks only fire for events passed to this detector's onTouchEvent;
		// getZoomScaleGestureDetector returns it for that.
		mScaleGestureDetector = new ScaleGestureDetector(mContext, new ZoomScaleGestureListener());
	}

	class ZoomScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Because onScale returns false, the detector keeps the previous span from the gesture
			// start, so this is the total span change since onScaleBegin.
			float dis = detector.getCurrentSpan() - detector.getPreviousSpan();
			if (DEBUG) {
				android.util.Log.i(TAG, "[onScale] dis:" + dis);
			}

			mScaleDiffValue = dis;
			// Example: a 1080x1920 preview with max 3 gives a step of 1080*0.8/3 = 288. A change
			// of +600 truncates to 2, so from a start of 2 the zoom is 4 and is clamped to 3. A
			// change of -200 truncates to 0 and leaves the level unchanged.
			int czoom = (int) (dis / mScaleStep);
			int zoom = mStartScaleValue + czoom;

			if (DEBUG) {
				android.util.Log
						.i(TAG, "[onScale] zoom " + zoom + ",czoom:" + czoom + ",getScaleFactor:" + detector.getScaleFactor() + ",dis:" + dis + ",mScaleStep:" + mScaleStep);
			}

			if (zoom < 0) {
				zoom = 0;
			} else if (zoom > mMaxZoomValue) {
				zoom = mMaxZoomValue;
			}

			setZoom(zoom);

			showZoom();

			if (mOnZoomScaleGestureListener != null) {
				mOnZoomScaleGestureListener.onScael(zoom);
			}
			
			if (DEBUG) {
				android.util.Log.i(TAG, "," +
								"getFocusX:" + detector.getFocusX() +
								",getFocusY:" + detector.getFocusY() +
								",getCurrentSpan:" + detector.getCurrentSpan() +
								",getPreviousSpan:" + detector.getPreviousSpan()
				);
			}
			// Returning false keeps the detector measuring against the starting span, which the
			// start-relative step count above relies on.
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (DEBUG) {
				android.util.Log.i(TAG, "[onScaleBegin]");
			}
			// Returning false makes the detector skip onScale and onScaleEnd for the whole
			// gesture, so a disabled view never changes zoom.
			if (!mEnableScaleGesture) {
				return false;
			}

			// 设置基本值
			mScaleDiffValue = 0;

			float r = mWidth;
			if (mWidth > mHeight) {
				r = mHeight;
			}
			r = r * 0.8f;
			mScaleStep = r / mMaxZoomValue;
			mStartScaleValue = mCurrentZoomValue;
			if (mOnZoomScaleGestureListener != null) {
				mOnZoomScaleGestureListener.onScaleBegin();
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (DEBUG) {
				android.util.Log.i(TAG, "[onScaleEnd]");
			}

			if (mOnZoomScaleGestureListener != null) {
				mOnZoomScaleGestureListener.onScaleEnd(mCurrentZoomValue);
			}
		}
	}


	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	// 变焦标示不绘制
	private void showZoom() {
	}

	private void delayedHidieZoom() {
		// Clearing pending hide messages first leaves at most one queued, so the delay restarts
		// from the latest call.
		mHandler.removeMessages(HIDE_ZOOM_VIEW);
		mHandler.sendEmptyMessageDelayed(HIDE_ZOOM_VIEW, DELAY_HIDE_ZOOM_VIEW);
	}

	private void hideZoom() {
		setVisibility(View.INVISIBLE);
	}

	public void setSurfaceView(View surfaceView) {
		mSurfaceView = surfaceView;
		if (mSurfaceView != null) {
			mWidth = mSurfaceView.getWidth();
			mHeight = mSurfaceView.getHeight();
		}
	}

	/**
	 * Divides the shorter side at the next gesture start and caps the level in onScale.
	 */
	public void setMaxZoom(int maxZoom) {
		mMaxZoomValue = maxZoom;
	}

	/**
	 * Not clamped here; onScale clamps only the values it computes.
	 */
	public void setZoom(int zoom) {
		mCurrentZoomValue = zoom;
	}
	
	public void setEnableScaleGesture(boolean enable) {
		mEnableScaleGesture = enable;
	}

	public ScaleGestureDetector getZoomScaleGestureDetector() {
		return mScaleGestureDetector;
	}

	public void cleanScaleZoom() {
		mScaleDiffValue = 0;
	}

	public boolean isScaleZoom() {
		if (DEBUG) {
			android.util.Log.i(TAG, "[isScaleZoom] mScaleDiffValue:" + mScaleDiffValue);
		}
		// True once a gesture changed the span; cleanScaleZoom and each onScaleBegin reset it to
		// zero.
		return !(mScaleDiffValue == 0);
	}

	public void setOnZoomScaleGestureListener(OnZoomScaleGestureListener listener) {
		mOnZoomScaleGestureListener = listener;
	}

	public void release() {
	}
}
