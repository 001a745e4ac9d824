package com.zalsalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsalin.looklook.R;
import com.zalsalin.looklook.activity.DiaryDetailActivity;
import com.zalsalin.looklook.activity.DiaryDetailBase;
import com.zalsalin.looklook.activity.EditPhotoActivityTest;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import com.zalsalin.statistics.activitys.AActivity;
import com.zalsalin.statistics.activitys.MainActivity;
import com.zalsalin.statistics.activitys.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.AppServer;

/**
 * The app's start under Robolectric: {@code mvn -q test -Dtest=Start -Dscreen=<name>}. It starts
 * the stand-ins the screen needs, does what the screen before it would do, starts the real
 * activity, prints its visible views and writes target/screens/<name>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// With no -Dscreen, the empty name falls through to the exception below.
		String screen = System.getProperty("screen", "");
		switch (screen) {
		case "editphoto":
			editPhoto();
			break;
		case "main":
			statistics(screen, MainActivity.class);
			break;
		case "a":
			statistics(screen, AActivity.class);
			break;
		case "webview":
			statistics(screen, WebviewActivity.class);
			break;
		case "diary":
			diary();
			break;
		default:
			throw new IllegalArgumentException("unknown screen: " + screen);
		}
	}

	/** The diary screen's hand-over: u1 signed in, d1's picture in u1's folder, the diary JSON. */
	private static void editPhoto() throws Exception {
		show("editphoto", EditPhotoActivityTest.open(EditPhotoActivityTest.signInAndCopySample()));
	}

	/** A statistics demo screen, with the stats stand-in answering the SDK. */
	private static void statistics(String screen, Class<? extends Activity> type) throws Exception {
		stubs.StatsServer stats = stubs.StatsServer.start();
		try {
			show(screen, Robolectric.buildActivity(type).setup().get());
		} finally {
			stats.stop();
		}
	}

	/** The diary detail screen: d1 of 小红, seen by 小明, against the app server stand-in. */
	private static void diary() throws Exception {
		AppServer server = AppServer.start();
		try {
			DiaryDetailBase.prepare(server, "u1", "d1");
			Activity activity = Robolectric.buildActivity(DiaryDetailActivity.class).setup().get();
			ViewGroup groups = (ViewGroup) activity.findViewById(R.id.ll_comment);
			DiaryDetailBase.await(() -> groups.getChildCount() == 4);
			// Delayed main-thread work of up to 500 ms runs before the snapshot.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			show("diary", activity);
		} finally {
			server.stop();
		}
	}

	/** Idles the main looper, prints the visible views and writes the screenshot. */
	static void show(String screen, Activity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		print(root, "");
		// A root that was never laid out has size 0, and createBitmap rejects a 0 width or height,
		// so each side is at least 1.
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screens/" + screen + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("screenshot: " + out.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// A view that is not visible is skipped along with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() == View.NO_ID ? "" : name(view);
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	private static String name(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "#" + Integer.toHexString(view.getId());
		}
	}
}
