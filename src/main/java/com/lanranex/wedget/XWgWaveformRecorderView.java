/*
 * Draws a scrolling recording waveform on a SurfaceView. A java.util.Timer tick every 100 ms turns
 * the builder's current time into a scroll distance, renders the time ruler, guide lines, waveform
 * columns and a cursor into an offscreen bitmap, and posts it to the surface. A separate read
 * thread keeps a sample queue topped up from the builder's readWaveform and parks on mReadLock or
 * mPauseLock; each frame takes samples from that queue and then wakes the thread. startDraw must
 * come after the surface exists, or it is deferred until surfaceChanged; pause, resume and stop
 * replace or cancel the timer and steer the read thread through the volatile flags.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanranex.workers.XWaveformInteface;

import java.util.Timer;
import java.util.TimerTask;

public class XWgWaveformRecorderView extends SurfaceView implements SurfaceHolder.Callback, XWgWaveformInterface {	
	private static final boolean DEBUG_T = false;
	private static final String TAG = "ZC_JAVA_XWgWaveformRecorderView";
	private static final float WAVEFORM_OVER_OFFSET = -5f;//峰值偏移	
    
	private static final int X_OFFSET = 0;	//x轴偏移
	private static final int X_OFFSET_RULER = 1;	//尺子x轴偏移
	private static final int X_OFFSET_NUM_RULER = 4;	//数字尺子x轴偏移
	
	/**
	 * Half the text height plus 3 px, used as the label baseline offset below the tick tops at
	 * y=20.
	 */
	float mFontHeight;	//字符高度

	private boolean isAutoStart;
	private boolean isCreateHolder;
	private Matrix mMatrix = new Matrix();
	private Paint mPaint, mPaintFont, mPaintRuler, mPaintWaveform;	
	/**
	 * Recomputed on every frame: first set to the number of whole 100 px seconds scrolled off the
	 * left edge, then incremented once per labelled tick while drawing.
	 */
	int mTime = 0;	//当前时间计数
	/**
	 * Scroll distance in pixels (currentTime * SECOND_STEP); mMoveDisPre keeps the previous tick's
	 * value so their difference is the pixels moved since then.
	 */
	int mMoveDistance = 0;//初始偏移
	private int mMoveDisPre = 0;
    private int mWidth = 320;
    private int mHeight = 640;
	private XWaveformInteface mXWaveformInteface;
	private XWgWaveformView.XWgWaveformEventListener mListener;
	/**
	 * mCacheData holds the columns drawn last frame, blank markers included, so the next frame can
	 * redraw them; mDrawData is per-frame scratch.
	 */
	private XWaveformQueue<Float> mCacheData = new XWaveformQueue<Float>();
	private XWaveformQueue<Float> mDrawData = new XWaveformQueue<Float>();
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	private XWaveformQueue<Short> mDataStack = null;
	private volatile boolean mReadThreadRun = true;
	private volatile Thread mReadDataThread = null;
	/**
	 * mIsPaused parks the read thread on mPauseLock; mIsOutData is set while a frame is drawing
	 * and makes the thread wait on mReadLock until notifyReadThread clears it.
	 */
	private volatile boolean mIsPaused, mIsOutData;
	private Object mPauseLock = new Object(), mReadLock = new Object();	
	public XWgWaveformRecorderView(Context context)
	{
		super(context);
		init();
	}
	
	public XWgWaveformRecorderView(Context context, int width,int height)
	{
		super(context);
        mWidth = width;
        mHeight = height;
		init();
	}
	
	public XWgWaveformRecorderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public XWgWaveformRecorderView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public void init()
	{
		isCreateHolder = false;
		isAutoStart = false;

		getHolder().addCallback(this);
		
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
		mFontHeight = (fm.descent - fm.ascent) / 2 + 3;
	}
	
	@Override
	public void setWaveformBuilder(XWaveformInteface builder)
	{
		this.mXWaveformInteface = builder;
	}
	
	public void setListener(XWgWaveformView.XWgWaveformEventListener listener)
	{
		this.mListener = listener;
	}
	
	@Override
	public void startDraw()
	{
		Log.i(TAG, "[startDraw]");
		
		// Without a surface there is nothing to lock, so the start is remembered and run later by
		// surfaceChanged.
		if(!this.isCreateHolder)
		{
			Log.e(TAG, "[start] isCreateHolder is false");
			this.isAutoStart = true;
		}
		else
		{
			mMoveDisPre = 0;
			mMoveDistance = 0;
			mTime = 0;

			if(null != mCacheData)
			{
				mCacheData.clear();
			}
			
			if(null != mDataStack)
			{
				mDataStack.clear();
			}			
			
			//begin read thread
			mReadThreadRun = true;
			mIsPaused = false;
			notifyPauseThread();
			
			// A new read thread is created on every start and the previous one ends once it sees it is
			// no longer mReadDataThread; it sets mDataStack itself once running, so mDataStack can
			// still be null on the first few ticks.
			createReadThread();
			if(null != mReadDataThread)
			{			
				mReadDataThread.start();
			}
			
			// A cancelled Timer or TimerTask cannot be scheduled again, so both are cancelled and
			// a fresh pair is built; the first tick runs at once, then every 100 ms.
			if(mTimerTask != null)
			{
				mTimerTask.cancel();
			}
			
			if(mTimer != null)
			{
				mTimer.cancel();
			}
			
			createTask();
			
			mTimer = new Timer();
			mTimer.schedule(mTimerTask, 0, 100);
		}
	}
	
	@Override
	public void finishDraw()
	{

	}

	@Override
	public void pauseDraw()
	{
		Log.i(TAG, "[pauseDraw]");
		if(mTimerTask != null)
		{
			mTimerTask.cancel();
		}
		
		if(mTimer != null)
		{
			mTimer.cancel();
		}

		// The read thread checks this flag only after its current fill and 20 ms sleep, so it may
		// read a little more before parking on mPauseLock.
		mIsPaused = true;
	}
	
	@Override
	public void resumeDraw()
	{
		Log.i(TAG, "[resumeDraw]");
		// Unlike startDraw, scroll distance, time and cache are kept, so the waveform continues
		// from where it stopped.
		if(null != mDataStack)
		{
			mDataStack.clear();
		}			
		
		mReadThreadRun = true;
		mIsPaused = false;
		notifyPauseThread();
					
		if(mTimerTask != null)
		{
			mTimerTask.cancel();
		}
		
		if(mTimer != null)
		{
			mTimer.cancel();
		}
		
		createTask();
		
		mTimer = new Timer();
		mTimer.schedule(mTimerTask, 0, 100);
	}

	@Override
	public void stopDraw()
	{
		Log.i(TAG, "[stopDraw]");
		// Clearing mReadThreadRun and waking both locks lets the read thread leave whichever wait
		// it is in and exit its loop.
		mReadThreadRun = false;
		mIsPaused = false;
		mIsOutData = false;
		
		notifyPauseThread();
		notifyReadThread();
		if(mTimerTask != null)
		{
			mTimerTask.cancel();
		}
		
		if(mTimer != null)
		{
			mTimer.cancel();
		}
		
		if(null != mCacheData)
		{
			mCacheData.clear();
		}
		
		if(null != mDataStack)
		{
			mDataStack.clear();
		}		
	}

	@Override
	public void seekDraw(float posTime)
	{
	}
	
	@Override
	public void releaseDraw()
	{
		Log.i(TAG, "[releaseDraw] start");
		stopDraw();
		Log.i(TAG, "[releaseDraw] end");
	}	
	
	private void notifyPauseThread()
	{
		if(null != mDataStack)
		{
			mDataStack.clear();
		}
		
    	synchronized (mPauseLock) {
    		mPauseLock.notifyAll();
    	}
	}

	private void notifyReadThread()
	{	
		if(null != mDataStack)
		{
			mDataStack.clear();
		}
		
		// Clearing mIsOutData before notifyAll means a thread that has not yet reached its wait
		// skips it instead of blocking until the next frame.
		mIsOutData = false;
		
    	synchronized (mReadLock) {
    		mReadLock.notifyAll();
    	}
	}	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
        Log.i(TAG, "[surfaceChanged] width:" + width + ",height:" + height);
        mWidth = width;
        mHeight = height;
		this.isCreateHolder = true;
		// With no pending start, one frame is drawn from the current state at the new size.
		if(this.isAutoStart)
		{
			this.isAutoStart = false;
			startDraw();
		}
		else
			drawBackground(holder);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i(TAG, "[surfaceCreated]");
		
		isCreateHolder = true;
		
		if(mListener != null)
		{
			mListener.onPrepared();
		}		
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i(TAG, "[surfaceDestroyed]");
		if(mListener != null)
		{
			mListener.onDestory();
		}
		
		// Only the timer is stopped here; the read thread keeps running until stopDraw or
		// releaseDraw.
		if(mTimer != null)
		{
			mTimer.cancel();
		}
		
		isAutoStart = false;
		isCreateHolder = false;
	}
	
	/**
	 * Builds each frame in a new ARGB_4444 bitmap, then clears the surface and copies the bitmap
	 * in with the identity mMatrix; synchronized because it runs on the Timer thread and from
	 * surfaceChanged.
	 */
	private synchronized void drawBackground(SurfaceHolder holder)
	{
		if(holder != null)
		{
			//get background
	        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_4444);
	        Canvas canvas = new Canvas(bitmap);
	        
	        int center_x = mWidth/2;
	        // Nothing scrolls until the distance passes the centre; after that everything shifts
	        // left by the excess, e.g. width 320 and mMoveDistance 410 give movedistance 250.
	        int movedistance = (mMoveDistance <= center_x ? 0 : (mMoveDistance - center_x));
	        
			canvas.drawLine(0, 50, mWidth, 50, mPaint);

			//add ruler here
			int x_start_num_ruler = (mMoveDistance > center_x ? -movedistance : X_OFFSET_NUM_RULER - movedistance);
			int time_ruler = mTime;				
			int num_ruler = 0;
			// With x_start_num_ruler = -250 this loop runs twice, leaving -50 and mTime = 2, so
			// the first labelled tick sits 50 px off screen and reads 00:02.
			while(x_start_num_ruler + 100 < 0)	//前移补偿时间
			{
				x_start_num_ruler += 100;
				num_ruler++;
			}
			mTime = num_ruler;
			
			 
			int x_start_ruler = x_start_num_ruler % 20;
			time_ruler = Math.abs(x_start_num_ruler / 20);
			time_ruler = time_ruler % 5; // eg 从4开始，饶5，则4,0,1,2,3为整刻度
			
			int stepnum = (mWidth+X_OFFSET) / 20;
			
			// For a negative start the ticks begin there with a label at i = 0, and stepnum grows
			// so the ruler still reaches the right edge; before scrolling the start is 4 and
			// labels begin at 00:00.
			if(x_start_num_ruler < 0)
			{
				x_start_ruler = x_start_num_ruler;
				time_ruler = 0;			
				stepnum = (mWidth+X_OFFSET-x_start_ruler) / 20;
			}
			String strTime;	
			int x_start_draw_ruler = x_start_ruler;
			for(int i=0; i<stepnum; i++)
			{
				// Ticks are 20 px apart; every fifth (100 px, one labelled second) is a long tick
				// with text, the others are 3 px stubs above y=50.
				if((i % 5) == time_ruler)
				{
					canvas.drawLine(i * 20 + x_start_draw_ruler, 20, i * 20 + x_start_draw_ruler, 50, mPaint);
					
					int hour = mTime / 3600;
					int min = (mTime / 60) - (hour * 60);
					int sec = mTime % 60;

					if(hour >0)
						strTime = String.format("%02d:%02d:%02d", hour, min, sec);
					else
						strTime = String.format("%02d:%02d", min, sec);
					
					canvas.drawText(strTime, i * 20 + x_start_draw_ruler +5, 20 + mFontHeight, mPaintFont);
					mTime++;
				}
				else
				{
					canvas.drawLine(i * 20 + x_start_draw_ruler, 47, i * 20 + x_start_draw_ruler, 50, mPaint);		
				}
			}
			
			// Top line at y=50, bottom line at mHeight-50, waveform centre midway: with mHeight
			// 640 these are 50, 590 and 320.
			int center_height = mHeight - 100;
			int circle_height = (center_height/2) + 50;
			canvas.drawLine(0, circle_height, mWidth, circle_height, mPaint);
			circle_height = mHeight - 50;
			canvas.drawLine(0, circle_height, mWidth, circle_height, mPaint);
			
	        //draw waveform
	        drawWaveform(x_start_num_ruler, center_height/2+50, center_x, center_height, canvas);        
    		
	        //draw
			Canvas surfaceCanvas = holder.lockCanvas();
			if(surfaceCanvas != null)
			{
				surfaceCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		        surfaceCanvas.drawBitmap(bitmap, mMatrix, null);
				holder.unlockCanvasAndPost(surfaceCanvas);
			}
			
			bitmap.recycle();
		}
	}
	
	/**
	 * Redraws the cached columns, appends addNum new ones from mDataStack (0 when it runs dry),
	 * and draws each as a vertical line mirrored about y; all columns go back into mCacheData and
	 * the cursor is placed just after the last one.
	 */
	private void drawWaveform(float x, float y, float center_x, float center_height, Canvas canvas)
	{
		int diffdis = mMoveDistance - mMoveDisPre;
		float stepWidth = 0;
		// A sample of 1000 reaches 80% of the half-height; with center_height 540 the scale is
		// 0.216 px per unit, so 1000 spans ±216 px.
		float stepHeight = center_height / 2 / 1000.0f * 0.8f;
		
		stepWidth = 0.5813953f;
		mDrawData.clear();
		
		int addNum = 0;
		// New columns are proportional to the pixels scrolled since the last tick, scaled by
		// WAVEFORM_NUMS_SECOND per 100 px.
		addNum = (int)(diffdis * WAVEFORM_NUMS_SECOND / 100.f);
		
		if(null != mCacheData)
		{
			int dnum = addNum;
			
			//丢弃已移出画面的缓存数据
			if(center_x >= mMoveDistance)
				dnum = 0;
			while (!mCacheData.isEmpty() && (dnum>0)) 
			{
				dnum--;
				mCacheData.take();
			}
			
			while (!mCacheData.isEmpty()) 
			{
				mDrawData.put(mCacheData.take());
			}
		}
		
		// Marks a frame in progress so the read thread waits on mReadLock instead of refilling
		// while samples are taken.
		mIsOutData = true;
		
		//push pcm data to read list
		float data = 0, popdata = 0;
		int i = 0;
		int j = 1, del = 0;
		if(null != mDataStack)
		{
			while(i < addNum)
			{					
				data = 0;
									
				if(null != mDataStack)
				{
					if (!mDataStack.isEmpty()) 
					{
						popdata = mDataStack.take();
						data = popdata * stepHeight;				
					}
				}
			
				// 100f is a blank marker that takes a column slot but is not drawn; del counts the
				// extra blanks after the one placed when j reaches 6, and j and del restart every
				// frame.
				del--;
				if(del < 0)
				{
					//每5个数据后插入3个空白点
					if(j%6 > 0)
					{
						j++;
						mDrawData.put(data);							
					}
					else
					{
						j = 1;
						del = 2*1;
						mDrawData.put(100f);
					}
				}
				else
				{
					mDrawData.put(100f);
				}	
				
				i++;
			}
		}
				
		float startx, stopx, starty, stopy;
		
		if(center_x >= mMoveDistance)
			startx = x;
		else
			startx = 0;
		mCacheData.clear();	
		
		while (!mDrawData.isEmpty())
		{
			data = mDrawData.take();
			stopy = y + data;
			starty = y - data;
			stopx = startx;
			// Markers still advance startx and stay in the cache, so gaps keep their place as the
			// waveform scrolls.
			if(data != 100.)
				onDrawWaveform(startx, starty, stopx, stopy, canvas);
			mCacheData.put(data);
			startx += stepWidth;
		}
		
		mDrawData.clear();
		
		// add ruler here		
		drawRuler(startx + 3, center_height, canvas);
		
		// Drops queued samples left over from this frame and wakes the read thread to refill
		// before the next tick.
		notifyReadThread();
	}	
	
	private void onDrawWaveform(float startx, float starty, float stopx, float stopy, Canvas canvas)
	{
			
		// Spans of 2 px or less, including zero-valued columns, are drawn as a single point.
		if(Math.abs(starty-stopy)>2)
		{
			canvas.drawLine(startx, starty, stopx, stopy, mPaintWaveform);
		}
		else 
		{
			canvas.drawPoint(startx, starty, mPaintWaveform);
		}
	}
		
	/**
	 * Draws the cursor: a 5 px dot resting on the top line, a second dot center_height+10 below it
	 * and a line between; with mHeight 640 the dots sit at y=45 and y=595.
	 */
	private void drawRuler(float x, float center_height, Canvas canvas)
	{
		float radius = 5;
		float y = 50 - radius;
		x += 0;
		canvas.drawCircle(x, y,  radius, mPaintRuler);
		
		y += center_height; 
		y += radius * 2;
		canvas.drawCircle(x, y,  radius, mPaintRuler);
		
		float stopy = y;
		float startx = x;
		float starty = 50 - radius;
		float stopx = x;
		canvas.drawLine(startx, starty, stopx, stopy, mPaintRuler);
	}
    
	private void createTask()
	{
		mTimerTask = new TimerTask()
		{
			@Override
			public void run() 
			{
				// Runs on the Timer thread and needs setWaveformBuilder to have been called;
				// saving mMoveDisPre afterwards makes the next frame's diffdis cover only one
				// interval.
				double currentTime = mXWaveformInteface.getCurrentTime();

				mMoveDistance = (int)(currentTime * SECOND_STEP);
				drawBackground(getHolder());
				mMoveDisPre = mMoveDistance;
			}
		};
	}
	
    public void createReadThread() 
    {
    	mReadDataThread = new Thread() 
    	{
			@Override
			public void run() 
			{				
				mDataStack = new XWaveformQueue<Short>();
				
				short[] data;
				int daSize;
				
				while(mReadThreadRun && mReadDataThread == this)
				{
					// Tops the queue up to at least 51 samples, appending whole arrays from the
					// builder; a null array adds nothing and the read is retried.
					while(mReadThreadRun && mReadDataThread == this && (mDataStack.size() < 51) ) 
					{
							
						data = mXWaveformInteface.readWaveform(-1, -1, 17, SKIP_WAVEFORM_TIMES);						
						if(data != null)
						{
							daSize = data.length;
							for (int j=0;j<daSize;j++)
							{
								mDataStack.put(data[j]);
							}
						}
					}	
											
					// After filling it sleeps 20 ms, then waits once on mReadLock if a frame is
					// drawing and once on mPauseLock if paused; any notifyAll sends it round the
					// loop to recheck.
					try 
					{
						if(mReadThreadRun)
							Thread.sleep(20);
					} 
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
                                       
					synchronized (mReadLock) {
						if(mReadThreadRun && mIsOutData)
						{
			    			try
			    			{
			    				mReadLock.wait();
			    			}
			    			catch (InterruptedException e) 
			    			{
			    				e.printStackTrace();
			    			}
				    	}
					}
                                                      
					synchronized (mPauseLock) {
						if(mReadThreadRun && mIsPaused)
						{    				
			    			try
			    			{
			    				mPauseLock.wait();
			    			}
			    			catch (InterruptedException e) 
			    			{
			    				e.printStackTrace();
			    			}
				    	}
					}
					
				}//end while
				
				Log.i(TAG, "createReadThread read data end.");
				mDataStack.clear();
			}
		};
    }
}
