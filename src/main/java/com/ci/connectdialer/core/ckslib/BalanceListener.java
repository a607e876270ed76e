/*
 * The engine's two outcomes for a balance URL request: the URL, or a timeout.
 */
package com.ci.connectdialer.core.ckslib;

/**
 * Balance callbacks from the native library.
 */
public interface BalanceListener {
	void onBalanceURLRequestTimeout();

	void onBalanceUrlResponse(String res);
}
