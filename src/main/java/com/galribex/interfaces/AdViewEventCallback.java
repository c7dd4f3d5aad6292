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
	 * On ad requested.
	 *
	 * @param manager   the manager
	 * @param ration    the ration
	 * @param adReqInfo the ad req info
	 */
	void onAdRequested(AdViewManager manager, AdRation2 ration, String adReqInfo);

	/**
	 * On ad received.
	 *
	 * @param manager the manager
	 * @param ration  the ration
	 * @param url     the url
	 */
	void onAdReceived(AdViewManager manager, AdRation2 ration, String url);

	/**
	 * On ad closed.
	 *
	 * @param manager the manager
	 * @param ration  the ration
	 * @param url     the url
	 */
	void onAdClosed(AdViewManager manager, AdRation2 ration, String url);

	/**
	 * On ad clicked.
	 *
	 * @param manager the manager
	 * @param ration  the ration
	 * @param url     the url
	 */
	void onAdClicked(AdViewManager manager, AdRation2 ration, String url);

	/**
	 * On ad shown.
	 *
	 * @param manager the manager
	 * @param ration  the ration
	 * @param url     the url
	 */
	void onAdShown(AdViewManager manager, AdRation2 ration, String url);

	/**
	 * On ad timedout.
	 *
	 * @param manager the manager
	 * @param ration  the ration
	 * @param url     the url
	 */
	void onAdTimedOut(AdViewManager manager, AdRation2 ration, String url);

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
	 * @param height    the height
	 * @param width     the width
	 */
	void onAdSpreadReady(AdViewManager manager, AdRation2 ration, String adReqInfo, ViewGroup viewGroup, int height, int width);
}
