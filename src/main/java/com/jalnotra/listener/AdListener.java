/*
 * Declares the ad-view lifecycle callbacks. The interstitial view raises onReceivedAd,
 * onConnectFailed, onAdClicked and onAdClose.
 */
package com.jalnotra.listener;

import android.view.ViewGroup;

import com.jalnotra.AdViewBase;

/*
 * Callbacks for the ad receiving and display lifecycle.
 */
public interface AdListener  {

	void onReceivedAd(AdViewBase adViewBase);

	void onAdReady(AdViewBase adViewBase);
	
	void onConnectFailed(AdViewBase adViewBase, String reason);

	void onAdClicked(AdViewBase adViewBase);
	
	void onAdClose(AdViewBase adViewBase);

	void onDisplayed(AdViewBase adViewBase);

	void onAdClosedByUser(AdViewBase adViewBase);

	void onAdNotifyCustomCallback(ViewGroup parent, int adIndex, int showTime);
}
