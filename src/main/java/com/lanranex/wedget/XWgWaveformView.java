/*
 * Builds a layered waveform widget on a black background: a FrameLayout holds a horizontal scroll
 * view at the bottom and a full-size RelativeLayout overlay on top. The type passed to init
 * selects what is built. A recorder view goes inside the scroll view. A player container goes
 * inside the scroll view with a slider over it in the overlay. An edit container goes in the
 * overlay and is handed the scroll view. Whatever was built is kept in mWaveformView, and the
 * public start, stop, pause, resume, seek and release calls forward to it; for a type matching
 * none of the three it stays null and those calls do nothing.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanranex.workers.XWaveformInteface;

public class XWgWaveformView extends RelativeLayout {
	private static final String TAG = "ZC_JAVA_XWgWaveformView";
	private static final boolean DEBUG = true;
    private Context mContext;
    private XWgWaveformHScrollView mXWgHScrollView = null;
	private XWgWaveformRecorderView mXWgRecorderWaveformView = null;
	/**
	 * The single target of the forwarded draw calls, set by init to the recorder view, player
	 * container or edit container.
	 */
	private XWgWaveformInterface mWaveformView = null;
	private XWgWaveformPlayerContainer mPlayerContainer = null;
	private XWgWaveformEditContainer mEditContainer = null;
	/**
	 * Overlay layer that holds the slider, the edit container and the right ruler, stacked over
	 * the scroll view.
	 */
	private RelativeLayout mRelativeLayout = null;
	private XWgWaveformEventListener mListener;
	/**
	 * Kept here, but passed on only when an edit container exists at the moment
	 * setWaveformCutListener is called.
	 */
	private XWgWaveformCutListener mXWgWaveformCutListener;
	
	//目前支持的格式 1， 2， 3
	public XWgWaveformView(Context context, int type, double totalTime, 
			XWaveformInteface builder, XWgWaveformEventListener listener) {
		super(context);
		mContext = context;
		// The listener must be stored before init, because init hands mListener to the recorder,
		// player or edit view; setting it afterwards would leave them with null.
		mListener = listener;
		init(type, totalTime, builder);
	}

	public XWgWaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Views built from XML get type 0, a total time of 0, no builder and no listener.
		init(0, 0.0, null);
	}

	public XWgWaveformView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(0, 0.0, null);
	}
	
	public void init(int type, double totalTime, XWaveformInteface builder) {
		setBackgroundColor(Color.BLACK);
		FrameLayout frameLayout = new FrameLayout(mContext);
		ViewGroup.LayoutParams frameLayoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		frameLayout.setLayoutParams(frameLayoutParams);
		
		mXWgHScrollView = new XWgWaveformHScrollView(mContext);
		ViewGroup.LayoutParams scrollViewParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mXWgHScrollView.setLayoutParams(scrollViewParams);
		frameLayout.addView(mXWgHScrollView);
		
		mRelativeLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams fParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mRelativeLayout.setLayoutParams(fParams);
		// FrameLayout draws children in the order they are added, so adding the overlay after the
		// scroll view puts the slider, edit container and ruler above the waveform, and they
		// receive touches first.
		frameLayout.addView(mRelativeLayout);
		
		if(XWgWaveformInterface.RECORDER_WAVEFORM == type) {
	    	// Recorder mode puts the drawing view directly inside the scroll view; no slider is
	    	// created.
	    	mXWgRecorderWaveformView = new XWgWaveformRecorderView(mContext);
			mXWgRecorderWaveformView.setWaveformBuilder(builder);
			mXWgRecorderWaveformView.setListener(mListener);
		    mXWgHScrollView.addView(mXWgRecorderWaveformView);
	    	mWaveformView = mXWgRecorderWaveformView;
		} else if(XWgWaveformInterface.PLAY_WAVEFORM == type) {
			// The player container is wired to the builder, the listener and the scroll view
			// before initPalyer runs. The scroll view is also given the container and the total
			// time it spans.
			mPlayerContainer = new XWgWaveformPlayerContainer(mContext, type);
			LinearLayout.LayoutParams relativeLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mPlayerContainer.setLayoutParams(relativeLayoutParams);
			mPlayerContainer.setOrientation(LinearLayout.HORIZONTAL);
			mXWgHScrollView.addView(mPlayerContainer);
			mXWgHScrollView.setWaveformContainer(mPlayerContainer);
			mXWgHScrollView.setTotalTime(totalTime);
			
			mPlayerContainer.setWaveformBuilder(builder);
			mPlayerContainer.setListener(mListener);
			mPlayerContainer.setScrollView(mXWgHScrollView);
			mPlayerContainer.initPalyer();
			
			// The slider covers the whole overlay and holds the scroll view so it can act on it.
			XWgWaveformSlider slider = new XWgWaveformSlider(mContext);
			RelativeLayout.LayoutParams sliderParams 
								= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			slider.setLayoutParams(sliderParams);
			slider.setContainerView(mXWgHScrollView);
			mRelativeLayout.addView(slider);
			
			mWaveformView = mPlayerContainer;
		} else if(XWgWaveformInterface.EDIT_WAVEFORM == type) {
			// Unlike the player, the edit container lives in the overlay rather than inside the
			// scroll view. The scroll view still receives the total time and is passed to the
			// container before initEdit.
			mEditContainer = new XWgWaveformEditContainer(mContext, type);
			LinearLayout.LayoutParams relativeLayoutParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mEditContainer.setLayoutParams(relativeLayoutParams);
			mRelativeLayout.addView(mEditContainer);
			mXWgHScrollView.setTotalTime(totalTime);
			
			mEditContainer.setWaveformBuilder(builder);
			mEditContainer.setListener(mListener);
			mEditContainer.setScrollView(mXWgHScrollView);
			mEditContainer.initEdit();
			mWaveformView = mEditContainer;
		}
		
		XWgWaveformRightRuler xWgRightRuler = new XWgWaveformRightRuler(mContext);
		// A fixed 20-pixel strip aligned to the right edge. It is added last, so it draws over the
		// slider or edit container.
		RelativeLayout.LayoutParams rulertParams = new RelativeLayout.LayoutParams(20, LayoutParams.MATCH_PARENT);
		rulertParams.rightMargin = 0;
		rulertParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		xWgRightRuler.setLayoutParams(rulertParams);
		mRelativeLayout.addView(xWgRightRuler);
		
		addView(frameLayout);
	}
	
    @Override
	protected void onAttachedToWindow() {
    	if(DEBUG) Log.i(TAG, "[onAttachedToWindow]");
    	super.onAttachedToWindow();
	}

	/**
	 * Returns null when init matched no known type.
	 */
	public XWgWaveformInterface getSurfaceView() {
        return mWaveformView;
    }

	public void setWaveformBuilder(XWaveformInteface builder) {
		if(null != mWaveformView)
			mWaveformView.setWaveformBuilder(builder);
	}
    
    public void startWaveform() {
    	if(null != mWaveformView)
    		mWaveformView.startDraw();
    }
    
    public void stopWaveform() {
    	if(null != mWaveformView)
    		mWaveformView.stopDraw();
    }
    
    public void finishWaveform() {
    	if(null != mWaveformView)
    		mWaveformView.finishDraw();
    }
    
    public void pauseWaveform() {
    	if(null != mWaveformView)
    		mWaveformView.pauseDraw();
    }
    
    public void resumeWaveform() {
    	if(null != mWaveformView)
    		mWaveformView.resumeDraw();
    }
    
    public void seekWaveform(float time) {
    	if(null != mWaveformView)
    		mWaveformView.seekDraw(time);
    }
    
    public void releaseWaveform() {
    	if(null != mWaveformView)
    		mWaveformView.releaseDraw();
    	// After releaseDraw, every child is detached, but the fields still point at the old views.
    	removeAllViews();
    }
    
    public double getEditStartTime() {
    	// Outside edit mode these return fixed values: 0 for the start time and -1 for the end
    	// time.
    	return mEditContainer != null ? mEditContainer.getEditStartTime() : 0;
    }
    
    public double getEditEndTime() {
    	return mEditContainer != null ? mEditContainer.getEditEndTime() : -1;
    }
    
    public void endEdit() {
    	if(mEditContainer != null)
    		mEditContainer.endEdit();
    }
    
    /**
     * The steps run in this order: the edit container is stopped and emptied, then the scroll view
     * takes the new total time, and only then is initEdit run. In recorder or player mode only the
     * scroll view is updated.
     */
    public void reloadWaveform(double totalTime) {
    	if(mEditContainer != null) {
    		mEditContainer.stopDraw();
    		mEditContainer.removeAllViews();
    	}
    	if(mXWgHScrollView != null) {
    		mXWgHScrollView.setTotalTime(totalTime);
    		mXWgHScrollView.invalidate();
    	}
    	if(mEditContainer != null) {
    		mEditContainer.initEdit();
    	}
    }
    
	public void setWaveformCutListener(XWgWaveformCutListener listener) {
		if(DEBUG) Log.i(TAG, "[setWaveformCutListener] listener:" + listener);
		mXWgWaveformCutListener = listener;
		if(null != mEditContainer) {
			mEditContainer.setWaveformCutListener(listener);
		}
	}

	public interface XWgWaveformCutListener {
		public void onChange();
		public void onStop();
	};
	
	public interface XWgWaveformEventListener {
		public void onDestory();
		public void onPrepared();
	}
}
