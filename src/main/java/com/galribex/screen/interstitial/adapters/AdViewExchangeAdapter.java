/*
 * Runs one interstitial ad for a ration, registered under the key "996_instl". handle only builds
 * the ad view and attaches this adapter as its listener, and the received view arrives later in
 * onReceivedAd. Every callback is forwarded to the base reporting methods with the ration key. The
 * flags isRecieved and isShow let onReceivedAd and showInstl meet, so the ad is shown whether it
 * arrives first or the request to show it does. Outside UNSPECIFIED control mode the adapter never
 * displays the ad itself, and the host fetches getContentView instead.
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
import com.galribex.InitConfiguration.InstlControlMode;
import com.galribex.InitConfiguration.RunMode;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdExtra;
import com.galribex.util.obj.AdRation2;

import java.util.HashMap;

/**
 * Interstitial adapter that bridges one ration's ad view callbacks to the AdViewAdapter reporting
 * methods, keyed by the ration's rationKey.
 */
public class AdViewExchangeAdapter extends AdViewAdapter implements AdListener {

	
	public static final int NOTIFYRECEIVEADOK = 0;
	public static final int NOTIFYRECEIVEADERROR = 1;
	public static final int NOTIFYREFRESHGIF = 2;
	
	public HashMap reportMaps = null;
	public InterstitialAdView adInstlView = null;
	
	private Activity activity = null;
	/**
	 * Set when an ad has arrived and is still waiting to be handled. showInstl clears it, and so
	 * does onReceivedAd when a show was already requested.
	 */
	private boolean isRecieved = false;
	/**
	 * Ration key used for every report and for looking up both the Activity and the AdExtra
	 * colours.
	 */
	private String key;
	public AdViewExchangeAdapter() {
		
	}
	/**
	 * load appends "_instl" to this number, giving the registry key "996_instl".
	 */
	private static int networkType() {
		return 996;
	}

	public static void load(AdapterRegistry adapterRegistry) {
		try {
			// forName either returns a class or throws. Registration therefore happens only when
			// the interstitial view class can be loaded, and a ClassNotFoundException is swallowed
			// with nothing registered.
			if (Class.forName("com.jalnotra.interstitial.InterstitialAdView")!=null)
			adapterRegistry.register(networkType()+"_instl", AdViewExchangeAdapter.class);
		} catch (ClassNotFoundException e) {
		}
	}
	
	@Override
	public void initAdapter(AdViewManager adViewManager, AdRation2 ration) {
		super.initAdapter(adViewManager, ration);
		key = ration.rationKey;
		// The context comes from the per-ration lookup and must be an Activity, or this cast
		// throws.
		activity=(Activity) AdViewManager.getAdRationContext(key);
	}
	
	@Override
	public void handle() {
		AdViewManager adViewManager = (AdViewManager) adViewManagerReference.get();
		AdExtra adExtra = adViewManager.getExtra(key);
		// Color.rgb packs the components into an opaque ARGB int. For example, 255, 255, 255 gives
		// 0xFFFFFFFF (white).
		int bgcolor = Color.rgb(adExtra.bgRed, adExtra.bgGreen, adExtra.bgBlue);
		int tcolor = Color.rgb(adExtra.textRed, adExtra.textGreen, adExtra.textBlue);
		// adInstlView is only assigned once the ad has been received
		InterstitialAdView interstitialAdView = new InterstitialAdView(activity, ration.adKey, ration.key2, ration.type, bgcolor, tcolor, 
				ration.logo, AdViewManager.getConfiguration().runMode==RunMode.TEST);
		// The view's results reach onReceivedAd or onConnectFailed through this listener. The last
		// constructor argument above is true only when the run mode is TEST.
		interstitialAdView.setAdListener(this);
		interstitialAdView.setHorizontalScrollBarEnabled(false);
		interstitialAdView.setVerticalScrollBarEnabled(false);
	}
	
	@Override
	public void clean() {
		try {
			// Only a view that onReceivedAd stored can be closed here. Exceptions are printed, not
			// thrown.
			if (adInstlView!=null) adInstlView.closeAd(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	@Override
	public void onReceivedAd(AdViewBase adView) {
		try {
			AdViewUtil.logInfo("onReceivedAd");
			adInstlView = (InterstitialAdView)adView;
			isRecieved = true;
			// The view is stored and rendered before receipt is reported, so a later showInstl or
			// getContentView finds it ready.
			adInstlView.renderAd(adInstlView.adData);
			super.onAdRecieved(key,ration);
			// No show has been requested yet, so isRecieved stays true for a later showInstl to
			// display this ad.
			if(!isShow){
			return;
			}
			// A show was requested before the ad arrived. Both flags are consumed so the ad is
			// handled only once.
			isRecieved = false;
			isShow = false;
			// Outside UNSPECIFIED mode this path only logs, and display is left to the host.
			if(AdViewManager.getConfiguration().instlControlMode != InstlControlMode.UNSPECIFIED){
				AdUtil.logInfo("You've setted USERCONTROL Mode,please care about onRecieved interface's result " +
						"or handle getContentView() method");
				return;
			}
			show(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectFailed(AdViewBase adView,String reason) {
		try {
			AdViewUtil.logInfo("onConnectFailed:"+reason);
			super.onAdFailed(key,ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAdClicked(AdViewBase adView) {
		try {
			AdViewUtil.logInfo("onAdClicked");
			super.onAdClick(key,ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAdClose(AdViewBase adView) {
		try {
			AdViewUtil.logInfo("onAdClose");
			super.onAdClosed(key,ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdReady(AdViewBase adView) {
	}
	
	@Override
	public void onAdClosedByUser(AdViewBase adViewBase) {
	}
	@Override
	public void onDisplayed(AdViewBase adView) {
	}
	@Override
	public void onAdNotifyCustomCallback(ViewGroup view, int ruleTime, int delayTime) {
	}
	@Override
	public void showInstl(Context context) {
		try {
			// An ad is already waiting. The flag is consumed, then the ad is shown now or, outside
			// UNSPECIFIED mode, only logged.
			if(isRecieved){
				isRecieved = false;
				if(AdViewManager.getConfiguration().instlControlMode == InstlControlMode.UNSPECIFIED){
					show(context);
				}
				else{
					AdUtil.logInfo("You've setted USERCONTROL Mode,please care about onRecieved interface's result " +
							"or handle getContentView() method");
				}
			} else
				isShow = true;
			// Runs in both branches, after the local decision about showing.
			super.showInstl(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View getContentView() {
		// Returns null when no ad is pending and the host controls display, or before any ad has
		// been received.
		if(!isRecieved&&AdViewManager.getConfiguration().instlControlMode != InstlControlMode.UNSPECIFIED){
			return null;
		}
		else{
			// In UNSPECIFIED mode this branch is reached even with nothing pending, so the last
			// received view's layout is returned.
			return adInstlView==null?null:adInstlView.getParentLayout();
		}
	}
	
	public void show(Context context){
		try {
			// A display is reported only when showDialog returns true. onReceivedAd passes a null
			// context here.
			if(adInstlView.showDialog(context))
			super.onAdDisplyed(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
