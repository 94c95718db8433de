/*
 * Builds a banner WanghaoAdView tagged with the inherited requestTime, listens to it, and forwards
 * its load result and clicks to the base adapter's hooks.
 */
package com.drameria.ad.adapter.defaults;

import android.view.View;

import com.drameria.ad.WanghaoAdView;
import com.drameria.ad.WanghaoJUHEView;
import com.drameria.ad.adapter.BannerAdBaseAdapter;
import com.drameria.ad.model.entity.AppId;

public class WanghaoBannerAdapter extends BannerAdBaseAdapter implements
		WanghaoAdView.OnAdListener {
	WanghaoAdView adManager = null;
	WanghaoAdView adView = null;

	public WanghaoBannerAdapter(WanghaoJUHEView view, AppId appid, String adName) {
		super(view, appid, adName);
	}

	@Override
	public View getAdView() {
		// An exception is printed and swallowed; the method still returns adView, which stays null
		// on a first call that failed before assignment.
		try {
			adManager = new WanghaoAdView(juheView.getContext(), null, WanghaoAdView.AD_TYPE_BANNER);
			adView = adManager.getAdView();

			if (adView != null) {
				adView.setTag(requestTime);
				adView.setAdListeneer(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adView;
	}

	@Override
	public void onAdLoadSuccessed(View adrView) {
		super.onAdRequestSuccessed();
		// The listener is dropped after the first result, so this view reports success or failure
		// to the adapter once.
		adView.setAdListeneer(null);
	}

	@Override
	public void onAdLoadFailed(String failedReason) {
		super.onAdRequestFailed();
		adView.setAdListeneer(null);
	}

	@Override
	public void onAdLoadClickedd() {
		super.onAdViewClicked();
	}
}
