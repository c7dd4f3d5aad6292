/*
 * Wraps an interstitial ad for network type 998, registered as "998_instl", and relays its events
 * to the manager under the ration's adKey. initAdapter caches the manager's context and
 * configuration, and handle then uses them to build the ad with this adapter as listener. As in
 * the other interstitial adapters, isRecieved and the inherited isShow let the ad arrive before or
 * after showInstl, and the later of the two shows it when the control mode is UNSPECIFIED. Unlike
 * those adapters, readiness is passed on through onAdReady, and clicks and impressions go through
 * the base class's report methods.
 */
package com.galribex.screen.interstitial.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalnotra.AdViewBase;
import com.jalnotra.ad.InterstitialAd;
import com.jalnotra.listener.AdListener;
import com.jalnotra.util.AdUtil;
import com.galribex.AdapterRegistry;
import com.galribex.InitConfiguration;
import com.galribex.InitConfiguration.InstlControlMode;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdRation2;

import java.util.HashMap;

public class AdViewBIDAdapter extends AdViewAdapter implements AdListener {

	public static final int NOTIFYRECEIVEADOK = 0;
	public static final int NOTIFYRECEIVEADERROR = 1;
	public static final int NOTIFYREFRESHGIF = 2;
	public HashMap reportMaps = null;
	public InterstitialAd adInstlBIDView = null;
	private String key;
	private Context context = null;
	private InitConfiguration configuration;
	private boolean isRecieved = false;

	public AdViewBIDAdapter() {
		
	}

	private static int networkType() {
		return 998;
	}

	public static void load(AdapterRegistry registry) {
		try {
			if (Class.forName("com.jalnotra.ad.InterstitialAd") != null) {
				registry.register((networkType() + "_instl"),
						AdViewBIDAdapter.class);
			}
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	public void initAdapter(AdViewManager adViewManager, AdRation2 ration) {
		super.initAdapter(adViewManager, ration);
		// The key here is the ration's adKey, so every report to the manager uses it rather than
		// rationKey.
		key = ration.adKey;
		context = adViewManager.getContext();
		configuration = AdViewManager.getConfiguration();
	}

	@Override
	public void handle() {
		AdViewUtil.logInfo("Into AdBid");
		AdViewManager adViewManager = (AdViewManager) adViewManagerReference.get();
		// When the manager has been released, no ad is built and adInstlBIDView keeps its previous
		// value.
		if (adViewManager == null)
			return;
		// The context is the manager's, cached in initAdapter, and the last argument is true only
		// for a CANCLOSED switcher.
		adInstlBIDView = new InterstitialAd(context, ration.adKey, 998, configuration.instlSwitcher == InitConfiguration.InstlSwitcher.CANCLOSED);
		adInstlBIDView.setHtml5Mode(AdViewManager.getConfiguration().html5Switcher == InitConfiguration.Html5Switcher.NONSUPPORT ? 0 : 1);
		// display mode: 2 = dialog, 1 = activity
		if(configuration.instlDisplayType == InitConfiguration.InstlDisplayType.DIALOG_MODE)
			adInstlBIDView.setDisplayMode(2);
		else
			adInstlBIDView.setDisplayMode(1);
		adInstlBIDView.setAdListener(this);
	}

	@Override
	public void clean() {
		try {
			if (adInstlBIDView != null) {
				adInstlBIDView.closeAd(null);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onReceivedAd(AdViewBase adViewBase) {
		AdViewUtil.logInfo("onReceivedAd");
		try {
			isRecieved = true;
			adInstlBIDView = (InterstitialAd) adViewBase;
			super.onAdRecieved(key, ration);
			// Without a pending showInstl, the ad waits with isRecieved set.
			if(!isShow){
				return;
			}
			isRecieved = false;
			isShow = false;
			// Outside UNSPECIFIED mode the flags are already cleared here, and the app must take
			// the view through getContentView.
			if(configuration.instlControlMode != InstlControlMode.UNSPECIFIED){
				AdUtil.logInfo("You've setted USERCONTROL Mode,please care about onRecieved interface's result or handle getContentView() method");
				return;
			}
			show(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onAdReady(AdViewBase adViewBase) {
		// Readiness is forwarded to the manager under the same key.
		super.onAdReady(key, ration);
	}

	@Override
	public void onConnectFailed(AdViewBase adViewBase, String msg) {
		AdViewUtil.logInfo("onConnectFailed:" + msg);
		try {
			super.onAdFailed(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onAdClicked(AdViewBase adViewBase) {
		AdViewUtil.logInfo("onAdClicked");
		try {
			super.onAdClick(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onAdClose(AdViewBase adViewBase) {
		AdViewUtil.logInfo("onAdClose");
		try {
			super.onAdClosed(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showInstl(Context context) {
		// Here the base class hears of the request before the received-ad check.
		super.showInstl(context);
		if (isRecieved) {
			isRecieved = false;
			if(configuration.instlControlMode == InstlControlMode.UNSPECIFIED)
				this.show(context);
			else
				AdUtil.logInfo("You've setted USERCONTROL Mode,please care about onRecieved interface's result or handle getContentView() method");
		} else
			isShow = true;
	}

	@Override
	public View getContentView() {
		try {
			// The test is against USERCONTROL: without a received ad, only USERCONTROL mode still
			// gets the view, and any other mode gets null. If the ad has not been built yet, the
			// exception is logged and null returned.
			if (!isRecieved && configuration.instlControlMode != InstlControlMode.USERCONTROL) {
				return null;
			}
			return adInstlBIDView.getView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void reportClick(String adUnitId) {
		try {
			// The base class's reportClick handles the manager side, and the ad is then told of
			// the click when it exists.
			super.reportClick(adUnitId);
			if(adInstlBIDView != null){
				adInstlBIDView.clickAd();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reportImpression(String adUnitId) {
		try {
			AdViewUtil.logInfo("reportImpressionAd");
			super.reportImpression(adUnitId);
			if(adInstlBIDView != null){
				adInstlBIDView.showImpression();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The context is cast to Activity: a null context passes the cast, while a non-Activity one
	 * throws and is only logged. The display is reported only when show returns true.
	 */
	private void show(Context context){
		try {
			if(adInstlBIDView.show((Activity) context))
			super.onAdDisplyed(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdClosedByUser(AdViewBase adViewBase) {
		
	}

	@Override
	public void onAdNotifyCustomCallback(ViewGroup group, int callbackType, int callbackValue) {
		
	}

	@Override
	public void onDisplayed(AdViewBase adViewBase) {
		
	}

}
