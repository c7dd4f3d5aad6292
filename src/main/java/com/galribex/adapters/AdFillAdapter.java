/*
 * Connects the jalnotra AdView to this framework's banner slot keyed "997_banner".
 * AdViewAdapter.handleAd builds the class through its implicit public no-arg constructor and then
 * calls setParamters, initAdapter and handle in that order, so key and ration are set before
 * handle uses them. handle creates the AdView and makes this object its listener. Each listener
 * method then maps the AdView's events to AdViewAdapter notifications, which reach innerCallback
 * only while the soft-referenced manager is alive.
 */
package com.galribex.adapters;

import android.view.ViewGroup;

import com.jalnotra.AdViewBase;
import com.jalnotra.ad.AdView;
import com.jalnotra.listener.AdListener;
import com.galribex.AdapterRegistry;
import com.galribex.InitConfiguration;
import com.galribex.manager.AdViewManager;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdRation2;

/**
 * The Class AdFillAdapter.Represents a Fill Ad view widget.
 */
public class AdFillAdapter extends AdViewAdapter implements AdListener {

	/** The ad content view. */
	private AdView adFillView = null;

	/** The key. */
	private String key;

	/**
	 * Network type.
	 *
	 * @return 997
	 */
	private static int networkType() {
		// The same value forms the registry key in load and is passed to the AdView constructor in
		// handle.
		return 997;
	}

	/**
	 * Check class. If AdFill class exist, register the AdFillAdapter.
	 *
	 * @param registry
	 *            the registry
	 */
	public static void load(AdapterRegistry registry) {
		try {
			// When the class is absent, Class.forName throws and the empty catch leaves the
			// adapter unregistered, so getAdapter falls back to unknownAdNetwork for this key.
			if (Class.forName("com.jalnotra.ad.AdView") != null) {
				registry.register(networkType() + "_banner", AdFillAdapter.class);
			}
		} catch (ClassNotFoundException e) {
		}
	}

	/* (non-Javadoc)
	 * @see com.galribex.adapters.AdViewAdapter#handle()
	 */
	@Override
	public void handle() {
		AdViewUtil.logInfo("Into AdFill");
		// The manager is held through a SoftReference and may already be cleared, in which case no
		// view is built.
		AdViewManager aManager = (AdViewManager) adViewManagerReference.get();
		if (aManager == null)
			return;
		int adSize = 0;
		// Any size not listed keeps 0, the same as BANNER_AUTO_FILL; for example, BANNER_728X90
		// yields AdView(context, adKey, 997, 3).
		switch (aManager.getConfiguration().adSize) {
		case BANNER_480X75:
			adSize = 2;
			break;
		case BANNER_728X90:
			adSize = 3;
			break;
		case BANNER_SMART:
			adSize = 5;
			break;
		case BANNER_AUTO_FILL:
			adSize = 0;
			break;
		default:
			break;
		}
		
		// The context is taken from the manager's view for this ration key, so initAdapter must
		// already have set key.
		adFillView = new AdView(aManager.getView(aManager, key).getContext(), ration.adKey,
				networkType(), adSize);
		// Html5 mode is 0 only when the switcher is NONSUPPORT, and 1 for every other value.
		adFillView
				.setHtml5Mode(AdViewManager.getConfiguration().html5Switcher == InitConfiguration.Html5Switcher.NONSUPPORT ? 0
						: 1);
		adFillView.disableCloseButton(false);
		adFillView.setAdListener(this);
	}

	/* (non-Javadoc)
	 * @see com.galribex.adapters.AdViewAdapter#initAdapter(com.galribex.manager.AdViewManager, com.galribex.util.obj.AdRation2)
	 */
	@Override
	public void initAdapter(AdViewManager adViewManager, AdRation2 ration) {
		super.initAdapter(adViewManager, ration);
		this.key = ration.rationKey;
	}

	/* (non-Javadoc)
	 * @see com.jalnotra.listener.AdListener#onReceivedAd(com.jalnotra.AdViewBase)
	 */
	@Override
	public void onReceivedAd(AdViewBase view) {
		try {
			AdViewUtil.logInfo("AdFill success");
			AdViewManager aManager = (AdViewManager) adViewManagerReference.get();
			// If the manager has been cleared, the ad is not counted, reported or attached.
			if (aManager == null)
				return;
			// A static counter shared by all instances is bumped before the success is reported
			// and the view is placed.
			AdViewUtil.adfill_count_banner++;
			super.onAdRecieved(key, ration);
			aManager.addSubView(aManager.getView(aManager, key), view, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.jalnotra.listener.AdListener#onAdReady(com.jalnotra.AdViewBase)
	 */
	@Override
	public void onAdReady(AdViewBase view) {
		try {
			super.onAdReady(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Required by AdListener; this notification is not forwarded to innerCallback.
	 */
	@Override
	public void onAdNotifyCustomCallback(ViewGroup group, int ruleTime, int delayTime) {
	}

	/* (non-Javadoc)
	 * @see com.jalnotra.listener.AdListener#onConnectFailed(com.jalnotra.AdViewBase, java.lang.String)
	 */
	@Override
	public void onConnectFailed(AdViewBase view, String msg) {
		try {
			AdViewUtil.logInfo("AdFill failure, msg=" + msg);
			// The listener is detached before the failure is reported, so the failed view sends no
			// further events here.
			view.setAdListener(null);
			super.onAdFailed(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.jalnotra.listener.AdListener#onAdClicked(com.jalnotra.AdViewBase)
	 */
	@Override
	public void onAdClicked(AdViewBase view) {
		try {
			super.onAdClick(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.jalnotra.listener.AdListener#onAdClosedByUser(com.jalnotra.AdViewBase)
	 */
	@Override
	public void onAdClosedByUser(AdViewBase view) {
	}

	/* (non-Javadoc)
	 * @see com.jalnotra.listener.AdListener#onDisplayed(com.jalnotra.AdViewBase)
	 */
	@Override
	public void onDisplayed(AdViewBase view) {
		try {
			super.onAdDisplyed(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void clean() {
		// The base clean has an empty body.
		super.clean();
	}

	@Override
	public void onAdClose(AdViewBase view) {
		
	}

}
