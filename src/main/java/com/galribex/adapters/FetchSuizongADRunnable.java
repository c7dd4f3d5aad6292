/*
 * Fetches an ad for the ration key through the adapter and checks the adapter's status. On success
 * it posts display to the layout's handler; on failure it logs and makes the layout rotate.
 */
package com.galribex.adapters;

import com.galribex.AdViewLayout;
import com.galribex.util.AdViewUtil;
import com.galribex.util.obj.AdRation2;

class FetchSuizongADRunnable implements Runnable {
	private SuizongInterfaceAdapter suizongADAdapter;
	private AdRation2 ration;

	public FetchSuizongADRunnable(SuizongInterfaceAdapter suizongADAdapter, AdRation2 ration) {
		this.suizongADAdapter = suizongADAdapter;
		this.ration = ration;
	}

	@Override
	public void run() {
		AdViewUtil.logInfo("FetchSuizongADRunnable");
		AdViewLayout adViewLayout = this.suizongADAdapter.adViewLayoutReference
				.get();
		// When the adapter's layout reference yields null, nothing is fetched, rotated or shown.
		if (adViewLayout == null) {
			return;
		}
		this.suizongADAdapter.requestSuizongAD(adViewLayout, ration.key);
		// Only status "1" counts as success; any other value calls rotateThreadedPri(1) and posts
		// no display runnable.
		if (!this.suizongADAdapter.suizongAD.status.equals("1")) {
			AdViewUtil.logInfo("FetchSuizongAD failure");
			adViewLayout.rotateThreadedPri(1);
			return;
		}

		adViewLayout.handler.post(new DisplaySuizongADRunnable(
				this.suizongADAdapter));
	}
}
