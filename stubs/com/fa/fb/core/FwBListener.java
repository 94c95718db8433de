/*
 * Stand-in for the Anzhi ad SDK's banner listener: the callbacks this app implements.
 */
package com.fa.fb.core;

public interface FwBListener {
	void onSuccess();

	void onFailure();
}
