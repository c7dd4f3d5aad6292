package com.galribex.adapters;

import com.galribex.AdapterRegistry;

/**
 * Banner adapter for the direct network (type 995, registered as "995_banner"); the BID adapter
 * drives it with an AdView of the ration's type.
 */
public class AdViewDirectAdapter extends AdViewBIDAdapter {

	public static void load(AdapterRegistry registry) {
		try {
			if (Class.forName("com.jalnotra.ad.AdView") != null) {
				// The key is written out here because networkType is private to the parent, where
				// it would give 998.
				registry.register("995_banner", AdViewDirectAdapter.class);
			}
		} catch (ClassNotFoundException e) {
		}
	}
}
