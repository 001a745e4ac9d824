/*
 * Draws the time ruler and guide lines behind the edit layers. Each draw builds a bitmap the size
 * of the view, then copies it to the canvas. The bitmap holds a base line at y 50, ticks every 20
 * px, a longer tick every fifth one, and time labels beside the long ticks from the span's left
 * edge on. It also holds a middle and a bottom line. The scroll view gives the span width and
 * total time, so nothing is drawn until setScrollView is called.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

public class XWgWaveformEditTopRuler extends View {
	private static final String TAG = "ZC_JAVA_XWgEdiTopRuler";
	private Paint mPaint;
	private XWgWaveformHScrollView mXWgHScrollView;
	private static final int X_OFFSET = 0;
	private static final int Y_OFFSET = 50;
	
	public XWgWaveformEditTopRuler(Context context) {
		super(context);
		init();
	}

	private Matrix mMatrix = new Matrix();
	
	public void init(){
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setAlpha(100);
		mPaint.setStrokeWidth(1);
		
		mPaintFont = new Paint();
		mPaintFont.setColor(Color.WHITE);
		mPaintFont.setTextSize(18);
		mPaintFont.setAntiAlias(true);
		mPaintFont.setStrokeWidth(2);
		
     	Paint.FontMetrics fm = mPaintFont.getFontMetrics(); //①获取画笔的FontMetrics 
		// Half the text height plus 3 px, used as the label baseline offset below y 20.
		mFontHeight = (fm.descent - fm.ascent) / 2  + 3;  //②计算字体高度 
		
		
	}
	
	public void setScrollView(XWgWaveformHScrollView scrollView){
		mXWgHScrollView = scrollView;
	}
	
	public void startEdit(){
		if (null == mXWgHScrollView) {
			Log.e(TAG, "mXWgHScrollView is null");
			return;
		}
		// Label time restarts at 0; drawBackground also resets it on every draw.
		mTime = 0;
		setVisibility(View.VISIBLE);
	}
	
	public void endEdit(){
		
	}


	


	public void cancelEdit() {
		
	}
	
	public void reload(){
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
	}
	
	private Paint mPaintFont ;
	float mFontHeight ;
	float mTime = 0;
	
	private void drawBackground(Canvas canvas){
		Log.i(TAG, "[drawBackground] widht;"+getWidth()+",height:"+getHeight());
		if (null == mXWgHScrollView) {
			Log.e(TAG, "mXWgHScrollView is null");
			return;
		}
		
		mTime = 0;
		int drawWidth = XWgWaveformEditcut.calculateMaxWidth(mXWgHScrollView);
		int width  = getWidth();
		int height  = getHeight();
		double totalTime = mXWgHScrollView.getTotalTime();
		// dtime is the number of 100 px segments in the span, and labelled ticks are 5 ticks of 20
		// px = 100 px apart, so timeInterval is the time per label. Example: a 1000 px span and
		// total 50 give 10 segments and labels 00:00, 00:05, 00:10.
		float dtime = drawWidth / 100f;
		double timeInterval = totalTime / dtime;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);  
		Canvas bitmapCanvas = new Canvas(bitmap);  
		int x_start = 0 + X_OFFSET;
		int y_end =  Y_OFFSET;
		bitmapCanvas.drawLine(x_start, y_end, width, y_end, mPaint);
		

		// Left margin of the centred span; time_ruler picks which tick index modulo 5 is long, so
		// that the tick on the margin is a long one.
		int x_num_ruler_length = (width - drawWidth) / 2;
		int x_start_ruler = 0;
		int time_ruler = Math.abs(x_num_ruler_length / 20);
		time_ruler = time_ruler % 5;
		int stepnum = (width + x_start) / 20;
		
		
			
		int x_start_draw_ruler = x_start_ruler;
		int x_ruler_draw_length = 0;
		// Finds the largest multiple of 20 not above the margin, so ticks stay on a 20 px grid
		// aligned to the drawn span.
		for (; x_ruler_draw_length+20 <= x_num_ruler_length; x_ruler_draw_length += 20);
		
		// Shifts every tick by the margin's remainder modulo 20, so tick index margin/20 lands
		// exactly on the margin. Example: margin 130 gives shift 10 and tick 6 at 6*20+10 = 130,
		// with time_ruler 6 % 5 = 1.
		if (x_ruler_draw_length < x_num_ruler_length) {
			x_start_draw_ruler = x_num_ruler_length - x_ruler_draw_length;
		}

		x_ruler_draw_length = 0;
		for (int i = 0; i < stepnum; i++) {
			x_ruler_draw_length += 20;

			//draw rule mark
			if (i % 5 == time_ruler) {
				bitmapCanvas.drawLine(i * 20 + x_start_draw_ruler, 20, i * 20 + x_start_draw_ruler, y_end, mPaint);
				
				// x_ruler_draw_length is (i+1)*20, so labels start at the long tick on the margin
				// and time 0 marks the span's left edge; labels stop once the time passes the
				// total.
				if ( x_ruler_draw_length >= x_num_ruler_length) {	
					if (mTime <= totalTime) {

						// Seconds are split into parts: 3725 gives hour 1, min 62 - 60 = 2, sec 5,
						// shown as 01:02:05, while under an hour only mm:ss is shown.
						int time =  (int) mTime;
						int hour = time/(60*60);
						int min =  (time/60 - hour * 60) ;
						int sec = (time%60);
						String timeStr; 
						if(hour > 0){
							timeStr = String.format("%02d:%02d:%02d",hour,min,sec);
						}else{
							timeStr = String.format("%02d:%02d",min,sec);
						}
						bitmapCanvas.drawText(timeStr, i * 20 + x_start_draw_ruler + 5, 20 + mFontHeight, mPaintFont);	//③绘制文字  
						mTime += timeInterval;
					}
				}
			}else{
				bitmapCanvas.drawLine(i * 20 + x_start_draw_ruler, 47, i * 20 + x_start_draw_ruler, y_end, mPaint);
			}
		}
		
		//center and bottom lines
		int centerHeight = height - Y_OFFSET*2 ;
		// centerHeight is the height between the line at y 50 and the one at height minus 50; this
		// line sits at its middle.
		int y_bottom = centerHeight/2 + Y_OFFSET;
		bitmapCanvas.drawLine(x_start, y_bottom, width, y_bottom, mPaint);
		
		y_bottom = centerHeight + Y_OFFSET;
		bitmapCanvas.drawLine(x_start, y_bottom, width, y_bottom, mPaint);
		
		
		canvas.drawBitmap(bitmap,0,0,null);
		
		bitmap.recycle();
	}

	
}
