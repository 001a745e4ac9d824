/*
 * Walks through the media library the way an app would. It first records a clip and takes a photo
 * with the camera view, then plays the clip and lists the image effects. runNative then repeats
 * recording, photo, audio, reading, playback, transcoding, splitting, joining and bitmap effects,
 * and prints each result with say. Main-looper time is advanced explicitly with idle, or drained
 * while polling with await, so the library's posted work can run. Results feed later steps: the
 * recorded clip's length sets the player's fake duration, and the voice file feeds the reader and
 * the transcoders.
 */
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
import com.lanranex.utils.Mp4InfoUtils;
import com.lanranex.utils.PluginUtils;
import com.lanranex.workers.XAudioReader;
import com.lanranex.workers.XAudioRecorder;
import com.lanranex.workers.XBitmapEffector;
import com.lanranex.workers.XHsmMediaPlayer;
import com.lanranex.workers.XMediaPlayer;
import com.lanranex.workers.XTransCode;
import com.lanranex.workers.XVideoRecorder;

import effect.EffectType;
import effect.XEffectJniUtils;
import effect.XEffectTransCode;
import effect.XEffects;
import effect.XMp3ToMp4;
import effect.XMp4Box;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The media library's example, {@code mvn -q test -Dtest=MediaExample}: sets the library up as an
 * app does, records a clip with the camera, takes a photo, sets the camera controls, plays the
 * clip back, reads the effect list, and prints what came back. Robolectric is the phone: it
 * supplies the camera, the recording profile and the media player.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaExample {

	private static void say(String line) {
		System.out.println("media: " + line);
	}

	private static void idle(long ms) {
		// Advances the paused main looper's clock by ms and runs every task that comes due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before any library object is built, since the library reads its context from here.
		ContextHolder.setContext(activity.getApplication());
		PluginUtils.setMainLibraryPath(System.getProperty("java.library.path"));
		say("plugin mounted " + PluginUtils.isPluginMounted());
		CameraInfo back = new CameraInfo();
		back.orientation = 90;
		// Registers a back camera as id 0, whose sensor is turned 90°.
		ShadowCamera.addCameraInfo(0, back);
		// Registers a QUALITY_HIGH recording profile for camera 0, which the recorder reads.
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
		// Attaches the view and runs the looper, so its surface callbacks run before the preview
		// starts.
		idle(0);
		recorder.startPreview(0);
		recorder.start("clip", dir.getAbsolutePath());
		SystemClock.sleep(2000);
		// Read before stop, so it reflects the recorded length used later as the clip's duration.
		long ms = recorder.getRecordingTime();
		recorder.stop();
		say("recorded " + ms + " ms, " + recorder.getVideoWidth() + "x" + recorder.getVideoHeight() + ", mode " + recorder.getCameraMode());

		// Holds the bitmap size in [0] and the saved path in [1]. An array lets the anonymous
		// callback write to it.
		final String[] photo = new String[2];
		recorder.takePicture(new XVideoRecorder.XVideoTakePicture() {
			public void onPictureTaken(Bitmap bitmap, String filePath) { photo[0] = bitmap.getWidth() + "x" + bitmap.getHeight(); }
			public void onPictureTakenComplete(String filePath) { photo[1] = filePath; }
		}, new File(dir, "photo.jpg").getAbsolutePath());
		Camera camera = recorder.getXSurfaceView().getCamLayer().getCamera();
		// Delivers one preview frame of 640 × 480 × 3 / 2 = 460800 bytes, the size of a 640x480
		// 4:2:0 frame.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// Waits up to 500 × 10 ms for the save callback.
		for (int i = 0; i < 500 && photo[1] == null; i++) {
			Thread.sleep(10);
		}
		say("photo " + photo[0] + " saved to " + photo[1] + " (" + new File(dir, "photo.jpg").length() + " bytes)");
		recorder.setFlashMode(EffectType.FlashMode.ON);
		Camera.Parameters parameters = camera.getParameters();
		// Marks zoom as supported with a maximum of 10. Otherwise a zoom call guarded by
		// isZoomSupported would change nothing.
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", 10);
		camera.setParameters(parameters);
		recorder.setCameraZoom(4);
		recorder.changeGliderLine(true);
		recorder.setCurrentPreviewMode(EffectType.PreviewMode.V_SHOW_MODLE_4P3);
		say("camera flash " + camera.getParameters().getFlashMode() + ", zoom " + recorder.getCameraZoom() + " of "
				+ recorder.getCameraMaxZoom() + ", guide lines " + recorder.isShowGliderLine() + ", preview "
				+ recorder.getCurrentPreviewMode());
		recorder.release();

		String clip = new File(dir, "clip.mp4").getAbsolutePath();
		// Tells Robolectric's player the clip lasts ms and takes 50 ms to prepare. That is why
		// idle(50) follows open.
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
		// Robolectric creates no real surface, so surfaceCreated is invoked by hand on every
		// callback registered on the player's first child view.
		SurfaceView surface = (SurfaceView) ((ViewGroup) player.getXSurfaceView()).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		player.open(clip);
		idle(50);
		player.play();
		// Runs the looper 100 ms past the clip's length, so playback reaches its end before
		// release.
		idle(ms + 100);
		player.release();

		EffectUtils effects = new EffectUtils(activity);
		effects.parseXml("effects.xml");
		List<EffectBean> images = effects.getEffects(EffectType.KEF_EFFECTS_IMAGE);
		EffectList.EffectAdapter adapter = effects.createEffectAdapter(activity, images, 0);
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter row is inflated and its text1 label read. The label is printed with the
			// effect's tag, type and config path.
			TextView row = (TextView) adapter.getView(i, null, new FrameLayout(activity)).findViewById(android.R.id.text1);
			say("effect " + row.getText() + " tag " + images.get(i).getEffectsTag() + " type " + images.get(i).getType()
					+ " cfg " + images.get(i).getFilePath());
		}
		runNative(activity, dir, effects, images);
	}

	/** A listener of the library's own types that prints each call with its text and numbers. */
	@SuppressWarnings("unchecked")
	private static <T> T printer(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				// Object's own methods are answered here: equals by identity, hashCode as 0 and
				// toString as "printer". This keeps them from being printed as calls.
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "printer";
			}
			StringBuilder line = new StringBuilder(method.getName());
			for (int i = 0; args != null && i < args.length; i++) {
				// Only String and Number arguments are printed; other arguments are left out.
				line.append(args[i] instanceof String || args[i] instanceof Number ? " " + args[i] : "");
			}
			say(line.toString());
			return null;
		});
	}

	/** The engine's stand-in and the library's threads run in real time: wait, idling the looper. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 s. Each round runs the looper's pending tasks. A
		// condition of false waits the full time.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Runs the looper once more, for tasks posted by the last step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static XVideoRecorder openCamera(Activity activity, EffectType.CamaraMode mode) {
		XVideoRecorder recorder = new XVideoRecorder(activity, null, printer(XVideoRecorder.XVideoRecorderInfoListener.class), mode);
		activity.setContentView(recorder.getXSurfaceView());
		idle(0);
		recorder.startPreview(0);
		return recorder;
	}

	/** The jobs that run on the native engine's stand-in (target/native). */
	private void runNative(Activity activity, File dir, EffectUtils effects, List<EffectBean> images) throws Exception {
		XEffectJniUtils.loaderJni();
		say("engine loaded " + XEffectJniUtils.isLoad());
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i + 1 < size; i += 2) {
					// Sets only the high byte of each 16-bit little-endian sample, alternating
					// 0x20 and 0xe0. Samples therefore swing between positive and negative.
					data[offset + i + 1] = (byte) ((i & 2) == 0 ? 0x20 : 0xe0);
				}
				return size;
			}
		});

		// DEF_VIDEO_COMMON is plugin mode 0, so its sizes come from the first row of
		// VIDEO_EFFECT_PARAM.
		XVideoRecorder video = openCamera(activity, EffectType.CamaraMode.DEF_VIDEO_COMMON);
		video.start("plugin", dir.getAbsolutePath());
		await(() -> video.getRecordingTime() >= 1500);
		long ms = video.getRecordingTime();
		video.stop();
		video.release();
		// Waits the full time, so the recorder's threads finish writing plugin.mp4 before its
		// length is read.
		await(() -> false);
		String clip = new File(dir, "plugin.mp4").getAbsolutePath();
		say("plugin video " + video.getVideoWidth() + "x" + video.getVideoHeight() + ", " + ms + " ms, "
				+ new File(clip).length() + " bytes");

		XVideoRecorder camera = openCamera(activity, EffectType.CamaraMode.DEF_PHOTO_COMMON);
		final String[] photo = new String[2];
		camera.takePicture(new XVideoRecorder.XVideoTakePicture() {
			public void onPictureTaken(Bitmap bitmap, String filePath) { photo[0] = bitmap.getWidth() + "x" + bitmap.getHeight(); }
			public void onPictureTakenComplete(String filePath) { photo[1] = filePath; }
		}, new File(dir, "plugin.jpg").getAbsolutePath());
		await(() -> photo[1] != null);
		camera.release();
		say("plugin photo " + photo[0] + " saved to " + photo[1]);

		XAudioRecorder audio = new XAudioRecorder(printer(XAudioRecorder.XAudioRecorderInfoListener.class), activity);
		audio.setEnableWaveform(true);
		audio.start("voice", dir.getAbsolutePath());
		await(() -> audio.getRecordingTime() >= 500);
		audio.pause();
		say("paused at " + audio.getRecordingTime() + " ms, waveform " + Arrays.toString(audio.readWaveform(-1, -1, 17, 2)));
		Thread.sleep(300);
		audio.resume();
		await(() -> audio.getRecordingTime() >= 1000);
		audio.stop();
		audio.release();
		String voice = new File(dir, "voice.mp4").getAbsolutePath();
		await(() -> false);
		say("voice " + new File(voice).length() + " bytes");

		XAudioReader reader = new XAudioReader(printer(XAudioReader.XAudioReaderInfoListener.class));
		reader.start(voice);
		int bytes = 0;
		byte[] buffer = new byte[8192];
		// Reads until read returns 0 or a negative value.
		for (int n; (n = reader.read(buffer, buffer.length)) > 0; ) {
			bytes += n;
		}
		await(() -> false);
		say("read " + bytes + " bytes of samples");
		reader.release();

		XMediaPlayer player = new XMediaPlayer(activity, null, true);
		player.setListener(printer(XMediaPlayer.OnInfoListener.class));
		player.setEnableWaveform(true, 2);
		player.open(clip);
		say("plugin player " + player.usePlugin() + ", " + player.getTotalTime() + " s, " + player.getVideoWith() + "x"
				+ player.getVideoHeight() + ", angle " + player.getVideoAngle() + ", waveform "
				+ Arrays.toString(player.readWaveform(0, 1, 8, 0)));
		player.play();
		await(() -> !player.isPlaying());
		// Sets the angle to 90 and saves it to the file. getMp4Angle then reads it back from the
		// file.
		player.setCurrentOrientatin(90);
		player.saveOrientation();
		player.release();
		say("angle saved " + XEffectJniUtils.getMp4Angle(clip));

		XTransCode transCode = new XTransCode(printer(XTransCode.TransCodeInfoListener.class));
		transCode.start(voice, new File(dir, "voice-copy.mp4").getAbsolutePath(), new XEffects());
		// Waits until the transcode reaches STATUS_STOP, or until the wait runs out.
		await(() -> transCode.getStatus() == XEffectTransCode.STATUS_STOP);
		say("transcoded " + transCode.getTotalTime() + " s, " + transCode.getChannels() + " channel, "
				+ transCode.getSampleRate() + " Hz");
		transCode.release();

		XMp3ToMp4 mp3ToMp4 = new XMp3ToMp4();
		mp3ToMp4.setOnInfoListener(printer(XMp3ToMp4.OnScheduleListener.class));
		mp3ToMp4.open(voice, new File(dir, "voice-mp3.mp4").getAbsolutePath());
		mp3ToMp4.start();
		Thread.sleep(200);
		await(() -> mp3ToMp4.getStatus() == XMp3ToMp4.STATUS_STOP);
		mp3ToMp4.release();

		String part = new File(dir, "part.mp4").getAbsolutePath(), joined = new File(dir, "joined.mp4").getAbsolutePath();
		XMp4Box box = new XMp4Box();
		// Copies 0.5 s to 1.0 s of the clip into part.
		box.splitFile(clip, part, 0.5f, 1.0f);
		say("split 0.5 to 1.0 s: " + XEffectJniUtils.getTotalTime(part) + " s");
		// The append calls must run in order: open, one or more files, close. joined holds part
		// followed by the whole clip.
		box.appendOpen(joined);
		box.appendFile(part);
		box.appendFile(clip);
		box.appendClose();
		box.writeMp4Angle(joined, 270);
		Mp4InfoUtils info = new Mp4InfoUtils(joined);
		say("joined " + info.width + "x" + info.height + ", "
				+ info.totaltime + " s, angle " + info.angle + ", created " + info.createtime + ", moov first "
				+ XEffectJniUtils.MoovIsPre(joined));
		// Frame times for MediaMetadataRetriever are in microseconds, so 1_000_000 is the 1 s
		// asked for below, scaled to 32x24.
		ShadowMediaMetadataRetriever.addFrame(joined, 1_000_000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		Bitmap frame = Mp4InfoUtils.getVideoCapture(1.0, joined, 32, 24);
		say("capture at 1 s " + frame.getWidth() + "x" + frame.getHeight());

		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 1600; i++) {
			// Index i maps to x = i % 40 and y = i / 40; i = 45 gives (5, 1). The colour steps
			// with i, so neighbouring pixels differ.
			bitmap.setPixel(i % 40, i / 40, 0xff000000 | i * 0x0a0503);
		}
		Bitmap mosaic = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		XBitmapEffector effector = new XBitmapEffector();
		effector.setMosaicRect(10, 10, 20, 20);
		// Writes the mosaic into the copy and leaves bitmap untouched. Comparing the two therefore
		// counts only pixels the effect changed.
		effector.processBitmap(bitmap, mosaic, effects.getEffectBean(images, "mosaic"));
		int changed = 0;
		for (int i = 0; i < 1600; i++) {
			changed += bitmap.getPixel(i % 40, i / 40) != mosaic.getPixel(i % 40, i / 40) ? 1 : 0;
		}
		// Greys bitmap in place. Pixel (35, 5) lies outside the mosaic rectangle.
		effector.processBitmap(bitmap, effects.getEffectBean(images, "gray"));
		say("mosaic in 10,10 20x20 changed " + changed + " of 1600 pixels; grey pixel "
				+ Integer.toHexString(bitmap.getPixel(35, 5)));

		// Registers the clip again with a 2000 ms duration and 50 ms preparation for the
		// third-party player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(2000, 50));
		XHsmMediaPlayer hsm = new XHsmMediaPlayer(activity);
		hsm.setListener(printer(XHsmMediaPlayer.OnInfoListener.class));
		hsm.open(clip);
		hsm.play();
		// About halfway through the 2 s clip. The next 1000 ms run it to its end.
		idle(1100);
		say("third-party view at " + hsm.getCurrentTime() + " of " + hsm.getTotalTime() + " s");
		idle(1000);
		hsm.release();
	}
}
