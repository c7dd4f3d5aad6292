/*
 * Wraps an interstitial view for network type 995, registered as "995_instl", and relays its
 * events to the manager under the ration key. handle builds a view coloured from the ration's
 * AdExtra, but the adapter keeps no reference to it. It keeps only the loaded view that
 * onReceivedAd hands back, which it renders and stores. isRecieved and the inherited isShow let
 * the ad arrive before or after showInstl, and the later call shows it as a dialog when the
 * control mode is UNSPECIFIED.
 */
package com.galribex.screen.interstitial.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.jalnotra.AdViewBase;
import com.jalnotra.interstitial.InterstitialAdView;
import com.jalnotra.listener.AdListener;
import com.jalnotra.util.AdUtil;
import com.galribex.AdapterRegistry;
import com.galribex.InitConfiguration;
import com.galribex.InitConfiguration.InstlControlMode;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdExtra;
import com.galribex.util.obj.AdRation2;

import java.util.HashMap;

public class AdViewDirectAdapter extends AdViewAdapter implements AdListener {

	public static final int NOTIFYRECEIVEADOK = 0;
	public static final int NOTIFYRECEIVEADERROR = 1;
	public static final int NOTIFYREFRESHGIF = 2;
	public HashMap reportMaps = null;
	public InterstitialAdView adInstlView = null;
	private Activity activity = null;
	private String key;

	public AdViewDirectAdapter() {

	}

	private boolean isRecieved = false;

	private static int networkType() {
		return 995;
	}

	public static void load(AdapterRegistry registry) {
		try {
			if (Class.forName("com.jalnotra.interstitial.InterstitialAdView") != null) {
				registry
						.register((networkType() + "_instl"), AdViewDirectAdapter.class);
			}
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	public void initAdapter(AdViewManager adViewManager, AdRation2 ration) {
		super.initAdapter(adViewManager, ration);
		key = ration.rationKey;
		activity = (Activity) AdViewManager.getAdRationContext(key);
	}

	@Override
	public void handle() {
		AdViewManager adViewManager = (AdViewManager) adViewManagerReference.get();
		// The AdExtra for this ration key supplies the background and text colours.
		AdExtra adExtra = adViewManager.getExtra(key);
		// Each channel triple feeds Color.rgb, which gives an opaque colour: bgRed, bgGreen and
		// bgBlue of 255, 255 and 255 yield 0xFFFFFFFF, white.
		int BGColor = Color.rgb(adExtra.bgRed,adExtra.bgGreen,adExtra.bgBlue);
		int textColor = Color.rgb(adExtra.textRed,adExtra.textGreen,adExtra.textBlue);
		// the view is stored in adInstlView only once an ad is received
		InterstitialAdView adView = new InterstitialAdView(activity, ration.adKey, ration.key2, ration.type,
				BGColor, textColor, ration.logo,AdViewManager.getConfiguration().runMode == InitConfiguration.RunMode.TEST);
		// This adapter becomes the listener; adInstlView stays null until onReceivedAd.
		adView.setAdListener(this);
		adView.setHorizontalScrollBarEnabled(false);
		adView.setVerticalScrollBarEnabled(false);
		
		
	}

	@Override
	public void clean() {
		try {
			if (adInstlView != null) {
				adInstlView.closeAd(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getContentView() {
		// Outside UNSPECIFIED mode no view is handed out until an ad has arrived.
		if (!isRecieved
				&& AdViewManager.getConfiguration().instlControlMode != InstlControlMode.UNSPECIFIED) {
			return null;
		}
		// In UNSPECIFIED mode with no ad received yet, adInstlView is still null: no view then.
		return adInstlView == null ? null : adInstlView.getParentLayout();
	}

	@Override
	public void onReceivedAd(AdViewBase adViewBase) {
		try {
			AdViewUtil.logInfo("onReceivedAd");
			// The view is kept only from here on, and clean, show and getContentView act on it.
			adInstlView = (InterstitialAdView) adViewBase;
			isRecieved = true;
			// The view renders its own adData before the manager is told of the receipt.
			adInstlView.renderAd(adInstlView.adData);
			super.onAdRecieved(key, ration);
			// Without a pending showInstl, the ad waits with isRecieved set for showInstl to show
			// it.
			if(!isShow){
				return;
			}
			isRecieved = false;
			isShow = false;
			if(AdViewManager.getConfiguration().instlControlMode != InstlControlMode.UNSPECIFIED){
				AdUtil.logInfo("You've setted USERCONTROL Mode,please care about onRecieved interface's result or handle getContentView() method");
				return;
			}
			// Because isShow was set earlier, the ad is shown at once, and the dialog gets a null
			// context here.
			show(null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onAdReady(AdViewBase adViewBase) {
	}

	@Override
	public void onConnectFailed(AdViewBase adViewBase, String msg) {
		try {
			AdViewUtil.logInfo("onConnectFailed:" + msg);
			super.onAdFailed(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onAdClicked(AdViewBase adViewBase) {
		try {
			AdViewUtil.logInfo("onAdClicked");
			super.onAdClick(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onAdClose(AdViewBase adViewBase) {
		try {
			AdViewUtil.logInfo("onAdClose");
			super.onAdClosed(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showInstl(Context context) {
		try {
			if (isRecieved) {
				isRecieved = false;
				if(AdViewManager.getConfiguration().instlControlMode == InstlControlMode.UNSPECIFIED)
					this.show(context);
				else
					AdUtil.logInfo("You've setted USERCONTROL Mode,please care about onRecieved interface's result or handle getContentView() method");
			} else
				isShow = true;
			// The base class hears of the request after the local handling in both branches.
			super.showInstl(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void show(Context context){
		try {
			// Display is reported only when showDialog returns true. Before any ad is received
			// adInstlView is null, and the exception is only logged.
			if(adInstlView.showDialog(context))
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
