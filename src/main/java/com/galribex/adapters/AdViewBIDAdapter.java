/*
 * Connects the jalnotra AdView to the banner slot keyed "998_banner". handleAd builds it through
 * the no-arg constructor and then calls setParamters, initAdapter and handle in that order. The
 * two-argument constructor sets only the manager and ration, so initAdapter must still run to set
 * key. handle builds the AdView from the manager's own context and ration.type, and the listener
 * methods pass each event to innerCallback through the base class.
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
 * The Class AdViewBIDAdapter.Represents a bid Ad view widget.
 */
public class AdViewBIDAdapter extends AdViewAdapter implements AdListener {

	/** The ad content view. */
	private AdView adViewBIDView = null;

	/** The key. */
	private String key;

	/**
	 * getNetworkAdapter finds this public no-arg constructor by reflection, so it must stay.
	 */
	public AdViewBIDAdapter() {}

	public AdViewBIDAdapter(AdViewManager adViewManager, AdRation2 ration) {
		super(adViewManager, ration);
	}

	/**
	 * Network type.
	 *
	 * @return 998
	 */
	private static int networkType() {
		// Used only to form the registry key; handle passes ration.type to AdView instead.
		return 998;
	}

	/**
	 * Check class. If the ad view class exist, register the AdViewBIDAdapter.
	 *
	 * @param registry
	 *            the registry
	 */
	public static void load(AdapterRegistry registry) {
		try {
			// A missing class makes Class.forName throw; the exception is swallowed and the
			// adapter stays unregistered.
			if (Class.forName("com.jalnotra.ad.AdView") != null) {
				registry.register(networkType() + "_banner", AdViewBIDAdapter.class);
			}
		} catch (ClassNotFoundException e) {
		}
	}

	/* (non-Javadoc)
	 * @see com.galribex.adapters.AdViewAdapter#handle()
	 */
	@Override
	public void handle() {
		AdViewUtil.logInfo("Into AdBid");
		AdViewManager aManager = (AdViewManager) adViewManagerReference.get();
		if (aManager == null)
			return;
		int adSize = 0;
		// Same mapping as the fill adapter: 480x75 gives 2, 728x90 gives 3, SMART gives 5, and
		// AUTO_FILL or any other size gives 0.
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
		
		// The context comes from the manager itself, not from the view held for this key.
		adViewBIDView = new AdView(aManager.getContext(), ration.adKey,
				ration.type, adSize);
		adViewBIDView
				.setHtml5Mode(AdViewManager.getConfiguration().html5Switcher == InitConfiguration.Html5Switcher.NONSUPPORT ? 0
						: 1);
		adViewBIDView.disableCloseButton(false);
		adViewBIDView.setAdListener(this);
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
			AdViewUtil.logInfo("AdBid success");
			// Success is reported before the local manager check, and the base wrapper makes its
			// own check, so a cleared manager suppresses both the report and the placement.
			super.onAdRecieved(key, ration);
			AdViewManager aManager = (AdViewManager) adViewManagerReference.get();
			if (aManager == null)
				return;
			// The view is prepared and its layout animation started before it is inserted into the
			// manager's container for this key.
			view.prepareView();
			view.startLayoutAnimation();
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
	 * Required by AdListener; nothing is forwarded to innerCallback here.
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
			AdViewUtil.logInfo("AdBid failure, msg=" + msg);
			// The failure is reported while the listener is still attached, and the listener is
			// removed only afterwards.
			super.onAdFailed(key, ration);
			view.setAdListener(null);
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
	public void onAdClose(AdViewBase view) {
		
	}
}
