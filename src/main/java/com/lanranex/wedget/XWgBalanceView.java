/*
 * Draws a level indicator on top of a separate surface view. It has a fixed ring of four outward
 * pointers and a circle bitmap, with a horizontal bar and four small arrows, that rotates with
 * device tilt. start registers an accelerometer listener. The listener turns the x and y gravity
 * values into an angle in degrees and invalidates the view. onDraw reads the surface view's size
 * and builds both bitmaps the first time, keeping them for later draws. It then draws the pointer
 * bitmap without rotation and the circle bitmap rotated about the circle centre. getBitmapCircle
 * must run first in each draw, because it stores the centre and radius that getBitmapPoint uses.
 * requestLayout sets mRedraw so both bitmaps are rebuilt, and getBitmapPoint clears the flag
 * afterwards.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class XWgBalanceView extends View {
	private static final String TAG = "ZC_JAVA_XWgBalanceView";
	private static final boolean DEBUG = false;
	private static final float TRIANGLE_BOTTOM = 30f; // 指示三角形的底
	private static final float TRIANGLE_HEIGHT = 40f; // 指示三角形的高
	private static final float TRIANGLE_DIFF = 10f; // 三角形底和高的外部距离差
	private static final float TRIANGLE_SPACE = 5f; // 三角形与圆间距

	private static final float MIN_CIRCLE_RADIUS = 5f; // 圆心半径
	/**
	 * The circle radius is the longer side of the surface view divided by this value, then halved.
	 * For a 1080x1920 view: 1920 / 3 = 640, then 640 / 2 = 320 px.
	 */
	private static final float MIN_RATIO = 3f; // 比例：最小BalanceView最大值与画布宽、高比例
	/**
	 * Accelerometer readings are in m/s². The angle is recomputed only when x or y changes by at
	 * least this amount, so small sensor noise does not cause a redraw.
	 */
	private static final float MIN_CHANGE = 0.15f; // 最小换刷新变, 防止抖动

	private boolean mSkipDrawFilter = Build.MODEL.equals("GT-I9500"); // 该机型不设置绘制过滤
	private Context mContext;

	private View mSurfaceView; // 画布View
	private boolean mEnable; // 可否用Balance功能

	private int mWidth; // 画布宽
	private int mHeight; // 画布高

	/**
	 * Set by requestLayout and cleared only at the end of getBitmapPoint, so both cached bitmaps
	 * are rebuilt in the same draw.
	 */
	private boolean mRedraw = false; // 是否需要重绘
	/**
	 * Angle in degrees from 0 to 360, written by the sensor listener. onDraw casts it to int
	 * before rotating.
	 */
	private double mAngle;
	private float mCurrentX = 0.0f; // 当前
	private float mCurrentY = 0.0f;

	private Paint mLinePaint; // 画笔
	private Matrix mMatrixCircle = new Matrix(); // 圆图像变形
	private Matrix mMatrixPoint = new Matrix(); // 外部图像变形
	private Bitmap mBitmapCircle = null; // 圆图
	private Bitmap mBitmapPoint = null; // 外部指示
	/**
	 * Written by getBitmapCircle. The centre includes the surface view's left and top offset, so
	 * the ring and the circle line up within this view's bitmaps.
	 */
	private float mCircleCenterX = 0.0f; // 圆心
	private float mCircleCenterY = 0.0f; // 圆心
	private float mCircleRadius = 0.0f; // 圆半径

	private SensorManager mSensorManager;
	private Sensor mAccelerometerSensor;
	private XSensorEventlistener mXSensorEventlistener;

	public XWgBalanceView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public XWgBalanceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public XWgBalanceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public void init() {
		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF); // 白色
		mLinePaint.setStrokeWidth(2.5f);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setTextSize(20);

		mSensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometerSensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/**
	 * 获取中间圆形图片
	 */
	private Bitmap getBitmapCircle() {
		Log.i(TAG, "[getBitmapCircle] mRedraw:" + mRedraw);

		// If the surface size changes without requestLayout being called, the old bitmap is kept.
		// Nothing here clears mRedraw, so getBitmapPoint also rebuilds in the same draw.
		if (mBitmapCircle == null || mRedraw) {
			// 取最大值为宽，保证图片完全显示
			float width = mWidth;
			if (mWidth < mHeight) {
				width = mHeight;
			}

			int circleLeft = mSurfaceView.getLeft();
			int circleTop = mSurfaceView.getTop();

			float circleRadius = width / MIN_RATIO;
			float circleCenterX = mWidth / 2 + circleLeft;
			float circleCenterY = mHeight / 2 + circleTop;
			float autoRadius = circleRadius / 2;

			mCircleCenterX = circleCenterX;
			mCircleCenterY = circleCenterY;
			mCircleRadius = autoRadius;

			// The bitmap is a square whose side is the longer view dimension. ARGB_4444 uses 2
			// bytes per pixel.
			Bitmap bitmap = Bitmap
					.createBitmap((int) width, (int) width, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);

			// 画圆
			mLinePaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(circleCenterX, circleCenterY, autoRadius,
					mLinePaint);
			// 圆点
			mLinePaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(circleCenterX, circleCenterY, MIN_CIRCLE_RADIUS,
					mLinePaint);

			// 水平直线
			float startX = circleCenterX - autoRadius;
			float startY = circleCenterY;
			float stopX = circleCenterX + autoRadius;
			float stopY = circleCenterY;
			canvas.drawLine(startX, startY, stopX, stopY, mLinePaint);

			// 左右
			Path pathleft = new Path(); /** 构造路径 */
			// Each arrow on the circle has its tip 30 px outside the circle edge, and its base
			// lies on the edge, 20 px wide. These arrows are part of the bitmap that rotates.
			float leftStartX = startX - TRIANGLE_BOTTOM;
			float leftStartY = startY;
			pathleft.moveTo(leftStartX, leftStartY); // 起始点
			pathleft.lineTo(leftStartX + TRIANGLE_BOTTOM, leftStartY
					- TRIANGLE_DIFF); // 头部左上角
			pathleft.lineTo(leftStartX + TRIANGLE_BOTTOM, leftStartY
					+ TRIANGLE_DIFF); // 头部右下角
			pathleft.close(); /** 封闭 */
			canvas.drawPath(pathleft, mLinePaint); /** 绘图 */

			Path pathright = new Path(); /** 构造路径 */
			float rightStartX = stopX + TRIANGLE_BOTTOM;
			float rightStartY = stopY;
			pathright.moveTo(rightStartX, rightStartY); // 起始点
			pathright.lineTo(rightStartX - TRIANGLE_BOTTOM, rightStartY
					- TRIANGLE_DIFF); // 头部左上角
			pathright.lineTo(rightStartX - TRIANGLE_BOTTOM, rightStartY
					+ TRIANGLE_DIFF); // 头部右下角
			pathright.close(); /** 封闭 */
			canvas.drawPath(pathright, mLinePaint); /** 绘图 */

			// 上下
			Path pathtop = new Path(); /** 构造路径 */
			float topStartX = circleCenterX;
			float topStartY = circleCenterY - autoRadius - TRIANGLE_BOTTOM;
			pathtop.moveTo(topStartX, topStartY); // 起始点
			pathtop.lineTo(topStartX - TRIANGLE_DIFF, topStartY
					+ TRIANGLE_BOTTOM); // 头部左上角
			pathtop.lineTo(topStartX + TRIANGLE_DIFF, topStartY
					+ TRIANGLE_BOTTOM); // 头部右下角
			pathtop.close(); /** 封闭 */
			canvas.drawPath(pathtop, mLinePaint); /** 绘图 */

			Path pathbottom = new Path(); /** 构造路径 */
			float bottomStartX = circleCenterX;
			float bottomStartY = circleCenterY + autoRadius + TRIANGLE_BOTTOM;
			pathbottom.moveTo(bottomStartX, bottomStartY); // 起始点
			pathbottom.lineTo(bottomStartX - TRIANGLE_DIFF, bottomStartY
					- TRIANGLE_BOTTOM); // 头部左上角
			pathbottom.lineTo(bottomStartX + TRIANGLE_DIFF, bottomStartY
					- TRIANGLE_BOTTOM); // 头部右下角
			pathbottom.close(); /** 封闭 */
			canvas.drawPath(pathbottom, mLinePaint); /** 绘图 */

			mBitmapCircle = bitmap;
		}
		return mBitmapCircle;
	}

	/**
	 * 获取指示图片
	 */
	private Bitmap getBitmapPoint(float circleCenterX, float circleCenterY, float autoRadius) {
		Log.i(TAG, "[getBitmapPoint] mRedraw:" + mRedraw);
		if (mBitmapPoint == null || mRedraw) {
			// 取最大值为宽，保证图片完全显示
			float width = mWidth;
			if (mWidth < mHeight) {
				width = mHeight;
			}

			Bitmap bitmap = Bitmap
					.createBitmap((int) width, (int) width, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);

			// 起始X Y坐标
			float startX = 0f;
			float startY = 0f;

			// 左
			startX = circleCenterX - autoRadius - TRIANGLE_BOTTOM;
			startY = circleCenterY;
			Path pathleft = new Path(); /** 构造路径 */
			pathleft.moveTo(startX, startY); // 起始点
			pathleft.lineTo(startX - TRIANGLE_HEIGHT, startY
					- TRIANGLE_BOTTOM / 2); // 头部左上角
			pathleft.lineTo(startX - TRIANGLE_HEIGHT, startY
					+ TRIANGLE_BOTTOM / 2); // 头部右下角
			pathleft.lineTo(startX, startY);
			pathleft.close(); /** 封闭 */
			canvas.drawPath(pathleft, mLinePaint); /** 绘图 */

			// 上
			startX = circleCenterX;
			startY = circleCenterY - autoRadius - TRIANGLE_BOTTOM;
			Path pathtop = new Path(); /** 构造路径 */
			pathtop.moveTo(startX, startY); // 起始点
			pathtop.lineTo(startX + TRIANGLE_BOTTOM / 2, startY - TRIANGLE_HEIGHT); // 头部左上角
			pathtop.lineTo(startX - TRIANGLE_BOTTOM / 2, startY - TRIANGLE_HEIGHT); // 头部右下角
			pathtop.close(); /** 封闭 */
			canvas.drawPath(pathtop, mLinePaint); /** 绘图 */

			// 右
			startX = circleCenterX + autoRadius + TRIANGLE_BOTTOM;
			startY = circleCenterY;
			Path pathright = new Path(); /** 构造路径 */
			pathright.moveTo(startX, startY); // 起始点
			pathright.lineTo(startX + TRIANGLE_HEIGHT, startY
					+ TRIANGLE_BOTTOM / 2); // 头部左上角
			pathright.lineTo(startX + TRIANGLE_HEIGHT, startY
					- TRIANGLE_BOTTOM / 2); // 头部右下角
			pathright.close(); /** 封闭 */
			canvas.drawPath(pathright, mLinePaint); /** 绘图 */

			// 下
			startX = circleCenterX;
			startY = circleCenterY + autoRadius + TRIANGLE_BOTTOM;
			Path pathbottom = new Path(); /** 构造路径 */
			pathbottom.moveTo(startX, startY); // 起始点
			pathbottom.lineTo(startX - TRIANGLE_BOTTOM / 2, startY + TRIANGLE_HEIGHT); // 头部左上角
			pathbottom.lineTo(startX + TRIANGLE_BOTTOM / 2, startY + TRIANGLE_HEIGHT); // 头部右下角
			pathbottom.close(); /** 封闭 */
			canvas.drawPath(pathbottom, mLinePaint); /** 绘图 */

			mBitmapPoint = bitmap;
			// The flag is cleared here rather than in getBitmapCircle so that both bitmaps see it
			// during the same onDraw.
			mRedraw = false;
		}
		return mBitmapPoint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until setSurfaceView has given a non-null view.
		if (mSurfaceView != null) {
			// The size is read again on every draw. setSurfaceView may have stored 0 if the
			// surface view had not been laid out yet.
			mWidth = mSurfaceView.getWidth();
			mHeight = mSurfaceView.getHeight();

			Bitmap bitmapCircle = getBitmapCircle();
			Bitmap bitmapPoint = getBitmapPoint(mCircleCenterX, mCircleCenterY, mCircleRadius);

			// mMatrixPoint is never changed, so the ring is drawn at the bitmap's own origin.
			canvas.drawBitmap(bitmapPoint, mMatrixPoint, null); // 先画底部，不需旋转
			// setRotate replaces the previous rotation rather than adding to it, so each draw uses
			// only the latest angle.
			mMatrixCircle
					.setRotate((int) mAngle, mCircleCenterX, mCircleCenterY);
			// The draw filter is skipped on the model matched in mSkipDrawFilter.
			if (!mSkipDrawFilter) {
				canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
						Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			}
			canvas.drawBitmap(bitmapCircle, mMatrixCircle, null);
		}

		super.onDraw(canvas);
	}

	/**
	 * 为图形获取的画布View
	 * 
	 * @param view
	 */
	public void setSurfaceView(View view) {
		// The size stored here is replaced by onDraw, which reads it again from the view.
		mSurfaceView = view;

		if (mSurfaceView != null) {
			mWidth = mSurfaceView.getWidth();
			mHeight = mSurfaceView.getHeight();
		}
	}

	@Override
	public void requestLayout() {
		Log.i(TAG, "[requestLayout]");
		// Any layout request, including one made by the framework, marks both bitmaps for a
		// rebuild on the next draw.
		mRedraw = true;
		super.requestLayout();
	}

	private void showBalance() {
		Log.i(TAG, "[showGuildeLines]");
		setVisibility(View.VISIBLE);
		invalidate();
	}

	private void hideBalance() {
		Log.i(TAG, "[hideGuideLines]");
		setVisibility(View.INVISIBLE);
	}

	public void start() {
		// Calling start again while the listener is registered does nothing.
		if (mXSensorEventlistener == null) {
			mXSensorEventlistener = new XSensorEventlistener();
			mSensorManager.registerListener(mXSensorEventlistener,
					mAccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			showBalance();
			mEnable = true;
		}
	}

	public void stop() {
		if (mXSensorEventlistener != null) {
			mSensorManager.unregisterListener(mXSensorEventlistener);
			mXSensorEventlistener = null;
			hideBalance();
			mEnable = false;
		}
	}

	public boolean isEnableBalance() {
		return mEnable;
	}

	public void release() {
		// stop unregisters the listener first, so no sensor callback invalidates the view after
		// the bitmaps are recycled.
		stop();

		if (mBitmapCircle != null) {
			mBitmapCircle.recycle();
		}
		if (mBitmapPoint != null) {
			mBitmapPoint.recycle();
		}
	}

	/**
	 * 重力指示 传感器监听
	 * 
	 */
	private class XSensorEventlistener implements SensorEventListener {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float xGravity = event.values[0];
			float yGravity = event.values[1];
			float zGravity = event.values[2];

			// A new reading is taken when either the x or the y value has moved by 0.15 or more.
			if (!(Math.abs(mCurrentX - xGravity) < MIN_CHANGE)
					|| !(Math.abs(mCurrentY - yGravity) < MIN_CHANGE)) {
				mCurrentX = xGravity;
				mCurrentY = yGravity;

				// 顺时针计算弧度
				double radians = Math.atan2(mCurrentX, mCurrentY);
				radians += Math.PI;
				mAngle = (radians / Math.PI) * 180.0;

				invalidate();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	}
}
