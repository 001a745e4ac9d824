/*
 * Hosts the editing layers for a waveform inside a RelativeLayout and links them to the playback
 * builder. After the scroll view, listeners and builder are set, initEdit creates four full-size
 * children stacked as edit view, top ruler, cut view and slider, so each later one draws over the
 * earlier ones. Playback draw calls are passed only to the slider, while time queries and waveform
 * reads go to the builder. The cut view holds the edit range and is linked to both the edit view
 * and the slider.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.lanranex.workers.XWaveformInteface;

public class XWgWaveformEditContainer extends RelativeLayout implements XWgWaveformInterface
{
	private static final String TAG = "ZC_JAVA_"+ XWgWaveformEditContainer.class.getSimpleName();
	private XWaveformInteface mXWaveformInteface;
	private XWgWaveformView.XWgWaveformEventListener mListener;
	private XWgWaveformEditView mXWgEditWaveformView;
	private XWgWaveformHScrollView mScrollView;
	private XWgWaveformView.XWgWaveformCutListener mXWgWaveformCutListener;
	private XWgWaveformEditcut mXWgWaveformcut;
	private Context mContext;
	private int mType;
	private XWgWaveformEditTopRuler mTopRuler;
	/**
	 * The type given here decides in initEdit whether the editing children are created.
	 */
	public XWgWaveformEditContainer(Context context,int type) {
		super(context);
		mContext = context;
		mType = type;
	    init();
	}

	/**
	 * On this path mType stays 0, so initEdit compares 0 against RECORDER_WAVEFORM.
	 */
	public XWgWaveformEditContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	    init();
	}

	public void init(){
	
		
	}
	
	public void setListener(XWgWaveformView.XWgWaveformEventListener listener) {
		mListener = listener;
	}
	
	@Override
	public void setWaveformBuilder(XWaveformInteface builder) {
		mXWaveformInteface = builder;
	}	
	public void setScrollView(XWgWaveformHScrollView scrollView) {
		mScrollView = scrollView;
	}
	
	/**
	 * Children are built only for types other than RECORDER_WAVEFORM; for that type every draw
	 * call and edit-time query takes its null branch.
	 */
	public void initEdit() {
		if (mType!=RECORDER_WAVEFORM) {
			addChildView();
		}
	}
	private XWgWaveformEditSlider mEditSlider = null;
	/**
	 * The scroll view and event listener are read at this moment, so setScrollView and setListener
	 * must come first; a cut listener set later is still passed on by setWaveformCutListener. A
	 * second call adds another set of children and points the fields at the new ones.
	 */
	public void addChildView(){
		

		mXWgEditWaveformView = new XWgWaveformEditView(mContext);
		LayoutParams editViewParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		mXWgEditWaveformView.setLayoutParams(editViewParams);

		
		mXWgEditWaveformView.setScrollView(mScrollView);
		mXWgEditWaveformView.setListener(mListener);
		mXWgEditWaveformView.setWaveformContainer(this);
		addView(mXWgEditWaveformView);

		
		mTopRuler = new XWgWaveformEditTopRuler(mContext);
		LayoutParams rulerParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		mTopRuler.setLayoutParams(rulerParams);
		mTopRuler.setScrollView(mScrollView);
		addView(mTopRuler);

			
		
		mXWgWaveformcut = new XWgWaveformEditcut(mContext);
		LayoutParams cutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		mXWgWaveformcut.setLayoutParams(cutParams);
		mXWgWaveformcut.setScrollView(mScrollView);
		mXWgWaveformcut.setWaveformCutListener(mXWgWaveformCutListener);
		addView(mXWgWaveformcut);

		
		// The cut view and the slider refer to each other, so the slider gets the cut view when it
		// is built and the cut view gets the slider once it exists.
		mXWgWaveformcut.setEditView(mXWgEditWaveformView);
		
		
		mEditSlider  = new XWgWaveformEditSlider(mContext);
		LayoutParams sliderParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		mEditSlider.setLayoutParams(sliderParams);
		mEditSlider.setContainerView(mScrollView);
		mEditSlider.setXWgWaveformcut(mXWgWaveformcut);
		mEditSlider.setWaveformContainer(this);
		addView(mEditSlider);
		
		mXWgWaveformcut.setEditSlider(mEditSlider);
		
		
	}
	

	/**
	 * The listener is stored for a cut view not yet built and pushed straight to an existing one,
	 * so this works before or after initEdit.
	 */
	public void setWaveformCutListener(XWgWaveformView.XWgWaveformCutListener listener){
		Log.i(TAG, "[setWaveformCutListener] listener:"+listener);

		this.mXWgWaveformCutListener = listener;
		if (null != mXWgWaveformcut) {
			mXWgWaveformcut.setWaveformCutListener(mXWgWaveformCutListener);
		}
	}
	
	public void seekToPlayer(float seek_time) {
		if (mXWaveformInteface != null) {
			mXWaveformInteface.seekFromScroll(seek_time);
		}
	}
	
	/**
	 * These need setWaveformBuilder first; with no builder they throw NullPointerException.
	 */
	public double getTime() {
		return mXWaveformInteface.getCurrentTime();
	}
	
	public double getTotalTime() {
		return mXWaveformInteface.getTotalTime();
	}
	
	@Override
	public void startDraw() {
		Log.i(TAG, "[startDraw]");
		
		if (null != mEditSlider) {
			mEditSlider.startDraw();
		}
	}


	@Override
	public void pauseDraw() {
		Log.i(TAG, "[pauseDraw]");
		if (null != mEditSlider) {
			mEditSlider.pauseDraw();
		}
	
	}

	@Override
	public void resumeDraw() {
		Log.i(TAG, "[resumeDraw]");
		if (null != mEditSlider) {
			mEditSlider.resumeDraw();
		}
	}

	@Override
	public void stopDraw() {
		Log.i(TAG, "[stopDraw]");
		if (null != mEditSlider) {
			mEditSlider.stopDraw();
		}
	}
	@Override
	public void finishDraw() {
		Log.i(TAG, "[finishDraw]");
		if (null != mEditSlider) {
			mEditSlider.finishDraw();
		}
	}


	@Override
	public void seekDraw(float pos) {
		Log.i(TAG, "[seekDraw] pos:"+pos);
		if (null != mEditSlider) {
			mEditSlider.seekDraw(pos);
		}
	}

	@Override
	public void releaseDraw() {
		Log.i(TAG, "[releaseDraw]");
		if (null != mEditSlider) {
			mEditSlider.releaseDraw();
		}
		// Children are detached only after the slider has stopped its timer.
		this.removeAllViews();
	}
	
	
	public double getEditStartTime(){
		Log.i(TAG, "[getEditStartTime]");
		// 0 here and -1 in getEditEndTime are the results when no cut view exists, that is before
		// initEdit or for the recorder type.
		return  null != mXWgWaveformcut ? mXWgWaveformcut.getEditStartTime() : 0;
	}
	
	public double getEditEndTime(){
		Log.i(TAG, "[getEditEndTime]");
		return null != mXWgWaveformcut ? mXWgWaveformcut.getEditEndTime() : -1;
	}
	
	/**
	 * Each child reloads only if it was created.
	 */
	public void endEdit(){
		Log.i(TAG, "[endEdit]");
		if (null != mTopRuler) {
			mTopRuler.reload();
		}
		if (null != mXWgWaveformcut) {
			mXWgWaveformcut.reload();
		}
		if (null != mXWgEditWaveformView) {
			mXWgEditWaveformView.reload();
		}
		if (null != mEditSlider) {
			mEditSlider.reload();
		}
	}
	
	/**
	 * Reads samples between the two times through the builder, capped by limitSize and passing
	 * SKIP_WAVEFORM_TIMES, then boxes each short into a queue in read order. Returns null when the
	 * builder returns null, and throws if no builder is set.
	 */
	public XWaveformQueue<Short> readWaveformData(float startTime,float endTime,int limitSize){
		
	
		XWaveformQueue<Short> dataStack = null;
		short[] waveformData = mXWaveformInteface.readWaveform(startTime, endTime, limitSize, SKIP_WAVEFORM_TIMES);
		if (waveformData != null) {
			dataStack = new XWaveformQueue<Short>();
			Log.i(TAG, "[readWaveformData]waveformData length"+waveformData.length);
			for (int i = 0; i < waveformData.length; i++) {
				dataStack.add(waveformData[i]);
			}
		}
		return dataStack;
	}


	

}
