/*
 * A single callback that reports an integer status code.
 */
package com.jalnotra.listener;

public interface StatusListener {
	
	void onStatus(int status);
}
