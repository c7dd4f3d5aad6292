package com.galribex.interfaces;

import android.view.ViewGroup;

/**
 * The Interface AdViewSpreadListener.
 */
public interface AdViewSpreadListener {

	/**
	 * Ad request failed.
	 *
	 * @param adUnitId
	 *            The AdUnitID which was assigned in server;
	 */
	void onAdFailed(String adUnitId);

	/**
	 * An ad recieved and ready to be displayed in your device.
	 */
	void onAdRecieved(String adUnitId);

	/**
	 * The ad shown in your application.
	 */
	void onAdDisplay(String adUnitId);

	/**
	 * The ad is clicked.
	 */
	void onAdClick(String adUnitId);

	/**
	 * The ad is removed.
	 */
	void onAdClose(String adUnitId);

	/**
	 * this methods is used to notify ad view.
	 */
	 void onAdSpreadNotifyCallback(String adUnitId, ViewGroup viewGroup, int skipTime, int showTime);

}
