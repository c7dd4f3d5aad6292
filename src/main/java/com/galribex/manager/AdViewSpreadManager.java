/*
 * Runs spread ad units through one shared instance. request stores the target ViewGroup and the
 * listener, then queues an InitRunnable. handle later builds an adapter for the active ration,
 * attaches an AdEventDispatcher, stores the adapter and sends the request. viewGroup, color and
 * logo are public fields on the single instance, so they hold whatever the latest request or
 * setter wrote. Failures without an exception end in onAdFailed and nothing is rescheduled, since
 * rotateThreadedDelayed is empty.
 */
package com.galribex.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.jalnotra.util.AdUtil;
import com.galribex.InitConfiguration;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.interfaces.AdViewSpreadListener;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdRation2;

import java.util.concurrent.TimeUnit;

public class AdViewSpreadManager extends AdViewManager {

	private static AdViewSpreadManager instance;
	/**
	 * There is one field for the whole manager, so a second request replaces the group given by
	 * the first.
	 */
	public ViewGroup viewGroup;
	/**
	 * Assigned only by setSpreadBackgroudColor in this class; it stays 0 until that is called.
	 */
	public int color;
	public Drawable logo;

	private AdViewSpreadManager(Context ctx) {
		super(ctx);
	}

	public static AdViewSpreadManager getInstance(Context context) {
		if (null == instance) {
			instance = new AdViewSpreadManager(context);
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
		super.init(config, adUnitIDs, "_spread");
	}

	public void request(final Context context, String adUnitId, ViewGroup viewGroup,
			AdViewSpreadListener adViewAdInterface) {
		// The group and the listener are both stored before the init task is queued, so they are
		// present when that task runs.
		this.viewGroup = viewGroup;
		// initialize the spread ad listener.
		setAdListener(adUnitId, "_spread", adViewAdInterface);
		getScheduler().execute(new InitRunnable(context, this, adUnitId, "_spread"));
	}

	public void request(final Context context, String adUnitId, ViewGroup viewGroup) {
		this.request(context, adUnitId, viewGroup, null);
	}

	public void setSpreadBackgroudColor(int color) {
		this.color = color;
	}

	public void setSpreadLogo(Drawable d) {
		this.logo = d;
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
	 * Empty, so spread units are not rescheduled on a timer.
	 */
	@Override
	protected void rotateThreadedDelayed(String adUnitId) {
	}

	@Override
	protected void handle(String adUnitId) {
		try {
			AdRation2 ration = getAcitveRation(adUnitId);
			AdViewSpreadListener listener = (AdViewSpreadListener) getAdInteface(adUnitId, "_spread");
			// A missing ration, or below a missing network, reports failure with "_spread"
			// stripped and stops.
			if (ration == null) {
				AdViewUtil.logDebug("nextRation is null!");
				if (listener != null) {
					listener.onAdFailed(adUnitId.replace("_spread", ""));
				}
			} else {
				if (!AdUtil.isConnectInternet(getContext())) {
					AdViewUtil.logInfo("network is unavailable");
					if (listener != null) {
						listener.onAdFailed(adUnitId.replace("_spread", ""));
					}
				} else {
					AdViewUtil.logDebug(String.format("Showing ad:\nname: %s", ration.name));
					AdViewAdapter adapter = AdViewAdapter.handleAd(this, ration);
					// With no adapter, nothing is stored or sent and the listener is not told.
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
			// An exception moves on to the next rollover and posts a new HandleRunnable.
			rotatePriAd(adUnitId);
		}
	}
}
