package com.lanranex.wedget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanranex.workers.XWaveformInteface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XWgWaveformViewTest {

	/** The player or recorder side: hands out amplitudes and times, and records what is asked. */
	static class Builder implements XWaveformInteface {
		final List<String> mReads = Collections.synchronizedList(new ArrayList<String>());
		final Set<Thread> mThreads = Collections.synchronizedSet(new LinkedHashSet<Thread>());
		float mSeek;

		public short[] readWaveform(float start, float end, int order, int count) {
			mReads.add(start + "," + end + "," + order + "," + count);
			// Keeps the calling thread, so a test can tell which read thread ran and whether it
			// ended.
			mThreads.add(Thread.currentThread());
			// Every read returns 172 samples of 500, whatever span or count is asked for.
			short[] data = new short[172];
			Arrays.fill(data, (short) 500);
			return data;
		}

		public int seekFromScroll(float current) {
			mSeek = current;
			// Keeps the scroll position that the drag test checks against the total time.
			return 0;
		}

		public double getCurrentTime() {
			// The playback position is fixed at 1 s of a 5 s total.
			return 1.0;
		}

		public double getTotalTime() {
			return 5.0;
		}
	}

	/** Fires what a window would on each surface: created, then changed to its laid-out size. */
	private static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
				// surfaceChanged gets the laid-out size, so layout must already have run.
				callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static XWgWaveformView open(int type, double totalTime, Builder builder) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XWgWaveformView view = new XWgWaveformView(activity, type, totalTime, builder, null);
		activity.setContentView(view);
		// Layout runs here so that createSurfaces sees a nonzero width and height.
		shadowOf(Looper.getMainLooper()).idle();
		createSurfaces(view);
		return view;
	}

	/** Opens a player waveform and waits until the builder thread has read the next span. */
	private static XWgWaveformView openPlayer(Builder builder) throws Exception {
		XWgWaveformView view = open(2, 30.0, builder);
		// Waits up to 2 s (200 × 10 ms) for two reads: the first span and the one after it.
		for (int i = 0; i < 200 && builder.mReads.size() < 2; i++) {
			Thread.sleep(10);
		}
		return view;
	}

	private static void drag(XWgWaveformView view, float from, float to) {
		XWgWaveformPlayerContainer container = (XWgWaveformPlayerContainer) view.getSurfaceView();
		container.touchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
		container.touchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 10, 0));
		// Lets 10 ms of main-looper work posted by the move run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	private static String show(int type) throws Exception {
		Builder builder = new Builder();
		XWgWaveformView view = open(type, 5.0, builder);
		view.startWaveform();
		// Fifty rounds of 10 ms sleep and 100 ms of looper time let both the read thread and the
		// main thread move forward.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		String edit = view.getEditStartTime() + "-" + view.getEditEndTime();
		view.releaseWaveform();
		// Only the first read is kept, because it shows which span each view type asks for.
		return builder.mReads.iterator().next() + " " + edit;
	}

	/** Each of the three views reads its data only through XWaveformInteface, and draws. */
	@Test
	public void readsAndDrawsTheWaveforms() throws Exception {
		// the recorder polls the newest peaks, the player a ruler's span, the editor the whole file
		assertEquals("-1.0,-1.0,17,2 0.0--1.0", show(1));
		// The player's end time depends on the laid-out width, so only its form is matched.
		assertTrue(show(2).matches("0\\.0,[0-9.]+,-1,2 0\\.0--1\\.0"));
		// The editor reads the whole 0.0 to 5.0 s, which is the total time passed to open.
		assertEquals("0.0,5.0,430,2 0.0-5.0", show(3));
	}

	/** A second start of the recorder view ends the first read thread instead of running two. */
	@Test
	public void aSecondStartEndsTheFirstReadThread() throws Exception {
		Builder builder = new Builder();
		XWgWaveformView view = open(1, 5.0, builder);
		view.startWaveform();
		for (int i = 0; i < 200 && builder.mThreads.isEmpty(); i++) {
			Thread.sleep(10);
		}
		// The first thread that read is the one started by the first startWaveform.
		Thread first = builder.mThreads.iterator().next();
		view.startWaveform();
		for (int i = 0; i < 200 && first.isAlive(); i++) {
			Thread.sleep(10);
		}
		// Sampled before release, because release would end that thread anyway and hide it.
		boolean alive = first.isAlive();
		view.releaseWaveform();
		assertFalse(alive);
	}

	/** Lifting the finger while a scale step is queued leaves the edit view at its own place. */
	@Test
	public void liftingTheFingerEndsTheScale() throws Exception {
		XWgWaveformView view = open(3, 5.0, new Builder());
		ViewGroup edit = (ViewGroup) view.getSurfaceView();
		// Child 2 is the cut view; child 0 is the view whose margins the scale changes.
		XWgWaveformEditcut cut = (XWgWaveformEditcut) edit.getChildAt(2);
		cut.scaleWaveform(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// After DOWN, a scale step has run and widened child 0 with negative margins.
		assertTrue(margins(edit.getChildAt(0)) < 0);
		cut.scaleWaveform(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 100, 0));
		// One second of looper time lets any queued scale step run; after UP the margins must be
		// back at 0.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(0, margins(edit.getChildAt(0)));
	}

	private static int margins(View view) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		return params.leftMargin + params.rightMargin;
	}

	/** The scroll view lays its child at its own origin, wherever it sits, and drags it at the edge. */
	@Test
	public void scrollViewLaysAndDragsItsChild() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(activity);
		// With this padding the scroll view sits at (30, 40) in the frame; its child must still
		// sit at (0, 0) inside it.
		frame.setPadding(30, 40, 0, 0);
		XWgWaveformHScrollView scroll = new XWgWaveformHScrollView(activity);
		View inner = new View(activity);
		scroll.addView(inner);
		frame.addView(scroll);
		activity.setContentView(frame);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, inner.getLeft());
		assertEquals(0, inner.getTop());
		scroll.commOnTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		scroll.commOnTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 140, 10, 0));
		// A 40 px move (100 to 140) shifts the child by 20 px, half the finger's travel.
		assertEquals(20, inner.getLeft());
		scroll.commOnTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 140, 10, 0));
		// Lifting the finger puts the child back at its origin.
		assertEquals(0, inner.getLeft());
	}

	/** Paused and seeked, the player waveform still follows a drag, also past bitmaps not built yet. */
	@Test
	public void dragsAfterASeekWhilePaused() throws Exception {
		Builder builder = new Builder();
		XWgWaveformView view = openPlayer(builder);
		view.startWaveform();
		view.pauseWaveform();
		view.seekWaveform(1);
		// a fast drag runs past the next bitmap's edge before the builder thread can draw it
		drag(view, 2600, 100);
		// Repeats 100 px drags, up to 200 × 20 ms, until the seek reaches the end.
		for (int i = 0; i < 200 && builder.mSeek < 30; i++) {
			drag(view, 200, 100);
			Thread.sleep(20);
		}
		// Dragging past the end stops at the 30 s total given in openPlayer.
		assertEquals(30.0, builder.mSeek, 0.01);
		view.releaseWaveform();
	}

	/** A surface changed again, as on coming back to the screen, redraws the span it showed. */
	@Test
	public void redrawsTheSameSpan() throws Exception {
		Builder builder = new Builder();
		XWgWaveformView view = openPlayer(builder);
		createSurfaces(view);
		// The third read, made for the second surface change, must ask for the same span as the
		// first read.
		assertEquals(builder.mReads.get(0), builder.mReads.get(2));
		view.releaseWaveform();
	}
}
