package com.drameria.ad.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drameria.ad.WanghaoAdView;
import com.drameria.ad.model.entity.AdAppEntity;
import com.drameria.ad.service.WanghaoAdDownloadService;
import com.drameria.ad.util.file.FileUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 广告服务器的客户端：请求并缓存广告配置和广告列表，上传统计数据。
 */
public class AdDataManager {

	/** 请求 url，把返回内容写入 cachePath 并返回 */
	public static String requestAndCacheData(Context context, String url, String cachePath)
			throws Exception {
		// Any status other than 200 throws before the cache file is opened, so a failed request
		// leaves the previous cache as it was.
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new Exception("请求状态：" + response.getStatusLine().getStatusCode());
		}
		// The whole body is read into memory as UTF-8. If reading fails, nothing is written. If it
		// succeeds, the same text replaces the old cache file.
		String content = EntityUtils.toString(response.getEntity(), WanghaoAdView.ENCODING_UTF8);
		FileOutputStream out = new FileOutputStream(cachePath);
		try {
			out.write(content.getBytes(WanghaoAdView.ENCODING_UTF8));
		} finally {
			out.close();
		}
		return content;
	}

	/** 本应用的广告配置，缓存为 appid.json */
	public static JSONObject requestAndCacheAppidData(Context context) throws Exception {
		// The file is written before the JSON is parsed, so a body that is not a JSON object still
		// replaces appid.json before this throws.
		return new JSONObject(requestAndCacheData(context,
				AdManager.AD_APPID_URL + "?" + makeEncodeUrlFromList(packageParams(context), "utf-8"),
				AdManager.getCacheDirPath(context) + "appid.json"));
	}

	/** 广告列表，缓存为 adlist.json */
	public static String requestAndCacheAdData(Context context) throws Exception {
		// The raw text is returned; parse turns it into entries.
		return requestAndCacheData(context,
				AdManager.AD_LIST_URL + "?" + makeEncodeUrlFromList(packageParams(context), "utf-8"),
				AdManager.getCacheDirPath(context) + "adlist.json");
	}

	/**
	 * Pairs are joined as name=value with '&' and the values percent-encoded, e.g.
	 * [packageName=com.ixvoro.applock] gives "packageName=com.ixvoro.applock".
	 */
	public static String makeEncodeUrlFromList(List<BasicNameValuePair> params, String charset) {
		return URLEncodedUtils.format(params, charset);
	}

	/**
	 * 解析广告列表 {"status":1,"list":[{...}]}；checkInstalled 为 true 时，已安装的应用状态为已安装
	 */
	public static List<AdAppEntity> parse(Context context, String json, boolean checkInstalled) {
		// Any error stops the loop and returns only the entries read so far. A missing "list" or
		// bad JSON gives an empty list.
		List<AdAppEntity> list = new ArrayList<AdAppEntity>();
		try {
			JSONArray array = new JSONObject(json).getJSONArray("list");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				// Missing keys give "" or 0, except download_count ("10万") and fileSize ("0").
				AdAppEntity app = new AdAppEntity(o.optString("name"), o.optString("jianjie"),
						o.optString("iconUrl"), o.optString("apkUrl"), o.optString("detail_url"),
						o.optString("float_url"), o.optString("banner_url"),
						o.optString("fullscreen_url"), o.optString("packageName"),
						o.optInt("bannerAction"), o.optInt("offerWallAction"),
						o.optString("download_count", "10万"), o.optString("fileSize", "0"),
						o.optInt("weight"), o.optInt("jifen"));
				// The file name comes from the package name, so two ads with the same package
				// share one APK file.
				app.setFilePath(AdManager.getAPKDirPath(context) + app.getPackageName() + ".apk");
				if (checkInstalled && WanghaoAdView.isAppInstalled(context, app.getPackageName())) {
					app.setDownloadStatus(WanghaoAdDownloadService.DOWNLOADSTATUS_INSTALLED);
				}
				list.add(app);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/** 在后台把统计数据发给服务器 */
	public static void countData(final Context context, String name, int count) {
		// Sent on its own thread; the caller never learns whether it arrived.
		List<BasicNameValuePair> params = packageParams(context);
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("count", String.valueOf(count)));
		post(AdManager.AD_COUNT_URL, params);
	}

	/** 积分墙中的应用已安装：每个包只奖励一次该广告的积分，并通知服务器 */
	public static void countOfferWallData(Context context, String packageName) {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
		String key = getAccessedPackageName(packageName);
		// The flag is per package and is checked before any work, so each package is credited at
		// most once.
		if (spf.getBoolean(key, false)) {
			return;
		}
		// Stays 0 when the cached list is missing, unreadable or lacks the package. The flag is
		// still set then, so that package never earns points later.
		int jifen = 0;
		try {
			File file = new File(AdManager.getCacheDirPath(context) + "adlist.json");
			// Uses the list cached by requestAndCacheAdData rather than asking the server again.
			for (AdAppEntity app : parse(context, FileUtils.readFileToString(file, "utf-8"), false)) {
				if (packageName.equals(app.getPackageName())) {
					jifen = app.getJifen();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The flag is saved before the points are added and the server is told, so a failed upload
		// cannot lead to a second credit.
		spf.edit().putBoolean(key, true).commit();
		WanghaoAdView.addMoney(context, jifen);
		List<BasicNameValuePair> params = packageParams(context);
		params.add(new BasicNameValuePair("appPackageName", packageName));
		params.add(new BasicNameValuePair("jifen", String.valueOf(jifen)));
		post(AdManager.AD_OFFERWALL_COUNT_URL, params);
	}

	/**
	 * Key of the once-only flag, e.g. com.ex.a gives accessed_com.ex.a.
	 */
	public static String getAccessedPackageName(String packageName) {
		return "accessed_" + packageName;
	}

	private static List<BasicNameValuePair> packageParams(Context context) {
		// A new list on each call, so callers may append their own pairs.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("packageName", context.getPackageName()));
		return params;
	}

	private static void post(final String url, final List<BasicNameValuePair> params) {
		// One new thread per call; errors are only printed.
		new Thread() {
			public void run() {
				try {
					PublishStatusUtil.doPost(url, params, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
