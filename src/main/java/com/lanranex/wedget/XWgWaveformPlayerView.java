/*
 * Draws a scrolling audio waveform under a time ruler on a SurfaceView by rendering wide
 * off-screen bitmaps and copying a moving window of them to the surface. surfaceChanged calls
 * drawBackground, which builds the first bitmap with createBitmap and starts a background thread
 * that prebuilds the next one. The scroll methods go through moveStep, which advances the current
 * XWaveformBitmapInfo, blits it with gotodisplay, and swaps in the prebuilt bitmap once the
 * current one is used up, waking the thread through mLock. The bitmaps, the ruler fields and
 * mTotalMoveSpace are guarded by the view's own monitor, which the thread also takes while
 * building. setScrollView must come first, since sizes and total time come from it, and
 * setWaveformContainer must come before any waveform is drawn.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class XWgWaveformPlayerView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "ZC_JAVA_"+"XWgWaveformPlayerView";

	private static final boolean DEBUG_T = false;
	
	public static final int X_OFFSET = 0;
	public static final int X_OFFSET_NUM_RULER = 0;
	public static final int Y_OFFSET = 50;
	
	public static final int RIGHT_RUNLER_OFFSET = 20;
	/**
	 * Seconds by which createBitmap shifts a new bitmap's ruler start from the current bitmap's
	 * start, forward when moving right and back when moving left.
	 */
	public static final int DRAW_TIME_ZOOM = 10;
	public static final int DRAW_OVER_SECONDS = 10;
	
	/**
	 * Ruler span in seconds of the bitmap most recently built by createBitmap; drawWaveform reads
	 * it and each new XWaveformBitmapInfo copies it.
	 */
	float mRulerStartTime = 0;
	float mRulerEndTime = 0;
	
	private static final int WAVEFORM_OFFSET = 1;
	
	public static final int STEP_MOVE_SLOW2 = 10;
	public static final int STEP_MOVE_VERYSLOW = 5;
	private static final int STEP_MOVE_SLOW = 20;
	private static final int STEP_MOVE_FAST = 60;
	
	/**
	 * Loop flag for the prebuild thread: createBitmaps sets it and release clears it, and a
	 * createBitmaps call while it is true starts nothing.
	 */
	private boolean mCreateBitmapsRun;
	private Thread mCreateBitmaps;

	
	private Paint mPaintRuler;
	private Paint mPaint;
	private Paint mPaintFont;
	private float mWaveformStartX;
	private Paint mPaintWaveform;
	
	private XWaveformBitmapInfo mCurXBitmapInfo;
	private XWaveformBitmapInfo mNextXBitmapInfo;
	
	private XWgWaveformHScrollView mXWgHScrollView;//The waveform container
	private XWgWaveformPlayerContainer mWaveformContainer;
	private XWgWaveformView.XWgWaveformEventListener mListener;
	
	
	/**
	 * Upper bound on mTotalMoveSpace, total time times SECOND_STEP, set only by setScrollView;
	 * moveStep keeps mTotalMoveSpace within 0 to this bound.
	 */
	private float mNeedTotalMoveSpace;
	private float mTotalMoveSpace;
	
	private double mTotalTime;
	
	float mFontHeight;
	private boolean mIsSurfaceCreate = false;
	
	/**
	 * Counts createBitmap calls since reset; only the first call (value 1) places the waveform
	 * start at half the draw width.
	 */
	private int mIndex = 0;
	// 101: moving right, 100: moving left
	private int mMoveDirection = XWgWaveformInterface.MOVE_RIGHT;
	

	public XWgWaveformPlayerView(Context context) {
		super(context);
		init();
	}

	/**
	 * width and height are not used.
	 */
	public XWgWaveformPlayerView(Context context,  int width, int height) {
		super(context);
		init();
	}
	/**
	 * mFontHeight, half the text height plus 3 px, is added to the tick top to place ruler labels
	 * below it.
	 */
	public void init()
	{
		getHolder().addCallback(this);
		setZOrderOnTop(false);
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setAlpha(100);
		mPaint.setStrokeWidth(1);
		
		mPaintFont = new Paint();
		mPaintFont.setColor(Color.WHITE);
		mPaintFont.setTextSize(18);
		mPaintFont.setAntiAlias(true);
		mPaintFont.setStrokeWidth(2);
		
		mPaintRuler = new Paint();
		mPaintRuler.setAntiAlias(true);
		mPaintRuler.setColor(Color.rgb(8, 141, 231));
		mPaintRuler.setStrokeWidth(2);
		
		
		mPaintWaveform = new Paint();
		mPaintWaveform.setColor(Color.WHITE); 
		mPaintWaveform.setAlpha(150);
		mPaintWaveform.setStrokeWidth(1.2f);
		
		Paint.FontMetrics fm = mPaintFont.getFontMetrics();
		mPaintFont.setStrokeWidth(2);
		mFontHeight = (fm.descent - fm.ascent)/2 + 3;
	}
	public void setScrollView(XWgWaveformHScrollView scrollView)
	{
		this.mXWgHScrollView = scrollView;
		this.mTotalTime = scrollView.getTotalTime();
		this.mNeedTotalMoveSpace =(float) (mTotalTime * XWgWaveformInterface.SECOND_STEP);
	}

	public void setWaveformContainer(XWgWaveformPlayerContainer container)
	{
		this.mWaveformContainer = container;
	}
	public void setListener(XWgWaveformView.XWgWaveformEventListener listener)
	{
		this.mListener = listener;
	}
	public float getTotalMoveSpace()
	{
		return this.mTotalMoveSpace;
	}
	/**
	 * Puts the view back to the start: position 0, direction right, and both bitmaps freed; mIndex
	 * 0 makes the next build a first build. With no current bitmap the redraw starts the ruler at
	 * minus half the draw width in seconds.
	 */
	synchronized public void reset()
	{
		this.mTotalMoveSpace = 0;
		mMoveDirection = XWgWaveformInterface.MOVE_RIGHT;
		mIndex = 0;
		
		if(mCurXBitmapInfo != null)
		{
			mCurXBitmapInfo.release();
			mCurXBitmapInfo = null;
		}
		
		if(mNextXBitmapInfo != null)
		{
			mNextXBitmapInfo.release();
			mNextXBitmapInfo = null;
		}
		if(mIsSurfaceCreate)
		{
			drawBackground();
		}
	}
	
	/**
	 * Clearing the flag and then notifying mLock wakes a waiting thread, which sees the flag false
	 * and leaves its loop.
	 */
	synchronized public void release()
	{
		Log.i(TAG, "[release]");

		mCreateBitmapsRun = false;
		synchronized(mLock)
		{
			mLock.notifyAll();
		}

		if(mCurXBitmapInfo != null)
		{
			Log.i(TAG, "[release] mCurXBitmapInfo");
			mCurXBitmapInfo.release();
			mCurXBitmapInfo = null;

		}
		
		if(mNextXBitmapInfo != null)
		{
			Log.i(TAG, "[release] mNextXBitmapInfo");
			
			mNextXBitmapInfo.release();
			mNextXBitmapInfo = null;
		}
	}

	/**
	 * Splits a distance into steps of stepmove, each redrawn separately, so the scroll is animated
	 * frame by frame; a distance no larger than one step is moved in a single exact step.
	 */
	private void move(float space, int stepmove)
	{
		int dis = 0;
		if(Math.abs(space) > stepmove)
		{
			if(space > 0)
			{
				for(dis = 0; dis < space;dis += stepmove)
				{
					moveStep(stepmove);
				}
			}
			else
			{
				for(dis = 0; dis > space;dis += -stepmove)
				{
					moveStep(-stepmove);
				}
			}
		}
		else
		{
			moveStep(space);
		}
	}
	/**
	 * Used only for the prebuild thread's wait and notify, so the thread can sleep without holding
	 * the view's monitor.
	 */
	private Object mLock = new Object();
	
	/**
	 * The seek build snaps mTotalMoveSpace down to a whole 100 px, so a seek to 1234 sets it to
	 * 1200 and only the remaining 34 px are scrolled.
	 */
	synchronized public void scrollSeekTo(float space)
	{
		drawWaveformTo(space);
		float diff = space - mTotalMoveSpace;
		move(diff, STEP_MOVE_SLOW);

	}
	synchronized public void scrollTo(float space)
	{
		float diff = space - mTotalMoveSpace;
		move(diff, STEP_MOVE_VERYSLOW);

	}

	/**
	 * Moves the whole distance as one step with a single redraw.
	 */
	synchronized public void scrollAddTo(float space)
	{
		float diff = space - mTotalMoveSpace;
		moveStep(diff);
	}
	
	synchronized public void scrollBy(float space)
	{
		move(space, STEP_MOVE_SLOW);
	}
	
	
	
	/**
	 * Clamps the step to the scroll range: at 50 of 100 px, a step of 80 becomes 50. It returns
	 * false only when the clamped step is 0, meaning already at an edge. mTotalMoveSpace grows by
	 * what moveAdd reports, not by the clamped request.
	 */
	private boolean moveStep(float space) {
		boolean result = true;
		
		float move = mTotalMoveSpace + space;
		float clampedSpace = 0;
		if(move > mNeedTotalMoveSpace) {
			clampedSpace = mNeedTotalMoveSpace - mTotalMoveSpace;
		}else if(move < 0)
		{
			clampedSpace = -mTotalMoveSpace;
		}else
		{
			clampedSpace = space;
		}
		
		if(clampedSpace > 0)
		{
			mMoveDirection = XWgWaveformInterface.MOVE_RIGHT;
		}
		else if(clampedSpace < 0)//Move Left
		{
			mMoveDirection = XWgWaveformInterface.MOVE_LEFT;
		}
		else
		{
			return false;
		}
		
		if(mCurXBitmapInfo == null)
		{
			Log.e(TAG, "mCurXBitmapInfo is null");
			return result;
		}
		
		float moveSpace = mCurXBitmapInfo.moveAdd(clampedSpace);
		mTotalMoveSpace += moveSpace;
		
		// Once the current bitmap has scrolled past its usable part, it is dropped and the
		// prebuilt next bitmap takes over. mNextXBitmapInfo is then null until the thread runs
		// again; until it has, the current bitmap stays at its edge and the thread is woken.
		if(mCurXBitmapInfo.isAbandon() && mNextXBitmapInfo != null)
		{
			gotodisplay(mCurXBitmapInfo.getMoveSpace());
			mCurXBitmapInfo.release();

			mCurXBitmapInfo = mNextXBitmapInfo;
			mNextXBitmapInfo = null;
		}
		else
		{
			gotodisplay(mCurXBitmapInfo.getMoveSpace());
			// The thread is woken when the current bitmap asks for a successor and no next bitmap
			// exists for the present direction.
			if(mCurXBitmapInfo != null
					&&mCurXBitmapInfo.isCreateNew() && !(mNextXBitmapInfo != null && mNextXBitmapInfo.isDirection(mMoveDirection)))
			{
				synchronized(mLock)
				{
					mLock.notifyAll();
				}
			}
		}
		
		return result;
		
	}
	/**
	 * x is the bitmap's own move space; the extra 1000 px skips the margin that getDrawWidth adds
	 * to each side. The bitmap is drawn at a negative x so the visible window starts at that
	 * offset, and nothing is drawn if lockCanvas returns null.
	 */
	private void gotodisplay(float x)
	{
		float offsetX = x + 1000;

		Canvas surfaceCanvas = this.getHolder().lockCanvas();
		if(null != surfaceCanvas
				&& mCurXBitmapInfo != null
				&& mCurXBitmapInfo.getmBitmap() != null)
		{
			surfaceCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			surfaceCanvas.drawBitmap(mCurXBitmapInfo.getmBitmap(), -offsetX, 0, null);
    		
			getHolder().unlockCanvasAndPost(surfaceCanvas);
		}
	}
	/**
	 * Every size change rebuilds the bitmap, and the flag lets reset redraw only while a surface
	 * exists.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
	 		int height) {
		Log.i(TAG, "[surfaceChanged] width:"+width+",height:"+height);
		drawBackground();
		mIsSurfaceCreate = true;
	}

	/**
	 * Only notifies the listener; the first drawing happens in surfaceChanged.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "[surfaceCreated]");
		
		if(mListener != null)
			mListener.onPrepared();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "[surfaceDestroyed]");
		mIsSurfaceCreate = false;
		if(mListener != null)
			mListener.onDestory();
	}
	synchronized private void drawBackground()
	{

		if(null != getHolder())
		{
			if(mXWgHScrollView == null)
			{
				Log.e(TAG, "mXWgHScrollView is null");
				return;
			}
			
			float offsetX = 1000;
			// A position of -1 takes the branch that does not use a seek position. The ruler then
			// starts from the current bitmap's start time, stepped by DRAW_TIME_ZOOM in the move
			// direction; a current bitmap is first stepped back, so it is redrawn over its own span
			// at its own offset.
			if(mCurXBitmapInfo != null)
			{
				offsetX += mCurXBitmapInfo.getMoveSpace();
				mCurXBitmapInfo.setmStartTime(mCurXBitmapInfo.getmStartTime() + (mMoveDirection == XWgWaveformInterface.MOVE_RIGHT ? -DRAW_TIME_ZOOM : DRAW_TIME_ZOOM));
			}
			Bitmap bitmap = createBitmap(-1);

			Canvas surfaceCanvas = this.getHolder().lockCanvas();
			if(null != bitmap && null != surfaceCanvas)
			{
				surfaceCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				surfaceCanvas.drawBitmap(bitmap, -offsetX, 0, null);
				
				getHolder().unlockCanvasAndPost(surfaceCanvas);
			}
			
			// The first build creates the bitmap info; later builds replace its bitmap and span in
			// place and keep its direction.
			if(mCurXBitmapInfo == null)
				mCurXBitmapInfo = new XWaveformBitmapInfo(bitmap, 
						mWaveformStartX,
						mMoveDirection,
						mRulerStartTime,
						mRulerEndTime);
			else
			{
				mCurXBitmapInfo.release();
				mCurXBitmapInfo.setmBitmap(bitmap);
				mCurXBitmapInfo.setmInfoStartPos(mWaveformStartX);
				mCurXBitmapInfo.setmStartTime(mRulerStartTime);
				mCurXBitmapInfo.setmEndTime(mRulerEndTime);
			}
				
			// Starts the prebuild thread; does nothing while one is already running.
			createBitmaps();
		}
		
	}

	/**
	 * Builds a bitmap around a seek position and shows it at the plain 1000 px margin, with no
	 * move space yet. It then replaces the current info and wakes the thread so the next bitmap is
	 * built from the new ruler start.
	 */
	private void drawWaveformTo(float position)
	{
		
		if(null != getHolder())
		{
			if(mXWgHScrollView == null)
			{
				Log.e(TAG, "mXWgHScrollView is null");
				return;
			}
			
			float offsetX = 1000;
			Bitmap bitmap = createBitmap(position);

			Canvas surfaceCanvas = this.getHolder().lockCanvas();
			if(null != bitmap && null != surfaceCanvas)
			{
				surfaceCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				surfaceCanvas.drawBitmap(bitmap, -offsetX, 0, null);
				
				getHolder().unlockCanvasAndPost(surfaceCanvas);
			}

			if(mCurXBitmapInfo != null)
			{
				mCurXBitmapInfo.release();
				mCurXBitmapInfo = null;
			}
			mCurXBitmapInfo = new XWaveformBitmapInfo(bitmap, 
					mWaveformStartX,
					mMoveDirection,
					mRulerStartTime,
					mRulerEndTime);

			synchronized(mLock)
			{
				mLock.notifyAll();
			}
		}	
	}

	/**
	 * Adds a 1000 px margin on each side of the visible width, so a 1080 px container gives 3080
	 * px.
	 */
	public static int getDrawWidth(XWgWaveformHScrollView xWgHScrollView){
		return xWgHScrollView.getWidth()+2000;
	}

	/**
	 * A position below X_OFFSET, such as -1, continues from the current bitmap, and any other
	 * value seeks. Besides the bitmap, this sets mRulerStartTime, mRulerEndTime and
	 * mWaveformStartX, and on a seek also mTotalMoveSpace.
	 */
	private Bitmap createBitmap(float position)
	{
		if(null == mXWgHScrollView)
		{
			Log.e(TAG, "mXWgHScrollView is null");
			return null;
		}
		
		mIndex ++;
		int direction = mMoveDirection;
		int containerWidth = mXWgHScrollView.getWidth();
		
		int containnerHeight = mXWgHScrollView.getHeight();
		
		int height = containnerHeight;
		int drawWidth = getDrawWidth(mXWgHScrollView);
		
			
		Bitmap bitmap = Bitmap.createBitmap(drawWidth, height, Bitmap.Config.ARGB_4444);
		
		Canvas canvas = new Canvas(bitmap);
		
		
		int x_start = X_OFFSET;
		int x_num_ruler_length = X_OFFSET_NUM_RULER;
		int offset = 0;
		
		if(mIndex>1)
			x_num_ruler_length = 0;
		else
			x_num_ruler_length = drawWidth/2;
			
		int drawStartTime = 0;
		if(position < x_start)
		{
			// round down to whole seconds (100 px per second)
			x_num_ruler_length = x_num_ruler_length / 100 * 100;
			// With a 3080 px draw width, the half width of 1540 rounds to 1500, so with no current
			// bitmap the ruler starts at -15 s.
			drawStartTime = -x_num_ruler_length / 100;
			if(mCurXBitmapInfo != null)
			{
				drawStartTime = (int) mCurXBitmapInfo.getmStartTime();
				if(direction == XWgWaveformInterface.MOVE_RIGHT)
				{
					drawStartTime += DRAW_TIME_ZOOM;
				}
				else
				{
					drawStartTime -= DRAW_TIME_ZOOM;
				}
			}

		}
		else
		{
			// With a 3080 px draw width, half_width is 1500 and move_diff is 495, so position 2000
			// gives (2000-495)/100 = 15, less 10, for a start of 5 s and mTotalMoveSpace 2000.
			int half_width = drawWidth/2;
			half_width = half_width / 100 * 100;

			int move_diff = half_width - 1000 - 5;
			drawStartTime = (int) ((position - move_diff)/100.0f);
			mTotalMoveSpace = (int)(position/100.0f) * 100;
			drawStartTime -= DRAW_TIME_ZOOM;
		}
		
		mRulerStartTime = drawStartTime;
		
		canvas.drawLine(x_start, Y_OFFSET, x_start+drawWidth, Y_OFFSET, mPaint);
		
		//Draw the ruler
		int perLen = 20;
		int time_ruler = 0;

		int stepnum = (drawWidth + offset)/perLen;

		int x_ruler_draw_length = 0;
		for(int i = 0;i < stepnum; i++)
		{
			x_ruler_draw_length += perLen;
			if(i % 5 == time_ruler)
			{
				canvas.drawLine(x_start + offset + i*perLen, 20, 
						x_start + offset + i*perLen, Y_OFFSET, mPaint);
				

				// A time before 0 s is shown as -mm:ss.
				String sign = drawStartTime < 0 ? "-" : "";
				// Hours, minutes and seconds come from the absolute value, so -75 shows as -01:15
				// and 3725 as 01:02:05.
				int hour = Math.abs(drawStartTime)/3600;
				int min = (Math.abs(drawStartTime)/60-hour*60);
				
				int sec = Math.abs(drawStartTime)%60;
				
				String num = null;
				if(hour>0)
				{
					num = sign + String.format("%02d:%02d:%02d", hour, min, sec);
				}
				else
				{
		        	num = sign + String.format("%02d:%02d", min, sec);
				}
				
				canvas.drawText(num, 5+x_start + offset + i*perLen, 20+mFontHeight, mPaintFont);
				drawStartTime++;
			}
			else
			{
				canvas.drawLine(x_start + offset + i*perLen, Y_OFFSET-3, 
						x_start + offset + i*perLen, Y_OFFSET, mPaint);
			}
		}
		
		// The end time is the start plus the covered pixels over 100; 154 ticks of 20 px add 30.8
		// s.
		mRulerEndTime = (stepnum * perLen)/100.0f + mRulerStartTime;
		
		
		// The waveform band lies between the ruler line Y_OFFSET from the top and a line Y_OFFSET
		// from the bottom.
		int centerHeight = height - Y_OFFSET*2;
	
		//Draw the center line
		canvas.drawLine(x_start, Y_OFFSET + centerHeight/2, x_start+drawWidth,
				Y_OFFSET + centerHeight/2, mPaint);
		
		canvas.drawLine(x_start, Y_OFFSET + centerHeight, x_start+drawWidth,
				Y_OFFSET + centerHeight, mPaint);
		
		//Draw the waveform
		int x_waveform_draw_start = x_num_ruler_length;
		mWaveformStartX = x_waveform_draw_start;
		
		drawWaveform(canvas);
		return bitmap;
	}

	/**
	 * Reads samples for the ruler span from the container and draws each one as a vertical stroke
	 * mirrored about half the height. A negative start time moves the first x right by its
	 * magnitude times SECOND_STEP and reads from 0 s, and an end time of 0 or less draws nothing.
	 */
	public void drawWaveform(Canvas canvas)
	{
		float startTime = mRulerStartTime;
		float endTime = mRulerEndTime;
			float x = mWaveformStartX;
			
			if(endTime <= 0)
			{
				startTime = mRulerStartTime;
			}
			else
			{
				if(startTime < 0){
					x = 0 - startTime * XWgWaveformInterface.SECOND_STEP;
					startTime = 0;
				}
				
				int containerheight = mXWgHScrollView.getHeight();
				
				int height = containerheight;
				float centerAreaHeight = height - Y_OFFSET*2 - 2;
				float y = height/2;
				
				float start_x = x, start_y, stop_y, stop_x;
				float popdata;
				
				XWaveformQueue<Short> dataStack = mWaveformContainer.readWaveformData(startTime, endTime, -1);
				if(dataStack == null)
					return;
                             
                // A sample of 1000 reaches 80% of half the band; with a 400 px view the band is
                // 298 px, giving 0.1192 px per unit.
                float stepHeight = (centerAreaHeight/2)/1000 * 0.80f;
                float stepWidth = 0.5813953f;
                float scaledData = 0;
                int drawNums = dataStack.size();
                int del = 0;
                int j = 1;
                for(int i=0;i < drawNums;i++){
                	stop_y = y;
                	start_y = y;
                	stop_x = start_x;
                	// If the queue runs out early, the remaining steps draw flat points on the
                	// centre line.
                	if(!dataStack.isEmpty()){
                		popdata = dataStack.take().shortValue();
                		scaledData = popdata * stepHeight;
                		stop_y += scaledData;
                		start_y += -scaledData;
                		// draw five samples, then skip the next few
                		if(del-- <= 0){
                			// After five draws the sixth sample resets j and sets del to 2, which
                			// skips two more, so five of every eight samples are drawn.
                			if(j % 6 > 0){
                				j++;
                				onDrawWaveform(start_x, start_y, stop_x, stop_y , canvas);
                			}
                			else{
                				j = 1;
                				del = 2;
                			}
                		}
                	}
                	else{
                		onDrawWaveform(start_x, start_y, stop_x, stop_y , canvas);
                	}
                	// x advances for every sample, drawn or skipped, so skipped samples leave gaps
                	// instead of squeezing the waveform.
                	start_x += stepWidth;
                }
                
            }
	}

	/**
	 * Each pass builds a bitmap from the current state under the view's monitor, replaces the next
	 * bitmap, then waits on mLock for a wake from moveStep, drawWaveformTo or release. Once
	 * release clears the flag, a later drawBackground can start a new thread.
	 */
	public void createBitmaps()
	{
		if(!mCreateBitmapsRun)
		{
			mCreateBitmapsRun=true;
			
			mCreateBitmaps = new Thread() {
				public void run() {
						while(mCreateBitmapsRun)
						{
							// Built under the view's lock, so no scroll, reset or release swaps the
							// bitmaps or the ruler fields midway.
							synchronized (XWgWaveformPlayerView.this)
							{
								int direction = mMoveDirection;
							
								Bitmap bitmap = createBitmap(-1);
								
								if(mNextXBitmapInfo != null)
									mNextXBitmapInfo.release();
								mNextXBitmapInfo = new XWaveformBitmapInfo(bitmap, 
										mWaveformStartX,
										direction,
										mRulerStartTime,
										mRulerEndTime);
							}
							try
							{
								synchronized (mLock)
								{
									// Checked under the lock, so a release() during the build
									// is not missed.
									if(mCreateBitmapsRun)
										mLock.wait();
								}
							}
				    		catch(InterruptedException e)
				    		{
				    			// An interrupt is only logged; the loop then checks the flag
				    			// again.
				    			e.printStackTrace();
				    		}
						}
					}
			};
			
			mCreateBitmaps.start();
		}
	}
	/**
	 * Strokes of 2 px or less become a point, so near-silent samples still show.
	 */
	private void onDrawWaveform(float startx, float starty, float stopx, float stopy, Canvas canvas) {
		if(Math.abs(starty - stopy)> 2){
			canvas.drawLine(startx, starty, stopx, stopy, mPaintWaveform);
		}else{
			canvas.drawPoint(startx, starty, mPaintWaveform);
		}
	}
}
