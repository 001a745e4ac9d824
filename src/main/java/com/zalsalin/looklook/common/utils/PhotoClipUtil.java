package com.zalsalin.looklook.common.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lanranex.utils.XUtils;

/**
 * Shows a picture and lets the user drag a rectangle over it; the rectangle is drawn on the frame
 * view and cuts the same region out of the shown picture or a larger copy of it.
 */
public class PhotoClipUtil implements View.OnTouchListener {
	private static final int MIN_CLIP = 10;            // px of the shown picture

	private ImageView photo;
	private ImageView clipFrame;
	private RectF viewRect = new RectF();              // the dragged rectangle, view coordinates
	private float downX, downY;
	private Paint paint = new Paint();

	public PhotoClipUtil(Activity activity, ImageView photo, ImageView clipFrame, String picPath) {
		this.photo = photo;
		this.clipFrame = clipFrame;
		// With no path, the photo keeps its old drawable and no touches are listened to.
		if (picPath == null) {
			return;
		}
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// The picture is read no larger than the screen; a larger copy can still be cut through
		// getClipBmp(Bitmap).
		Bitmap bmp = BitmapUtils.readBitmapAutoSize(picPath, dm.widthPixels, dm.heightPixels);
		int orientation = XUtils.getExifOrientation(picPath);
		if (orientation != 0) {
			// The EXIF orientation is passed as degrees, so the view shows the picture upright;
			// true asks rotate to recycle the source.
			bmp = BitmapUtils.rotate(bmp, orientation, true);
		}
		photo.setImageDrawable(new BitmapDrawable(activity.getResources(), bmp));
		photo.setOnTouchListener(this);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(0xffffcc00);
		clipFrame.setImageDrawable(new FrameDrawable());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only DOWN fixes the anchor; each later MOVE or UP stretches the rectangle from it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		}
		// min and max keep left below right and top below bottom, whichever way the finger moves.
		viewRect.set(Math.min(downX, event.getX()), Math.min(downY, event.getY()),
				Math.max(downX, event.getX()), Math.max(downY, event.getY()));
		clipFrame.invalidate();
		// Consuming the whole gesture is what makes MOVE and UP arrive.
		return true;
	}

	public boolean isClipped() {
		RectF r = regionOf(shown());
		// Measured in the shown picture's pixels, not view pixels, so on a shrunken picture a
		// longer drag is needed.
		return r.width() >= MIN_CLIP && r.height() >= MIN_CLIP;
	}

	/** The region cut out of the shown picture. */
	public Bitmap getClipBmp() {
		return getClipBmp(shown());
	}

	/** The same region cut out of a copy of the shown picture at another size. */
	public Bitmap getClipBmp(Bitmap full) {
		Bitmap shown = shown();
		RectF r = regionOf(shown);
		// The height also uses the width ratio, so full must keep the shown picture's shape. Shown
		// 1000 px wide and full 4000 gives scale 4: a region at 100,50 of 200x100 becomes 400,200
		// of 800x400.
		float scale = (float) full.getWidth() / shown.getWidth();
		int x = (int) (r.left * scale), y = (int) (r.top * scale);
		// Clamped to stay inside full and to be at least 1 px, as createBitmap requires.
		int w = Math.max(1, Math.min((int) (r.width() * scale), full.getWidth() - x));
		int h = Math.max(1, Math.min((int) (r.height() * scale), full.getHeight() - y));
		return Bitmap.createBitmap(full, x, y, w, h);
	}

	/** Shows the picture and clears the rectangle. */
	public void resetPic(Bitmap bmp) {
		photo.setImageBitmap(bmp);
		// Cleared so a rectangle drawn on the old picture is not applied to the new one.
		viewRect.setEmpty();
		clipFrame.invalidate();
	}

	private Bitmap shown() {
		// The drawable must be a BitmapDrawable; both the constructor and setImageBitmap give one.
		return ((BitmapDrawable) photo.getDrawable()).getBitmap();
	}

	/** The dragged rectangle in the picture's pixels, kept inside the picture. */
	private RectF regionOf(Bitmap bmp) {
		RectF r = new RectF(viewRect);
		// Padding comes off first, because the image matrix maps from the content area and not
		// from the view's corner.
		r.offset(-photo.getPaddingLeft(), -photo.getPaddingTop());
		Matrix inverse = new Matrix();
		// The inverted image matrix turns view points back into bitmap pixels, whatever the scale
		// type.
		photo.getImageMatrix().invert(inverse);
		inverse.mapRect(r);
		// A rectangle wholly outside the picture becomes empty, which isClipped rejects.
		if (!r.intersect(0, 0, bmp.getWidth(), bmp.getHeight())) {
			r.setEmpty();
		}
		return r;
	}

	/** Draws the dragged rectangle over the whole frame view. */
	private class FrameDrawable extends Drawable {
		@Override
		public void draw(Canvas canvas) {
			// The rectangle is drawn in the photo's view coordinates, so the frame view must lie
			// exactly over the photo.
			if (!viewRect.isEmpty()) {
				canvas.drawRect(viewRect, paint);
			}
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
