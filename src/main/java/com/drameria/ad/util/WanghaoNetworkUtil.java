package com.drameria.ad.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WanghaoNetworkUtil {

	/** 是否有可用网络 */
	public static boolean isConnected(Context context) {
		// False when there is no connectivity service or no active network.
		ConnectivityManager connection = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connection != null) {
			NetworkInfo info = connection.getActiveNetworkInfo();
			if (info != null) {
				// Uses isAvailable, so a network that can connect but is not yet connected still
				// counts.
				return info.isAvailable();
			}
		}
		return false;
	}

	/** 当前网络是否为 WIFI */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connection = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connection != null) {
			NetworkInfo info = connection.getActiveNetworkInfo();
			if (info != null) {
				// Unlike isConnected, this needs an actual connection, and of type WIFI.
				return info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
			}
		}
		return false;
	}
}
