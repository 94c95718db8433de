/*
 * Stand-in for the Anzhi ad SDK's interstitial listener: the callbacks this app implements.
 */
package com.fa.fb.core;

public interface FwIListener {
	void onSuccess();

	void onFailure();
}
