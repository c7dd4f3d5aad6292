/*
 * Runs native ad units through one shared instance, following the same steps as the interstitial
 * manager. requestAd stores the listener and queues an InitRunnable that carries the number of ads
 * wanted. handle then builds, wires, stores and sends a request through an adapter for the active
 * ration. A missing ration or a missing network ends in onAdFailed with the "_native" suffix
 * stripped. No timed retry exists, because rotateThreadedDelayed is empty.
 */
package com.galribex.manager;

import android.content.Context;

import com.jalnotra.util.AdUtil;
import com.galribex.InitConfiguration;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.interfaces.AdViewNativeListener;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdRation2;

import java.util.concurrent.TimeUnit;

public class AdViewNativeManager extends AdViewManager {
	private static AdViewNativeManager instance;

	private AdViewNativeManager(Context ctx) {
		super(ctx);
	}

	public static AdViewNativeManager getInstance(Context context) {
		if (null == instance) {
			instance = new AdViewNativeManager(context);
		}
		return instance;
	}

	/**
	 * This methods is used to initialize the ad view manager.
	 * 
	 * @param config
	 * @param adUnitIDs
	 */
	public void init(InitConfiguration config, String[] adUnitIDs) {
		super.init(config, adUnitIDs, "_native");
	}

	/**
	 * This methods is used to request native ad view.
	 * 
	 * @param context
	 * @param adUnitId
	 * @param adCount
	 * @param adViewAdInterface
	 */
	public void requestAd(final Context context, String adUnitId, int adCount, AdViewNativeListener adViewAdInterface) {
		// initialize the native ad listener.
		setAdListener(adUnitId, "_native", adViewAdInterface);
		// adCount travels with the init task; the overload without a count asks for 1 ad.
		getScheduler().execute(new InitRunnable(context, this, adUnitId, "_native", adCount));

	}
	
	/**
	 * This methods is used to request native ad view.
	 * 
	 * @param context
	 * @param adUnitId
	 * @param adViewAdInterface
	 */
	public void requestAd(final Context context, String adUnitId, AdViewNativeListener adViewAdInterface) {
		this.requestAd(context, adUnitId, 1, adViewAdInterface);
	}
	

	@Override
	protected void rotateAd(String adUnitId) {
		AdViewUtil.logInfo("Rotating Ad");
		// Makes the next rollover the active ration and posts a HandleRunnable. rotatePriAd does
		// the same with a different log line.
		AdRation2 ration = this.getRollover(this.getAdRation(adUnitId).getRollovers());
		getAdRation(adUnitId).setActiveRation(ration);
		handler.post(new HandleRunnable(this, adUnitId));
	}

	@Override
	protected void rotateThreadedPri(String adUnitId, int delay) {
		getScheduler().schedule(new RotatePriRunnable(this, adUnitId), delay, TimeUnit.SECONDS);
	}

	@Override
	protected void rotatePriAd(String adUnitId) {
		AdViewUtil.logInfo("Rotating Pri Ad");
		AdRation2 ration = getRollover(getAdRation(adUnitId).getRollovers());
		getAdRation(adUnitId).setActiveRation(ration);
		handler.post(new HandleRunnable(this, adUnitId));
	}

	/**
	 * Empty, so native units are never cycled on a timer from this class.
	 */
	@Override
	protected void rotateThreadedDelayed(String adUnitId) {
	}

	@Override
	protected void handle(String adUnitId) {
		try {
			AdRation2 ration = getAcitveRation(adUnitId);
			AdViewNativeListener listener = (AdViewNativeListener) getAdInteface(adUnitId, "_native");
			if (ration == null) {
				AdViewUtil.logDebug("nextRation is null!");
				if (listener != null) {
					// replace removes every "_native", so "feed_native" is reported as "feed". No
					// retry follows.
					listener.onAdFailed(adUnitId.replace("_native", ""));
				}
			} else {
				if (!AdUtil.isConnectInternet(context)) {
					AdViewUtil.logInfo("network is unavailable");
					if (listener != null) {
						listener.onAdFailed(adUnitId.replace("_native", ""));
					}
				} else {
					AdViewUtil.logDebug(String.format("Showing ad:\nname: %s", ration.name));
					// A null adapter leaves the request unanswered: nothing is stored, sent or
					// reported.
					AdViewAdapter adapter = AdViewAdapter.handleAd(this, ration);
					if (adapter != null) {
						AdEventDispatcher dispatcher = new AdEventDispatcher();
						adapter.setAdapterCallback(dispatcher);
						storeAdapter(adUnitId, adapter);
						dispatcher.sendRequest(this, ration);
					}
				}
			}

		} catch (Throwable e) {
			AdViewUtil.logWarn("Caught an exception in adapter:", e);
			// Any throwable, errors included, moves on to the next rollover instead of reaching
			// the caller.
			rotatePriAd(adUnitId);
		}
	}

}
