/*
 * Runs the media workers end to end: video and audio recorders, the effect and third-party
 * players, the audio reader, transcoder, MP3-to-MP4 converter, MP4 box tools and bitmap effects.
 * setUp points the plugin loader at java.library.path, feeds AudioRecord a fixed square wave and
 * registers one back camera, so recordings have known content; recordVideo then supplies the MP4
 * that the playback, box and info tests read. Listener interfaces are answered by a reflective
 * proxy that logs each callback name into mEvents, and await polls while draining the main looper
 * until an expected event or value appears.
 */
package com.lanranex.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.lanranex.utils.CameraHolder;
import com.lanranex.utils.ContextHolder;
import com.lanranex.utils.EffectBean;
import com.lanranex.utils.EffectUtils;
import com.lanranex.utils.Mp4InfoUtils;
import com.lanranex.utils.PluginUtils;
import com.tt.yzvideo.yzvideoview.YzVideoView;

import effect.EffectType.CamaraMode;
import effect.XEffectJniUtils;
import effect.XEffects;
import effect.XMp3ToMp4;
import effect.XMp4Box;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The media jobs on the native engine's stand-in (target/native). All tests that load it stay in
 * this one Robolectric configuration: a JNI library binds to one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeMediaTest {
	/**
	 * Each test gets a fresh folder, removed afterwards, so file names such as raw.pcm can repeat
	 * across tests.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();
	/**
	 * Synchronized because proxy listeners are called from worker threads as well as the main
	 * looper while the test thread reads the list.
	 */
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());
	private Activity mActivity;
	private String mDir;

	@Before
	public void setUp() {
		// The context is set first so that workers created later in the test can reach it.
		ContextHolder.setContext(RuntimeEnvironment.getApplication());
		// Clears paths a previous test may have left before setting the main path again.
		clearLibraryPaths();
		PluginUtils.setMainLibraryPath(System.getProperty("java.library.path"));
		// A square wave at half scale: every amplitude is 500.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Only the odd byte of each pair is written, the high byte of a little-endian
				// 16-bit sample: i=0 sets data[1] to 0x40 (sample 0x4000), i=2 sets data[3] to
				// 0xc0 (sample 0xc000), so samples alternate in sign at the same magnitude.
				for (int i = 0; i + 1 < size; i += 2) {
					data[offset + i + 1] = (byte) ((i & 2) == 0 ? 0x40 : 0xc0);
				}
				// Reporting the full size means the recorder never sees a short read.
				return size;
			}
		});
		// Drops the CameraHolder singleton so a camera opened by an earlier test is not reused.
		ReflectionHelpers.setStaticField(CameraHolder.class, "sHolder", null);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers camera id 0, the id openCamera passes to startPreview.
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
		// Every call made through an interface method is logged; the Object methods are answered
		// here so the proxy can sit in collections and be compared.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.getDeclaringClass() != Object.class) {
				// args is null for methods without parameters, so the last argument is only read
				// when there is one.
				Object last = args != null ? args[args.length - 1] : null;
				mEvents.add(method.getName() + (last instanceof Double ? "=" + last : ""));
			}
			// Any other method gets null, which is only a valid answer for void or reference
			// return types.
			return method.getName().equals("equals") ? proxy == args[0]
					: method.getName().equals("hashCode") ? 0 : method.getName().equals("toString") ? "listener" : null;
		});
	}

	/** As listener(type), noting for each onUpdateTime whether it came on the main thread. */
	@SuppressWarnings("unchecked")
	private <T> T timeThreads(Class<T> type, List<Boolean> onMain) {
		T events = listener(type);
		// The outer proxy notes the calling thread, then delegates so the event is still logged by
		// the inner proxy.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.getName().equals("onUpdateTime")) {
				onMain.add(Looper.myLooper() == Looper.getMainLooper());
			}
			return method.invoke(events, args);
		});
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about ten seconds; each round drains the main looper so
		// callbacks posted to it can run and change the condition.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A final drain and check, failing the test if the condition never came true.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	private static SurfaceView surface(View view) {
		if (view instanceof SurfaceView) {
			return (SurfaceView) view;
		}
		// Depth-first search; the first SurfaceView found is returned, and null if the tree has
		// none.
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
		// The surface view is attached and the looper drained before startPreview, so the preview
		// starts on a laid-out view.
		mActivity.setContentView(recorder.getXSurfaceView());
		shadowOf(Looper.getMainLooper()).idle();
		recorder.startPreview(0);
		return recorder;
	}

	/** Records about a second of video on the plugin path into mDir/name.mp4. */
	private File recordVideo(String name) throws Exception {
		XVideoRecorder recorder = openCamera(CamaraMode.DEF_VIDEO_COMMON);
		// The plugin path must be active here, or the recording would not go through the native
		// engine.
		assertTrue(recorder.usePlugin());
		assertEquals(0, recorder.start(name, mDir));
		// Waits for at least 1000 ms of recording before stopping, which gives the file more than
		// 88200 bytes of audio.
		await(() -> recorder.getRecordingTime() >= 1000);
		assertEquals(0, recorder.stop());
		recorder.release();
		// Release comes before the stop event is awaited, and the file is read only after
		// onStopRecorder has arrived.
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
	public void aSecondLibraryPathWithoutTheEngineKeepsTheFirstMediaLibrary() {
		// The secondary path is the empty temporary folder, which holds no engine library.
		PluginUtils.setSecondaryLibraryPath(mDir);
		// Resetting mIsLoader makes loaderJni run its load again instead of returning early.
		ReflectionHelpers.setStaticField(XEffectJniUtils.class, "mIsLoader", false);
		XEffectJniUtils.loaderJni();
		assertTrue(XEffectJniUtils.isLoad());
		assertEquals(0, XEffectJniUtils.loadMediaMatch());
		XEffectJniUtils.unloadMediaMatch();
	}

	@Test
	public void videoRecordingOnThePluginWritesTheAudio() throws Exception {
		File video = recordVideo("clip");
		assertEquals(Arrays.asList("onStartRecorder", "onStopRecorder"), mEvents.subList(mEvents.size() - 2, mEvents.size()));
		// 88200 bytes is one second of mono 16-bit audio at 44100 Hz, the rate and channel count
		// checked in the transcode test.
		assertTrue(video.length() > 88200);
		XMediaPlayer player = new XMediaPlayer(mActivity, null, true);
		assertEquals(0, player.open(video.getPath()));
		assertEquals(640, player.getVideoWith());
		assertEquals(480, player.getVideoHeight());
		// The expected duration is the file length less 244 bytes, at 88200 bytes a second.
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
				// The first callback records the pixel count, the second the saved path, so their
				// order shows in the list.
				taken.add(bitmap.getWidth() * bitmap.getHeight());
			}

			@Override
			public void onPictureTakenComplete(String filePath) {
				taken.add(filePath);
			}
		}, photo.getPath());
		// Both callbacks must arrive before the recorder is released.
		await(() -> taken.size() == 2);
		recorder.release();
		assertEquals(Arrays.asList(640 * 480, photo.getPath()), taken);
		Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
		assertEquals(640 * 480, saved.getWidth() * saved.getHeight());
	}

	@Test
	public void audioRecordingWritesTheFileAndFeedsItsWaveform() throws Exception {
		List<Short> peaks = Collections.synchronizedList(new ArrayList<>());
		XAudioRecorder recorder = new XAudioRecorder(listener(XAudioRecorder.XAudioRecorderInfoListener.class), mActivity) {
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
		// Gives the waveform surface a 320x200 size before recording starts.
		shadowOf(surface(recorder.getWaveformView())).getFakeSurfaceHolder().emitSurfaceChanged(1, 320, 200);
		assertEquals(0, recorder.start("voice", mDir));
		await(() -> recorder.getRecordingTime() >= 1000 && peaks.size() > 100);
		recorder.stop();
		await(() -> mEvents.contains("onStopRecorder"));
		recorder.release();
		assertEquals(Arrays.asList("onStartRecorder", "onStopRecorder"), mEvents);
		// Every peak read while recording is the same value, matching the square wave fed in
		// setUp.
		assertEquals(Collections.singleton((short) 500), new java.util.HashSet<>(peaks));
		assertTrue(new File(mDir, "voice.mp4").length() > 88200);
		XMediaPlayer player = new XMediaPlayer(mActivity, null, true);
		assertEquals(0, player.open(new File(mDir, "voice.mp4").getPath()));
		assertTrue(player.isOnlyAudio());
		assertEquals("0x0", player.getVideoWith() + "x" + player.getVideoHeight());
		player.release();
	}

	@Test
	public void waveformWithTheHeldContextAndEffectsSetTwice() throws Exception {
		XAudioRecorder audio = new XAudioRecorder(null);
		audio.setEnableWaveform(true);
		assertNotNull(audio.getWaveformView());
		audio.release();
		// effects set again are the same effects, still alive
		XVideoRecorder recorder = openCamera(CamaraMode.DEF_VIDEO_COMMON);
		XEffects effects = new XEffects();
		recorder.setEffects(effects);
		// Passing the same XEffects a second time must leave its native list in place.
		recorder.setEffects(effects);
		assertNotEquals(0, effects.mNativeEffectList);
		recorder.release();
	}

	@Test
	public void recordingTimeHoldsWhilePaused() throws Exception {
		XAudioRecorder recorder = new XAudioRecorder(listener(XAudioRecorder.XAudioRecorderInfoListener.class), mActivity);
		recorder.start("paused", mDir);
		await(() -> recorder.getRecordingTime() >= 300);
		recorder.pause();
		// The 150 ms wait lets the pause take hold before the time is sampled; 400 ms later it
		// must not have moved.
		Thread.sleep(150);
		long paused = recorder.getRecordingTime();
		Thread.sleep(400);
		assertEquals(paused, recorder.getRecordingTime());
		recorder.resume();
		// After resume the time has to grow by at least 300 ms past the paused value.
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
		// Half a second yields 86 peaks, i.e. 172 a second; the last still carries the recorded
		// wave's 500.
		short[] peaks = player.readWaveform(0, 0.5f, -1, 0);
		assertEquals(86, peaks.length);
		assertEquals(500, peaks[85]);
		player.setCurrentOrientatin(90);
		// The angle is written to the file, which is why the player opened later reads 90.
		player.saveOrientation();
		player.play();
		await(() -> mEvents.contains("OnFinishPlayer"));
		player.release();
		// Time updates depend on timing, so they are dropped before the exact event order is
		// compared.
		mEvents.removeIf(event -> event.startsWith("onUpdateTime"));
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
		// 176400 bytes at 88200 a second give the 2.0 s total asserted next.
		assertEquals(0, player.open(pcm(176400).getPath()));
		assertEquals(2.0, player.getTotalTime(), 0.001);
		player.play();
		Thread.sleep(300);
		player.pause();
		double paused = player.getCurrentTime();
		Thread.sleep(300);
		// A delta of 0 demands that the time does not move at all while paused.
		assertEquals(paused, player.getCurrentTime(), 0);
		player.resume();
		await(() -> player.getCurrentTime() >= paused + 0.2);
		player.release();
	}

	@Test
	public void effectPlaybackReportsTheTimeOnTheMainThread() throws Exception {
		List<Boolean> onMain = Collections.synchronizedList(new ArrayList<>());
		XMediaPlayer player = new XMediaPlayer(mActivity, null, true);
		player.setListener(timeThreads(XMediaPlayer.OnInfoListener.class, onMain));
		assertEquals(0, player.open(pcm(88200).getPath()));
		player.play();
		await(() -> mEvents.contains("OnFinishPlayer"));
		player.release();
		assertEquals(Collections.singleton(true), new java.util.HashSet<>(onMain));
	}

	/** Raw samples, which the engine reads as audio: each byte holds its second's number. */
	private File pcm(int bytes) throws Exception {
		// Each call overwrites the same raw.pcm in the test's folder.
		File file = new File(mDir, "raw.pcm");
		byte[] data = new byte[bytes];
		for (int i = 0; i < bytes; i++) {
			data[i] = (byte) (i / 88200);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	@Test
	public void audioReaderReadsTheSamplesToTheEnd() throws Exception {
		XAudioReader reader = new XAudioReader(listener(XAudioReader.XAudioReaderInfoListener.class));
		assertEquals(0, reader.start(pcm(10000).getPath()));
		byte[] buffer = new byte[4096];
		int total = 0;
		// Reads until the reader returns zero or less; 10000 bytes take three 4096-byte reads, the
		// last one short.
		for (int n; (n = reader.read(buffer, buffer.length)) > 0; ) {
			total += n;
		}
		assertEquals(10000, total);
		await(() -> mEvents.contains("OnFinishRead"));
		// After the finish event the reader reports status 3.
		assertEquals(3, reader.getStatus());
	}

	@Test
	public void audioReaderRulesMissingFileAndPause() throws Exception {
		XAudioReader reader = new XAudioReader(null);
		assertEquals(-1, reader.start(new File(mDir, "missing.mp4").getPath()));
		assertEquals(0, reader.start(pcm(100).getPath()));
		reader.pause();
		// A paused reader returns 0 bytes instead of blocking; after resume the same 64-byte read
		// is filled.
		assertEquals(0, reader.read(new byte[64], 64));
		reader.resume();
		assertEquals(64, reader.read(new byte[64], 64));
		reader.release();
	}

	@Test
	public void transcodeCopiesAndReportsTheWholeTime() throws Exception {
		File in = pcm(176400), out = new File(mDir, "out.mp4");
		XTransCode transCode = new XTransCode(listener(XTransCode.TransCodeInfoListener.class));
		assertEquals(0, transCode.start(in.getPath(), out.getPath(), new XEffects()));
		assertEquals(2.0, transCode.getTotalTime(), 0.001);
		assertEquals(1, transCode.getChannels());
		assertEquals(44100, transCode.getSampleRate());
		await(() -> mEvents.contains("OnFinish"));
		// Exactly one progress report, carrying the whole 2.0 s, precedes OnFinish.
		assertEquals(Arrays.asList("OnSchedule=2.0", "OnFinish"), mEvents);
		assertEquals(in.length(), out.length());
		transCode.release();
	}

	@Test
	public void mp3ToMp4ProgressReachesTheEnd() throws Exception {
		// The output path lies in a subfolder that does not exist yet.
		File in = pcm(176400), out = new File(mDir, "mp4/out.mp4");
		XMp3ToMp4 mp3ToMp4 = new XMp3ToMp4();
		mp3ToMp4.setOnInfoListener(listener(XMp3ToMp4.OnScheduleListener.class));
		assertEquals(0, mp3ToMp4.open(in.getPath(), out.getPath()));
		assertEquals(2.0, mp3ToMp4.getTotalTime(), 0.001);
		mp3ToMp4.start();
		// Waits up to two seconds for the one-second progress without failing; the check comes
		// after OnFinish.
		for (int i = 0; i < 100 && !mEvents.contains("OnSchedule=1.0"); i++) {
			Thread.sleep(20);
		}
		await(() -> mEvents.contains("OnFinish"));
		assertTrue(mEvents.contains("OnSchedule=1.0"));
		assertEquals(2.0, XEffectJniUtils.getTotalTime(out.getPath()), 0.001);
		mp3ToMp4.release();
	}

	@Test
	public void mp4BoxesInfoAndCapture() throws Exception {
		File video = recordVideo("box");
		String part = mDir + "/part.mp4", joined = mDir + "/joined.mp4", moov = mDir + "/moov.mp4";
		XMp4Box box = new XMp4Box();
		// Cutting 0.25 s to 0.75 s leaves the 0.5 s asserted next.
		assertEquals(0, box.splitFile(video.getPath(), part, 0.25f, 0.75f));
		assertEquals(0.5, XEffectJniUtils.getTotalTime(part), 0.001);
		assertEquals(0, box.appendOpen(joined));
		box.appendFile(part);
		// Appending the half-second part twice yields the 1.0 s total that Mp4InfoUtils reports
		// below.
		box.appendFile(part);
		assertEquals(0, box.appendClose());
		assertEquals(0, box.writeMp4Angle(joined, -90));
		// An angle written as -90 is read back as 270.
		assertEquals(270, XEffectJniUtils.getMp4Angle(joined));
		assertEquals(0, XEffectJniUtils.PreMoov(joined, moov));
		assertEquals(1, XEffectJniUtils.MoovIsPre(moov));
		Mp4InfoUtils info = new Mp4InfoUtils(moov);
		assertEquals("640x480 1.0 270", (int) info.width + "x" + (int) info.height + " " + info.totaltime + " " + info.angle);
		assertTrue(info.createtime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The frame is registered at 500000 µs, the 0.5 s that getVideoCapture asks for, which
		// then scales it to 32x24.
		ShadowMediaMetadataRetriever.addFrame(moov, 500_000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		Bitmap frame = Mp4InfoUtils.getVideoCapture(0.5, moov, 32, 24);
		assertEquals("32x24", frame.getWidth() + "x" + frame.getHeight());
	}

	@Test
	public void bitmapEffectsChangeOnlyTheirRect() {
		EffectUtils utils = new EffectUtils(mActivity);
		utils.parseXml("effects.xml");
		List<EffectBean> image = utils.getEffects(EffectBean.TYPE_EFFECTS_IMAGE);
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 1600; i++) {
			// Opaque pixels that change with the index: i=1 gives 0xff0a0503, i=2 gives
			// 0xff140a06.
			bitmap.setPixel(i % 40, i / 40, 0xff000000 | i * 0x0a0503);
		}
		Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		XBitmapEffector effector = new XBitmapEffector();
		// The check below treats the arguments as x, y, width and height: pixels 10 to 29 on each
		// axis change.
		effector.setMosaicRect(10, 10, 20, 20);
		effector.processBitmap(bitmap, out, utils.getEffectBean(image, "mosaic"));
		for (int i = 0; i < 1600; i++) {
			int x = i % 40, y = i / 40;
			boolean inside = x >= 10 && x < 30 && y >= 10 && y < 30;
			// Inside the rect each pixel equals the top-left pixel of its 10x10 block, e.g.
			// (17,23) matches (10,20); outside, the source pixel is untouched.
			assertEquals(inside ? out.getPixel(x - x % 10, y - y % 10) : bitmap.getPixel(x, y), out.getPixel(x, y));
		}
		assertNotEquals(bitmap.getPixel(10, 10), out.getPixel(10, 10));
		// This overload works on the source bitmap itself, so gray pixels have equal channels.
		effector.processBitmap(bitmap, utils.getEffectBean(image, "gray"));
		int pixel = bitmap.getPixel(35, 5);
		assertEquals(Color.red(pixel), Color.blue(pixel));
		assertEquals(Color.red(pixel), Color.green(pixel));
	}

	@Test
	public void thirdPartyViewPlaysToTheEnd() throws Exception {
		String path = new File(mDir, "clip.mp4").getPath();
		// The shadow player reports 3000 ms of media and takes 100 ms to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 100));
		XHsmMediaPlayer player = new XHsmMediaPlayer(mActivity);
		player.setListener(listener(XHsmMediaPlayer.OnInfoListener.class));
		assertEquals(0, player.open(path));
		player.play();
		// 1100 ms of looper time puts playback at 1.0 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(3.0, player.getTotalTime(), 0);
		assertEquals(1.0, player.getCurrentTime(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		player.release();
		mEvents.removeIf(event -> event.startsWith("onUpdateTime"));
		// Only the first five events are compared, after time updates are removed, so later events
		// do not matter.
		assertEquals(Arrays.asList("onPreparedPlayer", "onPrepareingPlayer", "onBufferingingPlayer", "onStartPlayer",
				"OnFinishPlayer"), mEvents.subList(0, 5));
	}

	@Test
	public void thirdPartyViewReportsTimeOnTheMainThreadAndReleasesAfterAnError() throws Exception {
		String path = new File(mDir, "clip.mp4").getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 100));
		List<Boolean> onMain = Collections.synchronizedList(new ArrayList<>());
		XHsmMediaPlayer player = new XHsmMediaPlayer(mActivity);
		player.setListener(timeThreads(XHsmMediaPlayer.OnInfoListener.class, onMain));
		player.open(path);
		player.play();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		await(() -> !onMain.isEmpty());
		YzVideoView view = (YzVideoView) ((ViewGroup) player.getXSurfaceView()).getChildAt(0);
		// Fires the view's own info listener with code 23; the later stop must still leave the
		// view out of its playback state.
		ReflectionHelpers.<YzVideoView.YzOnInfoListener>getField(view, "mInfoListener").onInfo(view, 23);
		player.stop();
		assertFalse(view.isInPlaybackState());
		assertEquals(Collections.singleton(true), new java.util.HashSet<>(onMain));
	}
}
