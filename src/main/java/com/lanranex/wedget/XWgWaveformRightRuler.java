/*
 * Draws the amplitude labels beside the waveform: text from XWgWaveformInterface.mRulers is
 * rendered into a bitmap cached for the view's size and copied onto the canvas on each onDraw,
 * just below y=50.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 右侧尺子
 */
public class XWgWaveformRightRuler extends View{	
	private static final int Y_OFFSET = 1;
	private static final String TAG = "ZC_JAVA_XWgWaveformRightRuler";
	
	private Paint mPaint;
	private Bitmap mBitmap;
	private int mWidth, mHeight;
	public XWgWaveformRightRuler(Context context) 
	{
		super(context);
		init();
	}
	
	public void init()
	{
		mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(255);
        mPaint.setStrokeWidth(1);
        mPaint.setAntiAlias(true);
        setBackgroundColor(Color.argb(0, 0, 0, 0));
	}

    @Override
    protected void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
        //draw lines
    	drawRuler(canvas);
    }
    
    public void drawRuler(Canvas surfaceCanvas)
    {
		mHeight = this.getHeight();
		mWidth = this.getWidth();
		
		int x_start = mWidth-20;
		int extraHeight = 2;
		
		// The bitmap is built from the measured size and built again when that size changes.
		if(mBitmap == null || mBitmap.getWidth() != mWidth || mBitmap.getHeight() != mHeight - 100 - extraHeight)
		{

	        int circle_height = (mHeight - 100-extraHeight);
	        // createBitmap needs a positive size, so the view must be more than 102 px tall.
	        mBitmap = Bitmap.createBitmap(mWidth, circle_height, Bitmap.Config.ARGB_4444);
	        Canvas canvas = new Canvas(mBitmap);
	        canvas.drawColor(Color.BLACK);
	        
			// The area is split into 2×n bands; labels run from the top toward the middle and
			// mirror from the bottom toward the middle, e.g. 538 px and 5 labels give a step of
			// 53, with labels at 54…266 above and 537…325 below.
			int rulerNum = XWgWaveformInterface.mRulers.length;
			int startup_y = (circle_height/(rulerNum*2)+Y_OFFSET);
			int stepup_y = circle_height/(rulerNum*2);
			String strRuler;
			for(int i=0; i<rulerNum; i++)
			{
				strRuler = String.format("%s", XWgWaveformInterface.mRulers[i]);

				canvas.drawText(strRuler, x_start, (stepup_y*i+startup_y), mPaint);
			}
			
			int startdown_y = circle_height-Y_OFFSET;
			
			for(int i=rulerNum-1; i>=0; i--)
			{
				strRuler = String.format("%s", XWgWaveformInterface.mRulers[i]);
				
				canvas.drawText(strRuler, x_start, (startdown_y-stepup_y*i), mPaint);
			}
		}

        int PLAYER_TOP = 100/2;
        surfaceCanvas.drawBitmap(mBitmap, x_start, PLAYER_TOP+1, null);
    }
}
