/*
 * Runs interstitial ad units through one shared instance. requestAd stores the listener and queues
 * an InitRunnable, and handle later builds an adapter for the active ration, wires an
 * AdEventDispatcher to it, stores it and sends the request. The show, view, report and destroy
 * methods each find the stored adapter by adding "_instl" to the id they receive, so callers pass
 * the bare unit id. rotateThreadedDelayed is empty, so nothing cycles on a timer. A failed step
 * ends in onAdFailed instead of a retry, except when an exception hands control to rotatePriAd.
 */
package com.galribex.manager;

import android.content.Context;
import android.view.View;

import com.jalnotra.util.AdUtil;
import com.galribex.InitConfiguration;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.interfaces.AdViewInstlListener;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdRation2;

import java.util.concurrent.TimeUnit;

public class AdViewInstlManager extends AdViewManager {
	/**
	 * Created on the first getInstance call; the Context passed to any later call is ignored.
	 */
	private static AdViewInstlManager instance;

	private AdViewInstlManager(Context ctx) {
		super(ctx);
	}

	public static AdViewInstlManager getInstance(Context context) {
		if (null == instance) {
			instance = new AdViewInstlManager(context);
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
		super.init(config, adUnitIDs, "_instl");
	}

	/**
	 * This methods is used to request instl ad view.
	 * 
	 * @param context
	 * @param adUnitId
	 * @param adViewAdInterface
	 */
	public void requestAd(final Context context, String adUnitId, AdViewInstlListener adViewAdInterface) {
		// initialize the instl ad listener.
		setAdListener(adUnitId, "_instl", adViewAdInterface);
		// The listener is stored before the init task is queued, so it is registered when that
		// task runs.
		getScheduler().execute(new InitRunnable(context, this, adUnitId, "_instl"));
	}

	/**
	 * This methods is used to request instl ad view.
	 * 
	 * @param context
	 * @param adUnitId
	 */
	public void requestAd(final Context context, String adUnitId) {
		this.requestAd(context, adUnitId, null);
	}

	@Override
	protected void rotateAd(String adUnitId) {
		AdViewUtil.logInfo("Rotating Ad");
		AdRation2 ration = this.getRollover(getAdRation(adUnitId).getRollovers());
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
	 * Does nothing, so no cycle-based retry is ever scheduled for interstitial units.
	 */
	@Override
	protected void rotateThreadedDelayed(String adUnitId) {
	}

	/**
	 * @param context
	 */
	public void showAd(Context context, String adunitId) {
		AdViewAdapter adapter = getAdAdapter(adunitId + "_instl");
		if (adapter != null) {
			// Showing needs an adapter stored by an earlier handle pass; until then only a log
			// line results.
			adapter.showInstl(context);
		} else {
			AdViewUtil.logInfo("instl adapter is null ,show ad failed");
		}
	}

	public View getInstlView(String adUnitId) {
		AdViewAdapter adapter = getAdAdapter(adUnitId + "_instl");
		if (adapter != null) {
			// Returns null when no adapter has been stored for the unit.
			return adapter.getContentView();
		}
		return null;
	}

	/**
	 * call after show to report ad
	 */
	public void reportImpression(String adunitId) {
		AdViewAdapter adapter = getAdAdapter(adunitId + "_instl");
		if (adapter != null) {
			// The adapter receives the bare id, without the "_instl" suffix used for the lookup.
			adapter.reportImpression(adunitId);
		} else {
			AdViewUtil.logInfo("instl adapter is null report impression failed");
		}

	}

	/**
	 * call after click to report ad
	 */
	public void reportClick(String adunitId) {
		AdViewAdapter adapter = getAdAdapter(adunitId + "_instl");
		if (adapter != null) {
			adapter.reportClick(adunitId);
		} else {
			AdViewUtil.logInfo("instl adapter is null report click failed");
		}

	}

	/**
	 * destory instlview
	 */
	public void destoryInstlView(String adunitId) {
		AdViewAdapter adapter = getAdAdapter(adunitId + "_instl");
		if (adapter != null) {
			// The adapter is cleaned but not removed from storage in this method. If no adapter is
			// stored, nothing happens.
			adapter.clean();
		}
	}

	@Override
	protected void handle(String adUnitId) {
		try {
			AdRation2 ration = getAcitveRation(adUnitId);
			AdViewInstlListener listener = (AdViewInstlListener) getAdInteface(adUnitId, "_instl");
			// A missing ration, or below a missing network, reports failure once with the suffix
			// stripped. Nothing retries.
			if (ration == null) {
				AdViewUtil.logDebug("nextRation is null!");
				if (listener != null) {
					listener.onAdFailed(adUnitId.replace("_instl", ""));
				}
			} else {
				if (!AdUtil.isConnectInternet(getContext())) {
					AdViewUtil.logInfo("network is unavailable");
					if (listener != null) {
						listener.onAdFailed(adUnitId.replace("_instl", ""));
					}
				} else {
					AdViewUtil.logDebug(String.format("Showing ad:\nname: %s", ration.name));
					// When handleAd returns null, nothing is stored or sent and the listener hears
					// nothing.
					AdViewAdapter adapter = AdViewAdapter.handleAd(this, ration);
					
					if (adapter != null) {
						AdEventDispatcher dispatcher = new AdEventDispatcher();
						// The callback is set and the adapter stored before sendRequest, so the
						// adapter is in place for showAd and the report methods before the request
						// goes out.
						adapter.setAdapterCallback(dispatcher);
						storeAdapter(adUnitId, adapter);
						dispatcher.sendRequest(this, ration);
					}
				}
			}

		} catch (Throwable e) {
			AdViewUtil.logWarn("Caught an exception in adapter:", e);
			// An exception moves on to the next rollover and posts a new HandleRunnable.
			rotatePriAd(adUnitId);
		}
	}

}
