/*
 * A CheckBox subclass whose three constructors only pass their arguments on to the matching
 * platform CheckBox constructors; it also holds a namespace string, a resource id and a bitmap.
 */
package com.zalsalin.sns.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class MyCheckBox extends CheckBox{
	private final String namespace = "http://mycheckbox.widget.example";
	private int resourceid = 0;
	private Bitmap bitmap;
	
	public MyCheckBox(Context context) {
		super(context);
	}
	public MyCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
	}
	public MyCheckBox(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
}
