/*
 * Stand-in for the Anzhi ad SDK's splash listener: the callbacks this app implements.
 */
package com.fa.fb.core;

public interface FwSplashAdListener {
	void onSplashPresent();

	void onSplashLoadFailed();

	void onSplashDismiss();
}
