// Stand-in for an adapter whose code (and the ad SDKs behind it) can't be had: load registers nothing, as when the network's library is absent.
package com.galribex.screen.interstitial.adapters;

import com.galribex.AdapterRegistry;

public class EventAdapter {
	public static void load(AdapterRegistry registry) {
	}
}
