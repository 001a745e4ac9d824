package com.lanranex.utils;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;

/**
 * Device, frame and file helpers of the media library.
 */
public final class XUtils {
	private static final String TAG = "ZC_JAVA_XUtils";

	private XUtils() {
	}

	public static int getNumCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * The highest CPU frequency in GHz; 1.6 when the system does not tell it.
	 */
	public static double getCpuFrequence() {
		try (BufferedReader reader = new BufferedReader(
				new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
			// The file gives kHz: 1800000 / 1000000 = 1.8 GHz.
			return Long.parseLong(reader.readLine().trim()) / 1000000.0;
		} catch (Exception e) {
			// Any failure, missing file or bad number included, gives 1.6.
			return 1.6;
		}
	}

	/**
	 * The frame at ms milliseconds, scaled to width x height when both are above 0; null on failure.
	 */
	public static Bitmap videScreenCapture(String path, float ms, int width, int height) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// Milliseconds to microseconds: 1.5 ms gives 1500.
			Bitmap bitmap = retriever.getFrameAtTime((long) (ms * 1000));
			if (bitmap != null && width > 0 && height > 0) {
				// The unscaled frame is not recycled.
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			return bitmap;
		} catch (Exception e) {
			Log.e(TAG, "[videScreenCapture] " + path, e);
			return null;
		} finally {
			try {
				// Released on every path; a failing release is only logged.
				retriever.release();
			} catch (Exception e) {
				Log.e(TAG, "[videScreenCapture] release", e);
			}
		}
	}

	public static boolean isFindMethodName(Object object, String name) {
		// Public methods only, inherited ones included; any parameter list matches.
		for (Method method : object.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Calls the object's public method of that name with no arguments; false when it has none.
	 */
	public static boolean callPauseAndResumeMethodByName(Object object, String name) throws Exception {
		Method method;
		try {
			// Only a public method with no parameters is found.
			method = object.getClass().getMethod(name);
		} catch (NoSuchMethodException e) {
			return false;
		}
		// Failures inside the method propagate to the caller.
		method.invoke(object);
		return true;
	}

	/**
	 * NV21 to R, G, B, 255 bytes per pixel.
	 */
	public static void decodeYUV420SP(byte[] rgba, byte[] nv21, int width, int height) {
		int frameSize = width * height;
		for (int j = 0; j < height; j++) {
			// NV21: the Y plane of width × height bytes is followed by V, U pairs, one pair per 2
			// × 2 block, so rows 2k and 2k + 1 share chroma row k. Width 4, row 3: chroma starts
			// at frameSize + 4.
			int uvp = frameSize + (j >> 1) * width;
			int u = 0;
			int v = 0;
			for (int i = 0; i < width; i++) {
				// Y less 16, floored at 0; V and U are centred on 128.
				int y = Math.max(0, (0xff & nv21[j * width + i]) - 16);
				if ((i & 1) == 0) {
					v = (0xff & nv21[uvp++]) - 128;
					u = (0xff & nv21[uvp++]) - 128;
				}
				// The coefficients are scaled by 1024; clamp shifts it back out.
				int y1192 = 1192 * y;
				int p = (j * width + i) * 4;
				rgba[p] = clamp(y1192 + 1634 * v);
				rgba[p + 1] = clamp(y1192 - 833 * v - 400 * u);
				rgba[p + 2] = clamp(y1192 + 2066 * u);
				rgba[p + 3] = (byte) 255;
			}
		}
	}

	private static byte clamp(int value) {
		// 262143 >> 10 = 255, so each channel ends in 0 to 255.
		return (byte) (Math.max(0, Math.min(262143, value)) >> 10);
	}

	/**
	 * R, G, B, A bytes to ARGB ints.
	 */
	public static int[] convertByteRGBAToRGBAInt(byte[] rgba) {
		// Trailing bytes short of a whole pixel are dropped.
		int[] colors = new int[rgba.length / 4];
		for (int i = 0; i < colors.length; i++) {
			// Output is A, R, G, B from high byte to low.
			colors[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16
					| (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
		}
		return colors;
	}

	/**
	 * The angle the JPEG's EXIF orientation asks for: 0, 90, 180 or 270; 0 on error.
	 */
	public static int getExifOrientation(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Mirrored orientations and unknown values give 0.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (Exception e) {
			Log.e(TAG, "[getExifOrientation] " + path, e);
			return 0;
		}
	}
}
