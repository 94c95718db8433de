/*
 * Fills the offer-wall interface for this network with empty bodies, so opening, querying and
 * deducting points have no effect and getJifen sends its handler nothing.
 */
package com.drameria.ad.adapter.defaults;

import android.app.Activity;
import android.os.Handler;

import com.drameria.ad.adapter.OfferWallAdapter;

public class AnzhiOfferWallAdapter extends OfferWallAdapter {

	public AnzhiOfferWallAdapter(Activity context) {
		super(context);

	}

	@Override
	public void openOfferWall() {
	}

	@Override
	public void getJifen(Handler handler) {

	}

	@Override
	public void deductJifen(String[] xmlNode, int deductJifen) {

	}
}
