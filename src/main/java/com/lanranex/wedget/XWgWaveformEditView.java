/*
 * Renders the audio waveform for the cut editor onto a SurfaceView and can briefly stretch it
 * sideways. drawWaveform sizes a bitmap from the scroll view's width and total time through
 * XWgWaveformEditcut.calculateMaxWidth. It fills the bitmap with samples read from the container,
 * then copies it into a locked region of the surface. scaleWaveform starts a Handler loop that
 * widens the view's layout step by step and redraws, and recoverWaveform stops the loop and resets
 * the layout. The scroll view and container must be set before the surface reports a size, because
 * surfaceChanged draws at once.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

public class XWgWaveformEditView extends SurfaceView
			implements SurfaceHolder.Callback {
	private static final String TAG = "ZC_JAVA_XWgEdiWaveformView";
	private boolean  mIsSurfaceCreate = false;
	private XWgWaveformEditContainer mWaveformContainer;
	private XWgWaveformHScrollView mXWgHScrollView;
	
	public static final int X_OFFSET = 1;
	public static final int X_OFFSET_NUM_RULER = 0;
	public static final int Y_OFFSET = 50;
	public static final int SIDE_OFFSET = 30;
	public static final float STROKE_WIDTH_TIME = 2f;
	private static final float STROKE_WIDTH_SCALE = 1f;
	private static final float STROKE_WIDTH_WAVEFORM = 1.2f;
	public static final int DRAW_TIME_ZOOM = 10;
	private static final int WAVEFORM_OFFSET = 1;
	public static final int DRAWN_WAVEFORM_TIMES = 9;
	public static final int DEL_WAVEFORM_TIMES = 3;
	
	private Paint  mPaint;
	private Paint  mPaintWaveform;
	private int mDirection = XWgWaveformInterface.MOVE_LEFT;
	private boolean mIsRunScale = false;
	/**
	 * Stretch factor applied both to the layout width during the scale animation and to the bitmap
	 * width in drawWaveform; 1.0 means unscaled.
	 */
	private float mStepScale = 1.0f;
	private static final float SCALE_STEP = 0.25f;
	private static final int SCALE_DELAY = 100;
	private static final int SCALE_MAX = 2;
	/**
	 * View width captured when a scale starts, so every animation step scales from this fixed base
	 * and not from the already stretched width.
	 */
	private int mSrcWidth;
	private XWgWaveformView.XWgWaveformEventListener mListener;
	
	/**
	 * Created on the constructing thread's looper, so scale steps run on that thread.
	 */
	private Handler mHandler = new Handler();
	
	
	public XWgWaveformEditView(Context context) {
		super(context);
		init();
	}
	
	public void init() {
		getHolder().addCallback(this);
		setZOrderOnTop(false);
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setAlpha(100);
		mPaint.setStrokeWidth(STROKE_WIDTH_SCALE);
		
		mPaintWaveform = new Paint();
		mPaintWaveform.setColor(Color.WHITE);
		mPaintWaveform.setAlpha(150);
		mPaintWaveform.setStrokeWidth(STROKE_WIDTH_WAVEFORM);
	}
	
	public void reload() {
		mStepScale = 1.0f;
		refreshInvalidate();
	}
	
	public void startEdit() {
		if (mXWgHScrollView ==null) {
			Log.e(TAG, "mXWgHScrollView is null");
			return;
		}
		mStepScale = 1.0f;
		setVisibility(View.VISIBLE);
	}
	
	public void endEdit() {
		mStepScale = 1.0f;
		setVisibility(View.VISIBLE);
	}
	
	public void cancelEdit() {
	}
	
	public void setScrollView(XWgWaveformHScrollView view) {
		mXWgHScrollView = view;
	}
	
	public void setWaveformContainer(XWgWaveformEditContainer container) {
		mWaveformContainer = container;
	}
	
	public void setListener(XWgWaveformView.XWgWaveformEventListener listener) {
		mListener = listener;
	}

	//direction:100, left scale, direction:101 ,right scale
	public void scaleWaveform(int direction) {
		Log.i(TAG, "[scaleWaveform]direction:" + direction);
		mSrcWidth = getWidth();
		// The factor restarts at 1.0 and the first step is posted with no delay; mScaleTask then
		// reposts itself.
		mIsRunScale = true;
		mStepScale = 1.0f;
		mDirection = direction;
        mHandler.postDelayed(mScaleTask, 0);	
   } 
	
	public void recoverWaveform() {
		mIsRunScale = false;
		// Removing the queued callback matters because run() always performs one step even after
		// mIsRunScale is cleared.
		mHandler.removeCallbacks(mScaleTask);
		mStepScale = 1.0f;
		// A fresh LayoutParams carries no margins, so the negative margin set by the animation is
		// dropped.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                getWidth(), getHeight());
        setLayoutParams(params);
		refreshInvalidate();
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(TAG, "[surfaceChanged] width:" + width + ",height:" + height);
		// Redraws on every size change, and drawWaveform dereferences mWaveformContainer and the
		// scroll view, so both must be set by then.
		drawWaveform();
		mIsSurfaceCreate = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "[surfaceCreated]");
		if (mListener!=null) {
			mListener.onPrepared();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "[surfaceDestroyed]");
		mIsSurfaceCreate = false;
		if (mListener!=null) {
			mListener.onDestory();
		}
	}
	
	private Runnable mScaleTask = new Runnable() {
	    public void run() {
	    	animScaleWaveform();
	    	// From 1.0 in SCALE_STEP increments the factor goes 1.25, 1.5, 1.75, 2.0, so the loop
	    	// runs four steps 100 ms apart and stops on reaching SCALE_MAX.
	    	if(mIsRunScale && mStepScale < SCALE_MAX) {
	    		mHandler.postDelayed(mScaleTask, SCALE_DELAY);
	    	}
	    }
	};
	
	private void animScaleWaveform() {
    	mStepScale = mStepScale + SCALE_STEP;
        int width = mSrcWidth;
        int scaleWidth = (int)(width*mStepScale);
        RelativeLayout.LayoutParams params = 
        	new RelativeLayout.LayoutParams(scaleWidth, getHeight());
        // Example: mSrcWidth 600 at factor 1.25 gives 750 wide and addwidth 150; MOVE_LEFT sets
        // leftMargin -150 so the extra width extends past the left edge, otherwise past the right.
        int addwidth = scaleWidth - width;
        if(mDirection== XWgWaveformInterface.MOVE_LEFT){
        	params.leftMargin = -addwidth;
        } else {
        	params.rightMargin = -addwidth;
        }	
        
        Log.i(TAG, "width:" + width + ",params.width:" + params.width
        		+ ",params.leftMargin:" + params.leftMargin 
        		+ ",params.rightMargin" + params.rightMargin);
        setLayoutParams(params);
   		refreshInvalidate();
	}
	
    private void refreshInvalidate() {
		drawWaveform();
    }
    
	public void drawWaveform() {
		if (getHolder() == null) {
			return;
		}
		
		// Example: a 600 px band minus DRAW_TIME_ZOOM gives 590, and at factor 1.5 the bitmap is
		// 885 wide; this width must stay positive, since Bitmap.createBitmap rejects non-positive
		// sizes.
		int width = XWgWaveformEditcut.calculateMaxWidth(mXWgHScrollView);
		width = width - DRAW_TIME_ZOOM;	
		float scaleWidth = width*(mStepScale);
		width = (int)scaleWidth;
		float x = (getWidth()-width)/2;
		// The band is the view height less a Y_OFFSET margin and an X_OFFSET line at top and
		// bottom, which is why the bitmap is later placed at Y_OFFSET+X_OFFSET.
		float centerAreaHeight = getHeight()-Y_OFFSET*2-X_OFFSET*2;	
		float y = centerAreaHeight/2;
		Log.i(TAG, "[drawWaveform] width:" + width);
		Bitmap bm = null;
		bm = Bitmap.createBitmap(width, (int)centerAreaHeight, Bitmap.Config.ARGB_4444);
		Canvas bitmapCanvas = new Canvas(bm);
		float start_x = 0;
		float stop_x = start_x;
		Log.i(TAG, "[drawWaveform] x:" + x + ",width:" + width+ ",centerAreaHeight:" + centerAreaHeight 
				+ ",stop_x:" + stop_x);
		
		int rectBottom = getHeight()-Y_OFFSET*2;
		
		int middleY = (int)centerAreaHeight / 2;
		//draw middle line.
		bitmapCanvas.drawLine(start_x, middleY, width, middleY, mPaint);        
		
		// Caps the samples read to width/100 times WAVEFORM_NUMS_SECOND, so a wider bitmap asks
		// for more samples.
		int limitSize = (int)(width/100.0f*XWgWaveformInterface.WAVEFORM_NUMS_SECOND);
	
    	XWaveformQueue<Short> dataStack = 
    			mWaveformContainer.readWaveformData(0,(float)mXWgHScrollView.getTotalTime(), limitSize);
    	if(dataStack == null) {
    		bm.recycle();
    		return;
    	}
		//centerAreaHeight/2 : 1000 = x : 0.8 	
		float stepHeight =(centerAreaHeight/2/1000) * 0.8f;
		int size = dataStack.size();
		// Samples are spread evenly over the width, which already carries mStepScale.
		float stepWidth = (float)width/size;
		Log.i(TAG, "[drawWaveform]size:" + size+",stepWidth:" + stepWidth);
		int del = 0;
		int j = 1;
		// draw five samples, then skip three
		while(!dataStack.isEmpty()) {
			float data = dataStack.take()*stepHeight;
			float stop_y = y + data;
			float start_y = y - data;
			
			// Each kept sample becomes a vertical stroke at start_x, because sx equals start_x,
			// reaching data above and below y.
			float sx = start_x;
			if(del > 0) {
				del --;
			} else if((j%6) <= 0){
				j = 1;
				del = 2;
			} else {
				j ++;
				onDrawWaveform(start_x, start_y, sx, stop_y, bitmapCanvas);
			}
			// start_x also advances for skipped samples, so they leave gaps instead of squeezing
			// the trace together.
			start_x = start_x + stepWidth;
		}
		
		// Only the bitmap's rectangle is locked and cleared, and the bitmap is drawn at the same
		// surface coordinates.
		Canvas canvas = getHolder().lockCanvas(new Rect(
				(int)x,Y_OFFSET+X_OFFSET,(int)x+width,(int)(centerAreaHeight+Y_OFFSET+X_OFFSET)));
		if(bm!=null && canvas!=null) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			canvas.drawBitmap(bm, x, Y_OFFSET+X_OFFSET, null);
			getHolder().unlockCanvasAndPost(canvas);
		}
		
		// The bitmap is recycled even when no canvas could be locked.
		bm.recycle();
		
	}
	
	private void onDrawWaveform(float startx,float starty,float stopx,float stopy,Canvas canvas) {
		// Strokes no taller than 2 px become single points, so quiet samples still show.
		if(Math.abs(starty - stopy) > 2.0f) {
			canvas.drawLine(startx,starty,stopx,stopy, mPaintWaveform);
		} else {
			canvas.drawPoint(startx,starty, mPaintWaveform);
		}
	}

}
