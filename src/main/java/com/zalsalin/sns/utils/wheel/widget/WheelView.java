package com.zalsalin.sns.utils.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The wheel that the wheel listeners name; only what they need to compile.
 */
public class WheelView extends View {

	/**
	 * Constructors only; drawing is whatever View itself does.
	 */
	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
