package com.drameria.ad.util;

import android.util.Log;

/**
 * Every message goes out under the tag "WH", the same tag as the app's own Logger.
 */
public class Logger {
	private static final String TAG = "WH";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
