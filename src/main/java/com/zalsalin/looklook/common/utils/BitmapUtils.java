package com.zalsalin.looklook.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.zipper.framwork.utils.ZGraphics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reading, turning and writing the app's pictures.
 */
public class BitmapUtils {

	/**
	 * Reads the picture, halved as often as needed to fit maxWidth x maxHeight (a value of 0 or
	 * less sets no limit); null if it cannot be read.
	 */
	public static Bitmap readBitmapAutoSize(String path, int maxWidth, int maxHeight) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size and allocates no pixels.
		options.inJustDecodeBounds = true;
		decode(path, options);
		// A missing or unreadable file leaves the size unset, so the method ends here.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// The sample grows by powers of two. A 4000x3000 picture with a 1080x1920 limit gives
		// 4000/4 = 1000, so sample is 4.
		while ((maxWidth > 0 && options.outWidth / sample > maxWidth)
				|| (maxHeight > 0 && options.outHeight / sample > maxHeight)) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return decode(path, options);
	}

	private static Bitmap decode(String path, BitmapFactory.Options options) {
		try (FileInputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}

	public static Bitmap rotate(Bitmap src, int degrees, boolean recycleSrc) {
		return ZGraphics.rotate(src, degrees, recycleSrc);
	}

	/** Writes the bitmap as a JPEG (quality 90), making its folders; false for null or a failure. */
	public static boolean saveBitmap2file(Bitmap bitmap, String path) {
		if (bitmap == null) {
			return false;
		}
		File file = new File(path);
		// path must include a folder, since a bare name has no parent file.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return false;
		}
	}

	public static void releaseBmp(Bitmap bitmap) {
		// Null or already recycled bitmaps are left alone, so repeated calls do nothing.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
