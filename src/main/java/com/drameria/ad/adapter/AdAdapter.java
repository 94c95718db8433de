package com.drameria.ad.adapter;

import com.drameria.ad.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告adapter的适配器
 */
public class AdAdapter {
	/**
	 * Shared by every adapter subclass, keyed by platform short name; a later addAd with the same
	 * name replaces the earlier class name.
	 */
	protected static Map<String, String> adMapping = new HashMap<String, String>();

	/**
	 * 添加新的广告adapter
	 * @param adName 广告的简称
	 * @param adAdapterClassPath adapter中适配器的类文件
	 * @return 适配器类存在并已登记时为true
	 */
	public static boolean addAd(String adName, String adAdapterClassPath) {
		boolean isAdded = true;

		// See if we have the adapter class included.
		try {
			// Only checks the class can be loaded; the name is recorded only when loading
			// succeeds.
			Class.forName(adAdapterClassPath);
			adMapping.put(adName, adAdapterClassPath);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			isAdded = false;

			Logger.d("Couldn't find " + adAdapterClassPath
					+ " class. Make sure the project includes the adapter library for " + adAdapterClassPath
					+ " from the extras folder");
		}

		return isAdded;
	}

	/**
	 * 根据平台简称，获取平台适配器的类名
	 * @param adName 广告的简称
	 * @return 适配器的类名，未登记时为null
	 */
	public static String getAd(String adName) {
		String adClass = null;

		// Unregistered names fall through and return null.
		if (adMapping.containsKey(adName)) {
			adClass = adMapping.get(adName);
		}

		return adClass;
	}
}
