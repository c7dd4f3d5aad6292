package com.galribex.adapters;

import com.galribex.AdViewLayout;
import com.galribex.log.Logger;
import com.galribex.model.AdRation;

class FetchSuizongADRunnable implements Runnable {
	private SuizongInterfaceAdapter suizongADAdapter;
	private AdRation ration;

	public FetchSuizongADRunnable(SuizongInterfaceAdapter suizongADAdapter, AdRation ration) {
		this.suizongADAdapter = suizongADAdapter;
		this.ration = ration;
	}

	@Override
	public void run() {
		Logger.log("FetchSuizongADRunnable");
		AdViewLayout adViewLayout = this.suizongADAdapter.adViewLayoutReference
				.get();
		// The layout is weakly held; once it is collected the fetch is dropped quietly.
		if (adViewLayout == null) {
			return;
		}
		this.suizongADAdapter.requestSuizongAD(adViewLayout, ration.key);
		// Any status but "1" counts as failure and hands rotation back to the layout; a null
		// status would throw here.
		if (!this.suizongADAdapter.suizongAD.status.equals("1")) {
			Logger.log("FetchSuizongAD failure");
			adViewLayout.rotateThreadedPri(1);
			return;
		}

		adViewLayout.handler.post(new DisplaySuizongADRunnable(
				this.suizongADAdapter));
	}
}
