package com.galribex.interfaces;

import java.util.List;

/**
 * Callbacks of a native ad request.
 */
public interface AdViewNativeListener {

	/**
	 * @param adUnitId the unit that failed
	 */
	void onAdFailed(String adUnitId);

	/**
	 * @param adUnitId the unit
	 * @param nativeAdList the received ads (com.galribex.natives.NativeAdInfo)
	 */
	void onAdRecieved(String adUnitId, List nativeAdList);

	/**
	 * @param adUnitId the unit
	 * @param status the download status of a download ad
	 */
	void onAdStatusChanged(String adUnitId, int status);
}
