package com.galribex.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.galribex.InitConfiguration;
import com.galribex.TestSupport;
import com.galribex.interfaces.AdViewSpreadListener;
import com.galribex.stub.StubAdServer;
import com.jalnotra.ad.BannerAdView;
import com.jalnotra.util.AdUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

/**
 * Runs the spread manager against a stub ad server started for each test, and checks its requests
 * and listener callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class AdViewSpreadManagerTest {
	private StubAdServer server;
	private Activity activity;
	private RelativeLayout container;
	private AdViewSpreadManager manager;
	/**
	 * Synchronized because listener callbacks may be added from request threads while the test
	 * thread reads the list.
	 */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		server = StubAdServer.start(0, false);
		server.pointSdkHere();
		// Drops singletons so that getInstance below builds a new manager and no state carries
		// over from an earlier test.
		TestSupport.dropSingletons();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		container = new RelativeLayout(activity);
		activity.setContentView(container);
		manager = AdViewSpreadManager.getInstance(activity);
	}

	@After
	public void tearDown() throws Exception {
		// Destroys the manager before the singletons are dropped and the server stops, so nothing
		// it owns outlives the test.
		manager.destroy();
		TestSupport.dropSingletons();
		server.stop();
	}

	/**
	 * Matches by substring, so one part can count several kinds of request.
	 */
	private int count(String part) {
		int n = 0;
		for (String r : server.requests())
			n += r.contains(part) ? 1 : 0;
		return n;
	}

	/**
	 * Inits the manager with this one unit and requests it into container. Each callback appends
	 * "event unit" to calls, and tests compare that list in order.
	 */
	private void request(InitConfiguration.AdSpreadSettleType settle, String unit) {
		InitConfiguration config = new InitConfiguration.Builder(activity).setAdSpreadSettleType(settle)
				.setSupportHtml(InitConfiguration.Html5Switcher.SUPPORT).build();
		manager.init(config, new String[] { unit });
		manager.request(activity, unit, container, new AdViewSpreadListener() {
			public void onAdFailed(String k) { calls.add("failed " + k); }
			public void onAdRecieved(String k) { calls.add("recieved " + k); }
			public void onAdDisplay(String k) { calls.add("display " + k); }
			public void onAdClick(String k) { calls.add("click " + k); }
			public void onAdClose(String k) { calls.add("close " + k); }
			public void onAdSpreadNotifyCallback(String k, ViewGroup v, int skip, int show) {
				// For example "notify t-spread 70009 1 2" gives the view id, the skip time and the
				// show time.
				calls.add("notify " + k + " " + v.getId() + " " + skip + " " + show);
			}
		});
	}

	/**
	 * Reads the adapter's private field by reflection, so renaming that field breaks this only at
	 * run time. The adapter key is unit + "_spread".
	 */
	private BannerAdView view(String unit) throws Exception {
		Object adapter = manager.getAdAdapter(unit + "_spread");
		Field f = adapter.getClass().getDeclaredField("adViewRTBSpread");
		f.setAccessible(true);
		return (BannerAdView) f.get(adapter);
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Waits for the request threads, running the main looper without moving its clock, so the
	 * spread's timers (skip and show time) run only where a test advances the clock.
	 */
	private static void settle(BooleanSupplier done, int seconds) throws InterruptedException {
		// Up to seconds * 10 rounds of 100 ms, so 15 waits about 15 s of wall time. It does not
		// fail on timeout; callers assert afterwards.
		for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/**
	 * The only helper that moves the main looper clock, so spread timers progress only here.
	 */
	private static void advance(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Down and up at the same view-relative point, 50 ms apart.
	 */
	private static void tap(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The spread job as an app runs it (CPC, image creative, notify type 3, download ad). */
	@Test
	public void spreadShowsNotifiesClicksAndCloses() throws Exception {
		Drawable logo = new ColorDrawable(Color.BLUE);
		manager.setSpreadBackgroudColor(Color.RED);
		manager.setSpreadLogo(logo);
		request(InitConfiguration.AdSpreadSettleType.SPREAD_CPC, "t-spread");
		// Also waits for the impression track, so the request counts asserted next do not race it.
		settle(() -> calls.contains("notify t-spread 70009 1 2") && count("/track/imp?ad=ts-1") > 0, 15);
		assertEquals(Arrays.asList("recieved t-spread", "display t-spread", "notify t-spread 70009 1 2"), calls);
		assertTrue(count("event=sreq") == 1 && count("adtype=4&event=show") == 1 && count("/report/app/spread?appid=t-spread&") == 1);
		ImageView poster = (ImageView) container.findViewById(70001);
		assertNotNull(poster.getDrawable());
		assertSame(logo, ((ImageView) container.findViewById(70002)).getDrawable());
		assertEquals(Color.RED, ((ColorDrawable) view("t-spread").getParentLayout().getBackground()).getColor());

		// click area (0,0,500,1000): the right half of the poster takes no click
		advance(100);
		// Three quarters of the width lies in the right half, outside the click area.
		tap(poster, poster.getWidth() * 3 / 4, 5);
		// Waits the full second so that a late click request would still be counted.
		settle(() -> false, 1);
		assertEquals(0, count("/track/clk"));
		tap(poster, 5, 5);
		settle(() -> count("/track/clk?ad=ts-1") > 0 && count("event=click") > 0, 10);
		assertTrue(count("/track/clk?ad=ts-1") > 0 && count("event=click") > 0);
		assertTrue(calls.contains("click t-spread"));
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals("com.galribex.DownloadService", service.getComponent().getClassName());
		assertEquals(server.base() + "/download/ts-1.apk", service.getStringExtra("adview_url"));
		// skip time 1 s, then show time 2 s: the spread closes
		advance(2800);
		assertFalse(calls.contains("close t-spread"));
		advance(300);
		assertTrue(calls.toString(), calls.contains("close t-spread"));
	}

	/** CPM: the display waits for the skip time; notify type 2 shows the skip view, whose tap closes. */
	@Test
	public void cpmHtmlSpreadDisplaysAfterSkipTimeAndSkipCloses() throws Exception {
		request(InitConfiguration.AdSpreadSettleType.SPREAD_CPM, "t-spread-html");
		settle(() -> calls.contains("recieved t-spread-html"), 15);
		assertEquals(Arrays.asList("recieved t-spread-html"), calls);
		TextView skip = (TextView) container.findViewById(70008);
		assertEquals(View.GONE, skip.getVisibility());
		assertNotNull(container.findViewById(70007));
		// the 320 x 480 creative as laid out (click reports give w and h)
		BannerAdView view = view("t-spread-html");
		assertEquals(320, view.adData.getAdAreaWidth().intValue());
		assertEquals(480, view.adData.getAdAreaHeight().intValue());
		// 1100 ms passes the 1 s skip time, so the display comes only now.
		advance(1100);
		assertEquals(Arrays.asList("recieved t-spread-html", "display t-spread-html"), calls);
		assertEquals(View.VISIBLE, skip.getVisibility());
		assertEquals("\u8df3\u8fc7", skip.getText().toString());
		settle(() -> count("/track/imp?ad=ts-2") > 0, 5);
		assertEquals(1, count("/track/imp?ad=ts-2"));
		tap(skip, 1, 1);
		settle(() -> calls.contains("close t-spread-html"), 1);
		assertTrue(calls.toString(), calls.contains("close t-spread-html"));
	}

	/**
	 * A 997 ration: notify type 1 counts down skip + show time; the mixed creative's click area is
	 * scaled against its 6:5 box; cancleSpread closes.
	 */
	@Test
	public void mixedSpreadCountsDownAndCancels() throws Exception {
		request(InitConfiguration.AdSpreadSettleType.SPREAD_CPC, "t-spread-mixed");
		settle(() -> calls.contains("display t-spread-mixed"), 15);
		assertEquals(Arrays.asList("recieved t-spread-mixed", "display t-spread-mixed"), calls);
		assertNotNull(container.findViewById(20001));
		assertNull(container.findViewById(70001));
		TextView badge = (TextView) container.findViewById(70008);
		// The badge drops by one each second: 2000 ms takes 32 to 30.
		assertEquals("32", badge.getText().toString());
		advance(2000);
		assertEquals("30", badge.getText().toString());
		// The click area is given per mille of a w by w*5/6 box. For example, w = 480 gives a 480
		// x 400 box and Rect(48, 80, 240, 240).
		int w = AdUtil.getScreenSize(activity, true)[0];
		assertEquals(new Rect(100 * w / 1000, 200 * (w * 5 / 6) / 1000, 500 * w / 1000, 600 * (w * 5 / 6) / 1000),
				field(view("t-spread-mixed"), "clickArea"));
		manager.getAdAdapter("t-spread-mixed_spread").cancleSpread();
		settle(() -> calls.contains("close t-spread-mixed"), 1);
		assertTrue(calls.toString(), calls.contains("close t-spread-mixed"));
	}

	/** A unit without fill, and a request without network, get onAdFailed. */
	@Test
	public void noFillOrNoNetworkFails() throws Exception {
		request(InitConfiguration.AdSpreadSettleType.SPREAD_CPC, "t-spread-nofill");
		settle(() -> calls.contains("failed t-spread-nofill"), 15);
		assertEquals(Arrays.asList("failed t-spread-nofill"), calls);
		assertTrue(count("event=freq") >= 1);
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int ads = count("/agent/getAd");
		// Reuses the listener the manager holds for this unit, so failures still reach calls.
		manager.request(activity, "t-spread-nofill", container, (AdViewSpreadListener) manager.getAdInteface("t-spread-nofill", "_spread"));
		settle(() -> calls.size() == 2, 5);
		assertEquals(Arrays.asList("failed t-spread-nofill", "failed t-spread-nofill"), calls);
		// An unchanged getAd count shows the failure came without a request.
		assertEquals(ads, count("/agent/getAd"));
	}
}
