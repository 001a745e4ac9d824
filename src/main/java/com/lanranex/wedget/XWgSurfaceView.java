/*
 * Hosts the camera preview and its overlay views in one relative layout and passes settings
 * through to them. The four-argument constructor builds the preview. With OpenGL, a GL layer is
 * placed in an XWgPreviewFrameLayout and the camera layer is kept as a 1x1 child. Without it, the
 * camera layer itself sits in the frame layout. init() then adds the guide line, zoom, balance and
 * focus views over it. Mode, size and overlay calls go to the matching child, and most end with
 * requestLayoutAll; release hands clean-up to the overlays and removes all children.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import effect.CamLayer;
import effect.EffectType;
import effect.XGLLayer;

/**
 * XSurfaceView主要用来绘制预览界面,
 * <p/>
 * 1. 预览界面显示格式
 * 2. 参考线显示
 * 3. 缩放变焦视图
 * 4. 水平仪视图
 * 5. 聚焦视图
 * 
 * @note XSurfaceView 包含
 *      XPreviewFrameLayout， 显示预览界面并且设置其大小
 *      XWGGuideLineView， 显示预览界面参考线
 *      XScaleZoomView， 缩放变焦视图
 *      XWgBalanceView， 水平仪视图
 *      XWgFocusView， 聚焦视图
 */
public class XWgSurfaceView extends RelativeLayout {
	private static final String TAG = "ZC_JAVA_XWgSurfaceView";
	private static final boolean DEBUG = true;

	private Context mContext;

	private XWgPreviewFrameLayout mPreviewFrameLayout;	// 调整预览的view
	private XWgGuideLineView mWGGuideLineView = null;	// 绘制辅助线的view
	private XWgScaleZoomView mXWgScaleZoomView = null;	// 绘制变焦的view

	private XWgBalanceView mXWgBalanceView = null;		// 绘制水平仪界面
	private XWgFocusView mXWgFocusView = null;			// 绘制聚焦进度

	/**
	 * The GL layer in OpenGL mode, otherwise the camera layer; null when built through the other
	 * constructors.
	 */
	private View mSurfaceView = null; 	// 预览界面
	private XGLLayer mGLLayer = null;			// openGl显示
	private CamLayer mCamLayer = null; 	// 默认显示预览layer

	private boolean mIsShowGuileLine = false;

	public XWgSurfaceView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public XWgSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public XWgSurfaceView(Context context, AttributeSet attrs, 	int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	/**
	 * @param isUseOpenGl 是否使用OpenGl
	 */
	public XWgSurfaceView(Context context, int w, int h,  boolean isUseOpenGl) {
		super(context);
		mContext = context;
		init(w, h, isUseOpenGl);
	}
	
	public void init(int w, int h, boolean isUseOpenGl) {
		// 预览视图布局
		mPreviewFrameLayout = new XWgPreviewFrameLayout(mContext);

		mCamLayer = new CamLayer(mContext);
		if (isUseOpenGl) {	// 使用OpenGl
			// The GL layer becomes the preview child that gets sized; the camera layer is still
			// added, but directly to this layout at 1x1 pixels, outside the frame layout's sizing.
			mGLLayer = new XGLLayer(mContext, w, h);
			mPreviewFrameLayout.setSurfaceView(mGLLayer);
			mPreviewFrameLayout.addView(mGLLayer);
			
			ViewGroup.LayoutParams CamLayer_params = new ViewGroup.LayoutParams(1, 1);
			addView(mCamLayer, CamLayer_params);
			
			mSurfaceView = mGLLayer;
		} else { // 没有使用OpenGl
			// Without OpenGL, the camera layer itself is the child that the frame layout sizes and
			// centres.
			mPreviewFrameLayout.setSurfaceView(mCamLayer);
			ViewGroup.LayoutParams CamLayer_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			mPreviewFrameLayout.addView(mCamLayer);
			
			mSurfaceView = mCamLayer;
		}

		// Added before init() adds the overlays, so the preview is drawn beneath them.
		addView(mPreviewFrameLayout);

		// The overlay views are created after the preview. The other constructors call only init(),
		// so they have no preview frame layout, and the preview mode and size calls then do nothing.
		init();
	}

	/**
	 * 初始化窗口
	 */
	public void init() {
		// 辅助线视图
		mWGGuideLineView = new XWgGuideLineView(mContext);
		addView(mWGGuideLineView);

		// 缩放变焦视图
		mXWgScaleZoomView = new XWgScaleZoomView(mContext);
		addView(mXWgScaleZoomView);

		// 水平仪
		mXWgBalanceView = new XWgBalanceView(mContext);
		addView(mXWgBalanceView);
		
		// 聚焦
		mXWgFocusView = new XWgFocusView(mContext);
		addView(mXWgFocusView);
	}

	/**
	 * 返回显示预览view
	 */
	public View getSurfaceView() {
		return mSurfaceView;
	}

	public XGLLayer getGLLayer() {
		return mGLLayer;
	}

	public CamLayer getCamLayer() {
		return mCamLayer;
	}
	
	/**
	 * 改变参考线
	 */
	public void changeGliderLine(boolean isShow) {
		if (mWGGuideLineView != null) {
			mIsShowGuileLine = isShow;
			showGliderLine(isShow);
		}
	}

	public boolean isShowGliderLine() {
		return mIsShowGuileLine;
	}

	/**
	 * 按当前预览界面更新参考线显示
	 */
	private void showGliderLine(boolean isShow) {
		if (mWGGuideLineView != null) {
			// Passes the current preview each time, so the guide lines follow whichever view
			// getSurfaceView returns.
			mWGGuideLineView.setSurfaceView(mSurfaceView);
			mWGGuideLineView.changeGuildeLines(isShow);
		}
		requestLayoutAll();
	}

	public void changeZoom(int max, int value) {
		if (mXWgScaleZoomView != null) {
			// The zoom view copies the preview's width and height at this moment; before the
			// preview is laid out they are 0, and its zoom step is built from them.
			mXWgScaleZoomView.setSurfaceView(mSurfaceView);
			mXWgScaleZoomView.setMaxZoom(max);
			mXWgScaleZoomView.setZoom(value);
		}
	}

	public void setCurrentZoom(int value) {
		if (mXWgScaleZoomView != null) {
			mXWgScaleZoomView.setZoom(value);
		}
	}

	public XWgScaleZoomView getXWgScaleZoomView() {
		return mXWgScaleZoomView;
	}

	public void enableBalanceView(boolean enable) {
		if (mXWgBalanceView != null) {
			if (enable) {
				// Enabling gives the balance view the preview and switches the guide lines to
				// balance mode; disabling clears the preview and sets MODE_NONE.
				mXWgBalanceView.setSurfaceView(mSurfaceView);
				mXWgBalanceView.start();
				mWGGuideLineView.setMode(XWgGuideLineView.MODE_BALANCE);
			} else {
				mXWgBalanceView.setSurfaceView(null);
				mXWgBalanceView.stop();
				mWGGuideLineView.setMode(XWgGuideLineView.MODE_NONE);
			}
		}

		requestLayoutAll();
	}

	public boolean isEnableBalanView() {
		return mXWgBalanceView.isEnableBalance();
	}

	public void setXSurfaceSizeChange(XWgPreviewFrameLayout.onSizeChangedListener listener) {
		if (mPreviewFrameLayout != null) {
			mPreviewFrameLayout.setOnSizeChangedListener(listener);
		}
	}
	
	public void setSurfaceViewMode(EffectType.PreviewMode previewMode) {
		if (mPreviewFrameLayout != null) {
			mPreviewFrameLayout.setPreivewMode(previewMode);
		}
		requestLayoutAll();
	}
	
	public EffectType.PreviewMode getSurfaceViewMode() {
		return mPreviewFrameLayout != null ? mPreviewFrameLayout.getPreviewMode() : null;
	}

	public void setSurfaceViewSize(int width, int height) {
		if (DEBUG) {
			android.util.Log.i(TAG, "[setSurfaceViewSize] width:" + width + ",height:" + height);
		}

		// Multiplying by 1.0 forces a double division, so 480x640 gives 0.75 rather than 0. A zero
		// width gives 0, which setAspectRation rejects with an exception.
		double ration = width * 1.0 / height;
		if (mPreviewFrameLayout != null) {
			mPreviewFrameLayout.setAspectRation(ration);
		}
		requestLayoutAll();
	}

	/**
	 * Each child is asked for a new layout on its own; null children are skipped, so this works
	 * after either constructor path.
	 */
	private void requestLayoutAll() {
		if (mPreviewFrameLayout != null) {
			mPreviewFrameLayout.requestLayout();
		}

		if (mWGGuideLineView != null) {
			mWGGuideLineView.requestLayout();
		}

		if (mXWgScaleZoomView != null) {
			mXWgScaleZoomView.requestLayout();
		}

		if (mXWgBalanceView != null) {
			mXWgBalanceView.requestLayout();
		}
	}

	public XWgFocusView getXWgFocusView() {
		return mXWgFocusView;
	}

	/**
	 * The overlays release their own resources before removeAllViews detaches every child, the
	 * preview included.
	 */
	public void release() {
		if (mXWgBalanceView != null) {
			mXWgBalanceView.release();
		}

		if (mXWgFocusView != null) {
			mXWgFocusView.release();
		}

		if (mXWgScaleZoomView != null) {
			mXWgScaleZoomView.release();
		}
		removeAllViews();
	}
}
