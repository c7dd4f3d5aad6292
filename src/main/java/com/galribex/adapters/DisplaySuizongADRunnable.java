/*
 * Posted to the layout handler after a successful fetch, it logs its name and tells the shared
 * adapter to show the fetched ad.
 */
package com.galribex.adapters;

import com.galribex.util.AdViewUtil;

class DisplaySuizongADRunnable implements Runnable {
	private SuizongInterfaceAdapter suizongADAdapter;

	public DisplaySuizongADRunnable(SuizongInterfaceAdapter suizongADAdapter) {
		this.suizongADAdapter = suizongADAdapter;
	}

	@Override
	public void run() {
		AdViewUtil.logInfo("DisplaySuizongADRunnable");
		this.suizongADAdapter.displaySuizongAD();
	}
}
