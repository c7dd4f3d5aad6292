package com.galribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.galribex.interfaces.AdViewRequestListener;
import com.galribex.manager.AdViewBannerManager;
import com.galribex.manager.AdViewInstlManager;
import com.galribex.manager.AdViewNativeManager;
import com.galribex.manager.AdViewSpreadManager;
import com.galribex.stub.StubAdServer;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdRation;
import com.galribex.util.obj.AdRation2;
import com.jalnotra.util.AdUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives AdConfigManager against a local StubAdServer, covering config fetch, caching, parsing,
 * report URLs and service-mode URL switching.
 */
@RunWith(RobolectricTestRunner.class)
public class AdConfigManagerTest {
	private static final String BANNER = "t-config-banner";
	private Application app;
	private StubAdServer stub;

	/** What a fetch told its listener: "loaded", "refreshed" or "failed", with the units. */
	static class Recorder implements AdViewRequestListener {
		final List<String> events = new ArrayList<String>();
		List<AdRation> units;

		public void onAdsLoaded(List ads) {
			events.add("loaded");
			units = ads;
		}

		public void onAdsRefreshed(List ads) {
			events.add("refreshed");
			units = ads;
		}

		public void onAdStatusChanged(String status) {
			events.add("failed");
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// pointSdkHere aims the SDK URLs at this server; the service-mode test checks that they
		// start with its base.
		stub = StubAdServer.start(0, false);
		stub.pointSdkHere();
		// Drops the singletons so each test gets a fresh AdConfigManager and managers that have
		// not run init.
		TestSupport.dropSingletons();
	}

	@After
	public void tearDown() throws Exception {
		// Stops the scheduler first so refreshes queued for ten seconds later cannot reach the
		// next test's server. The statics reset below are written by the parse test.
		manager().getScheduler().shutdownNow();
		TestSupport.dropSingletons();
		stub.stop();
		AdViewUtil.dispatchMode = 0;
		AdViewUtil.adfill_precent_banner = 0;
	}

	private AdConfigManager manager() {
		return AdConfigManager.getInstance(app);
	}

	/** Waits until every task queued so far on the config thread has run. */
	private void drain() throws Exception {
		// Relies on the scheduler running tasks in submission order, so the empty task finishes
		// only after everything queued before it.
		manager().getScheduler().submit(new Runnable() {
			public void run() {
			}
		}).get(20, TimeUnit.SECONDS);
	}

	private Recorder fetch(String suffix, boolean force, String... keys) throws Exception {
		Recorder r = new Recorder();
		manager().fetchConfig(keys, suffix, force, r);
		drain();
		return r;
	}

	/**
	 * Matches by " " + host:port + path, so only requests sent to this server with that path
	 * prefix count.
	 */
	private List<String> requests(String prefix) {
		List<String> out = new ArrayList<String>();
		for (String r : stub.requests())
			if (r.contains(" " + stub.hostPort() + prefix))
				out.add(r);
		return out;
	}

	/**
	 * Writes a cached config under the unit's preferences, with "time" backdated; ageMinutes 11
	 * gives 660000 ms.
	 */
	private void store(String unit, int cycleTime, long ageMinutes) {
		String value = "{\"version\":1,\"extra\":{\"cycle_time\":" + cycleTime + ",\"report\":\"" + stub.base()
				+ "\",\"background_color_rgb\":{},\"text_color_rgb\":{}},\"rations\":[{\"nid\":\"c\",\"type\":998,\"weight\":100}]}";
		app.getSharedPreferences(unit, 0).edit().putString("value", value)
				.putLong("time", System.currentTimeMillis() - ageMinutes * 60000).commit();
	}

	private static int cycleTime(Recorder r) {
		return r.units.get(0).getExtra().cycleTime;
	}

	@Test
	public void initFetchesEachSuffixThenServesTheCacheAndRefreshes() throws Exception {
		InitConfiguration config = InitConfiguration.createDefault(app);
		String[] keys = { BANNER };
		AdViewBannerManager banner = AdViewBannerManager.getInstance(app);
		// Each of the four managers fetches its own suffix for the same key, so four config
		// requests are expected.
		banner.init(config, keys);
		AdViewInstlManager.getInstance(app).init(config, keys);
		AdViewSpreadManager.getInstance(app).init(config, keys);
		AdViewNativeManager.getInstance(app).init(config, keys);
		drain();
		for (String suffix : new String[] { "banner", "instl", "spread", "native" }) {
			List<String> got = requests("/config/" + suffix + "?appids=" + BANNER + "&");
			assertEquals(suffix, 1, got.size());
			assertTrue(got.get(0), got.get(0).contains("&sdkver=210"));
			assertEquals(30, banner.getExtra(BANNER + "_" + suffix).cycleTime);
		}
		assertEquals(4, requests("/config/").size());

		// a second init within ten minutes is served from SharedPreferences
		banner.init(config, keys);
		AdViewNativeManager.getInstance(app).init(config, keys);
		drain();
		assertEquals(4, requests("/config/").size());

		// ... and each init schedules a refresh ten seconds later
		long end = System.currentTimeMillis() + 20000;
		// The wait ends at ten requests: banner and native were inited twice (1 + 2 each), and
		// spread and instl once (1 + 1 each), which gives 3 + 3 + 2 + 2.
		while (requests("/config/").size() < 10 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(200);
		}
		assertEquals(3, requests("/config/banner").size());
		assertEquals(3, requests("/config/native").size());
		assertEquals(2, requests("/config/spread").size());
	}

	@Test
	public void cacheIsUsedOnlyWhileFreshUnlessEverytimeOrOffline() throws Exception {
		String unit = BANNER + "_banner";
		// Nine minutes is still fresh, so the cached cycle_time 99 comes back and nothing is
		// requested. At eleven minutes the server's 30 replaces it.
		store(unit, 99, 9);
		Recorder r = fetch("_banner", false, BANNER);
		assertEquals("[loaded]", r.events.toString());
		assertEquals(99, cycleTime(r));
		assertEquals(0, requests("/config/").size());

		store(unit, 99, 11);
		r = fetch("_banner", false, BANNER);
		assertEquals("[refreshed]", r.events.toString());
		assertEquals(30, cycleTime(r));
		assertEquals(1, requests("/config/").size());

		store(unit, 99, 0);
		InitConfiguration everytime = new InitConfiguration.Builder(app)
				.setUpdateMode(InitConfiguration.UpdateMode.EVERYTIME).build();
		AdViewBannerManager banner = AdViewBannerManager.getInstance(app);
		// EVERYTIME fetches even over a cache stored zero minutes ago.
		banner.init(everytime, new String[] { BANNER });
		drain();
		assertEquals(2, requests("/config/").size());
		assertEquals(30, banner.getExtra(unit).cycleTime);

		// without network only a banner unit gets its stored config, whatever its age
		store(unit, 99, 60);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		r = fetch("_banner", false, BANNER);
		assertEquals("[loaded]", r.events.toString());
		assertEquals(99, cycleTime(r));
		store(BANNER + "_instl", 99, 0);
		r = fetch("_instl", false, BANNER);
		assertEquals("[]", r.events.toString());
		// Neither offline fetch reached the server, so the count stays at the two requests made
		// earlier.
		assertEquals(2, requests("/config/").size());
	}

	@Test
	public void parseKeepsRegisteredRationsByPriorityAndReadsTheUnitFields() throws Exception {
		// force skips the cache. t-config-noextra yields no unit here, so only t-config-parse
		// remains, and fetched alone it fails.
		Recorder r = fetch("_banner", true, "t-config-parse", "t-config-noextra");
		assertEquals("[refreshed]", r.events.toString());
		assertEquals(1, r.units.size());
		AdRation unit = r.units.get(0);
		assertEquals("t-config-parse_banner", unit.getKey());
		assertEquals("_banner", unit.getSuffix());
		assertEquals("[p995, p996, p998, null]", nids(unit));
		AdRation2 fill = (AdRation2) unit.getRation().get(3);
		assertEquals(997, fill.type);
		assertEquals("997_banner", fill.adapterKey);
		AdRation2 first = (AdRation2) unit.getRation().get(0);
		assertEquals("t-config-parse_banner", first.rationKey);
		assertEquals("t-config-parse", first.adKey);
		assertEquals("t-config-parse", fill.adKey);
		assertTrue(first.appReport.startsWith(stub.base() + "/report/app/banner?"));
		assertEquals(45, unit.getExtra().cycleTime);
		assertEquals("1,2,3,4,5,6", unit.getExtra().bgRed + "," + unit.getExtra().bgGreen + ","
				+ unit.getExtra().bgBlue + "," + unit.getExtra().textRed + "," + unit.getExtra().textGreen + ","
				+ unit.getExtra().textBlue);
		assertEquals(1, AdViewUtil.dispatchMode);
		assertEquals(0.25, AdViewUtil.adfill_precent_banner, 1e-9);

		// the adapter is looked up by type + suffix: a spread unit keeps 998 only (and the filler)
		r = fetch("_spread", true, "t-config-parse");
		assertEquals("[p998, null]", nids(r.units.get(0)));
		assertEquals(9, AdViewUtil.configVer);

		// broken or empty replies are failures, not crashes
		assertEquals("[failed]", fetch("_banner", true, "t-config-broken").events.toString());
		assertEquals("[failed]", fetch("_banner", true, "t-config-none").events.toString());
		assertEquals("[failed]", fetch("_banner", true, "t-config-noextra").events.toString());
	}

	private static String nids(AdRation unit) {
		List<String> out = new ArrayList<String>();
		for (Object o : unit.getRation())
			out.add(((AdRation2) o).nid);
		return out.toString();
	}

	@Test
	public void reportsCarryTypeCodeEventAndSignature() throws Exception {
		// Adtype codes by suffix: banner 0, instl 1, spread 4, native 6. The unknown suffix sends
		// nothing, which is why six calls give five events.
		AdRation2 ration = (AdRation2) fetch("_banner", true, BANNER).units.get(0).getRation().get(0);
		String[][] cases = { { "_banner", "req", "0" }, { "_instl", "sreq", "1" }, { "_spread", "freq", "4" },
				{ "_native", "show", "6" }, { "_banner", "click", "0" }, { "_unknown", "req", "" } };
		for (String[] c : cases)
			manager().reportByType(c[0], c[1], ration);
		manager().reportImpression(ration.appReport, ration);
		drain();

		List<String> events = requests("/report/event?");
		assertEquals(5, events.size());
		// Pairs events with cases by index, so it relies on the reports arriving in the order they
		// were made.
		for (int i = 0; i < 5; i++) {
			Uri u = Uri.parse(events.get(i).split(" ")[2].replaceFirst("^[^/]*", "http://h"));
			assertEquals(cases[i][2], u.getQueryParameter("adtype"));
			assertEquals(cases[i][1], u.getQueryParameter("event"));
			assertEquals(BANNER, u.getQueryParameter("appid"));
			assertEquals("998", u.getQueryParameter("nettype"));
			assertEquals("tc1", u.getQueryParameter("nid"));
			assertEquals("7", u.getQueryParameter("cfgver"));
			// The sign is the MD5 of time, adtype, event, nettype, appid and imei concatenated in
			// that order, followed by the sign key string.
			assertEquals(md5(u.getQueryParameter("time") + cases[i][2] + cases[i][1] + "998" + BANNER
					+ u.getQueryParameter("imei") + "YOUR_SIGN_SECRET"), u.getQueryParameter("sign"));
		}
		List<String> shows = requests("/report/app/banner?");
		assertEquals(1, shows.size());
		Uri u = Uri.parse(shows.get(0).split(" ")[2].replaceFirst("^[^/]*", "http://h"));
		assertEquals(BANNER, u.getQueryParameter("appid"));
		assertEquals("android", u.getQueryParameter("platform"));
		assertEquals("210", u.getQueryParameter("ver"));
		assertEquals("7", u.getQueryParameter("cfgver"));
	}

	private static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		// The digest is read as a positive BigInteger, and %032x pads leading zeros to 32 hex
		// digits.
		return String.format("%032x", new BigInteger(1, d));
	}

	@Test
	public void serviceModeMovesEveryRequestToTheTestHostAndBack() throws Exception {
		String base = stub.base();
		for (String url : new String[] { AdViewUtil.urlConfig_banner, AdViewUtil.urlConfig_instl,
				AdViewUtil.urlConfig_spread, AdViewUtil.urlConfig_native, AdViewUtil.report_url,
				AdViewUtil.appReport_banner, AdViewUtil.appReport_instl, AdViewUtil.appReport_spread,
				AdViewUtil.appReport_native })
			assertTrue(url, url.startsWith(base + "/"));
		for (String url : new String[] { AdUtil.bidUrl, AdUtil.adFillUrl, AdUtil.rtbUrl })
			assertEquals(base + "/agent/getAd", url);

		// After switching to NORMAL every URL points away from this server, so the forced fetch
		// fails and the server sees no request.
		InitConfiguration.setServiceMode(InitConfiguration.ServiceMode.NORMAL);
		assertTrue(AdViewUtil.urlConfig_native.startsWith("https://config.mediation.example/config/native?"));
		assertTrue(AdViewUtil.report_url.startsWith("https://report.mediation.example/report/event?"));
		assertTrue(AdViewUtil.appReport_spread.startsWith("https://report.mediation.example/report/app/spread?"));
		assertEquals("https://bid.mediation.example/agent/getAd", AdUtil.bidUrl);
		assertEquals("https://adfill.mediation.example/agent/getAd", AdUtil.adFillUrl);
		assertEquals("https://rtb.mediation.example/agent/getAd", AdUtil.rtbUrl);
		assertEquals("[failed]", fetch("_banner", true, BANNER).events.toString());
		assertEquals(0, stub.requests().size());

		InitConfiguration.setServiceMode(InitConfiguration.ServiceMode.TEST);
		// Building a configuration keeps the mode set before it; TEST mode sends fetches back to
		// this server.
		new InitConfiguration.Builder(app).build();
		assertEquals(InitConfiguration.ServiceMode.TEST, InitConfiguration.getServiceMode());
		assertEquals("[refreshed]", fetch("_banner", true, BANNER).events.toString());
		assertEquals(1, requests("/config/banner?").size());
	}
}
