/*
 * Runs the photo editor on a real 320x240 JPEG with native graphics, so bitmaps are truly decoded,
 * rotated and cropped. Before each test u1 is signed in and the sample is copied into u1's pic
 * folder. The editor is then opened with diary and note JSON extras that point at that copy. Edits
 * go through the rotate and clip buttons and touch drags on the image. Save writes its output next
 * to the source and returns the paths in the result intent; the tests check those files by
 * decoding their JPEG bounds only.
 */
package com.zalsalin.looklook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.zalsalin.looklook.AppState;
import com.zalsalin.looklook.R;
import com.zalsalin.looklook.common.gson.DiaryController;
import com.zalsalin.looklook.common.gson.GsonResponse3;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoActivityTest {
	/**
	 * Path of this test's copy of the sample, copied again before each test with REPLACE_EXISTING.
	 */
	private String path;

	@Before
	public void signIn() throws Exception {
		path = signInAndCopySample();
	}

	/** The diary screen's hand-over: u1 signed in, d1's picture in u1's folder; returns its path. */
	public static String signInAndCopySample() throws Exception {
		GsonResponse3.loginResponse login = new GsonResponse3.loginResponse();
		login.userid = "u1";
		AppState.setLoginResponse(login);
		// The target folder depends on the signed-in user, so the login response has to be set
		// first.
		File pic = new File(DiaryController.getAbsolutePathUnderUserDir() + "/pic/d1.jpg");
		pic.getParentFile().mkdirs();
		Files.copy(new File("stubs/data/looklook/files/pic/d1.jpg").toPath(), pic.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		return pic.getPath();
	}

	/** Opens the editor on the picture with the diary JSON and the note JSON the diary screen passes. */
	public static Activity open(String path) {
		// The path is pasted into the JSON unescaped, so it must not contain quotes or
		// backslashes.
		Intent intent = new Intent()
				.putExtra("diarystring", "{\"diaryid\":\"d1\",\"userid\":\"u1\",\"mainpath\":\"" + path + "\",\"mainurl\":\"\"}")
				.putExtra("intent_action_edit_notelist", "{\"mediaPath\":\"" + path + "\",\"isEffect\":false}");
		return Robolectric.buildActivity(EditPhotoActivity.class, intent).setup().get();
	}

	private Activity open() {
		return open(path);
	}

	private static Bitmap shown(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_pic)).getDrawable()).getBitmap();
	}

	/**
	 * Sends DOWN, MOVE and UP with the same down time of 0; the editor reads the box from the
	 * first and last points.
	 */
	private static void drag(Activity a, float x1, float y1, float x2, float y2) {
		View pic = a.findViewById(R.id.iv_pic);
		pic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
		pic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x2, y2, 0));
		pic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	private static void click(Activity a, int id) {
		// checkedPerformClick throws unless the view is shown and enabled, and the assert requires
		// a click listener to have run.
		assertTrue(shadowOf((View) a.findViewById(id)).checkedPerformClick());
	}

	/** Width x height of a JPEG on disk. */
	private static String size(String file) throws Exception {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled; the pixels are never decoded.
		o.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(file)) {
			BitmapFactory.decodeStream(in, null, o);
		}
		return o.outWidth + "x" + o.outHeight;
	}

	private static String size(Bitmap b) {
		return b.getWidth() + "x" + b.getHeight();
	}

	@Test
	public void opensThePictureWithSaveDisabled() {
		Activity a = open();
		assertEquals("320x240", size(shown(a)));
		// Save starts disabled and is enabled once an edit is made.
		assertFalse(a.findViewById(R.id.iv_save).isEnabled());
	}

	@Test
	public void rotateTurnsThePictureEnablesSaveAndWrapsAtFourTurns() {
		Activity a = open();
		click(a, R.id.iv_rotate_photo);
		assertEquals("240x320", size(shown(a)));
		assertTrue(a.findViewById(R.id.iv_save).isEnabled());
		// Three more quarter turns make four in total, back to landscape.
		for (int i = 0; i < 3; i++) {
			click(a, R.id.iv_rotate_photo);
		}
		assertEquals("320x240", size(shown(a)));
	}

	@Test
	public void cropCutsTheDraggedRegionOfBothPictures() throws Exception {
		Activity a = open();
		// Dragging from (20,60) to (220,210) marks the crop box. After clip the picture is smaller
		// than 320x240 on both sides, and the saved full-size file has the same size as the shown
		// bitmap.
		drag(a, 20, 60, 220, 210);
		click(a, R.id.iv_clip_photo);
		Bitmap after = shown(a);
		assertTrue(after.getWidth() < 320 && after.getHeight() < 240);
		click(a, R.id.iv_save);
		String full = shadowOf(a).getResultIntent().getStringExtra("intent_action_media_path");
		assertEquals(size(after), size(full));
	}

	@Test
	public void saveWritesBothPicturesAndReturnsThem() throws Exception {
		Activity a = open();
		// A rotation is needed first; with save still disabled, the click would throw.
		click(a, R.id.iv_rotate_photo);
		click(a, R.id.iv_save);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		String full = result.getStringExtra("intent_action_media_path");
		String shown = new Gson().fromJson(result.getStringExtra("intent_action_diary_string"),
				GsonResponse3.MyDiary.class).mainpath;
		assertEquals("240x320", size(full));
		assertEquals("240x320", size(shown));
		// Both outputs are written into the same folder as the source picture.
		assertEquals(new File(path).getParent(), new File(full).getParent());
		assertEquals(new File(path).getParent(), new File(shown).getParent());
	}

	/**
	 * Writing the outputs fails, so the editor toasts, stays open and leaves the result CANCELED.
	 */
	@Test
	public void aFailedSaveSaysSoAndStays() throws Exception {
		Activity a = open();
		click(a, R.id.iv_rotate_photo);
		File pics = new File(path).getParentFile();
		new File(path).delete();
		pics.delete();
		pics.createNewFile(); // a file where the pic folder goes: nothing can be written there
		click(a, R.id.iv_save);
		assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void backCancels() {
		Activity a = open();
		click(a, R.id.iv_back);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	/**
	 * Clip with no drag, and clip after dragging a 5-pixel-wide strip, both leave the same bitmap
	 * object and keep save disabled.
	 */
	@Test
	public void cropWithoutARegionDoesNothing() {
		Activity a = open();
		Bitmap before = shown(a);
		click(a, R.id.iv_clip_photo);
		drag(a, 100, 100, 105, 300);
		click(a, R.id.iv_clip_photo);
		assertEquals(before, shown(a));
		assertFalse(a.findViewById(R.id.iv_save).isEnabled());
	}

	@Test
	public void exifRotationIsApplied() throws Exception {
		// An EXIF orientation of 90 degrees makes the editor show the picture as 240x320. One more
		// turn brings the saved file back to 320x240.
		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Activity a = open();
		assertEquals("240x320", size(shown(a)));
		click(a, R.id.iv_rotate_photo);
		click(a, R.id.iv_save);
		assertEquals("320x240", size(shadowOf(a).getResultIntent().getStringExtra("intent_action_media_path")));
	}
}
