/*
 * The interstitial variant supplies no view and keeps the base counting.
 */
package com.drameria.ad.adapter;

import android.view.View;

import com.drameria.ad.WanghaoJUHEView;
import com.drameria.ad.model.entity.AppId;

/**
 * 插屏广告的基类，插屏广告的处理方式和横幅广告有些不太一样，放在这个类里
 *
 */
public abstract class InterstitialAdBaseAdapter extends AdBaseAdapter {

	public InterstitialAdBaseAdapter(WanghaoJUHEView juheView, AppId appid, String adName) {
		super(juheView, appid, adName);
	}

	@Override
	public View getAdView() {
		return null;
	}

	//当插屏广告请求成功
	@Override
	protected void onAdRequestSuccessed() {
		// Unlike the banner variant, juheView is not told of the result here. Only the persistent
		// counter changes.
		super.onAdRequestSuccessed();
	}

	//当插屏广告请求失败
	@Override
	protected void onAdRequestFailed() {
		super.onAdRequestFailed();
	}
}
