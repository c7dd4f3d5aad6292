package com.jalnotra.adfill.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galribex.AdviewWebView;
import com.galribex.DownloadService;
import com.galribex.stub.StubAdServer;
import com.jalnotra.AdViewBase;
import com.jalnotra.listener.AdListener;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Runs AdFillView against a stub server and checks its agent requests, reports, layout and click
 * intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFillViewTest {
	/** The agent addresses as the class starts with them (an ad's "su" replaces them). */
	private static final String[] AGENT_FIELDS = { "adfillClickAddr", "adfillDisplayAddr" };
	/**
	 * Read once when the class loads, so resetAgents can restore these values after an ad has
	 * replaced them.
	 */
	private static final String[] AGENTS = { get(AGENT_FIELDS[0]), get(AGENT_FIELDS[1]) };
	private StubAdServer stub;
	private Activity activity;

	/**
	 * Records only received and failed, so events holds just the answer to a request.
	 */
	static class Recorder implements AdListener {
		final List<String> events = new ArrayList<String>();

		public void onReceivedAd(AdViewBase v) {
			events.add("received");
		}

		public void onConnectFailed(AdViewBase v, String des) {
			events.add("failed:" + des);
		}

		public void onAdReady(AdViewBase v) {
		}

		public void onAdClicked(AdViewBase v) {
		}

		public void onAdClose(AdViewBase v) {
		}

		public void onDisplayed(AdViewBase v) {
		}

		public void onAdClosedByUser(AdViewBase v) {
		}

		public void onAdNotifyCustomCallback(ViewGroup parent, int adIndex, int showTime) {
		}
	}

	/**
	 * Any reflection failure becomes an AssertionError, failing class initialisation rather than
	 * running with null agents.
	 */
	private static String get(String name) {
		try {
			Field f = AdFillView.class.getDeclaredField(name);
			f.setAccessible(true);
			return (String) f.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Before
	public void setUp() throws Exception {
		// Restores the agent addresses in case an earlier test ended without its tearDown.
		resetAgents();
		// port 443 may be held for a moment by another run
		for (long end = System.currentTimeMillis() + 60000; stub == null;) {
			try {
				stub = StubAdServer.start(0, true);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(1000);
			}
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// frames only as the clock is moved on (the text animation never ends), 20 ms each
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(20));
	}

	@After
	public void tearDown() throws Exception {
		resetAgents();
		if (stub != null)
			stub.stop();
	}

	private static void resetAgents() throws Exception {
		for (int i = 0; i < 2; i++) {
			Field f = AdFillView.class.getDeclaredField(AGENT_FIELDS[i]);
			f.setAccessible(true);
			f.set(null, AGENTS[i]);
		}
	}

	/**
	 * Each round moves the looper clock 50 ms and sleeps 50 ms, so the clock runs about as fast as
	 * wall time. The test fails with what once millis of wall time pass.
	 */
	private static void await(String what, long millis, BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** Moves the clock on frame by frame. */
	private static void frames(int millis) {
		// Steps match the 20 ms frame delay. A millis value that is not a multiple of 20 rounds
		// up; for example, 30 runs 40 ms.
		for (int t = 0; t < millis; t += 20)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private List<String> requests(String part) {
		List<String> out = new ArrayList<String>();
		for (String r : stub.requests())
			if (r.contains(part))
				out.add(r);
		return out;
	}

	/**
	 * Waits for at least count matches, not exactly count.
	 */
	private void awaitRequests(String part, int count, long millis) throws Exception {
		await(count + " x " + part + " in " + stub.requests(), millis, () -> requests(part).size() >= count);
	}

	private AdFillView show(String key, Recorder l) throws Exception {
		// Attached with setContentView; waits up to 15 s for the first callback.
		AdFillView view = new AdFillView(activity, key, 997, true, Color.WHITE);
		view.setAdListener(l);
		activity.setContentView(view);
		await("an answer for " + key, 15000, () -> !l.events.isEmpty());
		return view;
	}

	private static String ext(Intent i, String name) {
		return i.getStringExtra(name);
	}

	@Test
	public void fullImageAdIsRequestedLaidOutReportedAndClicked() throws Exception {
		Recorder l = new Recorder();
		AdFillView view = show("t-adfill-full", l);
		assertEquals("[received]", l.events.toString());
		String request = requests("adfill POST https://api.adserver.example/agent/getAd").get(0);
		for (String p : new String[] { "bi=" + activity.getPackageName() + "&", "&aid=t-adfill-full&", "&sv=204&", "&ac=1&",
				"&tm=1&", "&ro=0&", "&src=3&" })
			assertTrue(request, request.contains(p));
		assertEquals(1, requests("/img/full-320x50.png").size());
		ImageView image = (ImageView) view.findViewById(10001);
		assertNotNull(image.getDrawable());
		// The ad's colour replaces the Color.WHITE given to the constructor.
		assertEquals(0xff102030, ((ColorDrawable) view.getBackground()).getColor());

		view.reportImpression();
		awaitRequests("report POST https://api.adserver.example/agent/display body: adi=tf-1d&ai=tf-1&", 1, 10000);
		assertTrue(requests("/agent/display").get(0).endsWith("&src=0&sgt=0&agt=0"));

		view.performClick();
		awaitRequests("report POST https://api.adserver.example/agent/click body: adi=tf-1d&ai=tf-1&", 1, 10000);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdviewWebView.class.getName(), open.getComponent().getClassName());
		assertEquals(stub.base() + "/landing/tf-1", ext(open, "adview_url"));
	}

	@Test
	public void textAdsShowTheirColoursAndTextAndClickAsTheirActionSays() throws Exception {
		Recorder l = new Recorder();
		AdFillView link = show("t-adfill-link", l);
		assertEquals("[received]", l.events.toString());
		TextView title = (TextView) link.findViewById(10002);
		assertEquals("Title Hot", title.getText().toString());
		assertEquals(0xffffeedd, title.getCurrentTextColor());
		assertEquals(0xff405060, ((ColorDrawable) link.findViewById(10005).getBackground()).getColor());
		assertNotNull(((ImageView) link.findViewById(10001)).getDrawable());
		ImageView behaviour = (ImageView) link.findViewById(10004);
		assertNotNull(behaviour.getDrawable());
		// the description takes the title's place after three seconds, then the title comes back
		frames(4000);
		assertEquals("Description line", title.getText().toString());
		frames(4000);
		assertEquals("Title Hot", title.getText().toString());

		link.reportImpression();
		// The two GET reports are the ad's own tracking URLs, adl and mon.
		awaitRequests("report GET ", 2, 10000);
		awaitRequests("/agentx/ssp/display", 1, 10000);
		assertEquals(1, requests("report GET " + stub.hostPort() + "/track/adl-tl-1").size());
		assertEquals(1, requests("report GET " + stub.hostPort() + "/track/mon-tl-1").size());
		// The display report carries both tracker addresses URL-encoded as adl and agl.
		assertTrue(requests("/agentx/ssp/display").get(0).endsWith("&src=2&sgt=1&agt=1&adl="
				+ URLEncoder.encode(stub.base() + "/track/adl-tl-1", "UTF-8") + "&agl="
				+ URLEncoder.encode(stub.base() + "/track/mon-tl-1", "UTF-8")));

		behaviour.performClick();
		awaitRequests("report POST " + stub.hostPort() + "/agentx/ssp/click", 1, 10000);
		Intent download = shadowOf(activity).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals(stub.base() + "/apk/tl-1.apk", ext(download, "adview_url"));
		assertEquals("com.example.link", ext(download, "package"));
		assertEquals(stub.base() + "/img/app-64x64.png", ext(download, "appicon"));
		assertEquals("Link App", ext(download, "appname"));

		Recorder m = new Recorder();
		AdFillView mixed = show("t-adfill-mixed", m);
		assertEquals("[received]", m.events.toString());
		CharSequence text = ((TextView) mixed.findViewById(10002)).getText();
		assertEquals("Big sale today", text.toString());
		// Characters 0 to 3 cover "Big".
		ForegroundColorSpan[] red = ((Spanned) text).getSpans(0, 3, ForegroundColorSpan.class);
		assertEquals(Color.RED, red[0].getForegroundColor());
		mixed.findViewById(10005).performClick();
		awaitRequests("/agentx/ssp/click body: adi=tm-1d&", 1, 10000);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdviewWebView.class.getName(), open.getComponent().getClassName());
		assertEquals(stub.base() + "/landing/tm-1", ext(open, "adview_url"));
		// This click only opens the landing page; no download service starts.
		assertNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void interstitialAdIsReceivedWithItsImage() throws Exception {
		Recorder l = new Recorder();
		AdFillView view = show("t-adfill-instl", l);
		assertEquals("[received]", l.events.toString());
		assertTrue(view.bitmapBuffer.length > 0);
	}

	@Test
	public void emptyFailedAndUnloadableRepliesGiveTheirReason() throws Exception {
		String[][] cases = { { "t-adfill-none", "NO_FILL" }, { "t-adfill-fail", "NO_AD_TODAY" },
				{ "t-adfill-noicon", "CREATE_BITMAP_FAILED" }, { "t-adfill-none", "GET_AD_FAILED" } };
		// Order matters: the last case stops the stub, so it must stay last. It reuses
		// t-adfill-none to show that the same key fails differently with no server.
		for (String[] c : cases) {
			if (c[1].equals("GET_AD_FAILED"))
				stub.stop();
			Recorder l = new Recorder();
			show(c[0], l);
			// Gives any second callback time to arrive, so the exact list check catches
			// duplicates.
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			assertEquals(c[0], "[failed:" + c[1] + "]", l.events.toString());
		}
	}

	@Test
	public void aClickOpensNothingForSource4AndARefusedReportIsSentAgain() throws Exception {
		Recorder l = new Recorder();
		AdFillView view = show("t-adfill-refused", l);
		assertEquals("[received]", l.events.toString());
		view.performClick();
		awaitRequests("/refuse/ssp/click", 1, 10000);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(shadowOf(activity).getNextStartedService());

		// the agent answers {"res":0}: the report is sent again 30 s later
		view.reportImpression();
		awaitRequests("/refuse/ssp/display", 1, 10000);
		// The repeat comes 30 s later. The 40 s bound leaves 10 s of margin, and because await
		// runs the clock at wall speed, this takes about 30 s of real time.
		awaitRequests("/refuse/ssp/display", 2, 40000);
		List<String> sent = requests("/refuse/ssp/display");
		assertEquals(sent.get(0), sent.get(1));

		// one report is sent at most four times
		for (int i = 0; i < 5; i++)
			view.new ReportTask("adi=cap", stub.base() + "/img/cap.png").run();
		assertEquals(4, requests("/img/cap.png").size());
	}
}
