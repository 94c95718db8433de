/*
 * Stand-in for the Anzhi ad SDK's interstitial manager. No ad is ever served: show does nothing.
 */
package com.fa.fb.core;

import android.content.Context;
import android.util.Log;

public class FwIManager {
	private static final String TAG = "FwIManager";

	public static void init(Context context, String key) {
		Log.i(TAG, "init " + key);
	}

	public static void preLoadAdList(Context context) {
		Log.i(TAG, "preLoadAdList: no ad is served");
	}

	public static void show(Context context) {
		Log.i(TAG, "show: no ad is served");
	}
}
