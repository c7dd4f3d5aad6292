package com.galribex.interfaces;

import android.view.ViewGroup;

import com.galribex.manager.AdViewManager;
import com.galribex.util.obj.AdRation2;

import java.util.List;

/**
 * The interface Ad view event callback.
 */
public interface AdViewEventCallback {
	/**
	 * On ad received.
	 *
	 * @param manager   the manager
	 * @param ration    the ration
	 * @param adReqInfo the ad req info
	 */
	void onAdReceived(AdViewManager manager, AdRation2 ration, String adReqInfo);

	/**
	 * On ad failed.
	 *
	 * @param manager the manager
	 * @param ration  the ration
	 * @param key     the ad unit key
	 */
	void onAdFailed(AdViewManager manager, AdRation2 ration, String key);

	/**
	 * On ad clicked.
	 *
	 * @param manager the manager
	 * @param ration  the ration
	 * @param key     the ad unit key
	 */
	void onAdClicked(AdViewManager manager, AdRation2 ration, String key);

	/**
	 * On ad displayed.
	 *
	 * @param manager the manager
	 * @param ration  the ration
	 * @param key     the ad unit key
	 */
	void onAdDisplayed(AdViewManager manager, AdRation2 ration, String key);

	/**
	 * On ad ready.
	 *
	 * @param manager the manager
	 * @param ration  the ration
	 * @param key     the ad unit key
	 */
	void onAdReady(AdViewManager manager, AdRation2 ration, String key);

	/**
	 * On ad closed.
	 *
	 * @param manager the manager
	 * @param ration  the ration
	 * @param key     the ad unit key
	 */
	void onAdClosed(AdViewManager manager, AdRation2 ration, String key);

	/**
	 * On ad prepared.
	 *
	 * @param manager the manager
	 * @param ration  the ration
	 */
	void onAdPrepared(AdViewManager manager, AdRation2 ration);

	/**
	 * On ads prepared.
	 *
	 * @param manager   the manager
	 * @param ration    the ration
	 * @param adReqInfo the ad req info
	 * @param adData    the ad data
	 */
	void onAdsPrepared(AdViewManager manager, AdRation2 ration, String adReqInfo, List adData);

	/**
	 * On ad count changed.
	 *
	 * @param manager   the manager
	 * @param ration    the ration
	 * @param adReqInfo the ad req info
	 * @param adCount   the ad count
	 */
	void onAdCountChanged(AdViewManager manager, AdRation2 ration, String adReqInfo, int adCount);

	/**
	 * On ad spread ready.
	 *
	 * @param manager   the manager
	 * @param ration    the ration
	 * @param adReqInfo the ad req info
	 * @param viewGroup the view group
	 * @param skipTime  the skip time in seconds
	 * @param showTime  the show time in seconds
	 */
	void onAdSpreadReady(AdViewManager manager, AdRation2 ration, String adReqInfo, ViewGroup viewGroup, int skipTime, int showTime);
}
