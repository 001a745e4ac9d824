/*
 * These Robolectric tests drive XMediaPlayer on the framework MediaPlayer path, where usePlugin()
 * is false. Each test gives the shadow MediaPlayer fake media info for a temp file and fires the
 * surface callbacks by hand, because no real surface is created here. It then advances the main
 * looper's clock so that prepare and the time ticks run. The shared listener turns every callback
 * into a token in mEvents, and the test compares the whole sequence at the end.
 */
package com.lanranex.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.lanranex.utils.ContextHolder;
import com.lanranex.utils.PluginUtils;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class XMediaPlayerTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private final List<String> mEvents = new ArrayList<>();

	/**
	 * Each callback adds one token; onUpdateTime adds the time itself, so "1.0" in mEvents is a
	 * tick at one second.
	 */
	private XMediaPlayer.OnInfoListener mListener = new XMediaPlayer.OnInfoListener() {
		public void onStartPlayer(XMediaPlayer p) { mEvents.add("start"); }
		public void onStopPlayer(XMediaPlayer p) { mEvents.add("stop"); }
		public void OnFinishPlayer(XMediaPlayer p) { mEvents.add("finish"); }
		public void onUpdateTime(XMediaPlayer p, double current) { mEvents.add("" + current); }
		public void onSurfaceCreated(XMediaPlayer p) { mEvents.add("surface"); }
		public void onPreparedPlayer(XMediaPlayer p) { mEvents.add("prepared"); }
		public void onError(XMediaPlayer p, int what, int extra) { mEvents.add("error"); }
		public void onVideoSizeChanged(XMediaPlayer p, int w, int h) { }
	};

	/**
	 * Advances the paused main looper's clock by ms and runs whatever falls due, which is what
	 * fires prepare and the periodic ticks.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Open once the surface exists, play with 1 s ticks, pause, resume, seek, finish. */
	@Test
	public void playsThroughTheFramework() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ContextHolder.setContext(activity.getApplication());
		PluginUtils.setMainLibraryPath(mTmp.getRoot().getPath());
		String path = mTmp.newFile("clip.mp4").getPath();
		// Duration 5500 ms and a 100 ms prepare delay, which is why getTotalTime() is 5.5 and
		// idle(100) follows open().
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5500, 100));

		XMediaPlayer player = new XMediaPlayer(activity, null, true);
		assertFalse(player.usePlugin());
		player.setListener(mListener);
		activity.setContentView(player.getXSurfaceView());
		// Runs pending layout work so the surface view child exists before it is looked up.
		idle(0);
		SurfaceView surface = (SurfaceView) ((ViewGroup) player.getXSurfaceView()).getChildAt(0);
		// Calls every registered callback's surfaceCreated; this adds the "surface" event and
		// gives the player its surface before open().
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		assertEquals(0, player.open(path));
		idle(100);
		assertEquals(5.5, player.getTotalTime(), 0.001);
		player.play();
		idle(1000);
		player.pause();
		assertTrue(player.isPause());
		idle(3000);
		player.resume();
		// Only the first second played; the 3000 ms idled while paused does not advance the
		// position.
		assertEquals(1.0, player.getCurrentTime(), 0.001);
		player.seek(2.0);
		idle(4000);
		// The second "start" follows resume. From the seek to 2.0, the 4000 ms idle runs past the
		// 5.5 s end, so the stop and finish callbacks both appear.
		assertEquals("[surface, prepared, start, 1.0, start, 1.0, 2.0, 3.0, 4.0, 5.0, 0.0, stop, 0.0, finish]",
				mEvents.toString());
		// After playback finishes, the player reports itself closed.
		assertFalse(player.isOpen());

		// effects and a waveform belong to the plugin: the framework player opens without them
		XMediaPlayer plain = new XMediaPlayer(activity, null);
		// Neither call stops open() from returning 0 on the framework path.
		plain.setEffects(null);
		plain.setEnableWaveform(true, 2);
		assertEquals(0, plain.open(path));
		plain.release();
	}

	/** The holder as a phone hands it to surfaceCreated, where isCreating() is true. */
	private static SurfaceHolder creating(SurfaceHolder holder) {
		// isCreating() answers true, as it does on a device inside surfaceCreated; every other
		// method goes to the real holder by reflection.
		return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
				(proxy, method, args) -> "isCreating".equals(method.getName()) ? Boolean.TRUE : method.invoke(holder, args));
	}

	/** Opening twice or releasing before the surface exists, and a playback error, leave a player that opens again. */
	@Test
	public void reopensAfterReleaseBeforeTheSurfaceAndAfterAnError() throws Exception {
		// One-element array so the create listener can keep the most recently created MediaPlayer,
		// which the error is later fired on.
		MediaPlayer[] last = new MediaPlayer[1];
		// MediaPlayer as on a phone: a call in the wrong state throws
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			// ASSERT makes any call in the wrong MediaPlayer state fail the test instead of being
			// ignored.
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			last[0] = mp;
		});
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ContextHolder.setContext(activity.getApplication());
		PluginUtils.setMainLibraryPath(mTmp.getRoot().getPath());
		String path = mTmp.newFile("clip.mp4").getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5500, 100));

		XMediaPlayer player = new XMediaPlayer(activity, null, false);
		player.setListener(mListener);
		activity.setContentView(player.getXSurfaceView());
		idle(0);
		// Two opens in a row and a release, all before the surface exists, must each pass without
		// a wrong-state call.
		assertEquals(0, player.open(path));
		assertEquals(0, player.open(path));
		player.release();
		SurfaceView surface = (SurfaceView) ((ViewGroup) player.getXSurfaceView()).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(creating(surface.getHolder()));
		}
		assertEquals(0, player.open(path));
		idle(100);
		// Raises an unknown error on the player in use; the open() that follows must still return
		// 0 and prepare again.
		shadowOf(last[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(0, player.open(path));
		idle(100);
		// No "prepared" appears for the opens made before the surface existed.
		assertEquals("[surface, prepared, error, prepared]", mEvents.toString());
	}
}
