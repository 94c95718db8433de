/*
 * Stand-in for the Umeng feedback SDK's UMFeedbackService: only the members this app calls.
 * No feedback server is reached; each call is logged.
 */
package com.feedback;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {
	private static final String TAG = "UMFeedbackService";

	/**
	 * This stub only logs, which the about-screen test reads; the Umeng SDK opens its feedback
	 * screen.
	 */
	public static void openUmengFeedbackSDK(Context context) {
		Log.i(TAG, "openUmengFeedbackSDK " + context.getClass().getName());
	}

	public static void enableNewReplyNotification(Context context, NotificationType type) {
		Log.i(TAG, "enableNewReplyNotification " + type);
	}
}
