/*
 * These Robolectric tests drive XVideoRecorder, and the lower-level XMediaRecorder and
 * AMediaRecorder, on the framework camera and MediaRecorder path. The open() helper registers a
 * back camera with orientation 90 and a front camera, and gives each a HIGH camcorder profile of
 * the requested size. It also adds an accelerometer, attaches the recorder's surface view and
 * previews camera 0. Tests then check clip timing and short-clip deletion, how modes fold and how
 * the profile fits the preview, photos, the focus, flash, zoom and overlay controls, and camera
 * switching. The listener records start and stop with the file name only, so the assertions do not
 * depend on the temp folder.
 */
package com.lanranex.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanranex.local.AMediaRecorder;
import com.lanranex.local.media.XMediaRecorder;
import com.lanranex.utils.CameraHolder;
import com.lanranex.utils.ContextHolder;
import com.lanranex.utils.PluginUtils;

import com.lanranex.wedget.XWgSurfaceView;

import effect.CamLayer;
import effect.EffectType.CamaraMode;
import effect.EffectType.FlashMode;
import effect.EffectType.PreviewMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class XVideoRecorderTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());

	private XVideoRecorder.XVideoRecorderInfoListener<Object> mListener = new XVideoRecorder.XVideoRecorderInfoListener<Object>() {
		public void onStartRecorder(Object t, String path) { mEvents.add("start " + new File(path).getName()); }
		public void onPauseRecorder(Object t) { mEvents.add("pause"); }
		public void onResumeRecorder(Object t) { mEvents.add("resume"); }
		public void onStopRecorder(Object t, String path) { mEvents.add("stop " + new File(path).getName()); }
		public void onSmallBoxComplete(Object t, String path) { }
		public void onCameraOpenFailed(String msg) { mEvents.add("failed"); }
		public void onSurfaceCreated() { mEvents.add("surface"); }
	};

	private XVideoTakePictureRecorder mPicture = new XVideoTakePictureRecorder();

	/** Records what a photo hands back; called on the save thread. */
	static class XVideoTakePictureRecorder implements XVideoRecorder.XVideoTakePicture {
		/**
		 * Volatile, because the save thread writes these while the test thread polls mDone.
		 */
		volatile String mSize = "";
		volatile String mDone;

		public void onPictureTaken(Bitmap bitmap, String filePath) {
			// "file" marks a photo that reached the caller without a bitmap, as in photo mode.
			mSize = bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "file";
		}

		public void onPictureTakenComplete(String filePath) {
			mDone = filePath;
		}
	}

	/**
	 * Runs everything already due on the main looper without moving the clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the library up as an app does, with cameras, a profile, then previews camera 0. */
	private XVideoRecorder open(CamaraMode mode, int profileWidth, int profileHeight) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ContextHolder.setContext(activity.getApplication());
		PluginUtils.setMainLibraryPath(mTmp.getRoot().getPath());
		CameraInfo back = new CameraInfo();
		// This is the only rotation set here; the photo test expects a 640x480 frame to come back
		// as 480x640.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		CameraInfo front = new CameraInfo();
		front.facing = CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		for (int id = 0; id < 2; id++) {
			// profileWidth and profileHeight become the HIGH profile's video size on both cameras.
			ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
					600, CamcorderProfile.QUALITY_HIGH, 2, 2, 3000000, 30, profileWidth, profileHeight, 3, 96000, 44100, 1));
		}
		// CameraHolder is a single shared instance; releasing it first keeps one test's camera
		// from carrying into the next.
		CameraHolder.instance().release();
		// The balance overlay listens to this accelerometer.
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		XVideoRecorder recorder = new XVideoRecorder(activity, null, mListener, mode);
		activity.setContentView(recorder.getXSurfaceView());
		idle();
		recorder.startPreview(0);
		idle();
		return recorder;
	}

	private static SensorManager sensors() {
		return (SensorManager) ContextHolder.getContext().getSystemService(android.content.Context.SENSOR_SERVICE);
	}

	/**
	 * The Camera is reached through the surface view's CamLayer, which owns it.
	 */
	private static Camera camera(XVideoRecorder recorder) {
		return recorder.getXSurfaceView().getCamLayer().getCamera();
	}

	/** A clip goes to dir/prefix.mp4 through MediaRecorder; clips under 1.5 s are deleted. */
	@Test
	public void recordsClipsAndDeletesShortOnes() throws Exception {
		XVideoRecorder recorder = open(CamaraMode.DEF_VIDEO_HEIGHT, 640, 480);
		String dir = mTmp.newFolder("clips").getPath();
		assertEquals(0, recorder.start("clip", dir));
		assertTrue(recorder.isRecording());
		// SystemClock.sleep advances Robolectric's clock, so 1000 ms + 1000 ms recorded, with the
		// 5000 ms pause left out, gives 2000.
		SystemClock.sleep(1000);
		recorder.pause();
		SystemClock.sleep(5000);
		recorder.resume();
		SystemClock.sleep(1000);
		assertEquals(2000, recorder.getRecordingTime());
		assertEquals(0, recorder.stop());
		assertTrue(new File(dir, "clip.mp4").exists());

		recorder.start("short", dir);
		// 1400 ms is under the 1.5 s limit, so stop() deletes short.mp4 but still reports the stop
		// event.
		SystemClock.sleep(1400);
		recorder.stop();
		assertFalse(new File(dir, "short.mp4").exists());
		assertEquals("[start clip.mp4, pause, resume, stop clip.mp4, start short.mp4, stop short.mp4]", mEvents.toString());
		recorder.release();
	}

	/** Without the plugin modes fold; a profile size the camera lacks gives way to its largest preview. */
	@Test
	public void foldsModesAndFitsTheProfileToThePreview() throws Exception {
		// The camera lacks a 1280x720 size, so video width falls to 640 and the preview height to
		// 480.
		XVideoRecorder recorder = open(CamaraMode.DEF_VIDEO_COMMON, 1280, 720);
		assertFalse(recorder.usePlugin());
		assertEquals(CamaraMode.DEF_VIDEO_HEIGHT, recorder.getCameraMode());
		assertEquals(640, recorder.getVideoWidth());
		assertEquals(480, camera(recorder).getParameters().getPreviewSize().height);
		recorder.setCameraMode(CamaraMode.DEF_PHOTO_COMMON, null);
		assertEquals(CamaraMode.DEF_PHOTO_HEIGHT, recorder.getCameraMode());
		// The API mode is kept as given rather than folded.
		recorder.setCameraMode(CamaraMode.DEF_VIDEO_COMMON_API, null);
		assertEquals(CamaraMode.DEF_VIDEO_COMMON_API, recorder.getCameraMode());
		recorder.release();
	}

	/** A photo from a preview frame (video mode) and from the camera's bytes (photo mode). */
	@Test
	public void takesPhotosOnTheFrameworkPath() throws Exception {
		XVideoRecorder recorder = open(CamaraMode.DEF_VIDEO_HEIGHT, 640, 480);
		File photo = new File(mTmp.getRoot(), "photos/a.jpg");
		recorder.takePicture(mPicture, photo.getPath());
		// 640 * 480 * 3 / 2 = 460800 bytes, the size of an NV21 frame of 640x480.
		shadowOf(camera(recorder)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// Polls for up to 500 * 10 ms = 5 s while the save thread writes the file.
		for (int i = 0; i < 500 && mPicture.mDone == null; i++) {
			Thread.sleep(10);
		}
		assertEquals(photo.getPath(), mPicture.mDone);
		assertEquals("480x640", mPicture.mSize);
		assertTrue(photo.length() > 0);
		recorder.release();

		recorder = open(CamaraMode.DEF_PHOTO_HEIGHT, 640, 480);
		mPicture = new XVideoTakePictureRecorder();
		File raw = new File(mTmp.getRoot(), "b.jpg");
		// No preview frame is fed here; the photo comes from the camera's own picture data, so no
		// bitmap reaches the callback.
		recorder.takePicture(mPicture, raw.getPath());
		for (int i = 0; i < 500 && mPicture.mDone == null; i++) {
			Thread.sleep(10);
		}
		assertEquals(raw.getPath(), mPicture.mDone);
		assertEquals("file", mPicture.mSize);
		recorder.release();
	}

	/**
	 * One pointer per x value, with ids 0, 1, … and every y at 100; downTime 0, eventTime from the
	 * current uptime.
	 */
	private static MotionEvent touch(int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Focus, flash, pinch and set zoom, guide lines, balance, preview mode, camera switch. */
	@Test
	public void controlsTheCameraAndOverlays() throws Exception {
		XVideoRecorder recorder = open(CamaraMode.DEF_VIDEO_HEIGHT, 640, 480);
		XWgSurfaceView view = recorder.getXSurfaceView();
		Camera camera = camera(recorder);
		// A tap shows the focus view; the autofocus callback plus one idle second then hides it.
		assertTrue(recorder.onTouchFocusEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0)));
		assertEquals(View.VISIBLE, view.getXWgFocusView().getVisibility());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(View.GONE, view.getXWgFocusView().getVisibility());

		assertTrue(recorder.isSupportFlashMode(FlashMode.ON));
		assertFalse(recorder.isSupportFlashMode(FlashMode.TORCH));
		recorder.setFlashMode(FlashMode.ON);
		assertEquals("on", camera.getParameters().getFlashMode());

		Camera.Parameters parameters = camera.getParameters();
		// Zoom is turned on with a maximum of 10 by writing the raw parameters back to the camera.
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", 10);
		camera.setParameters(parameters);
		view.changeZoom(recorder.getCameraMaxZoom(), 0);
		View surface = view.getSurfaceView();
		assertTrue(surface.getWidth() >= 300 && surface.getWidth() <= 320);
		// The pointers start 200 px apart, then spread to 240 px and 320 px.
		recorder.onTouchZoomEvent(touch(MotionEvent.ACTION_DOWN, 60));
		recorder.onTouchZoomEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 260));
		recorder.onTouchZoomEvent(touch(MotionEvent.ACTION_MOVE, 40, 280));
		assertTrue(recorder.onTouchZoomEvent(touch(MotionEvent.ACTION_MOVE, 0, 320)));
		// one step per 0.8 x width / 10 px of spread (25 px): 80 px gives 3
		assertEquals(3, recorder.getCameraZoom());
		recorder.setCameraZoom(7);
		assertEquals(7, recorder.getCameraZoom());

		recorder.changeGliderLine(true);
		assertTrue(recorder.isShowGliderLine());
		recorder.changeBalance(true);
		// An accelerometer reading of (4.9, 8.5, 0) reaches the balance listener; drawing the view
		// then renders the overlay.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {4.9f, 8.5f, 0}).build());
		view.draw(new android.graphics.Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
		assertTrue(recorder.isShowBalance());
		recorder.changeBalance(false);
		// Turning balance off must unregister the sensor listener.
		assertTrue(shadowOf(sensors()).getListeners().isEmpty());

		recorder.setCurrentPreviewMode(PreviewMode.V_SHOW_MODLE_4P3);
		idle();
		// fill: the 4:3 surface covers the view, cropped on one side
		assertTrue(surface.getWidth() >= view.getWidth() && surface.getHeight() >= view.getHeight());
		assertTrue(surface.getWidth() > view.getWidth() || surface.getHeight() > view.getHeight());
		// the preview frame sits 40 px down in the view: the surface stays centred in the frame
		int[] reported = new int[1];
		// If the surface is centred in its frame, top + bottom equals the frame height.
		recorder.setXSurfaceSizeChange((left, top, right, bottom) -> reported[0] = top + bottom);
		view.setPadding(0, 40, 0, 0);
		idle();
		View frame = (View) surface.getParent();
		assertEquals(40, frame.getTop());
		assertEquals(frame.getHeight(), surface.getTop() + surface.getBottom());
		assertEquals(frame.getHeight(), reported[0]);
		// a view inflated from a layout has no preview frame: mode and size are no-ops
		XWgSurfaceView inflated = new XWgSurfaceView(view.getContext(), Robolectric.buildAttributeSet().build());
		inflated.setSurfaceViewMode(PreviewMode.V_SHOW_MODLE_4P3);
		inflated.setSurfaceViewSize(640, 480);
		assertEquals(null, inflated.getSurfaceViewMode());

		// Returns 1 here, the id of the front camera registered in open().
		assertEquals(1, recorder.changeCamera());
		assertTrue(recorder.isFrontCamera());
		recorder.release();
	}

	/** Without the plugin: a camera switch while recording, a photo-only recorder's photo, prepare before any mode. */
	@Test
	public void switchesWhileRecordingTakesPhotosAndWaitsForTheMode() throws Exception {
		XVideoRecorder recorder = open(CamaraMode.DEF_VIDEO_HEIGHT, 640, 480);
		Activity activity = (Activity) recorder.getXSurfaceView().getContext();
		assertEquals(0, recorder.start("clip", mTmp.newFolder("clips").getPath()));
		// Switching cameras during a recording still returns the new camera id.
		assertEquals(1, recorder.changeCamera());
		recorder.release();

		XMediaRecorder photos = new XMediaRecorder(activity, null, mListener, CamaraMode.DEF_PHOTO_HEIGHT, false);
		activity.setContentView(photos.getXSurfaceView());
		idle();
		photos.startPreview(0);
		List<Integer> taken = new ArrayList<>();
		// The shadow camera hands back empty picture data, so the callback records length 0.
		photos.takePicture((data, camera) -> taken.add(data.length));
		assertEquals("[0]", taken.toString());
		photos.release();

		CamLayer layer = new CamLayer(activity);
		assertTrue(layer.openCamera(0));
		// prepare() before any mode is set returns -1 and leaves the camera locked.
		assertEquals(-1, new AMediaRecorder(layer).prepare(new File(mTmp.getRoot(), "a.mp4").getPath()));
		assertTrue(shadowOf(layer.getCamera()).isLocked());
		layer.release();
	}
}
