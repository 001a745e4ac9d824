/*
 * Draws a fixed cursor over the waveform container: a 10 px wide bitmap with two dots joined by a
 * vertical line is rebuilt on each onDraw and placed at an x derived from the container's draw
 * width.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

/**
 * Waveform slider.
 */
public class XWgWaveformSlider extends View {
	private static final String TAG = "ZC_JAVA_XWgWaveformSlider";
	private Paint mPaintRuler;
	private XWgWaveformHScrollView mContainer;
	int mStartRuler = 0;
	public XWgWaveformSlider(Context context) 
	{
		super(context);
		init();
	}
	
	public void init()
	{
		mPaintRuler = new Paint();
		mPaintRuler.setAntiAlias(true);
		mPaintRuler.setColor(Color.rgb(8, 141, 231));
		mPaintRuler.setStrokeWidth(2);
		
        setBackgroundColor(Color.argb(0, 0, 0, 0));
	}

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawRuler(canvas);
    }
    
    public void setContainerView(XWgWaveformHScrollView view)
    {
    	this.mContainer = view;
    }
    
    private void drawRuler(Canvas surfaceCanvas)
    {
        // Nothing is drawn until setContainerView has supplied the container.
        if(null == mContainer)
        {
    		Log.e(TAG, "mContainer is null");
        	return ;
        }
        int centerwidth = XWgWaveformPlayerView.getDrawWidth(mContainer);
        
    	// Half the draw width is rounded down to a multiple of 100, less 1000, then less 5 to
    	// centre the 10 px bitmap: a width of 2500 gives 1250, 1200, 200, then 195.
    	int x_start = centerwidth/2;
    	x_start = x_start/100;  	
    	x_start = x_start*100-1*1000;
    	Log.i(TAG, "[drawRuler] centerwidth:" + centerwidth + ",x_start:" + x_start);
		int mHeight = this.getHeight();
		
		x_start -= 5;
        int width = 5*2;
        // 80 px shorter than the view, so with the bitmap drawn at y=40 the dots span from 40 px
        // below the top to 40 px above the bottom.
        int height = mHeight - 100 + 20;
        
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        float radius = 5;
        float y = radius;
        float x = radius;
        canvas.drawCircle(x, y,  radius, mPaintRuler);
        
        y = height - radius;
        canvas.drawCircle(x, y,  radius, mPaintRuler);
        
        float stopy = y;
        float startx = x;
        float starty = radius;
        float stopx = x;
        canvas.drawLine(startx, starty, stopx, stopy, mPaintRuler);
       
        surfaceCanvas.drawBitmap(bitmap, x_start, 40, null);
        bitmap.recycle();       
    }
}
