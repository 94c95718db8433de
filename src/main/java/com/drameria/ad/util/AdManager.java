package com.drameria.ad.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 广告库的常量与服务器地址。所有地址都由一个服务器地址拼成，
 * 该地址取自系统属性 "wanghao.ad.server"（默认本机），也可用 setServerUrl 修改。
 */
public class AdManager {
	/** R.java 中广告库资源名的前缀 */
	public static final String AD_RESOURCES_PREFIX = "wanghao_ad_";
	/** 广告权重总和，加载广告列表后改为列表中权重之和 */
	public static int AD_WEIGHT_TOTAL = 100;
	/** 插屏广告出现的概率（0-100） */
	public static int FLOAT_AD_SHOW_RANDOM = 30;
	/** 每隔多少次成功、失败或点击上传一次统计 */
	public static int JUHE_EFFECT_COUNT = 10;
	/** 检查 banner 是否停止轮换的间隔（毫秒） */
	public static long MONITOR_SPAN_TIME = 60 * 1000L;
	/** 成功后下一次请求 banner 的间隔（毫秒） */
	public static long NEXT_AD_REQUEST_TIME = 30 * 1000L;

	/**
	 * All of these are rebuilt together by setServerUrl. Assign them only through it, so the
	 * derived URLs stay in step.
	 */
	public static String AD_SERVER_URL;
	public static String AD_APPID_URL;
	public static String AD_LIST_URL;
	public static String AD_COUNT_URL;
	public static String AD_OFFERWALL_COUNT_URL;
	public static String AD_PUBLISH_GET_URL;
	public static String AD_UPDATE_APP_URL;

	static {
		// Runs once when the class loads. The property must therefore be set before AdManager is
		// first used; later changes need setServerUrl.
		setServerUrl(System.getProperty("wanghao.ad.server", "http://localhost:8080/"));
	}

	public static void setServerUrl(String serverUrl) {
		AD_SERVER_URL = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
		AD_APPID_URL = AD_SERVER_URL + "appid";
		AD_LIST_URL = AD_SERVER_URL + "adlist";
		AD_COUNT_URL = AD_SERVER_URL + "count";
		AD_OFFERWALL_COUNT_URL = AD_SERVER_URL + "offerwall";
		AD_PUBLISH_GET_URL = AD_SERVER_URL + "publish";
		// Unlike the others, this one already ends in '?'.
		AD_UPDATE_APP_URL = AD_SERVER_URL + "update?";
	}

	/**
	 * The context is not used. The path is on external storage and ends in '/', so file names are
	 * appended directly.
	 */
	public static String getCacheDirPath(Context context) {
		return makeDir(Environment.getExternalStorageDirectory() + "/wanghao_ad/cache/");
	}

	public static String getAPKDirPath(Context context) {
		return makeDir(Environment.getExternalStorageDirectory() + "/wanghao_ad/apk/");
	}

	private static String makeDir(String path) {
		File dir = new File(path);
		// A failed mkdirs is ignored. The path is returned either way, and writes under it then
		// fail.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}
}
