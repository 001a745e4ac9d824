package com.lanranex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanranex.utils.ContextHolder;
import com.lanranex.utils.EffectBean;
import com.lanranex.utils.EffectList;
import com.lanranex.utils.EffectUtils;
import com.lanranex.utils.PluginUtils;
import com.lanranex.workers.XMediaPlayer;
import com.lanranex.workers.XVideoRecorder;

import effect.EffectType;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The media library's example, {@code mvn -q test -Dtest=MediaExample}: sets the library up as an
 * app does, records a clip with the camera, takes a photo, plays the clip back, reads the effect
 * list, and prints what came back. Robolectric is the phone: it supplies the camera, the
 * recording profile and the media player.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaExample {

	private static void say(String line) {
		System.out.println("media: " + line);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ContextHolder.setContext(activity.getApplication());
		PluginUtils.setMainLibraryPath(System.getProperty("java.library.path"));
		say("plugin mounted " + PluginUtils.isPluginMounted());
		CameraInfo back = new CameraInfo();
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
				600, CamcorderProfile.QUALITY_HIGH, 2, 2, 3000000, 30, 640, 480, 3, 96000, 44100, 1));
		File dir = new File("target/media-example");
		dir.mkdirs();

		XVideoRecorder recorder = new XVideoRecorder(activity, null, new XVideoRecorder.XVideoRecorderInfoListener<Object>() {
			public void onStartRecorder(Object t, String path) { say("recording to " + path); }
			public void onPauseRecorder(Object t) { }
			public void onResumeRecorder(Object t) { }
			public void onStopRecorder(Object t, String path) { say("stopped " + path); }
			public void onSmallBoxComplete(Object t, String path) { }
			public void onCameraOpenFailed(String msg) { say("camera failed: " + msg); }
			public void onSurfaceCreated() { }
		}, EffectType.CamaraMode.DEF_VIDEO_HEIGHT);
		activity.setContentView(recorder.getXSurfaceView());
		idle(0);
		recorder.startPreview(0);
		recorder.start("clip", dir.getAbsolutePath());
		SystemClock.sleep(2000);
		long ms = recorder.getRecordingTime();
		recorder.stop();
		say("recorded " + ms + " ms, " + recorder.getVideoWidth() + "x" + recorder.getVideoHeight() + ", mode " + recorder.getCameraMode());

		final String[] photo = new String[2];
		recorder.takePicture(new XVideoRecorder.XVideoTakePicture() {
			public void onPictureTaken(Bitmap bitmap, String filePath) { photo[0] = bitmap.getWidth() + "x" + bitmap.getHeight(); }
			public void onPictureTakenComplete(String filePath) { photo[1] = filePath; }
		}, new File(dir, "photo.jpg").getAbsolutePath());
		Camera camera = recorder.getXSurfaceView().getCamLayer().getCamera();
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		for (int i = 0; i < 500 && photo[1] == null; i++) {
			Thread.sleep(10);
		}
		say("photo " + photo[0] + " saved to " + photo[1] + " (" + new File(dir, "photo.jpg").length() + " bytes)");
		recorder.release();

		String clip = new File(dir, "clip.mp4").getAbsolutePath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo((int) ms, 50));
		XMediaPlayer player = new XMediaPlayer(activity, null);
		player.setListener(new XMediaPlayer.OnInfoListener() {
			public void onStartPlayer(XMediaPlayer p) { say("playing"); }
			public void onStopPlayer(XMediaPlayer p) { say("stopped playing"); }
			public void OnFinishPlayer(XMediaPlayer p) { say("finished"); }
			public void onUpdateTime(XMediaPlayer p, double current) { say("at " + current + " s"); }
			public void onSurfaceCreated(XMediaPlayer p) { }
			public void onPreparedPlayer(XMediaPlayer p) { say("prepared, " + p.getTotalTime() + " s"); }
			public void onError(XMediaPlayer p, int what, int extra) { say("error " + what); }
			public void onVideoSizeChanged(XMediaPlayer p, int w, int h) { }
		});
		activity.setContentView(player.getXSurfaceView());
		idle(0);
		SurfaceView surface = (SurfaceView) ((ViewGroup) player.getXSurfaceView()).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		player.open(clip);
		idle(50);
		player.play();
		idle(ms + 100);
		player.release();

		EffectUtils effects = new EffectUtils(activity);
		effects.parseXml("effects.xml");
		List<EffectBean> images = effects.getEffects(EffectType.KEF_EFFECTS_IMAGE);
		EffectList.EffectAdapter adapter = effects.createEffectAdapter(activity, images, 0);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView row = (TextView) adapter.getView(i, null, new FrameLayout(activity)).findViewById(android.R.id.text1);
			say("effect " + row.getText() + " tag " + images.get(i).getEffectsTag() + " type " + images.get(i).getType()
					+ " cfg " + images.get(i).getFilePath());
		}
	}
}
