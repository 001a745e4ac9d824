package com.lanranex.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.lanranex.utils.CameraHolder;
import com.lanranex.utils.ContextHolder;
import com.lanranex.utils.PluginUtils;

import effect.EffectType.CamaraMode;
import effect.XEffectJniUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The media jobs on the native engine's stand-in (target/native). All tests that load it stay in
 * this one Robolectric configuration: a JNI library binds to one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeMediaTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());
	private Activity mActivity;
	private String mDir;

	@Before
	public void setUp() {
		ContextHolder.setContext(RuntimeEnvironment.getApplication());
		clearLibraryPaths();
		PluginUtils.setMainLibraryPath(System.getProperty("java.library.path"));
		// A square wave at half scale: every amplitude is 500.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i + 1 < size; i += 2) {
					data[offset + i + 1] = (byte) ((i & 2) == 0 ? 0x40 : 0xc0);
				}
				return size;
			}
		});
		ReflectionHelpers.setStaticField(CameraHolder.class, "sHolder", null);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mDir = mTmp.getRoot().getPath();
	}

	/** Library paths live in statics: other test classes of this sandbox must not see ours. */
	@After
	public void clearLibraryPaths() {
		ReflectionHelpers.setStaticField(XEffectJniUtils.class, "mlibeffect_Effects_paths", null);
	}

	@SuppressWarnings("unchecked")
	private <T> T listener(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.getDeclaringClass() != Object.class) {
				mEvents.add(method.getName());
			}
			return method.getName().equals("equals") ? proxy == args[0]
					: method.getName().equals("hashCode") ? 0 : method.getName().equals("toString") ? "listener" : null;
		});
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	private static SurfaceView surface(View view) {
		if (view instanceof SurfaceView) {
			return (SurfaceView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SurfaceView found = surface(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private XVideoRecorder openCamera(CamaraMode mode) {
		XVideoRecorder recorder = new XVideoRecorder(mActivity, null,
				listener(XVideoRecorder.XVideoRecorderInfoListener.class), mode);
		mActivity.setContentView(recorder.getXSurfaceView());
		shadowOf(Looper.getMainLooper()).idle();
		recorder.startPreview(0);
		return recorder;
	}

	/** Records about a second of video on the plugin path into mDir/name.mp4. */
	private File recordVideo(String name) throws Exception {
		XVideoRecorder recorder = openCamera(CamaraMode.DEF_VIDEO_COMMON);
		assertTrue(recorder.usePlugin());
		assertEquals(0, recorder.start(name, mDir));
		await(() -> recorder.getRecordingTime() >= 1000);
		assertEquals(0, recorder.stop());
		recorder.release();
		await(() -> mEvents.contains("onStopRecorder"));
		return new File(mDir, name + ".mp4");
	}

	@Test
	public void pluginMountsAndLoadsFromTheLibraryPath() {
		assertTrue(PluginUtils.isPluginMounted());
		XEffectJniUtils.loaderJni();
		assertTrue(XEffectJniUtils.isLoad());
		assertTrue(new PluginUtils().setAllowablePluginPlay(true));
	}

	@Test
	public void videoRecordingOnThePluginWritesTheAudio() throws Exception {
		File video = recordVideo("clip");
		assertEquals(Arrays.asList("onStartRecorder", "onStopRecorder"), mEvents.subList(mEvents.size() - 2, mEvents.size()));
		assertTrue(video.length() > 88200);
		XMediaPlayer player = new XMediaPlayer(mActivity, null, true);
		assertEquals(0, player.open(video.getPath()));
		assertEquals(640, player.getVideoWith());
		assertEquals(480, player.getVideoHeight());
		assertEquals((video.length() - 244) / 88200.0, player.getTotalTime(), 0.01);
		player.release();
	}

	@Test
	public void photoOnThePluginIsSavedAsJpeg() throws Exception {
		XVideoRecorder recorder = openCamera(CamaraMode.DEF_PHOTO_COMMON);
		List<Object> taken = Collections.synchronizedList(new ArrayList<>());
		File photo = new File(mDir, "photo.jpg");
		recorder.takePicture(new XVideoRecorder.XVideoTakePicture() {
			@Override
			public void onPictureTaken(Bitmap bitmap, String filePath) {
				taken.add(bitmap.getWidth() * bitmap.getHeight());
			}

			@Override
			public void onPictureTakenComplete(String filePath) {
				taken.add(filePath);
			}
		}, photo.getPath());
		await(() -> taken.size() == 2);
		recorder.release();
		assertEquals(Arrays.asList(640 * 480, photo.getPath()), taken);
		Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
		assertEquals(640 * 480, saved.getWidth() * saved.getHeight());
	}

	@Test
	public void audioRecordingWritesTheFileAndFeedsItsWaveform() throws Exception {
		List<Short> peaks = Collections.synchronizedList(new ArrayList<>());
		XAudioRecorder recorder = new XAudioRecorder(listener(XAudioRecorder.XAudioReaderInfoListener.class), mActivity) {
			@Override
			public short[] readWaveform(float start, float end, int number, int clip) {
				short[] data = super.readWaveform(start, end, number, clip);
				for (short peak : data) {
					peaks.add(peak);
				}
				return data;
			}
		};
		recorder.setEnableWaveform(true);
		mActivity.setContentView(recorder.getWaveformView());
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(surface(recorder.getWaveformView())).getFakeSurfaceHolder().emitSurfaceChanged(1, 320, 200);
		assertEquals(0, recorder.start("voice", mDir));
		await(() -> recorder.getRecordingTime() >= 1000 && peaks.size() > 100);
		recorder.stop();
		await(() -> mEvents.contains("onStopRecorder"));
		recorder.release();
		assertEquals(Arrays.asList("onStartRecorder", "onStopRecorder"), mEvents);
		assertEquals(Collections.singleton((short) 500), new java.util.HashSet<>(peaks));
		assertTrue(new File(mDir, "voice.mp4").length() > 88200);
	}

	@Test
	public void recordingTimeHoldsWhilePaused() throws Exception {
		XAudioRecorder recorder = new XAudioRecorder(listener(XAudioRecorder.XAudioReaderInfoListener.class), mActivity);
		recorder.start("paused", mDir);
		await(() -> recorder.getRecordingTime() >= 300);
		recorder.pause();
		Thread.sleep(150);
		long paused = recorder.getRecordingTime();
		Thread.sleep(400);
		assertEquals(paused, recorder.getRecordingTime());
		recorder.resume();
		await(() -> recorder.getRecordingTime() >= paused + 300);
		recorder.release();
		await(() -> mEvents.containsAll(Arrays.asList("onPauseRecorder", "onResumeRecorder", "onStopRecorder")));
	}

	@Test
	public void effectPlaybackFinishesWithWaveformAndSavesTheAngle() throws Exception {
		File video = recordVideo("play");
		mEvents.clear();
		XMediaPlayer player = new XMediaPlayer(mActivity, null, true);
		player.setListener(listener(XMediaPlayer.OnInfoListener.class));
		player.setEnableWaveform(true, 2);
		assertEquals(0, player.open(video.getPath()));
		assertNotNull(player.getWaveformView());
		short[] peaks = player.readWaveform(0, 0.5f, -1, 0);
		assertEquals(86, peaks.length);
		assertEquals(500, peaks[85]);
		player.setCurrentOrientatin(90);
		player.saveOrientation();
		player.play();
		await(() -> mEvents.contains("OnFinishPlayer"));
		player.release();
		mEvents.removeIf("onUpdateTime"::equals);
		assertEquals(Arrays.asList("onVideoSizeChanged", "onPreparedPlayer", "onStartPlayer", "onStopPlayer", "OnFinishPlayer"), mEvents);
		XMediaPlayer saved = new XMediaPlayer(mActivity, null, true);
		saved.open(video.getPath());
		assertEquals(90, saved.getVideoAngle());
		saved.release();
	}

	@Test
	public void effectPlaybackRulesMissingFilePauseAndResume() throws Exception {
		XMediaPlayer player = new XMediaPlayer(mActivity, null, true);
		assertEquals(-1, player.open(new File(mDir, "missing.mp4").getPath()));
		assertEquals(0, player.open(pcm(176400).getPath()));
		assertEquals(2.0, player.getTotalTime(), 0.001);
		player.play();
		Thread.sleep(300);
		player.pause();
		double paused = player.getCurrentTime();
		Thread.sleep(300);
		assertEquals(paused, player.getCurrentTime(), 0);
		player.resume();
		await(() -> player.getCurrentTime() >= paused + 0.2);
		player.release();
	}

	private File pcm(int bytes) throws Exception {
		File file = new File(mDir, "raw.pcm");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[bytes]);
		}
		return file;
	}

	@Test
	public void audioReaderReadsTheSamplesToTheEnd() throws Exception {
		XAudioReader reader = new XAudioReader(listener(XAudioReader.XAudioReaderInfoListener.class));
		assertEquals(0, reader.start(pcm(10000).getPath()));
		byte[] buffer = new byte[4096];
		int total = 0;
		for (int n; (n = reader.read(buffer, buffer.length)) > 0; ) {
			total += n;
		}
		assertEquals(10000, total);
		await(() -> mEvents.contains("OnFinishRead"));
		assertEquals(3, reader.getStatus());
	}

	@Test
	public void audioReaderRulesMissingFileAndPause() throws Exception {
		XAudioReader reader = new XAudioReader(null);
		assertEquals(-1, reader.start(new File(mDir, "missing.mp4").getPath()));
		assertEquals(0, reader.start(pcm(100).getPath()));
		reader.pause();
		assertEquals(0, reader.read(new byte[64], 64));
		reader.resume();
		assertEquals(64, reader.read(new byte[64], 64));
		reader.release();
	}
}
