// Stand-in for a network adapter whose ad SDK can't be had: load registers nothing, as when the network's library is absent.
package com.galribex.adapters;

import com.galribex.AdapterRegistry;

public class TinmooAdapter {
	public static void load(AdapterRegistry registry) {
	}
}
