/*
 * Starts ads from an activity, with every showAd overload ending in show with the cache flag
 * false. If the activity's ad_layout_cc view exists, it starts both a banner and an interstitial;
 * otherwise a detached view is built just for the interstitial.
 */
package com.ixvoro.applock.util;

import android.app.Activity;
import android.view.View;

import com.drameria.ad.WanghaoJUHEView;
import com.ixvoro.applock.R;

public class AdManagerUtil {
    /**
     * The view and key arguments are ignored; this only delegates to the one-argument form.
     */
    public static void showAd(Activity activity, View view, String guoheKey) {
        showAd(activity);
    }

    public static void showAd(Activity activity) {
        show(activity, false);
    }

    public static void showAd(Activity activity, String guoheKey) {
        show(activity, false);
    }

    public static void show(Activity activity, boolean isRemoveCache) {
        WanghaoJUHEView view = (WanghaoJUHEView) activity.findViewById(R.id.ad_layout_cc);
        if (view != null) {
            view.startBannerLoadAd();
            view.startInterstitialAd(activity, isRemoveCache);
        } else {
            // Without the layout view no banner is started, and the new view is used only to
            // launch the interstitial.
            view = new WanghaoJUHEView(activity);
            view.startInterstitialAd(activity, isRemoveCache);
        }
    }

    public static void removeAdCache() {
        WanghaoJUHEView.removeAdCache();
    }
}
