package com.ixvoro.applock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.drameria.ad.adapter.OfferWallAdapter;
import com.mobclick.android.MobclickAgent;

/**
 * 更多：修改密码、系统设置、关于我们、帮助和推荐应用（广告墙）
 */
public class MoreMainActivity extends Activity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_main);

		// The order here fixes the positions handled in onItemClick; change both together.
		String[] names = { getString(R.string.applocker_pwd_modify),
				getString(R.string.applocker_setting),
				getString(R.string.about_us_title_text),
				getString(R.string.help_title_text),
				getString(R.string.more_app_title_text) };
		ListView list = (ListView) findViewById(R.id.more_us_list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.more_main__item,
				R.id.more_item_name, names));
		list.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case 0:
			startActivity(new Intent(this, PasswordModifyActivity.class));
			break;
		case 1:
			startActivity(new Intent(this, SystemSettingActivity.class));
			break;
		case 2:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		case 3:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		case 4:
			// The last entry opens the ad library's offer wall rather than an activity of this
			// app.
			OfferWallAdapter.getInstance(this).openOfferWall();
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
