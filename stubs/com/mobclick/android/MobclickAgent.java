/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent: only the members this app calls.
 * No server is reached; events are logged and online parameters come from the SDK's local store.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	/** The local store where the SDK keeps the online parameters it last received. */
	public static final String ONLINE_SETTINGS = "mobclick_agent_online_setting";

	public static void onError(Context context) {
		Log.i(TAG, "onError " + context.getClass().getName());
	}

	public static void update(Context context) {
		Log.i(TAG, "update " + context.getClass().getName());
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getName());
	}

	public static String getConfigParams(Context context, String key) {
		return context.getSharedPreferences(ONLINE_SETTINGS, Context.MODE_PRIVATE).getString(key, "");
	}
}
