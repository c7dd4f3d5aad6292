package com.galribex.interfaces;

/**
 * The Interface AdViewInstlListener.
 */
public interface AdViewInstlListener {

	/**
	 * Ad request failed.
	 * 
	 * @param adUnitId
	 *            The AdUnitID which was assigned in server;
	 */
	void onAdFailed(String adUnitId);

	/**
	 * Ad has been successfully loaded
	 */
	void onAdRecieved(String adUnitId);

	/**
	 * Intermediate screen canceled
	 */
	void onAdDismiss(String adUnitId);

	/**
	 * The banner is displayed in your application.
	 */
	void onAdDisplay(String adUnitId);

	/**
	 * The banner is clicked.
	 */
	void onAdClick(String adUnitId);

}
