/*
 * The banner variant first tells the aggregate view of each result, passing the platform name and
 * request time on success, and then does the shared counting. Its interstitial hook is left empty.
 */
package com.drameria.ad.adapter;

import android.app.Activity;

import com.drameria.ad.WanghaoJUHEView;
import com.drameria.ad.model.entity.AppId;

/**
 * 横幅广告的基类
 *
 */
public abstract class BannerAdBaseAdapter extends AdBaseAdapter {

	public BannerAdBaseAdapter(WanghaoJUHEView juheView, AppId appid, String adName) {
		super(juheView, appid, adName);
	}

	@Override
	protected void onAdRequestSuccessed() {
		juheView.onAdRequestSuccessed(adName, requestTime);
		super.onAdRequestSuccessed();
	}

	@Override
	protected void onAdRequestFailed() {
		juheView.onAdRequestFailed();
		super.onAdRequestFailed();
	}

	@Override
	public void initAndShowInterstitialAd(Activity act) {
		
	}

}
