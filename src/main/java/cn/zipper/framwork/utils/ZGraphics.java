package cn.zipper.framwork.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * The framework's bitmap helpers.
 */
public class ZGraphics {

	/**
	 * Turns the bitmap clockwise by the given degrees; with recycleSrc the source is recycled.
	 */
	public static Bitmap rotate(Bitmap src, int degrees, boolean recycleSrc) {
		// A null source gives null, and nothing is recycled.
		if (src == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		// Recycle only when a new bitmap came back, so the returned bitmap is never a recycled
		// source.
		if (recycleSrc && result != src) {
			src.recycle();
		}
		return result;
	}
}
