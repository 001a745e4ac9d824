package com.lanranex.workers;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.lanranex.utils.ContextHolder;
import com.lanranex.utils.EffectBean;
import com.lanranex.utils.EffectUtils;

import effect.XEffects;

/**
 * Applies an effect described by an EffectBean to a bitmap. Each call records the bitmap's size,
 * clamps the stored color, builds a fresh XEffects configured by EffectUtils with that size and
 * the mosaic rectangle, runs it, and releases it. The mosaic and color values persist between
 * calls until they are set again.
 */
public class XBitmapEffector {
	private XEffects effects;
	/**
	 * These default to 0, which gives an empty rectangle at the origin when setMosaicRect is never
	 * called.
	 */
	private int mosaicX, mosaicY, mosaicWidth, mosaicHeight;
	private int red, green, blue;
	private int bitmapWidth, bitmapHeight;
	
	public void processBitmap(Bitmap inBitmap, EffectBean bean) {
		// Must run before switchEffect, because switchEffect reads bitmapWidth and bitmapHeight
		// from this step.
		normalizeParams(inBitmap);
		effects = switchEffect(bean);
		effects.processBitmap(inBitmap);
 		// The effect is released after every call, so no native effect outlives a single
 		// processBitmap.
 		effects.release();
	}
	
	public void processBitmap(Bitmap inBitmap,Bitmap outBitmap, EffectBean bean) {
		normalizeParams(inBitmap);
		effects = switchEffect(bean);
		effects.processBitmap(inBitmap,outBitmap);
		effects.release();
	}
	
	private void normalizeParams(Bitmap inBitmap) {
		bitmapWidth = inBitmap.getWidth();
		bitmapHeight = inBitmap.getHeight();
			
		// Each channel is clamped to 0..255 on every call, so setColor(300, -5, 128) becomes 255,
		// 0, 128.
		if(red < 0) red = 0;
		if(red > 255) red = 255;
		if(green < 0) green = 0;
		if(green > 255) green = 255;
		if(blue < 0) blue = 0;
		if(blue > 255) blue = 255;
	}
	
	private XEffects switchEffect(EffectBean bean) {
		effects = new XEffects();
		EffectUtils effectUtils = new EffectUtils(ContextHolder.getContext());
		// The rectangle is built from a corner plus a size: x=10, y=20, width=100, height=50 gives
		// the rectangle (10, 20, 110, 70).
		Rect srcRect = new Rect(mosaicX, mosaicY, mosaicX + mosaicWidth, mosaicY + mosaicHeight);
		effectUtils.changeEffectdWithEffectBean(effects, bean, bitmapWidth, bitmapHeight, 10, srcRect);
		return effects;
	}
	
	public void setColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
	
	public void setMosaicRect(int x, int y, int width, int height) {
		mosaicX = x;
		mosaicY = y;
		mosaicWidth = width;
		mosaicHeight = height;
	}
	
	/**
	 * Holds nothing to free, since each processBitmap call already releases its own XEffects.
	 */
	public void release() {
	}
}
