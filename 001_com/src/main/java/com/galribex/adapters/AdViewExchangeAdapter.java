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
 * Banner adapter for the ad exchange (type 996, registered as "996_banner"); the banner comes
 * from an AdView of ad type 996.
 */
public class AdViewExchangeAdapter extends AdViewAdapter implements AdListener {

	/** The ad content view. */
	private AdView adViewExchangeView = null;

	/** The unit key with suffix. */
	private String key;

	public AdViewExchangeAdapter() {}

	private static int networkType() {
		return 996;
	}

	public static void load(AdapterRegistry registry) {
		try {
			if (Class.forName("com.jalnotra.ad.AdView") != null) {
				registry.register(networkType() + "_banner", AdViewExchangeAdapter.class);
			}
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * Registration for configs of the older exchange protocol. Those rations carry the same type
	 * (996) and are served by the same AdView, so this binds the same name to this adapter.
	 */
	public static void loadOld(AdapterRegistry registry) {
		load(registry);
	}

	@Override
	public void handle() {
		AdViewUtil.logInfo("Into AdExchange");
		AdViewManager aManager = (AdViewManager) adViewManagerReference.get();
		if (aManager == null)
			return;
		adViewExchangeView = new AdView(aManager.getContext(), ration.adKey, networkType(), AdViewDirectAdapter.bannerSize());
		adViewExchangeView
				.setHtml5Mode(AdViewManager.getConfiguration().html5Switcher == InitConfiguration.Html5Switcher.NONSUPPORT ? 0
						: 1);
		adViewExchangeView.disableCloseButton(false);
		adViewExchangeView.setAdListener(this);
	}

	@Override
	public void initAdapter(AdViewManager adViewManager, AdRation2 ration) {
		super.initAdapter(adViewManager, ration);
		this.key = ration.rationKey;
	}

	@Override
	public void onReceivedAd(AdViewBase view) {
		try {
			AdViewUtil.logInfo("AdExchange success");
			super.onAdRecieved(key, ration);
			AdViewManager aManager = (AdViewManager) adViewManagerReference.get();
			if (aManager == null)
				return;
			view.prepareView();
			view.startLayoutAnimation();
			aManager.addSubView(aManager.getView(aManager, key), view, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdReady(AdViewBase view) {
		try {
			super.onAdReady(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdNotifyCustomCallback(ViewGroup group, int ruleTime, int delayTime) {
	}

	@Override
	public void onConnectFailed(AdViewBase view, String msg) {
		try {
			AdViewUtil.logInfo("AdExchange failure, msg=" + msg);
			super.onAdFailed(key, ration);
			view.setAdListener(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdClicked(AdViewBase view) {
		try {
			super.onAdClick(key, ration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdClosedByUser(AdViewBase view) {
	}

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
