/*
 * Runs banner ad units through one shared instance. requestAd stores the caller's listener and
 * queues an InitRunnable, and handle later decides for each unit whether to show the active ration
 * now or wait. There are two kinds of wait: rotateThreadedDelayed waits the unit's cycleTime and
 * keeps its future in rotateTasks, while rotateThreadedPri waits a given number of seconds.
 * rotateAd and rotatePriAd make the next rollover the active ration and post a HandleRunnable to
 * handler. Keys carry a "_banner" suffix, which is stripped before the listener is told of a
 * failure.
 */
package com.galribex.manager;

import android.content.Context;
import android.view.View;

import com.jalnotra.util.AdUtil;
import com.galribex.AdViewLayout;
import com.galribex.InitConfiguration;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.interfaces.AdViewBannerListener;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdRation2;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AdViewBannerManager extends AdViewManager {

	/**
	 * Created on the first getInstance call; the Context passed to any later call is ignored.
	 */
	private static AdViewBannerManager instance;
	/**
	 * Holds pending cycle rotations keyed by suffixed unit id, so that handle can cancel a
	 * rotation that has not run yet.
	 */
	private static HashMap rotateTasks;

	private AdViewBannerManager(Context ctx) {
		super(ctx);
		rotateTasks = new HashMap();
	}

	public static AdViewBannerManager getInstance(Context context) {
		if (null == instance) {
			instance = new AdViewBannerManager(context);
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
		super.init(config, adUnitIDs, "_banner");
	}

	/**
	 * This methods is used to request banner ad view.
	 * 
	 * @param context
	 * @param adUnitId
	 * @param adViewAdInterface
	 */
	public void requestAd(final Context context, String adUnitId, AdViewBannerListener adViewAdInterface) {
		// initialize the banner ad listener.
		setAdListener(adUnitId, "_banner", adViewAdInterface);
		// The listener is stored before the init task is queued, so it is already registered when
		// that task runs.
		getScheduler().execute(new InitRunnable(context, this, adUnitId, "_banner"));
	}

	/**
	 * This methods is used to request banner ad view.
	 * 
	 * @param context
	 * @param adUnitId
	 */
	public void requestAd(final Context context, String adUnitId) {
		this.requestAd(context, adUnitId, null);
	}

	/**
	 * This methods is used to get adview layout
	 * 
	 * @param context
	 * @param adUnitId
	 * @return the banner layout
	 */
	public AdViewLayout getAdViewLayout(Context context, String adUnitId) {
		// The suffix is added only when missing: "home" becomes "home_banner", and "home_banner"
		// stays as it is. A null id throws here.
		if (!adUnitId.endsWith("_banner")) {
			adUnitId += "_banner";
		}
		return super.getView(context, this, adUnitId);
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
		// The delay is in seconds. This future is not put in rotateTasks, so handle cannot cancel
		// it.
		getScheduler().schedule(new RotatePriRunnable(this, adUnitId), delay, TimeUnit.SECONDS);
	}

	@Override
	protected void rotatePriAd(String adUnitId) {
		AdViewUtil.logInfo("Rotating Pri Ad");
		AdRation2 ration = getRollover(getAdRation(adUnitId).getRollovers());
		getAdRation(adUnitId).setActiveRation(ration);
		handler.post(new HandleRunnable(this, adUnitId));
	}

	@Override
	protected void rotateThreadedDelayed(String adUnitId) {
		// Delay comes from the unit's cycleTime in seconds; the future is stored so handle
		// can cancel a pending rotation before showing a new ad.
		int delay = getAdRation(adUnitId).getExtra().cycleTime;
		AdViewUtil.logInfo("Will call rotateAd() in " + delay + " seconds");

		ScheduledFuture<?> future = getScheduler().schedule(new RotateRunnable(this, adUnitId), delay, TimeUnit.SECONDS);
		// A new future for the same unit replaces the old entry, so only the latest scheduled
		// rotation is tracked.
		rotateTasks.put(adUnitId, future);
	}

	@Override
	protected void handle(String adUnitId) {
		try {
			AdRation2 nextRation;
			if ((nextRation = getAcitveRation(adUnitId)) == null) {
				AdViewUtil.logInfo("nextRation is null!");
				resetRollover(getAdRation(adUnitId));
				rotateThreadedDelayed(adUnitId);
			} else {
				if (AdViewUtil.isScreenLocked(getContext())) {
					AdViewUtil.logInfo("screen is locked");
					rotateThreadedDelayed(adUnitId);
				} else {
					if (!AdUtil.isConnectInternet(getContext())) {
						AdViewUtil.logInfo("network is unavailable");
						// An offline unit retries after a fixed 5 seconds through the pri path
						// instead of waiting a full cycle.
						rotateThreadedPri(adUnitId, 5);
					} else {
						if (null != getAcitveRation(adUnitId)) {
							AdViewUtil.logInfo("Showing ad:\n" + "name" + ": " + nextRation.name);
						}
						// A pending cycle rotation is cancelled before a new ad is shown;
						// cancel(true) may interrupt it if it is already running.
						if (null != rotateTasks.get(adUnitId)) {
							if (!((ScheduledFuture) rotateTasks.get(adUnitId)).isDone()) {
								AdViewUtil.logInfo("rotateTask will be canceled, now");
								((ScheduledFuture) rotateTasks.get(adUnitId)).cancel(true);
							}
						}

						View contentView = getView(this, adUnitId);

						if (contentView == null) {
							AdViewUtil.logInfo("Banner run error, need re-init");
							AdViewBannerListener adViewListener = (AdViewBannerListener) this.getAdInteface(adUnitId, "_banner");
							if (adViewListener != null) {
								// replace strips every "_banner" in the key, so "home_banner" is
								// reported as "home". No retry is scheduled after this failure.
								adViewListener.onAdFailed(adUnitId.replace("_banner", ""));
							}
							return;
						}

						AdViewAdapter adapterByAdViewId = getAdAdapter(adUnitId);

						if (adapterByAdViewId != null) {
							// A stopped adapter whose view is hidden ends the loop here with no
							// retry, unlike the plain hidden case below.
							if (adapterByAdViewId.isBannerStoped() && !contentView.isShown()) {
								AdViewUtil.logInfo("banner stop request, will be removed");
								return;
							}
						}

						if (!contentView.isShown()) {
							AdViewUtil.logInfo("Banner isn't shown");
							rotateThreadedDelayed(adUnitId);
							return;
						}

						AdEventDispatcher dispatcher = new AdEventDispatcher();

						AdViewAdapter adapter = AdViewAdapter.handleAd(this, nextRation);

						if (adapter != null) {
							// attach the dispatcher to the layout and the adapter
							((AdViewLayout) contentView).updateInterface(adapter, dispatcher);
							adapter.setAdapterCallback(dispatcher);
							storeAdapter(adUnitId, adapter);
							// The dispatcher is attached to both the layout and the adapter, and
							// the adapter is stored, before the request goes out.
							dispatcher.sendRequest(this, nextRation);
						}
					}
				}
			}
		} catch (Throwable e) {
			AdViewUtil.logWarn("Caught an exception in adapter:", e);
			// Any throwable, errors included, moves on to the next rollover and posts a new
			// HandleRunnable at once.
			rotatePriAd(adUnitId);
		}
	}

}
