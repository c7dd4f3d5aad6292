package com.galribex.adapters;

import com.galribex.AdapterRegistry;

/**
 * Banner adapter for the ad exchange (type 996, registered as "996_banner"); it drives an AdView
 * of ad type 996 the way the direct adapter drives one of type 995.
 */
public class AdViewExchangeAdapter extends AdViewDirectAdapter {

	public AdViewExchangeAdapter() {}

	@Override
	protected int networkType() {
		return 996;
	}

	public static void load(AdapterRegistry registry) {
		try {
			if (Class.forName("com.jalnotra.ad.AdView") != null) {
				registry.register("996_banner", AdViewExchangeAdapter.class);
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
}
