package com.galribex.adapters;

import com.galribex.AdapterRegistry;

/**
 * Banner adapter for the ad exchange (type 996, registered as "996_banner"); the BID adapter
 * drives it with an AdView of the ration's type.
 */
public class AdViewExchangeAdapter extends AdViewBIDAdapter {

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
		// loadOld adds nothing beyond load. Both register "996_banner" to this class, so calling
		// both registers the same key twice.
		load(registry);
	}
}
