/*
 * Holds ad-network IDs and per-hour display ratios for banners and interstitials, loaded from a
 * cached appid.json and refreshed from the server. The constructor parses the cache if present;
 * updateLatestData does the same on a background thread, fetching fresh data when the cache is
 * missing or older than an hour. Both route the text through parseData, which fills each public
 * field and substitutes built-in values for any missing node. Whenever loading throws, the
 * caller's catch installs the built-in banner and interstitial JSON, fresh Baidu and Dianjoy
 * objects and the "wanghao" offer wall.
 */
package com.drameria.ad.model.entity;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.drameria.ad.util.AdDataManager;
import com.drameria.ad.util.AdManager;
import com.drameria.ad.util.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类的功能描述:加载远程appid,控制不同广告出现的概率
 */
public class AppId {
	private static final String defaultBannerJSONstring = "[{\"t\":\"9,18\",\"r\":\"50,50\",\"p\":\"b_wanghao,b_baidu\"},"
			+ "{\"t\":\"18,9\",\"r\":\"50,100\",\"p\":\"b_wanghao,b_baidu\"}]";
	private static final String defaultInterstitialJSONstring = "[{\"t\":\"9,17\",\"r\":\"0,50\",\"p\":\"f_wanghao,f_baidu\"},"
			+ "{\"t\":\"17,9\",\"r\":\"0,50\",\"p\":\"f_wanghao,f_baidu\"}]";
	private Context context;
	public volatile Baidu baidu = null;
	public volatile Dianjoy dianjoy = null;
	/**
	 * Each key is an hour range and each list holds that range's Rations in config order; HTime
	 * defines no equals, so two entries with the same hours stay separate keys.
	 */
	public volatile Map<HTime, List<Ration>> bannerConfig = null;
	public volatile Map<HTime, List<Ration>> interstitialConfig = null;
	/** 积分墙 */
	public volatile String offerWall = "dianjoy";
	/** 广告展示策略 */
	public volatile int publishStrategy = 2;
	/** 积分墙积分 */
	public volatile int offerWallJifen = 30;
	private static final String SPLITSEPARATOR = ",";

	public AppId(Context context) {
		this.context = context;
		try {

			// 获取缓存文件
			File file = new File(AdManager.getCacheDirPath(context)
					+ "appid.json");
			// Without a cache file nothing is parsed, so baidu, dianjoy and both configs stay null
			// until updateLatestData loads them.
			if (file != null && file.exists()) {
				String jsonContent = FileUtils.readFileToString(file, "utf-8");
				//根据返回的数据进行解析
				parseData(jsonContent);
			}

		} catch (Exception e) {
			e.printStackTrace();
			bannerConfig = parseBanner(defaultBannerJSONstring);
			interstitialConfig = parseInterstitial(defaultInterstitialJSONstring);
			baidu = new Baidu();
			dianjoy = new Dianjoy();
			offerWall = "wanghao";
		}
	}

	/**
	 * 获取最新的数据
	 */
	public void updateLatestData() {
		// Network and file work run off the caller's thread; results reach the public fields,
		// which are volatile so readers see each one once it is written.
		new Thread() {
			@Override
			public void run() {
				try {
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("packageName", context
							.getPackageName()));
					// 获取缓存文件
					File file = new File(AdManager.getCacheDirPath(context)
							+ "appid.json");
					String jsonContent = "";
					if (file != null && file.exists()) {
						try {
							// 缓存未超过1小时则不更新；否则重新请求远程服务器
							if ((System.currentTimeMillis() - file
							.lastModified()) > DateUtils.HOUR_IN_MILLIS) {
								jsonContent = AdDataManager.requestAndCacheAppidData(
										context).toString();
							} else {
								// Returning here skips parseData, so the fields keep what the
								// constructor or an earlier refresh loaded.
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Rethrown so the outer catch installs the built-in defaults.
							throw e;
						}
					} else {
						// 没有缓存文件，直接请求服务器的数据
						JSONObject json = AdDataManager.requestAndCacheAppidData(
									context);
						jsonContent = json.toString();
					}
					// A status of 0 or below makes parseData throw, which sends control to the
					// catch below.
					parseData(jsonContent);
				} catch (Exception e) {
					e.printStackTrace();
					bannerConfig = parseBanner(defaultBannerJSONstring);
					interstitialConfig = parseInterstitial(defaultInterstitialJSONstring);
					baidu = new Baidu();
					dianjoy = new Dianjoy();
					offerWall = "wanghao";
				}
			}
		}.start();
	}

	/**
	 * 解析服务器返回的数据
	 * @param jsonContent
	 * @throws Exception
	 */
	void parseData(String jsonContent) throws Exception {
		// Null or empty text leaves every field unchanged and throws nothing.
		if(!TextUtils.isEmpty(jsonContent)){
		// Fields are assigned one after another, so a reader on another thread can briefly see new
		// banner data beside older interstitial data.
		JSONObject tempJSON = new JSONObject(jsonContent);
		// 对返回的数据进行 status判断 是否格式正确
		if (tempJSON.has("status") && tempJSON.getInt("status") > 0) {

			// 解析其他几个参数
			if (tempJSON.has("appids")) {
				try {
					JSONObject appids = tempJSON.getJSONObject("appids");
					// Baidu and Dianjoy fall back together: if "dianjoy" is missing after "baidu"
					// parsed, the catch replaces both with instances holding their initial values.
					JSONObject baidu_jsb = appids.getJSONObject("baidu");
					baidu = new Baidu();
					baidu.setApp_id(baidu_jsb.getString("app_id"));
					baidu.setApp_sec(baidu_jsb.getString("app_sec"));
					dianjoy = new Dianjoy();
					JSONObject dianjoy_jsb = appids.getJSONObject("dianjoy");
					dianjoy.setAppid(dianjoy_jsb.getString("appid"));
				} catch (Exception e) {
					e.printStackTrace();
					baidu = new Baidu();
					dianjoy = new Dianjoy();
				}
			} else {
				baidu = new Baidu();
				dianjoy = new Dianjoy();
				System.out.println("不存在appids节点，请检查数据...");
			}

			// 解析banner数据
			if (tempJSON.has("banner")) {
				// getString accepts the node whether it is a nested array or a string holding one,
				// since org.json turns the value into text for parseBanner.
				bannerConfig = parseBanner(tempJSON.getString("banner"));
			} else {
				bannerConfig = parseBanner(defaultBannerJSONstring);
				System.out.println("不存在banner节点，请检查数据...");
			}

			// 解析interstitial数据
			if (tempJSON.has("interstitial")) {
				interstitialConfig = parseInterstitial(tempJSON
						.getString("interstitial"));
			} else {
				interstitialConfig = parseInterstitial(defaultInterstitialJSONstring);
				System.out.println("不存在interstitial节点，请检查数据...");
			}

			// 积分墙选择
			if (tempJSON.has("offerwall")) {
				offerWall = tempJSON.getString("offerwall");
			} else {
				offerWall = "wanghao";
				System.out.println("不存在offerwall节点，请检查数据...");
			}
			// 广告策略
			if (tempJSON.has("publishStrategy")) {
				publishStrategy = tempJSON.getInt("publishStrategy");
			} else {
				publishStrategy = 2;
				System.out.println("不存在publishStrategy节点，请检查数据...");
			}
			// 积分墙积分
			if (tempJSON.has("offerWallJifen")) {
				offerWallJifen = tempJSON.getInt("offerWallJifen");
			} else {
				offerWallJifen = 30;
				System.out.println("不存在offerWallJifen节点，请检查数据...");
			}
		} else {
			System.out.println("解析status不正确，请检查返回数据。");
			throw new Exception("解析status不正确，请检查返回数据。。。。。");
		}
		
		}
	}

	/**
	 * 解析banner数据
	 * 
	 * @param jsonString
	 */
	Map<HTime, List<Ration>> parseBanner(String jsonString) {
		// Each array element pairs "p" platforms with "r" rates by position under the "t" hour
		// range: the default first entry {t:"9,18", r:"50,50", p:"b_wanghao,b_baidu"} yields
		// HTime(9,18) with Rations (b_wanghao,"50",0) and (b_baidu,"50",0).
		Map<HTime, List<Ration>> config = null;
		try {

			System.out.println("jsonString==>" + jsonString);
			// The map is created before parsing, so text that is not a JSON array yields an empty
			// map rather than null.
			config = new HashMap<HTime, List<Ration>>();
			JSONArray arrayJson = new JSONArray(jsonString);
			for (int i = 0; i < arrayJson.length(); i++) {
				try {
					JSONObject tempJson = arrayJson.getJSONObject(i);
					String rateText = tempJson.getString("r");
					String timeRange = tempJson.getString("t");
					String platform = tempJson.getString("p");

					// Ration receives the pieces untrimmed, whereas HTime trims its own inputs.
					String[] rateArray = rateText.split(SPLITSEPARATOR);
					String[] timeRangeArray = timeRange.split(SPLITSEPARATOR);
					String[] platformArray = platform.split(SPLITSEPARATOR);

					HTime time = new HTime(timeRangeArray[0],
							timeRangeArray[1]);
					List<Ration> rations = new ArrayList<Ration>();
					// The loop counts rates; if "p" lists fewer platforms, the out-of-range index
					// is caught below and that whole entry is skipped, while extra platforms are
					// ignored.
					for (int j = 0; j < rateArray.length; j++) {
						rations.add(new Ration(platformArray[j], rateArray[j], 0));
					}
					config.put(time, rations);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return config;
	}

	/**
	 * 解析插屏数据
	 * 
	 * @param jsonString
	 */
	Map<HTime, List<Ration>> parseInterstitial(String jsonString) {
		// Same format and failure handling as parseBanner; the default yields HTime(9,17) and
		// HTime(17,9), each with Rations for f_wanghao at "0" and f_baidu at "50".
		Map<HTime, List<Ration>> config = null;

		try {

			System.out.println("jsonString==>" + jsonString);
			config = new HashMap<HTime, List<Ration>>();
			JSONArray arrayJson = new JSONArray(jsonString);
			for (int i = 0; i < arrayJson.length(); i++) {
				try {
					JSONObject tempJson = arrayJson.getJSONObject(i);
					String rateText = tempJson.getString("r");
					String timeRange = tempJson.getString("t");
					String platform = tempJson.getString("p");

					String[] rateArray = rateText.split(SPLITSEPARATOR);
					String[] timeRangeArray = timeRange.split(SPLITSEPARATOR);
					String[] platformArray = platform.split(SPLITSEPARATOR);

					HTime time = new HTime(timeRangeArray[0],
							timeRangeArray[1]);
					List<Ration> rations = new ArrayList<Ration>();
					for (int j = 0; j < rateArray.length; j++) {
						rations.add(new Ration(platformArray[j], rateArray[j], 0));
					}
					config.put(time, rations);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return config;
	}

	/**
	 * Inner class, so instances need an enclosing AppId; its initial values stand whenever the
	 * server data lacks appids.
	 */
	public class Baidu {
		private String app_id = "YOUR_BAIDU_APP_ID";
		private String app_sec = "YOUR_BAIDU_APP_SECRET";

		public String getApp_id() {
			return app_id;
		}

		public void setApp_id(String app_id) {
			this.app_id = app_id;
		}

		public String getApp_sec() {
			return app_sec;
		}

		public void setApp_sec(String app_sec) {
			this.app_sec = app_sec;
		}

	}

	/**
	 * Like Baidu, its initial appid is kept unless parseData reads one from appids.dianjoy.
	 */
	public class Dianjoy {
		private String appid = "YOUR_DIANJOY_APP_ID";

		public String getAppid() {
			return appid;
		}

		public void setAppid(String appid) {
			this.appid = appid;
		}

	}

}
