/*
 * Stand-in for the Anzhi ad SDK's banner manager. No ad is ever served: a load with a listener
 * reports onFailure.
 */
package com.fa.fb.core;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

public class FwBManager {
	private static final String TAG = "FwBManager";

	public static void init(Context context, String key) {
		Log.i(TAG, "init " + key);
	}

	public static void loadBannerAD(Context context, ViewGroup container) {
		Log.i(TAG, "loadBannerAD: no ad is served");
	}

	public static void loadBannerAD(Context context, ViewGroup container, FwBListener listener) {
		listener.onFailure();
	}
}
