package com.galribex.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galribex.*;
import com.galribex.adapters.*;
import com.galribex.interfaces.AdViewBannerListener;
import com.galribex.screen.spreadscreen.adapters.*;
import com.galribex.stub.StubAdServer;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdRation;
import com.galribex.util.obj.AdRation2;
import com.jalnotra.ad.AdView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdViewBannerManagerTest {
	private StubAdServer server;
	private Activity activity;
	/**
	 * Kept synchronized because it is read while callbacks may still be adding to it.
	 */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		server = StubAdServer.start(0, false);
		server.pointSdkHere();
		// Dropped before the activity exists, so the first getInstance binds to this test's
		// activity.
		TestSupport.dropSingletons();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		// Destroyed before the singletons are dropped; afterwards getInstance would build a new
		// manager.
		AdViewBannerManager.getInstance(activity).destroy();
		TestSupport.dropSingletons();
		server.stop();
	}

	/**
	 * Each round moves the looper 100 ms and sleeps 100 ms of real time. It never fails by itself,
	 * so callers assert afterwards; a supplier that is always false just lets the given seconds
	 * pass.
	 */
	static void await(BooleanSupplier done, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	/**
	 * Counts the requests holding the text, not how often it occurs.
	 */
	private int count(String prefix) {
		int n = 0;
		for (String r : server.requests())
			n += r.contains(prefix) ? 1 : 0;
		return n;
	}

	private AdViewBannerListener listener(final View hideOnClose) {
		return new AdViewBannerListener() {
			public void onAdFailed(String k) { calls.add("failed " + k); }
			public void onAdReady(String k) { calls.add("ready " + k); }
			public void onAdDisplay(String k) { calls.add("display " + k); }
			public void onAdClick(String k) { calls.add("click " + k); }
			// Hides the layout, as an app would; the test then expects the banner to stop
			// requesting.
			public void onAdClose(String k) { calls.add("close " + k); hideOnClose.setVisibility(View.GONE); }
		};
	}

	private static MotionEvent event(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	/** The banner job as an app runs it, against the stand-in. */
	@Test
	public void bannerShowsRotatesClicksAndCloses() throws Exception {
		InitConfiguration config = new InitConfiguration.Builder(activity).setSupportHtml(InitConfiguration.Html5Switcher.SUPPORT).build();
		AdViewBannerManager manager = AdViewBannerManager.getInstance(activity);
		manager.init(config, new String[] { "t-banner" });
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		final AdViewLayout layout = manager.getAdViewLayout(activity, "t-banner");
		root.addView(layout);
		manager.requestAd(activity, "t-banner", listener(layout));

		// Waits for both the display callback and the impression track.
		await(() -> calls.contains("display t-banner") && count("/track/imp?ad=tb-1") > 0, 20);
		assertTrue(calls.toString(), calls.contains("ready t-banner"));
		// Config and report are each fetched exactly once.
		assertTrue(count("/config/banner?appids=t-banner&") == 1 && count("/report/app/banner?appid=t-banner&") == 1);
		assertTrue(count("nettype=996&") > 0 && count("nid=n996&cfgver=1&adtype=0&event=freq") > 0);
		for (String event : new String[] { "req", "sreq", "show" })
			assertTrue(event, count("nid=n998&cfgver=1&adtype=0&event=" + event + "&") > 0);

		// a tap on the ad opens it
		int w = layout.getWidth(), h = layout.getHeight();
		// The layout must be laid out, or the taps below would miss it.
		assertTrue(w > 0 && h > 0);
		// A third of the width keeps the tap clear of the close button at the right edge.
		layout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, w / 3, h / 2));
		layout.dispatchTouchEvent(event(MotionEvent.ACTION_UP, w / 3, h / 2));
		await(() -> count("/track/clk?ad=tb-1") > 0 && count("event=click") > 0, 10);
		assertTrue(calls.toString(), calls.contains("click t-banner") && !calls.contains("close t-banner"));
		assertEquals("com.galribex.AdviewWebView", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// after cycle_time it rotates: the 996 ration again reported as no fill, then the 998 ad
		int ads = count("/agent/getAd");
		await(() -> count("/track/imp?ad=tb-1") >= 2, 10);
		assertTrue(count("/agent/getAd") >= ads + 2 && count("event=freq") >= 2 && count("/track/imp?ad=tb-1") >= 2);

		// the close button: onAdClose, the app hides the banner, and it stops
		int iw = (int) (w / 6.4 / 3);
		layout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, w - iw, h / 2));
		layout.dispatchTouchEvent(event(MotionEvent.ACTION_UP, w - iw, h / 2));
		assertTrue(calls.toString(), calls.contains("close t-banner"));
		// Two seconds let requests already under way finish before the count; then three more
		// seconds must add none.
		await(() -> false, 2);
		int stopped = count("/agent/getAd");
		await(() -> false, 3);
		assertEquals(stopped, count("/agent/getAd"));
	}

	/**
	 * A unit with only the AdFill ration (997): while the screen is locked, the banner hidden or the
	 * network down, no request goes out until the condition ends; an unknown unit gets onAdFailed.
	 * Without the close button, a tap where it would be closes nothing.
	 */
	@Test
	public void waitsWhileLockedHiddenOrOffline() throws Exception {
		AdViewBannerManager manager = AdViewBannerManager.getInstance(activity);
		manager.init(new InitConfiguration.Builder(activity).setBannerCloseble(InitConfiguration.BannerSwitcher.DEFAULT).build(),
				new String[] { "t-banner-fill", "t-unknown" });
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		AdViewLayout layout = manager.getAdViewLayout(activity, "t-banner-fill");
		root.addView(layout);
		KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Restricted input mode is how the shadow reports a locked screen.
		shadowOf(km).setinRestrictedInputMode(true);
		manager.requestAd(activity, "t-banner-fill", listener(layout));
		manager.requestAd(activity, "t-unknown", listener(layout));
		await(() -> false, 3);
		// While locked no ad is asked for, yet the unknown unit fails at once and is the only
		// callback.
		assertEquals(0, count("/agent/getAd"));
		assertEquals(calls.toString(), Collections.singletonList("failed t-unknown"), calls);
		shadowOf(km).setinRestrictedInputMode(false);
		await(() -> count("/agent/getAd") > 0, 5);
		assertTrue(count("/agent/getAd") > 0 && count("aid=t-banner-fill&") > 0 && count("&ro=0&") > 0);

		// Step 0 hides the banner, step 1 drops the network; both are restored each time, which
		// does nothing to the one left untouched.
		for (int step = 0; step < 2; step++) {
			if (step == 0)
				layout.setVisibility(View.GONE);
			else
				shadowOf(cm).setActiveNetworkInfo(null);
			await(() -> false, 2);
			int ads = count("/agent/getAd");
			await(() -> false, 3);
			assertEquals(ads, count("/agent/getAd"));
			layout.setVisibility(View.VISIBLE);
			shadowOf(cm).setActiveNetworkInfo(network);
			await(() -> count("/agent/getAd") > ads, 7);
			assertTrue(count("/agent/getAd") > ads);
		}
		int w = layout.getWidth(), h = layout.getHeight();
		// With BannerSwitcher.DEFAULT there is no close button, so a tap where it would sit is not
		// intercepted.
		assertFalse(layout.onInterceptTouchEvent(event(MotionEvent.ACTION_UP, w - (int) (w / 6.4 / 3), h / 2)));
		assertFalse(calls.contains("close t-banner-fill"));
	}

	/** An AdView made while the screen is locked or the network is down requests its ad once that ends. */
	@Test
	public void adViewRetriesAfterLockedOrOffline() throws Exception {
		KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(km).setinRestrictedInputMode(true);
		new AdView(activity, "t-banner-fill", 997, 0);
		// Waits until the first view has logged the lock, so it has seen that state before the
		// network drops.
		await(() -> ShadowLog.getLogsForTag("AdSDK").stream().anyMatch(l -> l.msg.equals("isScreenLocked")), 5);
		shadowOf(cm).setActiveNetworkInfo(null);
		new AdView(activity, "t-banner-998", 998, 0);
		await(() -> false, 5);
		shadowOf(km).setinRestrictedInputMode(false);
		shadowOf(cm).setActiveNetworkInfo(network);
		// Up to 35 s, since the views ask again only after some delay.
		await(() -> count("aid=t-banner-fill&") > 0 && count("aid=t-banner-998&") > 0, 35);
		assertTrue(server.requests().toString(), count("aid=t-banner-fill&") > 0);
		assertTrue(server.requests().toString(), count("aid=t-banner-998&") > 0);
	}

	private static AdRation2 ration(int type, int weight) {
		AdRation2 r = new AdRation2();
		r.type = type;
		r.weight = weight;
		return r;
	}

	/** Dispatch mode 0 picks by weight; other modes and rotation follow the rollover order. */
	@Test
	public void weightedPickAndRollover() {
		AdViewBannerManager manager = AdViewBannerManager.getInstance(activity);
		// Only the middle ration carries weight.
		List<AdRation2> list = Arrays.asList(ration(998, 0), ration(997, 100), ration(996, 0));
		AdRation unit = new AdRation();
		unit.setRation(list);
		unit.setRollovers(list.iterator());
		// dispatchMode is static; the finally block puts it back to 0 for the other tests.
		try {
			AdViewUtil.dispatchMode = 0;
			for (int i = 0; i < 20; i++)
				assertSame(list.get(1), manager.getRation(unit));
			list.get(1).weight = 0;
			// With every weight 0 the test expects the last entry.
			assertSame(list.get(2), manager.getRation(unit));
			AdViewUtil.dispatchMode = 1;
			// In mode 1 picks walk the rollover iterator: 998, then 997; getRollover goes on to
			// 996 and gives null once it runs out.
			assertSame(list.get(0), manager.getRation(unit));
			assertSame(list.get(1), manager.getRation(unit));
			assertSame(list.get(2), manager.getRollover(unit.getRollovers()));
			assertNull(manager.getRollover(unit.getRollovers()));
			// resetRollover starts the walk again from the first entry.
			manager.resetRollover(unit);
			assertSame(list.get(0), manager.getRollover(unit.getRollovers()));
		} finally {
			AdViewUtil.dispatchMode = 0;
		}
	}

	/** resetList drops the first 997 entry and puts a new AdFill ration last or first by its share. */
	@Test
	public void resetListPlacesAdFill() {
		AdViewBannerManager manager = AdViewBannerManager.getInstance(activity);
		AdRation2 a = ration(996, 50), b = ration(995, 50), fill = ration(997, 0);
		List<AdRation2> list = new ArrayList<AdRation2>(Arrays.asList(a, fill, b));
		// With rationKey "k_banner" and suffix "_banner" the new AdFill gets adKey "k" and
		// adapterKey "997_banner".
		manager.resetList(list, "k_banner", "_banner", 0, 0, 0.25);
		assertEquals(3, list.size());
		assertEquals(Arrays.asList(a, b), list.subList(0, 2));
		AdRation2 added = list.get(2);
		assertTrue(added != fill && added.type == 997 && "k".equals(added.adKey) && "k_banner".equals(added.rationKey)
				&& "997_banner".equals(added.adapterKey));
		// With these arguments the new AdFill stays after a and b; with a share of 0.5 it moves to
		// the front.
		manager.resetList(list, "k_banner", "_banner", 3, 7, 0.25);
		assertEquals(Arrays.asList(a, b), list.subList(0, 2));
		manager.resetList(list, "k_banner", "_banner", 3, 7, 0.5);
		assertEquals(997, list.get(0).type);
		assertEquals(Arrays.asList(a, b), list.subList(1, 3));
		// Only the first 997 entry is dropped; the second stays and a new one is appended.
		List<AdRation2> fills = new ArrayList<AdRation2>(Arrays.asList(fill, b, ration(997, 0)));
		manager.resetList(fills, "k_banner", "_banner", 0, 0, 0);
		assertEquals(3, fills.size());
		assertTrue(fills.get(0) == b && fills.get(1).type == 997 && fills.get(2).type == 997);
	}

	/** Each ration type finds its adapter under type + suffix; an unknown one builds none. */
	@Test
	public void adapterLookup() {
		AdapterRegistry registry = AdapterRegistry.getInstance();
		assertEquals(AdFillAdapter.class, registry.getAdapterClass("997_banner"));
		assertEquals(AdViewBIDAdapter.class, registry.getAdapterClass("998_banner"));
		assertEquals(AdViewDirectAdapter.class, registry.getAdapterClass("995_banner"));
		assertEquals(AdViewExchangeAdapter.class, registry.getAdapterClass("996_banner"));
		assertEquals(AdFillSpreadAdapter.class, registry.getAdapterClass("997_spread"));
		assertEquals(AdViewBIDSpreadAdapter.class, registry.getAdapterClass("998_spread"));
		// Spread has no adapter under 995.
		assertNull(registry.getAdapterClass("995_spread"));
		AdRation2 unknown = ration(999, 100);
		unknown.adapterKey = "999_banner";
		// A key with no registered adapter builds nothing and yields null.
		assertNull(AdViewAdapter.handleAd(AdViewBannerManager.getInstance(activity), unknown));
	}
}
