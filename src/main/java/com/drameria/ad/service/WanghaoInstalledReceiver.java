/*
 * Reacts to package-added broadcasts: when WanghaoAdAppListActivity.isJifenWall is set and
 * "online_value" is on (default true here), it launches the new app; it then either shows a toast
 * saying points were already given, if the preference from AdDataManager.getAccessedPackageName is
 * true, or calls AdDataManager.countOfferWallData. Package-removed broadcasts only extract the
 * name.
 */
package com.drameria.ad.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.drameria.ad.WanghaoAdAppListActivity;
import com.drameria.ad.WanghaoAdView;
import com.drameria.ad.util.AdDataManager;

public class WanghaoInstalledReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			SharedPreferences spf=PreferenceManager.getDefaultSharedPreferences(context);
			// The data string has the form "package:<name>", and substring(8) drops the
			// eight-character "package:" prefix.
			String packageName = intent.getDataString().substring(8);
			try {
				if (WanghaoAdAppListActivity.isJifenWall && spf.getBoolean("online_value", true)) {//线上模式只限制积分墙
					if (spf.getBoolean(AdDataManager.getAccessedPackageName(packageName),false)) {
						WanghaoAdView.startNewActivity(context, packageName);
						Toast.makeText(context, "对不起，已经奖励过积分了！",  Toast.LENGTH_LONG)
								.show();
						return;
					}
					WanghaoAdView.startNewActivity(context, packageName);
					AdDataManager.countOfferWallData(context, packageName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			String packageName = intent.getDataString().substring(8);
		}
	}
}
