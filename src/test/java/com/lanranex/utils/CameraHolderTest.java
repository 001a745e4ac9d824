package com.lanranex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraHolderTest {

	@Test
	public void opensCameraAndPicksPreviewSize() throws Exception {
		CameraInfo info = new CameraInfo();
		info.facing = CameraInfo.CAMERA_FACING_BACK;
		// The holder opens camera id 0, so a back-facing camera has to be registered under that id
		// first.
		ShadowCamera.addCameraInfo(0, info);

		Camera camera = CameraHolder.instance().open(0);
		assertNotNull(camera);
		List<Size> sizes = Arrays.asList(camera.new Size(320, 240), camera.new Size(1280, 720),
				camera.new Size(640, 480));
		// an exact match wins before any ratio comparison
		assertEquals(640, CameraHolder.getOptimalPreviewSize(sizes, 640, 480).width);
		// otherwise the first size of the closest ratio: 16:9 for 1920x1080, 4:3 for 800x600
		assertEquals(1280, CameraHolder.getOptimalPreviewSize(sizes, 1920, 1080).width);
		assertEquals(320, CameraHolder.getOptimalPreviewSize(sizes, 800, 600).width);
		// A null size list gives null, not an exception.
		assertNull(CameraHolder.getOptimalPreviewSize(null, 640, 480));
		CameraHolder.instance().release();
	}

	/**
	 * readsPrivateFieldsByName expects this field to hold 7.
	 */
	private static int sLevel = 7;

	/** A private static int is read by name, as the comment of getPropertyValueByName allows. */
	@Test
	public void readsPrivateFieldsByName() {
		assertEquals(7, JavaReflect.getPropertyValueByName(CameraHolderTest.class, "sLevel"));
	}
}
