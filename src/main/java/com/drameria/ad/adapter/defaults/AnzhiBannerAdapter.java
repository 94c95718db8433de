package com.drameria.ad.adapter.defaults;

import android.view.View;

import com.fa.fb.core.FwBListener;
import com.fa.fb.core.FwBManager;
import com.drameria.ad.WanghaoJUHEView;
import com.drameria.ad.adapter.BannerAdBaseAdapter;
import com.drameria.ad.model.entity.AppId;

public class AnzhiBannerAdapter extends BannerAdBaseAdapter implements
		FwBListener {
	/** 安智广告 */
	public static final String anzhiKey = "YOUR_ANZHI_KEY";

	public AnzhiBannerAdapter(WanghaoJUHEView view, AppId appid, String adName) {
		super(view, appid, adName);

	}

	@Override
	public View getAdView() {
		// The listener overload reports back to onSuccess and onFailure; returning null leaves
		// the view to the SDK, which loads into juheView.
		FwBManager.init(juheView.getContext(), anzhiKey);
		FwBManager.loadBannerAD(juheView.getContext(), juheView, this);
		return null;
	}

	@Override
	public void onFailure() {
		onAdRequestFailed();
	}

	@Override
	public void onSuccess() {
		onAdRequestSuccessed();
	}
}
