package com.galribex.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galribex.AdviewWebView;
import com.galribex.DownloadService;
import com.galribex.InitConfiguration;
import com.galribex.InitConfiguration.Builder;
import com.galribex.TestSupport;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.interfaces.AdViewInstlListener;
import com.galribex.screen.interstitial.adapters.AdFillAdapter;
import com.galribex.stub.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Interstitials through AdViewInstlManager, the real adapters and views, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AdViewInstlManagerTest {
	private StubAdServer server;
	private Activity activity;
	private AdViewInstlManager manager;
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		server = StubAdServer.start(0, false);
		server.pointSdkHere();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Dropped before getInstance so the manager binds to this test's activity.
		TestSupport.dropSingletons();
		manager = AdViewInstlManager.getInstance(activity);
	}

	@After
	public void tearDown() {
		manager.destroy();
		server.stop();
	}

	private void request(Builder builder, String... keys) {
		// Every builder passed in gets RunMode.TEST added here.
		manager.init(builder.setRunMode(InitConfiguration.RunMode.TEST).build(), keys);
		for (String key : keys)
			request(key);
	}

	private void request(String key) {
		manager.requestAd(activity, key, new AdViewInstlListener() {
			public void onAdFailed(String k) { events.add("onAdFailed " + k); }
			public void onAdRecieved(String k) { events.add("onAdRecieved " + k); }
			public void onAdDismiss(String k) { events.add("onAdDismiss " + k); }
			public void onAdDisplay(String k) { events.add("onAdDisplay " + k); }
			public void onAdClick(String k) { events.add("onAdClick " + k); }
		});
	}

	private boolean await(String text) throws InterruptedException {
		return TestSupport.await(server, events, text);
	}

	/** Runs main-looper tasks one by one until the unit's adapter is stored: its ad is on its way, not yet handled. */
	private AdViewAdapter awaitAdapter(String key) throws InterruptedException {
		// Runs one task at a time so the loop stops right after the adapter is stored, before its
		// ad is handled. When idle it sleeps 20 ms to let background work post tasks: at most 750
		// rounds.
		for (int i = 0; i < 750 && manager.getAdAdapter(key + "_instl") == null; i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(20);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return manager.getAdAdapter(key + "_instl");
	}

	static void tap(View v) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The UP comes 50 ms after the DOWN, at the same point.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void bidAdLoadsShowsAsDialogReportsOpensAndCloses() throws Exception {
		request(new Builder(activity).setInstlCloseble(InitConfiguration.InstlSwitcher.CANCLOSED), "t-instl-bid");
		assertTrue(await("onAdRecieved t-instl-bid"));
		assertTrue(await("aid=t-instl-bid&sv=210&cv=0&sy=0&st=2&"));
		assertTrue(await("/img/t-instl-300x250.png"));
		manager.showAd(activity, "t-instl-bid");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(events.contains("onAdDisplay t-instl-bid"));
		assertTrue(await("/track/imp?ad=ti-1&aid=t-instl-bid"));

		// 20001 is the clickable ad view in the shown layout.
		tap(dialog.findViewById(20001));
		assertTrue(await("/track/clk?ad=ti-1&ct=1"));
		assertTrue(events.contains("onAdClick t-instl-bid"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdviewWebView.class.getName(), opened.getComponent().getClassName());
		assertEquals(server.base() + "/landing/ti-1", opened.getStringExtra("adview_url"));

		// A back press dismisses the dialog and should bring onAdDismiss.
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
		assertTrue(await("onAdDismiss t-instl-bid"));
	}

	@Test
	public void fillAdAskedForBeforeArrivalShowsInPopupOnArrival() throws Exception {
		request(new Builder(activity).setInstlDisplayType(InitConfiguration.InstlDisplayType.POPUPWINDOW_MODE), "t-instl-fill");
		AdFillAdapter adapter = (AdFillAdapter) awaitAdapter("t-instl-fill");
		// The adapter is stored but its ad not yet handled, so showAd below comes before arrival
		// and display has to wait for it.
		assertFalse(events.contains("onAdRecieved t-instl-fill"));
		manager.showAd(activity, "t-instl-fill");
		assertTrue(await("onAdDisplay t-instl-fill"));
		assertTrue(events.contains("onAdRecieved t-instl-fill"));
		assertTrue(await("aid=t-instl-fill&"));
		assertTrue(await("&ro=0&"));
		View layout = adapter.adFillView.getView();
		assertTrue(layout.isAttachedToWindow());
		// Popup mode attaches the view without a dialog.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("Fill title", ((TextView) layout.findViewById(20005)).getText().toString());
		assertEquals("Fill text", ((TextView) layout.findViewById(20006)).getText().toString());
		assertTrue(await("/track/imp?ad=tf-1"));

		tap(layout.findViewById(20001));
		assertTrue(await("/track/clk?ad=tf-1"));
		// A fill ad click starts DownloadService with the APK url and package instead of opening a
		// page.
		Intent download = shadowOf(activity).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals(server.base() + "/apk/tf-1.apk", download.getStringExtra("adview_url"));
		assertEquals("com.example.app", download.getStringExtra("package"));
		assertTrue(events.contains("onAdClick t-instl-fill"));

		// 20007 closes the popup and detaches the view.
		tap(layout.findViewById(20007));
		assertFalse(layout.isAttachedToWindow());
		assertTrue(await("onAdDismiss t-instl-fill"));
	}

	@Test
	public void userControlHandsOutTheViewAndReportsForIt() throws Exception {
		request(new Builder(activity).setInstlControlMode(InitConfiguration.InstlControlMode.USERCONTROL), "t-instl-bid");
		assertNotNull(awaitAdapter("t-instl-bid"));
		assertNull(manager.getInstlView("t-instl-bid"));
		assertTrue(await("onAdRecieved t-instl-bid"));
		manager.showAd(activity, "t-instl-bid");
		// In USERCONTROL showAd shows nothing and reports no display; the app reports impression
		// and click itself.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(events.contains("onAdDisplay t-instl-bid"));
		View view = manager.getInstlView("t-instl-bid");
		assertNotNull(view.findViewById(20001));

		manager.reportImpression("t-instl-bid");
		assertTrue(await("/track/imp?ad=ti-1"));
		assertTrue(events.contains("onAdDisplay t-instl-bid"));
		manager.reportClick("t-instl-bid");
		// A click the app reports carries ct=0, while a tap on the view carries ct=1.
		assertTrue(await("/track/clk?ad=ti-1&ct=0"));
		assertTrue(events.contains("onAdClick t-instl-bid"));
		manager.destoryInstlView("t-instl-bid");
		assertNull(manager.getInstlView("t-instl-bid"));
	}

	@Test
	public void directAdComesFromTheAgentWithTheUnitColours() throws Exception {
		request(new Builder(activity), "t-instl-direct");
		// the view waits for its reply held by nothing but its request: a garbage collection then must not lose it
		assertNotNull(awaitAdapter("t-instl-direct"));
		assertNull(manager.getInstlView("t-instl-direct"));
		// Waits up to 10 s for the image request, then 500 ms more, so the collection runs while
		// the reply is still pending.
		for (int i = 0; i < 200 && !server.requests().toString().contains("/img/t-direct-600x500.png"); i++)
			Thread.sleep(50);
		Thread.sleep(500);
		System.gc();
		assertTrue(await("onAdRecieved t-instl-direct"));
		assertTrue(await("/nusoap/nusoap_agent1_test.php body: aid=t-instl-direct&"));
		assertTrue(await("instl POST https://127.0.0.1:"));
		assertTrue(await("&at=995&"));
		// The instl view's first child holds the content; the "AD" logo is its last child.
		ViewGroup content = (ViewGroup) ((ViewGroup) manager.getInstlView("t-instl-direct")).getChildAt(0);
		TextView logo = (TextView) content.getChildAt(content.getChildCount() - 1);
		assertEquals("AD", logo.getText().toString());
		assertEquals(Color.rgb(200, 0, 0), logo.getCurrentTextColor());

		manager.showAd(activity, "t-instl-direct");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(events.contains("onAdDisplay t-instl-direct"));
		assertTrue(await("nusoap_agent2.php body: aid=t-instl-direct&adid=td-1&ck=0&ds=1&ty=0"));

		dialog.findViewById(20001).performClick();
		assertTrue(await("nusoap_agent2.php body: aid=t-instl-direct&adid=td-1&ck=1&ds=0&ty=1"));
		assertTrue(events.contains("onAdClick t-instl-direct"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(server.base() + "/landing/td-1?a=1&b=2", opened.getStringExtra("adview_url"));
		assertTrue(await("onAdDismiss t-instl-direct"));
	}

	@Test
	public void exchangeHtmlAdShowsItsContent() throws Exception {
		request(new Builder(activity), "t-instl-exch");
		// The exchange adapter has no content view before its ad has arrived.
		assertNull(awaitAdapter("t-instl-exch").getContentView());
		assertTrue(await("onAdRecieved t-instl-exch"));
		assertTrue(await("&at=996&"));
		manager.showAd(activity, "t-instl-exch");
		View html = ShadowDialog.getLatestDialog().findViewById(20004);
		assertEquals("<html><body><b>exchange</b></body></html>", shadowOf((android.webkit.WebView) html).getLastLoadData().data);
		assertTrue(await("onAdDisplay t-instl-exch"));
	}

	@Test
	public void unitsWithoutAdOrNetworkFail() throws Exception {
		manager.init(new Builder(activity).build(), new String[] { "t-instl-nofill", "t-instl-noagent", "t-instl-bid" });
		request("t-instl-nofill");
		request("t-instl-noagent");
		request("t-instl-unknown");
		assertTrue(await("onAdFailed t-instl-nofill"));
		assertTrue(await("onAdFailed t-instl-noagent"));
		assertTrue(await("onAdFailed t-instl-unknown"));
		assertFalse(events.toString().contains("onAdRecieved"));

		shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		request("t-instl-bid");
		assertTrue(await("onAdFailed t-instl-bid"));
		assertFalse(server.requests().toString().contains("aid=t-instl-bid"));
	}
}
