/*
 * Creates a floating WanghaoAdView from the given activity, tags it with a fresh request time and
 * listens to it, relaying success, failure and clicks to the base adapter.
 */
package com.drameria.ad.adapter.defaults;

import android.app.Activity;
import android.view.View;

import com.drameria.ad.WanghaoAdView;
import com.drameria.ad.WanghaoJUHEView;
import com.drameria.ad.adapter.InterstitialAdBaseAdapter;
import com.drameria.ad.model.entity.AppId;

public class WanghaoInterstitialAdapter extends InterstitialAdBaseAdapter
		implements WanghaoAdView.OnAdListener {
	WanghaoAdView adView = null;

	public WanghaoInterstitialAdapter(WanghaoJUHEView view, AppId appid,
			String adName) {
		super(view, appid, adName);
	}

	@Override
	public void initAndShowInterstitialAd(Activity activity) {
		WanghaoAdView adManager = new WanghaoAdView(activity, null, WanghaoAdView.AD_TYPE_FLOAT);
		adView = adManager.getAdView();

		if (adView != null) {
			// The start time in milliseconds, as a decimal string, goes into the inherited
			// requestTime and onto the view's tag so both mark this request.
			requestTime = String.valueOf(System.currentTimeMillis());
			adView.setTag(requestTime);
			adView.setAdListeneer(this);
		}
	}

	@Override
	public void onAdLoadSuccessed(View adrView) {
		// Detached before reporting, so no further callback from this view reaches the adapter.
		adView.setAdListeneer(null);
		super.onAdRequestSuccessed();

	}

	@Override
	public void onAdLoadFailed(String failedReason) {
		super.onAdRequestFailed();

	}

	@Override
	public void onAdLoadClickedd() {
		super.onAdViewClicked();

	}

}
