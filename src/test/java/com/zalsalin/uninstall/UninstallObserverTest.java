/*
 * Checks that the uninstall observer started through ZalsalinClickAgent opens a web page once the
 * app's data folder disappears. The uninstall helper deletes the folder, then polls the main
 * looper until an activity start is recorded. The tests check the default page's query, and that a
 * later call with a URL takes precedence over an earlier call without one.
 */
package com.zalsalin.uninstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalsalin.statistics.ZalsalinClickAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UninstallObserverTest {

	/** Deletes the app's data folder, as an uninstall does, and waits for the page to open. */
	private static Intent uninstall(Application app) throws Exception {
		// Paths are deleted in reverse order so that files and subfolders go before the folders
		// holding them; a folder that still has entries is not deleted.
		try (Stream<java.nio.file.Path> files = Files.walk(new File(app.getApplicationInfo().dataDir).toPath())) {
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		// Polls for about 5 s, in 250 rounds of 20 ms, idling the main looper each round so that
		// posted work can start the activity.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				// The page is started with FLAG_ACTIVITY_NEW_TASK, which Android needs when an
				// activity is started from a context that is not an activity.
				assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
				return started;
			}
			Thread.sleep(20);
		}
		fail("no page opened");
		return null;
	}

	@Test
	public void uninstallOpensTheDefaultFeedbackPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ZalsalinClickAgent.startUninstallObserver(app);
		String page = uninstall(app).getDataString();
		assertTrue(page, page.startsWith("http://stats.example:8080/sdkria/logserver/getAppUnloadPage.do?"));
		assertTrue(page, page.contains("appkey=looklook_demo_key") && page.contains("channel=demo_channel"));
		assertTrue(page, page.contains("package_name=com.zalsalin.looklook") && page.contains("app_version=1.0"));
	}

	@Test
	public void uninstallOpensTheLatestGivenPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ZalsalinClickAgent.startUninstallObserver(app);
		// Both observers are started, and the URL given last is the one opened.
		ZalsalinClickAgent.startUninstallObserver(app, "http://app.example/bye?from=looklook");
		assertEquals("http://app.example/bye?from=looklook", uninstall(app).getDataString());
	}
}
