/*
 * Shows a diary's cover by loading its main url, cropped to fill the view.
 */
package com.zalsalin.looklook.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalsalin.looklook.common.gson.GsonResponse3.MyDiary;

/**
 * A diary's cover picture; a diary in the safebox shows grey.
 */
public class ContentThumbnailView extends ImageView {

	public ContentThumbnailView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
		setAdjustViewBounds(true);
	}

	public void setContentDiaries(String joinSafebox, MyDiary diary) {
		// Only the exact string "1" greys the view; null or any other value loads mainurl, and
		// diary is read only then, so it may be null for a safebox diary.
		if ("1".equals(joinSafebox)) {
			setImageDrawable(new ColorDrawable(Color.GRAY));
		} else {
			ImageLoader.getInstance().displayImage(diary.mainurl, this);
		}
	}
}
