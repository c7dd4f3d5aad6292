package com.galribex.interfaces;

import java.util.List;

/**
 * The interface Ad request listener.
 */
public interface AdViewRequestListener {
	/**
	 * On ads loaded.
	 *
	 * @param ads the loaded ads
	 */
	void onAdsLoaded(List ads);

	/**
	 * On ads refreshed.
	 *
	 * @param ads the refreshed ads
	 */
	void onAdsRefreshed(List ads);

	/**
	 * On ad status changed.
	 *
	 * @param status the status
	 */
	void onAdStatusChanged(String status);
}
