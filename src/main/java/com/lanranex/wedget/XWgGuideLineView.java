/*
 * Draws a 3x3 grid over the bounds of a separate surface view, using the same left and top
 * coordinates as that view. Each of the two horizontal and two vertical lines is drawn as three
 * segments. The segments in the outer thirds are always drawn. The segments in the centre third
 * are always drawn in MODE_NONE. In MODE_BALANCE, only the centre horizontal segments are drawn
 * when the view is portrait or square, and only the centre vertical segments when it is landscape.
 * Calling setSurfaceView is required before anything is drawn. setMode and the show and hide calls
 * control what is drawn and when.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/*
 * 网格线显示控件
 * 
 */
public class XWgGuideLineView extends View {
	private static final String TAG = "ZC_WGGuideLineView";
	private static final boolean DEBUG = true; // 网格线调试开关

	public static final int MODE_NONE = 0; // 正常模式
	/**
	 * In this mode the centre cell keeps only the lines along its longer side.
	 */
	public static final int MODE_BALANCE = 2; // 平衡模式

	private static final int MIN_RATIO = 3;

	private Paint mLinePaint = null; // 画笔
	private View mSurfaceView = null; // 画布

	private int mMode = MODE_NONE; // 模式

	public XWgGuideLineView(Context context) {
		super(context);
		init();
	}

	public XWgGuideLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public XWgGuideLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);

		mLinePaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF); // 白色
		mLinePaint.setStrokeWidth(1f);
		mLinePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until setSurfaceView has been called with a non-null view.
		if (mSurfaceView != null) {
			int left = mSurfaceView.getLeft();
			int top = mSurfaceView.getTop();
			int width = mSurfaceView.getWidth();
			int height = mSurfaceView.getHeight();

			if (DEBUG) {
				Log.i(TAG, "[onDraw] left:" + left + ",top:" + top
						+ ",swidth:" + width + ",sheight:" + height);
			}

			// 横(高)
			int widthRatio = width / 3;
			int heightRatio = height / 3;

			int startX = left;
			int startY = top + heightRatio;
			int stopX = left + widthRatio;
			int stopY = startY;
			// The loop draws the left third and then the right third of the line at top + h/3,
			// then does the same at top + 2h/3. Even values of i move right by two thirds. Odd
			// values go back to the left edge and down one third.
			for (int i = 0; i < 4; i++) {
				canvas.drawLine(startX, startY, stopX, stopY, mLinePaint);
				if (i % 2 == 0) {
					startX = startX + widthRatio * 2;
					stopX = stopX + widthRatio * 2;
				} else {
					startX = left;
					stopX = left + widthRatio;
					startY = startY + heightRatio;
					stopY = startY;
				}
			}

			// 竖(宽)
			startX = left + widthRatio;
			startY = top;
			stopX = startX;
			stopY = startY + heightRatio;
			// Same pattern turned 90 degrees: the top and bottom thirds of the lines at left + w/3
			// and left + 2w/3.
			for (int i = 0; i < 4; i++) {
				canvas.drawLine(startX, startY, stopX, stopY, mLinePaint);
				if (i % 2 == 0) {
					startY = startY + heightRatio * 2;
					stopY = stopY + heightRatio * 2;
				} else {
					startX = startX + widthRatio;
					startY = top;
					stopX = startX;
					stopY = startY + heightRatio;
				}
			}
			
			// The centre third of both horizontal lines. In MODE_BALANCE it is drawn only when the
			// view is portrait or square.
			if (width <= height || mMode == MODE_NONE) {
				// 中间横线
				startX = left + widthRatio;
				startY = top + heightRatio;
				stopX = startX + widthRatio;
				stopY = startY;
				for (int i = 0; i < 2; i++) {
					canvas.drawLine(startX, startY, stopX, stopY, mLinePaint);
					startY = startY + heightRatio;
					stopY = startY;
				}
			}
			
			// The centre third of both vertical lines. In MODE_BALANCE it is drawn only when the
			// view is landscape.
			if (width > height || mMode == MODE_NONE) {
				// 中间竖线
				startX = left + widthRatio;
				startY = top + heightRatio;
				stopX = startX;
				stopY = startY + heightRatio;
				for (int i = 0; i < 2; i++) {
					canvas.drawLine(startX, startY, stopX, stopY, mLinePaint);
					startX = startX + widthRatio;
					stopX = startX;
				}
			}
		}

		super.onDraw(canvas);
	}

	/**
	 * 设置网格线显示方式
	 */
	public void changeGuildeLines(boolean showGuide) {
		if (showGuide) {
			showGuildeLines();
		} else {
			hideGuideLines();
		}
	}

	/**
	 * 显示网格线
	 */
	public void showGuildeLines() {
		Log.i(TAG, "[showGuildeLines]");
		setVisibility(View.VISIBLE);

		// Invalidating makes the grid redraw with the current surface size and mode.
		invalidate();
	}

	/**
	 * 隐藏网格线
	 */
	public void hideGuideLines() {
		Log.i(TAG, "[hideGuideLines]");
		setVisibility(View.INVISIBLE);
	}

	/**
	 * 为网格线获取的画布View
	 * 
	 * @param view
	 */
	public void setSurfaceView(View view) {
		mSurfaceView = view;
	}

	/**
	 * 获取网格线模式
	 */
	public int getMode() {
		return mMode;
	}

	/**
	 * 设置网格线为指定模式
	 * 
	 * @param mode
	 */
	public void setMode(int mode) {
		// This does not invalidate. The new mode is used from the next onDraw.
		mMode = mode;
	}
}
