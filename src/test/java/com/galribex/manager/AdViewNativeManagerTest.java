package com.galribex.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galribex.InitConfiguration;
import com.galribex.TestSupport;
import com.galribex.interfaces.AdViewNativeListener;
import com.galribex.natives.NativeAdInfo;
import com.galribex.stub.StubAdServer;
import com.jalnotra.util.AdUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Native ads through AdViewNativeManager, the real adapter and NativeAd, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AdViewNativeManagerTest {
	private StubAdServer server;
	private Activity activity;
	private AdViewNativeManager manager;
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Lists in arrival order; get(0) is the first request's result.
	 */
	private final List<List> received = new ArrayList<List>();
	private final AdViewNativeListener listener = new AdViewNativeListener() {
		public void onAdFailed(String k) { events.add("onAdFailed " + k); }
		public void onAdRecieved(String k, List ads) { received.add(ads); events.add("onAdRecieved " + k + " " + ads.size()); }
		public void onAdStatusChanged(String k, int status) { }
	};

	@Before
	public void setUp() throws Exception {
		server = StubAdServer.start(0, false);
		server.pointSdkHere();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		TestSupport.dropSingletons();
		manager = AdViewNativeManager.getInstance(activity);
		// Both units are set up for every test.
		manager.init(new InitConfiguration.Builder(activity).build(), new String[] { "t-native-ads", "t-native-nofill" });
	}

	@After
	public void tearDown() {
		manager.destroy();
		server.stop();
	}

	private boolean await(String text) throws InterruptedException {
		return TestSupport.await(server, events, text);
	}

	@Test
	public void fetchesTheAskedAdsAsNativeAdInfo() throws Exception {
		manager.requestAd(activity, "t-native-ads", 3, listener);
		assertTrue(await("onAdRecieved t-native-ads 3"));
		// Three were asked for, so the request carries n=3.
		assertTrue(await("&aid=t-native-ads&pid=pos-9&n=3&st=6&"));
		String img = server.base() + "/img/";
		NativeAdInfo one = (NativeAdInfo) received.get(0).get(0);
		assertEquals("tn-1", one.getId());
		assertEquals("One", one.getTitle());
		assertEquals("first", one.getDescription());
		assertEquals(img + "n1-640x320.png", one.getImageUrl());
		assertEquals(640, one.getImageWidth());
		assertEquals(320, one.getImageHeight());
		assertEquals(img + "i1-80x80.png", one.getIconUrl());
		assertEquals(80, one.getIconWidth());
		assertEquals("L", one.getAdLogoFlag());
		// no image, no description; an icon 60 wide and 40 high
		NativeAdInfo two = (NativeAdInfo) received.get(0).get(1);
		assertEquals("tn-2", two.getId());
		assertNull(two.getImageUrl());
		assertNull(two.getDescription());
		assertEquals(img + "i2-80x80.png", two.getIconUrl());
		assertEquals(60, two.getIconWidth());
		assertEquals(40, two.getIconHeight());
		// no icon, no title; an image without its size
		NativeAdInfo three = (NativeAdInfo) received.get(0).get(2);
		assertEquals("third", three.getDescription());
		assertNull(three.getTitle());
		assertEquals(img + "n3-640x320.png", three.getImageUrl());
		// An image without a size reads as 0 wide.
		assertEquals(0, three.getImageWidth());
		assertNull(three.getIconUrl());

		// a count outside 1 to 5 asks for one
		manager.requestAd(activity, "t-native-ads", 9, listener);
		assertTrue(await("onAdRecieved t-native-ads 1"));
		assertTrue(await("&n=1&"));
	}

	@Test
	public void noFillNoNetworkAndFailedRequestFail() throws Exception {
		manager.requestAd(activity, "t-native-nofill", 2, listener);
		assertTrue(await("onAdFailed t-native-nofill"));

		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		manager.requestAd(activity, "t-native-ads", 2, listener);
		assertTrue(await("onAdFailed t-native-ads"));
		assertFalse(server.requests().toString().contains("aid=t-native-ads"));

		// Cleared so the earlier onAdFailed cannot satisfy the wait below.
		events.clear();
		shadowOf(cm).setActiveNetworkInfo(network);
		AdUtil.bidUrl = "http://127.0.0.1:1/agent/getAd";
		manager.requestAd(activity, "t-native-ads", 2, listener);
		assertTrue(await("onAdFailed t-native-ads"));
		assertFalse(events.toString().contains("onAdRecieved"));
	}
}
