/*
 * Runs one spread-screen ad for a ration, registered under "998_spread". initAdapter records the
 * ration's adKey and the manager's Activity. handle builds a BannerAdView in the spread manager's
 * viewGroup, applies the billing, HTML5, logo and colour settings, and then listens for callbacks.
 * Received, failed, clicked, closed, displayed and custom-notify events each go to the matching
 * base reporting method with the same key and ration, and cancleSpread closes the view.
 */
package com.galribex.screen.spreadscreen.adapters;

import android.app.Activity;
import android.view.ViewGroup;

import com.jalnotra.AdViewBase;
import com.jalnotra.AdViewBase.BillingMode;
import com.jalnotra.ad.BannerAdView;
import com.jalnotra.listener.AdListener;
import com.galribex.AdapterRegistry;
import com.galribex.InitConfiguration.AdSpreadSettleType;
import com.galribex.InitConfiguration.Html5Switcher;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.manager.AdViewSpreadManager;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdRation2;

public class AdViewBIDSpreadAdapter extends AdViewAdapter implements AdListener{

	private BannerAdView adViewRTBSpread = null;
	private String key;
	private Activity activity;
	public AdViewBIDSpreadAdapter() {
	}
	
	/**
	 * load combines this number with "_spread" as "998_spread". handle passes the same number to
	 * BannerAdView directly.
	 */
	private static int networkType() {
		return 998;
	}

	public static void load(AdapterRegistry adapterRegistry) {
		try {
			// The adapter is registered only if BannerAdView resolves. Otherwise the
			// ClassNotFoundException is ignored.
			if (Class.forName("com.jalnotra.ad.BannerAdView")!=null)
			adapterRegistry.register(networkType()+"_spread", AdViewBIDSpreadAdapter.class);
		} catch (ClassNotFoundException e) {
		}
	}
	
	
	@Override
	public void initAdapter(AdViewManager adViewManager, AdRation2 ration) {
		super.initAdapter(adViewManager, ration);
		// This adapter keys its reports by adKey.
		key = ration.adKey;
		// The cast throws unless the context is an Activity. A null context passes the cast and is
		// caught later in handle.
		activity= (Activity) adViewManager.getContext();
	}
	
	
	@Override
	public void handle() {
		// The manager is cast to AdViewSpreadManager because it supplies viewGroup, logo and
		// color.
		AdViewSpreadManager adViewManager = (AdViewSpreadManager) adViewManagerReference.get();
		// With no Activity the ration fails immediately and no view is created.
		if(activity==null){
			super.onAdFailed(key, ration);
			return;
		}
		adViewRTBSpread = new BannerAdView(activity, ration.adKey, adViewManager.viewGroup, 998);
		// SPREAD_CPM chooses CPM billing, and anything else chooses CPC.
		adViewRTBSpread.setAdMode(AdViewManager.getConfiguration().adSpreadSettleType==AdSpreadSettleType.SPREAD_CPM?BillingMode.CPM:BillingMode.CPC);
		// HTML5 mode is 0 only for NONSUPPORT and 1 otherwise.
		adViewRTBSpread.setHtml5Mode(AdViewManager.getConfiguration().html5Switcher==Html5Switcher.NONSUPPORT?0:1);
		if(adViewManager.logo!=null) adViewRTBSpread.setLogo(adViewManager.logo);
		// A color value of 0 is skipped, so the default background stays.
		if(adViewManager.color!=0) adViewRTBSpread.getParentLayout().setBackgroundColor
		(adViewManager.color);
		// Callbacks are wired only after configuration is complete.
		adViewRTBSpread.setAdListener(this);
	}
	
	@Override
	public void onReceivedAd(AdViewBase adView) {
		try {
			AdViewUtil.logInfo("onReceivedAd");
			super.onAdRecieved(key,ration);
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
	public void onAdClosedByUser(AdViewBase adView) {
		// Treated exactly like onAdClose: the closed event is reported.
		try {
			AdViewUtil.logInfo("onAdClose");
			super.onAdClosed(key,ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdNotifyCustomCallback(ViewGroup view, int ruleTime, int delayTime) {
		try {
			AdViewUtil.logInfo("onAdCustomCallback");
			// Hands the container and the rule and delay times to the base class as received.
			super.onAdSpreadNotifyCustom(key,ration,view, ruleTime, delayTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void cancleSpread() {
		try {
			// A null view means handle never created one, and then nothing is closed.
			if (adViewRTBSpread!=null) adViewRTBSpread.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onDisplayed(AdViewBase adView) {
		try {
			// The display is reported only when the view signals it.
			super.onAdDisplyed(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
