package com.ixvoro.applock.util;

import android.util.Log;

/**
 * Same "WH" tag as the ad library's Logger, so one log filter shows both.
 */
public class Logger {
	private static final String TAG = "WH";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
