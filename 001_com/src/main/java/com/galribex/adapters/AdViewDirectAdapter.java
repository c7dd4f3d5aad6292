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
 * Banner adapter for the direct network (type 995, registered as "995_banner"); the banner comes
 * from an AdView of ad type 995.
 */
public class AdViewDirectAdapter extends AdViewAdapter implements AdListener {

	/** The ad content view. */
	private AdView adViewDirectView = null;

	/** The unit key with suffix. */
	private String key;

	public AdViewDirectAdapter() {}

	/** The ration type, also the AdView ad type: 995. */
	protected int networkType() {
		return 995;
	}

	public static void load(AdapterRegistry registry) {
		try {
			if (Class.forName("com.jalnotra.ad.AdView") != null) {
				registry.register("995_banner", AdViewDirectAdapter.class);
			}
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	public void handle() {
		AdViewUtil.logInfo("Into AdView " + networkType());
		AdViewManager aManager = (AdViewManager) adViewManagerReference.get();
		if (aManager == null)
			return;
		adViewDirectView = new AdView(aManager.getContext(), ration.adKey, networkType(), bannerSize());
		adViewDirectView
				.setHtml5Mode(AdViewManager.getConfiguration().html5Switcher == InitConfiguration.Html5Switcher.NONSUPPORT ? 0
						: 1);
		adViewDirectView.disableCloseButton(false);
		adViewDirectView.setAdListener(this);
	}

	/**
	 * The AdView size code of the configured banner size (the other banner adapters use the same
	 * codes).
	 */
	static int bannerSize() {
		switch (AdViewManager.getConfiguration().adSize) {
		case BANNER_480X75:
			return 2;
		case BANNER_728X90:
			return 3;
		case BANNER_SMART:
			return 5;
		default:
			return 0;
		}
	}

	@Override
	public void initAdapter(AdViewManager adViewManager, AdRation2 ration) {
		super.initAdapter(adViewManager, ration);
		this.key = ration.rationKey;
	}

	@Override
	public void onReceivedAd(AdViewBase view) {
		try {
			AdViewUtil.logInfo("AdView " + networkType() + " success");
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
			AdViewUtil.logInfo("AdView " + networkType() + " failure, msg=" + msg);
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
