/*
 * Shows the bundled about_us.html page in a WebView with JavaScript enabled and exposes this
 * activity to the page as helpOBJ. The screen closes on the back key or either title icon.
 */
package com.ixvoro.applock;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import com.feedback.UMFeedbackService;

public class AboutUsActivity extends Activity implements View.OnClickListener {
	private WebView web = null;
	private ImageView titleBack;
	private ImageView titleHome ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.about_us);
		
		web = (WebView)findViewById(R.id.webview);
		web.getSettings().setJavaScriptEnabled(true);  
		// Script in the page reaches Callfunction through the helpOBJ name, which opens the
		// feedback screen.
		web.addJavascriptInterface(this, "helpOBJ");  
		web.loadUrl("file:///android_asset/about_us.html");
		titleBack = (ImageView) findViewById(R.id.title_back);
		titleHome = (ImageView) findViewById(R.id.title_home);
		
		titleBack.setOnClickListener(this);
		titleHome.setOnClickListener(this);
	}
	

    public void Callfunction(){
    	UMFeedbackService.openUmengFeedbackSDK(this);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rs = true;
        // Only a first back press, with no repeat, finishes the screen and returns false; repeats
        // and other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            rs = false;
        } else {
            rs = super.onKeyDown(keyCode, event);
        }
        return rs;
    }


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		// The home icon does the same as back: it only finishes this activity.
		case R.id.title_home:
			finish();
			break;
		default:
			break;
		}
		
	}
}
