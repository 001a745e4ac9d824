/*
 * Draws the playback marker over the editable waveform: a vertical line capped by two dots, placed
 * at the left edge of the drawn span plus an offset in pixels. startDraw and resumeDraw start a
 * Timer that, every 50 ms, turns the container's current play time into that offset and repaints.
 * When the offset reaches the cut view's edit end, the timer stops and the cut view stops the
 * player. setContainerView, setXWgWaveformcut and setWaveformContainer must all be called before
 * startDraw, since it reads from all three.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class XWgWaveformEditSlider extends View {
	private static final String TAG = "ZC_JAVA_"
			+ XWgWaveformEditSlider.class.getSimpleName();

	private static final boolean DEBUG_T = false;

	private Paint mPaintRuler;
	private int mStartRuler = 0;

	private XWgWaveformHScrollView mContainer;
	private static final float MIN_MOVE_DIR_TIMES = 0.5f;

	/**
	 * Marker offset in pixels from the left edge of the drawn span.
	 */
	private float mMoveDir;
	private int mDrawWidth;

	/**
	 * Pixels per time unit divided by 1000; multiplying it by a time and by 1000 gives the offset.
	 * It stays 1 until startDraw computes it.
	 */
	private float move_dir_millisecond = 1;
	private static final int DELAY_TIME_MOVE = 50;
	private static final int TEST_COUNT = 10;
	/**
	 * True while a timed run is active; the timer task clears it when the end position is reached.
	 */
	private boolean isMoveRun = false;

	private Timer mTimer = null;
	private TimerTask mTimerTask = null;

	private XWgWaveformEditcut mXWgWaveformcut;
	private XWgWaveformEditContainer mWaveformContainer;
	private boolean mIsAutoStart;
	
	/**
	 * Earliest time a run may show: the later of the edit start and the play time when the run
	 * began.
	 */
	private float mStartTime;
	public XWgWaveformEditSlider(Context context) {
		super(context);
		init();
	}

	public void init() {
		mPaintRuler = new Paint();
		mPaintRuler.setAntiAlias(true);// 抗锯齿
		mPaintRuler.setColor(Color.rgb(8, 141, 231));
		mPaintRuler.setStrokeWidth(2);
		// 设置背景色为透明
		setBackgroundColor(Color.argb(0, 0, 0, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A startDraw made before layout is deferred to here and retried on each draw until the
		// view has a width.
		if (mIsAutoStart) {
			startDraw();
		}
		drawRuler(canvas);
	}

	public void setContainerView(XWgWaveformHScrollView container) {
		mContainer = container;
	}

	public void setXWgWaveformcut(XWgWaveformEditcut waveformCut) {
		mXWgWaveformcut = waveformCut;
	}

	public void setWaveformContainer(XWgWaveformEditContainer container) {
		mWaveformContainer = container;
	}

	private Bitmap mBitmap;
	private boolean mIsCreateBitmap;

	private void drawRuler(Canvas surfaceCanvas) {
		if (mContainer == null) {
			Log.e(TAG, "mContainer is null");
			return;
		}

		// x_end is the left margin that centres the drawn span in the container; the marker's x is
		// that margin plus the offset, capped at the span's right end.
		int drawWidth = XWgWaveformEditcut
				.calculateMaxWidth(mContainer);
		int x_end = (mContainer.getWidth() - drawWidth) / 2;
		int x_start = (int) (x_end + mMoveDir);
		if (x_start > drawWidth + x_end) {
			x_start = drawWidth + x_end;
		}
		if (!mIsCreateBitmap) {
			// The marker is 10 px wide and the view height minus 80 px tall, drawn from y 40; the
			// view must be taller than 80 px, because createBitmap rejects a non-positive size.
			int y_end = getHeight() -100 + 20;
			Bitmap bitmap = Bitmap.createBitmap(10, y_end, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawCircle(5, 5, 5, mPaintRuler);
			canvas.drawCircle(5, y_end - 5, 5, mPaintRuler);
			canvas.drawLine(5, 5, 5, y_end - 5, mPaintRuler);
			if (null != mBitmap) {
				mBitmap.recycle();
				mBitmap = null;
			}
			mBitmap = bitmap;
		}
		surfaceCanvas.drawBitmap(mBitmap, x_start, 40, null);

		mBitmap.recycle();
	}

	public void setDisplayView(int visible) {
		setVisibility(visible);
	}

	public void startDraw() {
		Log.i(TAG, "[startDraw]");
		Log.i(TAG,
				"[startDraw] mContainer.getWidth()：" + mContainer.getWidth()
						+ ",getWidth():" + getWidth());
		// Width 0 means the view is not laid out yet; mIsAutoStart makes onDraw run startDraw
		// again.
		if (getWidth() <= 0) {
			mIsAutoStart = true;
			return;
		}
		mIsAutoStart = false;
		double totalTime = mContainer.getTotalTime();
		mDrawWidth = XWgWaveformEditcut
				.calculateMaxWidth(mContainer) - 10;
		// Example: a 1000 px span gives mDrawWidth 990; with totalTime 99 this is 990 / 99 / 1000
		// = 0.01, so time 33 maps to 0.01 * 33 * 1000 = 330 px.
		move_dir_millisecond = (float) (mDrawWidth / totalTime / 1000);
		
		float editStartTime = (float)mXWgWaveformcut.getEditStartTime();
		float currentTime =(float)mWaveformContainer.getTime();
		// When play time is before the edit start, the player is moved to the start first so the
		// run begins inside the edit range.
		if (editStartTime > currentTime) {
			mWaveformContainer.seekToPlayer(editStartTime);
			mStartTime = editStartTime;
		}else {
			mStartTime = currentTime;
		}
		
		Log.i(TAG, "mDrawWidth:" + mDrawWidth + ",totalTime:" + totalTime
				+ ",move_dir_millisecond:" + move_dir_millisecond);
		isMoveRun = true;
		setVisibility(View.VISIBLE);
		// A cancelled Timer or TimerTask cannot be scheduled again, so the old pair is cancelled
		// and a new one is built each time, which leaves only one run active.
		cancelTimer();
		createTask();
		mTimer = new Timer();
		mTimer.schedule(mTimerTask, 0, DELAY_TIME_MOVE);

	}

	public void pauseDraw() {
		Log.i(TAG, "[pauseDraw]");
		isMoveRun = false;
		cancelTimer();
	}

	public void stopDraw() {
		Log.i(TAG, "[stopDraw]");
		mIsAutoStart = false;
		isMoveRun = false;
		cancelTimer();
	}

	public void finishDraw() {
		Log.i(TAG, "[finishDraw]");
		mIsAutoStart = false;
		isMoveRun = false;
		cancelTimer();
		moveEndSlider();
	}

	/**
	 * Unlike startDraw, this neither recomputes the scale nor checks the width, so it relies on an
	 * earlier startDraw.
	 */
	public void resumeDraw() {
		Log.i(TAG, "[resumeDraw]");
		isMoveRun = true;

		float editStartTime = (float)mXWgWaveformcut.getEditStartTime();
		float currentTime =(float)mWaveformContainer.getTime();
		if (editStartTime > currentTime) {
			mWaveformContainer.seekToPlayer(editStartTime);
			mStartTime = editStartTime;
		}else {
			mStartTime = currentTime;
		}
		
		setVisibility(View.VISIBLE);
		cancelTimer();
		createTask();
		mTimer = new Timer();
		mTimer.schedule(mTimerTask, 0, DELAY_TIME_MOVE);

	}

	public void seekDraw(float pos) {
		Log.i(TAG, "[seekDraw]");
		// pos is scaled by the same factor as play time, so it must be in the same unit.
		mMoveDir = move_dir_millisecond * pos * 1000;
		invalidate();
	}

	public void releaseDraw() {
		Log.i(TAG, "[releaseDraw]");
		isMoveRun = false;
		stopDraw();
		if (null != mBitmap) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**
	 * Offset 0 puts the marker back at the left edge of the span.
	 */
	public void reload() {
		mIsCreateBitmap = false;
		mMoveDir = 0f;
		isMoveRun = false;
		if (null != mBitmap) {
			mBitmap.recycle();
			mBitmap = null;
		}
		invalidate();
	}

	public boolean isMoveRun() {
		return isMoveRun;
	}

	private void createTask() {

		mTimerTask = new TimerTask() {

			@Override
			public void run() {
				moveSlider();
			}
		};
	}

	private void moveSlider() {
		
		// Runs on the Timer thread, hence postInvalidate rather than invalidate.
		double time = mWaveformContainer.getTime();

		// A play time behind mStartTime is raised to it, so the marker never shows before the
		// run's start.
		if (mStartTime > time) {
			time = mStartTime;
		}
		mMoveDir = (float) (move_dir_millisecond * time * 1000);
		
		float endPos =  (float) mXWgWaveformcut.getEditEndTime() * move_dir_millisecond * 1000;

		Log.i(TAG, "[moveSlider] time:" + time + ",mMoveDir:" + mMoveDir+",width:"+endPos+",getEditEndTime():"+mXWgWaveformcut.getEditEndTime());

		// Written as a negated less-than so a NaN offset also ends the run; at or past the end the
		// marker is pinned to the edit end.
		if (!(mMoveDir < endPos)) {
			mMoveDir = endPos;
			isMoveRun = false;
		}
		this.postInvalidate();

		// Once the end is reached, the task cancels its own timer and has the cut view stop the
		// player.
		if (!isMoveRun) {
			cancelTimer();
			mXWgWaveformcut.stopPlayer();
		}
	}
	
	private void moveEndSlider(){
		float endPos =  (float) mXWgWaveformcut.getEditEndTime() * move_dir_millisecond * 1000;
		mMoveDir = endPos;
		isMoveRun = false;
		this.postInvalidate();
	}
	
	private void cancelTimer(){
			
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}

		if (mTimer != null) {
			mTimer.cancel();
		}
	}
}
