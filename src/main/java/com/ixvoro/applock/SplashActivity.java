/*
 * Shows a splash advertisement on launch and then moves to LoginActivity. The ad manager is first
 * initialised, then asked to preload ads, then told to load the splash. The listener opens the
 * login screen and finishes this activity both when loading fails and when the ad is dismissed.
 */
package com.ixvoro.applock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fa.fb.core.FwFSManager;
import com.fa.fb.core.FwSplashAdListener;

public class SplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		
		// 初始化
		// 传入app id
		FwFSManager.init(SplashActivity.this,
				"YOUR_APP_ID");
		
		// 预加载广告
		FwFSManager.preLoadAdList(SplashActivity.this);
		
		// 载入开屏广告，加载失败或广告结束后进入登录界面
		FwFSManager.loadAdSplashStyle(SplashActivity.this, 289,
				new FwSplashAdListener() {

					@Override
					public void onSplashPresent() {
						// Only logs; navigation waits for dismissal or failure.
						Log.d("tag", "onSplashPresent()");
					}

					@Override
					public void onSplashLoadFailed() {
						Log.d("tag", "onSplashLoadFailed()");
						Intent loginIntent = new Intent(SplashActivity.this,
								LoginActivity.class);
						startActivity(loginIntent);

						// Finishing removes the splash from the back stack, so pressing back on
						// the login screen does not return here.
						SplashActivity.this.finish();
					}

					@Override
					public void onSplashDismiss() {
						Log.d("tag", "onSplashDismiss()");
						Intent loginIntent = new Intent(SplashActivity.this,
								LoginActivity.class);
						startActivity(loginIntent);
						
						SplashActivity.this.finish();
					}

				}, 3000L, true);
	}
	
}
