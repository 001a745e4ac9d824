/*
 * Draws a focus box at the touch point that shrinks step by step and then hides, turning red when
 * focus fails. A caller gets the FocusListener from getListener. It calls onFocusStart with the
 * touch event, then onFocusSuccess or onFocusFailed. onFocusStart clears any running shrink and
 * pending hide, builds the box and posts mRunnable. mRunnable shrinks the box every 3 ms until it
 * is 80 px wide or less, then schedules the hide for 400 ms later. hideShrink schedules the hide
 * itself only when shrinking has already ended. The listener, the runnable and the handler share
 * mRect and isShrinking.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/*
 * 聚焦动画控件
 * 
 */
public class XWgFocusView extends View {
	private static final String TAG = "ZC_JAVA_XWgFocusView";
	private static final boolean DEBUG = true;

	private static final int RECT_HALF_WIDTH = 80; // 框 一半长度px
	private static final int RECT_WIDTH_MIN = RECT_HALF_WIDTH; // 框 最小长度px
	private static final int RECT_SHRINK_STEP = 2; // 缩小步长px
	private static final int DELAY_IN_MILLI = 3; // 缩放间隔
	private static final int HIDE_DELAY_IN_MILLI = 400; // 隐藏延时

	/**
	 * Message code that mHandler handles by calling hide.
	 */
	private static final int HIDE_VIEW = 1; // 隐藏该页

	private Paint mLinePaint = null; // 画笔(框线)
	private Rect mRect; // 聚焦框位置大小

	private boolean isShowRect = true; // 是否显示框
	/**
	 * true from onFocusStart until mRunnable stops shrinking. hideShrink checks it so the hide is
	 * not scheduled twice.
	 */
	private boolean isShrinking = false; // 是否正在缩放
	private Handler mHandler; // 聚焦框动画的任务队列
	private Runnable mRunnable; // 任务

	private FocusListener mFocusListener; // 聚焦监听器

	/**
	 * 构造函数
	 */
	public XWgFocusView(Context context) {
		super(context);
		init();
	}

	public XWgFocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public XWgFocusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/***
	 * 初始化界面
	 */
	public void init() {
		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setColor(Color.GREEN); // 绿色
		mLinePaint.setStrokeWidth(2.0f);
		mLinePaint.setStyle(Paint.Style.STROKE);

		mFocusListener = new MyFocusListener();

		// A Handler built with no Looper argument uses the Looper of the thread that runs init.
		// That thread also runs the shrink steps and the hide.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HIDE_VIEW:
					// 隐藏停顿控件
					hide();
					break;
				default:
					break;
				}
			}
		};

		mRunnable = new Runnable() {
			@Override
			public void run() {
				doShrink();
				// Shrinking goes on while the width is above 80. Each doShrink takes 4 px off the
				// width, so a 160 px box reaches 80 in 20 steps. The 1 px inset in onDraw can make
				// it fewer.
				if (mRect != null && mRect.width() > RECT_WIDTH_MIN) {
					mHandler.postDelayed(mRunnable, DELAY_IN_MILLI);
				} else {
					isShrinking = false;
					// The hide is scheduled from here because onFocusSuccess or onFocusFailed may
					// have arrived while the box was still shrinking.
					mHandler.sendEmptyMessageDelayed(HIDE_VIEW,
							HIDE_DELAY_IN_MILLI);
				}
			}
		};
	}

	/**
	 * 获取聚焦停顿动画监听器
	 */
	public FocusListener getListener() {
		return mFocusListener;
	}

	/**
	 * 显示停顿动画组件
	 */
	private void show() {
		isShowRect = true;
		setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏停顿动画组件
	 */
	public void hide() {
		setVisibility(View.GONE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mRect != null) {
			int offset = 1;
			// This changes mRect itself, so each draw also takes 2 px off the width and height on
			// top of doShrink's steps.
			mRect.inset(offset, offset);
			canvas.drawRect(mRect, mLinePaint);
		}
		super.onDraw(canvas);
	}

	/**
	 * 缩小聚焦框
	 */
	public void doShrink() {
		if (mRect != null) {
			mRect.left = mRect.left + RECT_SHRINK_STEP;
			mRect.top = mRect.top + RECT_SHRINK_STEP;
			mRect.right = mRect.right - RECT_SHRINK_STEP;
			mRect.bottom = mRect.bottom - RECT_SHRINK_STEP;

			invalidate();
		}
	}

	/**
	 * 聚焦停顿监听内部类
	 * 
	 */
	private class MyFocusListener implements FocusListener {
		@Override
		public void onFocusStart(MotionEvent event) {
			if (DEBUG) {
				Log.i(TAG, "[onFocusStart]");
			}

			int centerX = (int) event.getX();
			int centerY = (int) event.getY();
			// The box is 160 px wide and 160 px tall, centred on the touch point.
			mRect = new Rect(centerX - RECT_HALF_WIDTH, centerY
					- RECT_HALF_WIDTH, centerX
					+ RECT_HALF_WIDTH, centerY + RECT_HALF_WIDTH);

			// Cancelling the shrink and the pending hide lets a new touch restart the animation
			// instead of being hidden by the previous one.
			mHandler.removeCallbacks(mRunnable);
			mHandler.removeMessages(HIDE_VIEW);
			isShrinking = true;

			show();
			// Sets the colour back to green in case the last attempt turned the box red.
			mLinePaint.setColor(Color.GREEN); // 绿色
			mHandler.post(mRunnable);
		}

		@Override
		public void onFocusSuccess() {
			if (DEBUG) {
				Log.i(TAG, "[onFocusSuccess]");
			}

			mLinePaint.setColor(Color.GREEN); // 绿色
			hideShrink();
		}

		@Override
		public void onFocusFailed() {
			if (DEBUG) {
				Log.i(TAG, "[onFocusFailed]");
			}

			mLinePaint.setColor(Color.RED); // 红色
			// Redraws at once so the red colour shows even when the box has already stopped
			// shrinking.
			invalidate();
			hideShrink();
		}
	}

	/**
	 * 隐藏停顿组件
	 */
	public void hideShrink() {
		isShowRect = false;

		// If the box is still shrinking, the runnable schedules the hide when it finishes.
		if (!isShrinking) {
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW, HIDE_DELAY_IN_MILLI);
		}
	}

	/**
	 * 焦点监听器
	 * 
	 */
	public interface FocusListener {
		/**
		 * 焦点开始调整
		 * 
		 * @param event 触摸事件
		 */
		public void onFocusStart(MotionEvent event);

		/**
		 * 焦点调整成功
		 */
		public void onFocusSuccess();

		/**
		 * 焦点调整失败
		 */
		public void onFocusFailed();
	}

	/**
	 * 释放
	 */
	public void release() {
		isShrinking = false;
		// Removes queued shrink steps and hides. The view's visibility is left as it is.
		mHandler.removeCallbacks(mRunnable);
		mHandler.removeMessages(HIDE_VIEW);
	}
}
