package com.zalsalin.looklook.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The row of a shared diary's covers.
 */
public class DiaryDetailCoverGroup extends LinearLayout {

	public DiaryDetailCoverGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set after super reads the attributes, so it overrides any orientation in the layout.
		setOrientation(HORIZONTAL);
	}
}
