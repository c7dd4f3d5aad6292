package com.galribex.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galribex.InitConfiguration;
import com.galribex.interfaces.AdViewBannerListener;
import com.galribex.interfaces.AdViewInstlListener;
import com.galribex.interfaces.AdViewNativeListener;
import com.galribex.interfaces.AdViewSpreadListener;
import com.galribex.manager.AdViewBannerManager;
import com.galribex.manager.AdViewInstlManager;
import com.galribex.manager.AdViewNativeManager;
import com.galribex.manager.AdViewSpreadManager;
import com.galribex.natives.NativeAdInfo;
import com.galribex.util.AdViewUtil;
import com.jalnotra.AdViewBase;
import com.jalnotra.adfill.ad.AdFillView;
import com.jalnotra.listener.AdListener;
import com.jalnotra.util.AdUtil;

import java.util.List;

/**
 * The host app's part: one screen with three banners (one filled, one whose rations all fail, one
 * the config server doesn't know), three interstitials, a spread, native ads and two AdFillViews. Every listener callback is logged under the tag "Example". The
 * intent extra "server" is the ad server to use in test mode (the stand-in in stubs/).
 */
public class ExampleActivity extends Activity {
	public static final String TAG = "Example";

	/**
	 * Public so the test can reach this view and click inside it; the second AdFillView stays
	 * local because the test only reads its log lines.
	 */
	public AdFillView adFillView;
	private LinearLayout content;
	private RelativeLayout spreadFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String server = getIntent().getStringExtra("server");
		// The extra is read without a check: if it is absent, server is null and the URL becomes
		// "null/agent/getAd". Both fields are set before any manager is initialised.
		AdUtil.testServerUrl = server + "/agent/getAd";
		AdViewUtil.TESTSERVER_HOST = server;
		InitConfiguration.setServiceMode(InitConfiguration.ServiceMode.TEST);
		InitConfiguration config = new InitConfiguration.Builder(this)
				.setRunMode(InitConfiguration.RunMode.TEST)
				.setSupportHtml(InitConfiguration.Html5Switcher.SUPPORT)
				.build();

		// FrameLayout draws later children on top, so spreadFrame, added second, covers content
		// until the spread closes.
		FrameLayout root = new FrameLayout(this);
		content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		root.addView(content);
		spreadFrame = new RelativeLayout(this);
		root.addView(spreadFrame);
		setContentView(root);

		AdViewBannerManager banner = AdViewBannerManager.getInstance(this);
		// All three banner keys are initialised, but only two get a layout on the screen; the
		// third is requested without a view.
		banner.init(config, new String[] { "demo-banner", "demo-banner-nofill", "demo-banner-unknown" });
		content.addView(banner.getAdViewLayout(this, "demo-banner"));
		content.addView(banner.getAdViewLayout(this, "demo-banner-nofill"));
		banner.requestAd(this, "demo-banner", new BannerLog());
		banner.requestAd(this, "demo-banner-nofill", new BannerLog());
		banner.requestAd(this, "demo-banner-unknown", new BannerLog());

		TextView title = new TextView(this);
		title.setText("Example app");
		title.setTextSize(24);
		content.addView(title);

		AdViewInstlManager instl = AdViewInstlManager.getInstance(this);
		instl.init(config, new String[] { "demo-instl", "demo-instl-agent", "demo-instl-nofill" });
		instl.requestAd(this, "demo-instl", new InstlLog());
		instl.requestAd(this, "demo-instl-agent", new InstlLog());
		instl.requestAd(this, "demo-instl-nofill", new InstlLog());

		AdViewSpreadManager spread = AdViewSpreadManager.getInstance(this);
		spread.init(config, new String[] { "demo-spread" });
		spread.setSpreadBackgroudColor(Color.WHITE);
		spread.request(this, "demo-spread", spreadFrame, new SpreadLog());

		AdViewNativeManager natives = AdViewNativeManager.getInstance(this);
		natives.init(config, new String[] { "demo-native" });
		// Asks for 2 ads; the test expects the log line "onAdRecieved 2 ads".
		natives.requestAd(this, "demo-native", 2, new NativeLog());

		adFillView = new AdFillView(this, "demo-adfill", 997, true, Color.WHITE);
		adFillView.setAdListener(new AdFillLog("demo-adfill"));
		content.addView(adFillView);
		AdFillView empty = new AdFillView(this, "demo-adfill-empty", 997, true, Color.WHITE);
		empty.setAdListener(new AdFillLog("demo-adfill-empty"));
		content.addView(empty);
	}

	@Override
	protected void onDestroy() {
		// the managers share their config and scheduler: one destroy ends them all
		AdViewBannerManager.getInstance(this).destroy();
		super.onDestroy();
	}

	/**
	 * Every callback is logged under this tag. ExampleRun matches the logged text by prefix, so
	 * changing a message or the tag makes its expected list miss.
	 */
	static void log(String line) {
		Log.i(TAG, line);
	}

	final class BannerLog implements AdViewBannerListener {
		public void onAdFailed(String key) { log("banner " + key + " onAdFailed"); }
		public void onAdReady(String key) { log("banner " + key + " onAdReady"); }
		public void onAdDisplay(String key) { log("banner " + key + " onAdDisplay"); }
		public void onAdClick(String key) { log("banner " + key + " onAdClick"); }
		public void onAdClose(String key) { log("banner " + key + " onAdClose"); }
	}

	final class InstlLog implements AdViewInstlListener {
		public void onAdFailed(String key) { log("instl " + key + " onAdFailed"); }
		public void onAdDismiss(String key) { log("instl " + key + " onAdDismiss"); }
		public void onAdDisplay(String key) { log("instl " + key + " onAdDisplay"); }
		public void onAdClick(String key) { log("instl " + key + " onAdClick"); }

		public void onAdRecieved(String key) {
			log("instl " + key + " onAdRecieved");
			// Showing straight from the received callback is what produces the onAdDisplay lines
			// the test expects for each filled interstitial.
			AdViewInstlManager.getInstance(ExampleActivity.this).showAd(ExampleActivity.this, key);
		}
	}

	final class SpreadLog implements AdViewSpreadListener {
		public void onAdFailed(String key) { log("spread " + key + " onAdFailed"); }
		public void onAdRecieved(String key) { log("spread " + key + " onAdRecieved"); }
		public void onAdDisplay(String key) { log("spread " + key + " onAdDisplay"); }
		public void onAdClick(String key) { log("spread " + key + " onAdClick"); }

		public void onAdClose(String key) {
			log("spread " + key + " onAdClose");
			// Hiding spreadFrame uncovers the content underneath; nothing else takes the spread's
			// frame off the screen.
			spreadFrame.setVisibility(View.GONE);
		}

		public void onAdSpreadNotifyCallback(String key, ViewGroup view, int ruleTime, int delayTime) {
			log("spread " + key + " onAdSpreadNotifyCallback " + ruleTime + " " + delayTime);
		}
	}

	final class NativeLog implements AdViewNativeListener {
		public void onAdFailed(String key) { log("native " + key + " onAdFailed"); }
		public void onAdStatusChanged(String key, int status) { log("native " + key + " onAdStatusChanged " + status); }

		public void onAdRecieved(String key, List ads) {
			log("native " + key + " onAdRecieved " + ads.size() + " ads");
			for (Object o : ads) {
				// The list is raw, so each element is cast; anything other than NativeAdInfo
				// throws ClassCastException. Each ad's title and description is appended below the
				// views already in content.
				NativeAdInfo ad = (NativeAdInfo) o;
				TextView item = new TextView(ExampleActivity.this);
				item.setText(ad.getTitle() + ": " + ad.getDescription());
				content.addView(item);
			}
		}
	}

	final class AdFillLog implements AdListener {
		private final String key;

		AdFillLog(String key) {
			this.key = key;
		}

		public void onReceivedAd(AdViewBase view) {
			// The impression is reported as soon as the ad arrives, before onDisplayed.
			log("adfill " + key + " onReceivedAd");
			((AdFillView) view).reportImpression();
		}

		public void onConnectFailed(AdViewBase view, String reason) { log("adfill " + key + " onConnectFailed " + reason); }
		public void onAdReady(AdViewBase view) { log("adfill " + key + " onAdReady"); }
		public void onAdClicked(AdViewBase view) { log("adfill " + key + " onAdClicked"); }
		public void onAdClose(AdViewBase view) { log("adfill " + key + " onAdClose"); }
		public void onDisplayed(AdViewBase view) { log("adfill " + key + " onDisplayed"); }
		public void onAdClosedByUser(AdViewBase view) { log("adfill " + key + " onAdClosedByUser"); }
		public void onAdNotifyCustomCallback(ViewGroup parent, int index, int showTime) { log("adfill " + key + " onAdNotifyCustomCallback"); }
	}
}
