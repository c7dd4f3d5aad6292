package com.galribex.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.galribex.stub.StubAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server (mvn -q -Pexample test):
 * prints the listener callbacks and the requests the server received, and writes
 * target/example-screen.png once the banner, the interstitials and the spread have shown (and
 * target/example-spread.png while the spread counts down).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleRun {
	/**
	 * Each entry is a prefix matched with startsWith against the logged lines, in any order.
	 * demo-banner-nofill has no entry, so its callbacks are neither required nor checked.
	 */
	private static final List<String> EXPECTED = Arrays.asList(
			"banner demo-banner onAdReady", "banner demo-banner onAdDisplay", "banner demo-banner-unknown onAdFailed",
			"instl demo-instl onAdRecieved", "instl demo-instl onAdDisplay",
			"instl demo-instl-agent onAdRecieved", "instl demo-instl-agent onAdDisplay", "instl demo-instl-nofill onAdFailed",
			"spread demo-spread onAdRecieved", "spread demo-spread onAdDisplay", "spread demo-spread onAdClose",
			"native demo-native onAdRecieved 2 ads",
			"adfill demo-adfill onReceivedAd", "adfill demo-adfill-empty onConnectFailed");

	@Test
	public void run() throws Exception {
		StubAdServer server = StubAdServer.start(0, true);
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
					.putExtra("server", server.base());
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
			ExampleActivity activity = controller.get();
			// The first screenshot is taken as soon as the spread displays, while it still covers
			// the screen.
			runUntil(() -> callbacks().contains("spread demo-spread onAdDisplay"), 60);
			File spreadPng = screenshot(activity, "target/example-spread.png");
			runUntil(() -> missing().isEmpty(), 60);

			// a user taps the AdFill ad's button: AdFillView sends its click report
			View button = activity.adFillView.findViewById(10004);
			if (button != null)
				button.performClick();
			runUntil(() -> server.requests().toString().contains("/agent/click"), 10);

			File png = screenshot(activity, "target/example-screen.png");
			controller.pause().stop().destroy();

			System.out.println("== callbacks");
			for (String line : callbacks())
				System.out.println(line);
			System.out.println("== requests the stand-in ad server received (reports: kind \"report\")");
			for (String request : server.requests())
				System.out.println(request.length() > 240 ? request.substring(0, 240) + "..." : request);
			System.out.println("== screen: " + png.getAbsolutePath() + " (spread counting down: " + spreadPng.getName() + ")");
			// This assertion is the only check; the click report and the screenshots do not fail
			// the run.
			assertTrue("callbacks that did not come: " + missing(), missing().isEmpty());
		} finally {
			server.stop();
		}
	}

	/** Draws the activity's window into a PNG. */
	private static File screenshot(ExampleActivity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// With the configured qualifiers the screen is 360 by 640 dp at xhdpi, or 720 by 1280
		// pixels. createBitmap throws if the decor view was never laid out and either size is 0.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(name);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}

	/** Runs the main looper (and its clock) along with real time until done or the time is up. */
	private static void runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
			// idleFor advances the main looper's clock by 100 ms and runs what falls due, while
			// the sleep gives the scheduler and server threads real time. Each pass costs at least
			// 100 ms of wall time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private static List<String> missing() {
		List<String> missing = new ArrayList<String>();
		List<String> got = callbacks();
		for (String line : EXPECTED) {
			boolean found = false;
			for (String callback : got)
				found |= callback.startsWith(line);
			if (!found)
				missing.add(line);
		}
		return missing;
	}

	private static List<String> callbacks() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG))
			lines.add(item.msg);
		return lines;
	}
}
