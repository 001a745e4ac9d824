package com.zalsalin.looklook.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The row of the avatars of those who praised a diary.
 */
public class DiaryDetailPraiseGroup extends LinearLayout {

	public DiaryDetailPraiseGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set after super reads the attributes, so it overrides any orientation in the layout.
		setOrientation(HORIZONTAL);
	}
}
