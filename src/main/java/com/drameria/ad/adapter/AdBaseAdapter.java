/*
 * Keeps a sub-platform adapter's shared state and persistent tallies of request successes,
 * failures and clicks. Platform subclasses call the three protected hooks from their callbacks.
 * Each hook reads a counter from the default SharedPreferences, keyed by adName plus a suffix, and
 * stores it plus one. When that new total passes the modulo check against
 * AdManager.JUHE_EFFECT_COUNT, the hook hands it to AdDataManager.countData.
 */
package com.drameria.ad.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.drameria.ad.WanghaoJUHEView;
import com.drameria.ad.model.entity.AppId;
import com.drameria.ad.util.AdDataManager;
import com.drameria.ad.util.AdManager;
import com.drameria.ad.util.Logger;

/**
 * 广告平台适配器的基类
 * 子广告平台在回调的方法中调用onAdRequestSuccessed等方法
 */
public abstract class AdBaseAdapter extends AdAdapter {
	/**聚合的视图，我们的平台是依托在这上面的*/
	protected WanghaoJUHEView juheView = null;
	/**子平台名称的标签*/
	protected String adName = null;
	/**广告的请求时间*/
	protected String requestTime = null;
	/**存储有子广告平台各自的appid等配置信息*/
	protected AppId appid = null;
	/**简单数据的存储节点，这个节点存储有广告的请求失败点击数，请求成功等信息*/
	protected SharedPreferences spf = null;

	/**
	 * 构造函数
	 * @param juheView 广告聚合视图
	 * @param appid 子广告平台的信息
	 * @param adName 子广告平台的标签名
	 */
	public AdBaseAdapter(WanghaoJUHEView juheView, AppId appid, String adName) {
		super();
		this.juheView = juheView;
		this.appid = appid;
		this.adName = adName;
		// Set once, at construction, as epoch milliseconds, so every success this instance reports
		// carries the same time.
		this.requestTime = String.valueOf(System.currentTimeMillis());
		// Counters live in the app-wide default preferences, so adapters built with the same
		// adName share them and keep them across instances.
		spf = PreferenceManager.getDefaultSharedPreferences(juheView.getContext());
	}

	// 获取广告的视图
	public abstract View getAdView();

	/**
	 * 初始化并且显示插屏广告
	 * @param act
	 */
	public abstract void initAndShowInterstitialAd(Activity act);

	/** 当子广告返回广告请求是成功的时候调用，在方法里面收集数据请求的成功数,到一定数量时，上传统计数据*/
	protected void onAdRequestSuccessed() {
		// 子广告平台的名称_成功
		Logger.i(adName + "     onAdRequestSuccessed================");
		String successName = adName + "_success";
		// The count is read before the increment. With JUHE_EFFECT_COUNT at 10, the tenth success
		// stores 10, passes the modulo check and uploads 10. The successCount>0 test only matters
		// when the constant is 1, where it skips the very first event.
		int successCount=spf.getInt(successName, 0);
		spf.edit().putInt(successName,successCount+1).commit();
		//每隔AdManager.JUHE_EFFECT_COUNT个成功后，上传上特定数据
		if (successCount>0&&(spf.getInt(successName, 0) % AdManager.JUHE_EFFECT_COUNT 
				== 0)) {
			AdDataManager.countData(juheView.getContext(),successName,successCount+1);
		}
	}

	/** 当子广告返回广告请求是失败的时候调用，在方法里面收集数据请求的失败数,到一定数量时，上传统计数据*/
	protected void onAdRequestFailed() {
		// 记录子广告平台出错
		Logger.i(adName + "     onAdRequestFailed================");
		String failedName = adName + "_failed";
		int failedCount=spf.getInt(failedName, 0);
		spf.edit().putInt(failedName,failedCount+1).commit();
		//每隔AdManager.JUHE_EFFECT_COUNT个失败后，上传上特定数据

		if (failedCount>0&&(spf.getInt(failedName, 0) % AdManager.JUHE_EFFECT_COUNT
				== 0)) {
			AdDataManager.countData(juheView.getContext(),failedName,failedCount+1);
		}
	}

	/** 当子广告返回点击广告是的时候调用，记录该平台用户点击数*/
	protected void onAdViewClicked() {
		// 子广告平台的名称_点击
		Logger.i(adName + "     onAdViewClicked================");
		String clickName = adName + "_click";
		int clickCount=spf.getInt(clickName, 0);
		spf.edit().putInt(clickName,clickCount+1).commit();
		//每隔AdManager.JUHE_EFFECT_COUNT个点击后，上传上特定数据

		if (clickCount>0&&(spf.getInt(clickName, 0) % AdManager.JUHE_EFFECT_COUNT
				== 0)) {
			AdDataManager.countData(juheView.getContext(),clickName,clickCount+1);
		}
	}
}
