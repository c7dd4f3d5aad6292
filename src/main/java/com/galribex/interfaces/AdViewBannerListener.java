package com.galribex.interfaces;

/**
 * The Interface AdViewBannerListener.
 */
public interface AdViewBannerListener {

	/**
	 * Ad request failed.
	 * 
	 * @param adUnitId
	 *            The AdUnitID which was assigned in server;
	 */
	void onAdFailed(String adUnitId);

	/**
	 * An ad is retrieved and ready to be displayed in your application.
	 */
	void onAdReady(String adUnitId);

	/**
	 * The banner is displayed in your application.
	 */
	void onAdDisplay(String adUnitId);

	/**
	 * The banner is clicked.
	 */
	void onAdClick(String adUnitId);

	/**
	 * The banner is closed.
	 */
	void onAdClose(String adUnitId);
}
