/*
 * Routes offer-wall actions to WanghaoAdView's static calls using the inherited context: opening
 * the wall, reporting the point balance through a Handler, and spending points to mark features in
 * the inherited preferences.
 */
package com.drameria.ad.adapter.defaults;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.drameria.ad.WanghaoAdView;
import com.drameria.ad.adapter.OfferWallAdapter;

public class WanghaoOfferWallAdapter extends OfferWallAdapter {

	public WanghaoOfferWallAdapter(Activity context) {
		super(context);
	}

	@Override
	public void openOfferWall() {
		WanghaoAdView.openOfferWall(context, true);
	}

	@Override
	public void getJifen(Handler handler) {
		try {
			int points = WanghaoAdView.getMoney(context);
			// The balance travels as the message's what field, and the -1 sent below signals a
			// failed query.
			handler.sendEmptyMessage(points);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}
	}

	@Override
	public void deductJifen(String[] xmlNode, int deductJifen) {
		if (WanghaoAdView.spendMoney(context, deductJifen)) {
			// Keys are marked true only after spendMoney succeeds, each with its own commit, so
			// {"a","b"} gives two writes.
			for (String temp : xmlNode) {
				spf.edit().putBoolean(temp, true).commit();
			}
			Toast.makeText(context, "恭喜，操作成功！", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, "恭喜，操作失败，积分不足！", Toast.LENGTH_LONG)
					.show();

		}
	}
}
