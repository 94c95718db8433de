/*
 * Stand-in for the Anzhi ad SDK's splash manager. No ad is ever served: a splash load reports
 * onSplashLoadFailed on the main thread.
 */
package com.fa.fb.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class FwFSManager {
	private static final String TAG = "FwFSManager";

	public static void init(Context context, String appId) {
		Log.i(TAG, "init " + appId);
	}

	public static void preLoadAdList(Context context) {
		Log.i(TAG, "preLoadAdList: no ad is served");
	}

	public static void loadAdSplashStyle(Context context, int style, final FwSplashAdListener listener,
			long duration, boolean skippable) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onSplashLoadFailed();
			}
		});
	}
}
