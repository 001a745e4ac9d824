/*
 * Draws the trim overlay over the waveform: a darkened band with a red handle at each end, whose
 * pixel insets mMoveLeft and mMoveRight the user drags to choose a start and end time. onDraw
 * first runs startEdit, which resets the band to full width and derives pixels per second from the
 * scroll view's total time. That reset runs only until reload, endEdit or cancelEdit clears
 * isInit. drawRuler then clips to the band and, after a touch, turns the insets into times shown
 * as labels. Each drag that moves an edge posts DRAW_CHANGE so the cut listener's onChange runs
 * from the Handler, and calculateMaxWidth also sizes XWgWaveformEditView's bitmap.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class XWgWaveformEditcut  extends View {
	private static final String TAG = "ZC_JAVA_XWgWaveformSlider";
	private static final int X_OFFSET = 30;

	private int mWidth,mHeight; 
	private Paint mPaintRuler;
	private Paint mPaintFont;
	/**
	 * Full band width in pixels; insets and the minimum-length check are measured against it.
	 */
	private int mDrawMaxWidth = 600;	
	/**
	 * Width currently drawn: startEdit sets it to the maximum, and DRAW_ANIM grows it in DRAW_STEP
	 * increments.
	 */
	private int mDrawWidth = 0;	
	private static final int MIN_SECONDS = 2;
	
	private boolean mIsShow;
	
	/**
	 * Pixels per second of audio, used to turn insets into seconds.
	 */
	private float mDirStepTimes = 1;
	private double mStartTime = 0;
	private double mEndTime = 2.5;
	private double mTotalTime = 2.5;
	/**
	 * Times and labels are recomputed only after the first touch; until then the getters return 0
	 * and the total time set by startEdit.
	 */
	private boolean isTouch = false;
	
	float mFontHeight;
	private XWgWaveformEditSlider mWgWaveformEditSlider;
	private XWgWaveformView.XWgWaveformCutListener mXWgWaveformCutListener;
	private boolean isInit ;
	private XWgWaveformEditView mXWgEditWaveformView;
	private boolean isRunScaleAinm = false;	
	private float mPreDownX ;
	/**
	 * Band width and touch position relative to the band's left edge, both fixed at ACTION_DOWN;
	 * together they choose which edge the gesture drags.
	 */
	private float mStartMoveWidth ;
	private float mStartMoveX ;
	private float mPreX;	
	/**
	 * Pixel insets from each end of the full band, kept at zero or above.
	 */
	private int mMoveLeft ;	
	private int mMoveRight;
	
	private static final int DRAW_ANIM = 100;
	private static final int DRAW_ANIM_DELAY = 2;
	private static final int DRAW_STEP = 20;
	private static final int DRAW_CHANGE =101;
	private XWgWaveformHScrollView mXWgHScrollView;
	
	public XWgWaveformEditcut(Context context) {
		super(context);
		init();
	}
	public void init() {
		mPaintRuler = new Paint();  
		mPaintRuler.setAntiAlias(true); 
		mPaintRuler.setColor(Color.RED);
		mPaintRuler.setStrokeWidth(2);
		
		mPaintFont = new Paint();  
		mPaintFont.setColor(Color.WHITE);  
		mPaintFont.setTextSize(18);   
		mPaintFont.setAntiAlias(true); //锯齿不显示  
		mPaintFont.setStrokeWidth(2);;
		
		Paint.FontMetrics fm = mPaintFont.getFontMetrics();
		// Half the font's ascent-to-descent span plus 3; with +20 it forms the label baseline.
		mFontHeight = (fm.descent-fm.ascent)/2 + 3;
	}
	
	public void setWaveformCutListener(XWgWaveformView.XWgWaveformCutListener listener) {
		Log.i(TAG, "[setWaveformCutListener] listener:" + listener);
		mXWgWaveformCutListener = listener;
	}
	
	public void setScrollView(XWgWaveformHScrollView view) {
		mXWgHScrollView = view;
	}
	
	public void setEditView(XWgWaveformEditView view) {
		mXWgEditWaveformView = view;
	}
	
	public void setEditSlider(XWgWaveformEditSlider slider) {
		mWgWaveformEditSlider = slider;
	}
	
	public void reload() {
		// The next onDraw reinitializes through startEdit, which also clears both insets.
		isInit = false;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Runs on every draw but returns early after the first, so only reload, endEdit or
		// cancelEdit lets the reset happen again.
		startEdit();
		drawRuler(canvas);
		super.onDraw(canvas);
	}
	
	public void startEdit() {
		if (mXWgHScrollView ==null) {
			Log.e(TAG, "mXWgHScrollView is null");
			return;
		}
		if(isInit) {
			return;
		}
		isInit = true;
		
		mIsShow = true;
		mDrawWidth = DRAW_STEP;	
		mDrawMaxWidth = calculateMaxWidth(mXWgHScrollView);
		
		mStartTime = 0;
		mEndTime = mTotalTime = mXWgHScrollView.getTotalTime();
		// Example: a 600 px band over 12 s gives 50 px per second.
		mDirStepTimes = (float) (mDrawMaxWidth/mEndTime);
		isTouch = false;
		mMoveRight = 0;
		mMoveLeft = 0;
		setVisibility(View.VISIBLE);
		// Jumps straight to the full width, so the band appears complete at once.
		mDrawWidth = mDrawMaxWidth;
		
	}
	
	public void endEdit() {
		isInit = false;
		isRunScaleAinm = false;
		postInvalidate();
	}
	
	public void cancelEdit() {
		isInit = false;
		mIsShow = false;
		isRunScaleAinm = false;
	}
	
	public double getEditStartTime() {
		return mStartTime;
	}
	
	public double getEditEndTime() {
		return mEndTime;
	}
	
	private void drawRuler(Canvas canvas) {
		mWidth = getWidth();
		mHeight = getHeight();
		Log.i(TAG, "[drawRuler] mWidth:" + mWidth + ",mHeight:" + mHeight);
		int width = mDrawWidth  - mMoveLeft - mMoveRight;
		int height = mHeight;
		int lineH = mHeight - XWgWaveformEditView.Y_OFFSET*2;
		float centerAreaHeight = mHeight - XWgWaveformEditView.Y_OFFSET*2;
		// The band starts at the centered full width shifted right by mMoveLeft; clipping and
		// translating give the band its own coordinates from 0, so the handles at ruler and width
		// - ruler sit just inside each end.
		int x = (mWidth-mDrawWidth)/2;	
		if(mMoveLeft != 0) {
			x += mMoveLeft;
		}
		canvas.clipRect(new Rect(x,0,x+width,height));
		canvas.translate(x, 0);
		
		int ruler = 5;
		canvas.drawARGB(150, 0, 0, 0);
			
		canvas.drawCircle(ruler, XWgWaveformEditView.Y_OFFSET-5, 5, mPaintRuler);
		canvas.drawCircle(ruler, XWgWaveformEditView.Y_OFFSET + centerAreaHeight+5, 5, mPaintRuler);
		canvas.drawLine(ruler, XWgWaveformEditView.Y_OFFSET-5, 
				ruler, XWgWaveformEditView.Y_OFFSET + centerAreaHeight+5, mPaintRuler);    

	
		canvas.drawCircle(width - ruler, XWgWaveformEditView.Y_OFFSET-5, 5, mPaintRuler);
		canvas.drawCircle(width - ruler, XWgWaveformEditView.Y_OFFSET + centerAreaHeight+5, 5, mPaintRuler);
		canvas.drawLine(width - ruler, XWgWaveformEditView.Y_OFFSET-5, 
				width - ruler, XWgWaveformEditView.Y_OFFSET + centerAreaHeight+5, mPaintRuler); 
		
		if(isTouch) {
			// Example: mMoveLeft 125 at 50 px/s gives 2.5 s, shown as 00:02.50 because the
			// hundredths are (int)250 % 100 = 50; the hour field appears only from 3600 s.
			mStartTime = mMoveLeft/mDirStepTimes;
			int startSeconds = (int)mStartTime;
			
			int startHour = startSeconds / 3600;
			int startMin = startSeconds / 60 % 60;
			int startSec = startSeconds % 60;
			int startHundredths = (int) (mStartTime*100) % 100;
			String stime = "00:00:00.00";
			if (startHour > 0) {
				stime = String.format("%02d:%02d:%02d.%02d", startHour, startMin , startSec, startHundredths);
			} else {
				stime = String.format("%02d:%02d.%02d", startMin , startSec,startHundredths);
			}
		
			canvas.drawText(stime, ruler, mFontHeight+20, mPaintFont);
			
			// Example: a 12 s clip with mMoveRight 100 at 50 px/s ends at 10.0 s, shown as
			// 00:10.00.
			mEndTime = mTotalTime - mMoveRight/mDirStepTimes;
			int endSeconds = (int)mEndTime;
			int endHour = endSeconds / 3600;
			int endMin = endSeconds / 60 % 60;
			int endSec = endSeconds % 60;
			int endHundredths = (int) (mEndTime*100) % 100;

			String etime = "00:00:00.00";
			if (endHour > 0) {
				etime = String.format("%02d:%02d:%02d.%02d", endHour, endMin , endSec, endHundredths);
			} else {
				etime = String.format("%02d:%02d.%02d", endMin , endSec, endHundredths);
			}
			
			// The measured text width right-aligns the end label against the right handle.
			float fontwidth = mPaintFont.measureText(etime);
			
			canvas.drawText(etime, width - ruler-fontwidth, mFontHeight+20, mPaintFont);
		}
		
		Log.i(TAG, "[drawRuler] mMoveLeft:" + mMoveLeft + ",mMoveRight:" + mMoveRight
				+ ",width:" + width + ",x:" + x + ",mDirStepTimes:" + mDirStepTimes);		
		
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i(TAG, "[onTouchEvent]");
		boolean state = true;
		// While the slider is moving, the event goes to default View handling; otherwise this view
		// takes the drag, returns true so later MOVE events keep arriving, and hides the slider.
		if(mWgWaveformEditSlider==null||!mWgWaveformEditSlider.isMoveRun()) {
			moveOnTouchEvent(event);
			isTouch = true;
			if(mWgWaveformEditSlider!=null) {
				mWgWaveformEditSlider.setDisplayView(View.GONE);
			}
		} else {
			state = super.onTouchEvent(event);
		}
		return state;
	}
	
	public void moveOnTouchEvent(MotionEvent event) {
		int action = event.getAction();
		Log.i(TAG, "[moveOnTouchEvent] action:" + action);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mPreDownX = mPreX = event.getX();	
			mStartMoveWidth = mDrawMaxWidth - mMoveLeft - mMoveRight;
			// A press in the right half of the band drags the right edge for the whole gesture,
			// otherwise the left edge.
			mStartMoveX = mPreDownX - mMoveLeft 
					- ((getWidth()-mDrawMaxWidth)/2);					
			break;
		case MotionEvent.ACTION_MOVE:
			float preX = mPreX;
			float nowX = event.getX();
			// Deltas are taken from the previous event, not the press, so each move adds only its
			// latest step.
			int deltaX = (int)(nowX - preX);
			Log.i(TAG, "[moveOnTouchEvent] deltaX:" + deltaX 
					+ ",nowX:" + nowX + ",preX:" + preX);
			mPreX = nowX;
			if(mStartMoveX > mStartMoveWidth/2) {
				// Negating makes a leftward finger move grow the right inset, pulling the right
				// edge inward.
				deltaX = -deltaX;
				mMoveRight += deltaX;
				// The band may not shrink below MIN_SECONDS of audio: at 50 px/s the floor is 100
				// px, so with width 600 and mMoveLeft 0 a right inset of 550 is cut back to 500.
				if(mDrawMaxWidth-mMoveLeft - mMoveRight
						<(mDirStepTimes*(MIN_SECONDS))) {
					mMoveRight = (int)(mDrawMaxWidth-mMoveLeft 
						- mDirStepTimes*(MIN_SECONDS));
				} 
				
			} else {
				mMoveLeft += deltaX;
				if(mDrawMaxWidth-mMoveLeft - mMoveRight
						<(mDirStepTimes*(MIN_SECONDS))) {
					mMoveLeft = (int)(mDrawMaxWidth-mMoveRight 
							- mDirStepTimes*(MIN_SECONDS));
				}
			}
			// Negative insets are reset to zero, so neither edge can pass the full band bounds.
			if(mMoveLeft < 0)
				mMoveLeft = 0;
			if(mMoveRight< 0)
				mMoveRight = 0;
			Log.i(TAG, "[moveOnTouchEvent] mStartMoveWidth:" + mStartMoveWidth
					+ ",mStartMoveX:" + mStartMoveX
					+ ",deltaX:" + deltaX
					);
			
			invalidate();	
			if (deltaX != 0) {
				Log.i(TAG, "[moveOnTouchEvent] sendEmptyMessageDelayed DRAW_CHANGE");
				// Posting runs onChange from the Handler after this event, and only when an edge
				// actually moved.
				mHandler.sendEmptyMessageDelayed(DRAW_CHANGE, 0);
			}
			break;
		default:	
			break;
		}
	}
	
	public void scaleWaveform(MotionEvent event) {
		int action = event.getAction();
		Log.i(TAG, "[scaleWaveform] action:" + action);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			int direction = XWgWaveformInterface.MOVE_RIGHT;
			// A press right of the middle of mDrawWidth stretches the waveform leftward, otherwise
			// rightward; ACTION_UP restores it.
			if(event.getX() > mDrawWidth/2) {
				direction = XWgWaveformInterface.MOVE_LEFT;
			}
			mXWgEditWaveformView.scaleWaveform(direction);
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			mXWgEditWaveformView.recoverWaveform();
			break;
		default:	
			break;
		}
	}

	
	public  static int calculateMaxWidth(XWgWaveformHScrollView scrollview ) {
		int max_width = 0;
		if (scrollview ==null) {
			Log.e(TAG, "mXWgHScrollView is null");
			// Without a scroll view the width is 0.
			return max_width;
		}
		
		int width = scrollview.getWidth();
		double seconds = scrollview.getTotalTime();
		
		// The natural width, seconds times SECOND_STEP, is used when it fits within width - 60;
		// otherwise the result is width - 2*X_OFFSET, the same value. Example: on 720 px a 400 px
		// clip stays 400 and an 800 px one becomes 660.
		int availableWidth = width-X_OFFSET-30;
		int timeWidth = (int) (seconds*XWgWaveformInterface.SECOND_STEP);
		if(timeWidth < availableWidth) {
			max_width = timeWidth;
		} else {
			max_width = width - 2*X_OFFSET;
		}
			
		
		Log.i(TAG, "[calculateMaxWidth]max_width:" + max_width);
		return max_width;

	}
	
	public static int calculateInterval(XWgWaveformHScrollView scrollview ) {
		int interval = 0;
		if (scrollview ==null) {
			Log.e(TAG, "mXWgHScrollView is null");
			return interval;
		}
		
		int width = scrollview.getWidth();
		double seconds = scrollview.getTotalTime();
		
		int availableWidth = width-X_OFFSET-30;

		// Rounds the seconds up to whole units of dtime, an integer available width / 100, and
		// never returns less than 1; example: 720 px gives 660, dtime 6, and 20 s gives 3 with
		// remainder 2, so 4.
		int dtime = availableWidth/100;
		int times = (int) (seconds / dtime);
		double mod = seconds%dtime;
		interval = times;
		if(mod > 0) {
			interval += 1;
		}
		
		if(interval < 1) {
			interval = 1;
		}
		
		Log.i(TAG, "[calculateInterval]interval:" + interval);
		return interval;
	}
	
	public void stopPlayer() {
		// Forwards to the cut listener's onStop and does nothing when none is set.
		if (mXWgWaveformCutListener != null) {
	       	mXWgWaveformCutListener.onStop();
	    }
	}
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			// Each tick grows mDrawWidth by DRAW_STEP every 2 ms until it reaches mDrawMaxWidth,
			// and stops early once cancelEdit has hidden the overlay.
			case DRAW_ANIM:
				
				if(mIsShow ) {
					invalidate();	
					if(mDrawWidth < mDrawMaxWidth) {	
						mDrawWidth += DRAW_STEP;
						sendEmptyMessageDelayed(DRAW_ANIM, DRAW_ANIM_DELAY);
					} else {
						isRunScaleAinm = false;
					}
				} else {
					isRunScaleAinm = false;
				}
				
				break;
				
			case DRAW_CHANGE:
				Log.i(TAG, "[handleMessage] mXWgWaveformCutListener:" + mXWgWaveformCutListener);
				if (mXWgWaveformCutListener != null) {
					mXWgWaveformCutListener.onChange();
				}
				break;
			default:
				break;
			}
			}

	};
	
}
