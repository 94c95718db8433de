package com.ixvoro.applock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

/**
 * 帮助：显示 assets/help.html
 */
public class HelpActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);

		WebView web = (WebView) findViewById(R.id.webview);
		// Loaded from the APK's assets, so no network is needed.
		web.loadUrl("file:///android_asset/help.html");
		findViewById(R.id.title_back).setOnClickListener(this);
	}

	public void onClick(View v) {
		// Only the back button is registered here.
		if (v.getId() == R.id.title_back) {
			finish();
		}
	}
}
