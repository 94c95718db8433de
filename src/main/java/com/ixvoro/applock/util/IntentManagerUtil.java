package com.ixvoro.applock.util;

import android.content.Context;
import android.content.Intent;

import com.drameria.ad.WanghaoAdView;
import com.ixvoro.applock.AppSelectActivity;
import com.ixvoro.applock.ValidateActivity;
import com.ixvoro.applock.service.MonitorService;

public class IntentManagerUtil {

	public static void startMonitorService(Context context) {
		Intent serviceIntent = new Intent(context, MonitorService.class);
		// The component is explicit, so the action does not choose the service.
		serviceIntent.setAction("com.ixvoro.applock.service.MonitorService");
		context.startService(serviceIntent);
	}

	public static void startAppSelectActivity(Context context, int appType) {
		Intent intent = new Intent(context, AppSelectActivity.class);
		// LoginActivity passes ConstantUtil.APP_TYPE_USER here.
		intent.putExtra("app_type", appType);
		context.startActivity(intent);
	}

	/** 从服务中调用，所以在新任务中打开 */
	public static void startValidateActivity(Context context, String appName, String packageName) {
		Intent intent = new Intent(context, ValidateActivity.class);
		intent.putExtra(ConstantUtil.VALIDATE_APP_NAME, appName);
		intent.putExtra(ConstantUtil.VALIDATE_PACKAGE_NAME, packageName);
		// setFlags replaces all flags rather than adding one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void startNewActivity(Context context, String packageName) {
		// Delegates to the ad library, which also backs the offer wall's launch button.
		WanghaoAdView.startNewActivity(context, packageName);
	}
}
