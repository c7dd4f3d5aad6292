// Stand-in for a network adapter whose ad SDK can't be had: it never fills (status stays "0"),
// so FetchSuizongADRunnable hands rotation back to the layout.
package com.galribex.adapters;

import com.galribex.AdViewLayout;

import java.lang.ref.WeakReference;

public class SuizongInterfaceAdapter {
	public WeakReference<AdViewLayout> adViewLayoutReference;
	public SuizongAD suizongAD = new SuizongAD();

	public void requestSuizongAD(AdViewLayout adViewLayout, String key) {
	}

	public void displaySuizongAD() {
	}

	public static class SuizongAD {
		public String status = "0";
	}
}
