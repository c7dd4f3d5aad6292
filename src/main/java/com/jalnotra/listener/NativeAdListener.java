/*
 * Callbacks for native ads: the received list, a failure message, and download state.
 */
package com.jalnotra.listener;

import java.util.List;

public interface NativeAdListener {

	void onNativeAdReceived(List ads);
	void onNativeAdReceiveFailed(String msg);
	void onDownloadStatusChange(int state);
	
}
