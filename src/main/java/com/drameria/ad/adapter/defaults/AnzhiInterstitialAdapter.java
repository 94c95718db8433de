/*
 * Shows an interstitial through the FwIManager SDK, but only once the app's stored use count
 * exceeds PublishStatusUtil.USE_TIMES; it reuses the key declared on AnzhiBannerAdapter and keeps
 * the activity and preferences it was given.
 */
package com.drameria.ad.adapter.defaults;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fa.fb.core.FwIListener;
import com.fa.fb.core.FwIManager;
import com.drameria.ad.WanghaoJUHEView;
import com.drameria.ad.adapter.InterstitialAdBaseAdapter;
import com.drameria.ad.model.entity.AppId;
import com.drameria.ad.util.PublishStatusUtil;

public class AnzhiInterstitialAdapter extends InterstitialAdBaseAdapter
		implements FwIListener {
	Activity activity = null;
	private SharedPreferences prefs;

	public AnzhiInterstitialAdapter(WanghaoJUHEView view, AppId appid,
			String adName) {
		super(view, appid, adName);
	}

	@Override
	public void initAndShowInterstitialAd(Activity activity) {
		this.activity = activity;

		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int useTimes = prefs.getInt("_use_times", 0);

		// The test is strict: if USE_TIMES were 5, a stored count of 5 shows nothing and 6 shows
		// the ad, while a missing key reads as 0.
		if (useTimes > PublishStatusUtil.USE_TIMES) {
			FwIManager.init(juheView.getContext(), AnzhiBannerAdapter.anzhiKey);
			FwIManager.preLoadAdList(juheView.getContext());
			FwIManager.show(juheView.getContext());
		}

	}

	@Override
	public void onFailure() {
	}

	@Override
	public void onSuccess() {
	}

}
