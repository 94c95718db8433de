/*
 * Displays the encryption or decryption log in a WebView, reading the static logs kept by
 * FileEncryptionService and FileDecryptionService. The encryption log is shown when the screen is
 * created. The two buttons switch between the logs, and each falls back to its own string resource
 * when its log is null. Log text is loaded as HTML, so any markup in it is rendered.
 */
package com.ixvoro.applock;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.ixvoro.applock.service.FileDecryptionService;
import com.ixvoro.applock.service.FileEncryptionService;
import com.ixvoro.applock.util.AdManagerUtil;

public class ProgressActivity extends Activity implements View.OnClickListener {

	private WebView web;

	private Button encryptionBtn;

	private Button decryptionBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because the framework rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.en_de_log_layout);
		
		AdManagerUtil.showAd(this);
		
		web = (WebView) findViewById(R.id.webview);
		
		web.getSettings().setJavaScriptEnabled(true);

		// Makes the same choice as the encryption button in onClick, so the screen opens on the
		// encryption log.
		if( FileEncryptionService.encryptionLog != null){
			web.loadDataWithBaseURL("http://www.baidu.com",
					FileEncryptionService.encryptionLog.toString(), "text/html",
					"utf-8", "");
		}else{
			web.loadDataWithBaseURL("http://www.baidu.com",
					getString(R.string.mystr_1381326606658), "text/html",
					"utf-8", "");
		}
		
		encryptionBtn = (Button) findViewById(R.id.encryption_btn);
		encryptionBtn.setOnClickListener(this);

		decryptionBtn = (Button) findViewById(R.id.decryption_btn);
		decryptionBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.encryption_btn:

			if (FileEncryptionService.encryptionLog != null) {
				// toString is called on each click, so the page shows the log's contents at the
				// moment of the tap.
				web.loadDataWithBaseURL("http://www.baidu.com",
						FileEncryptionService.encryptionLog.toString(), "text/html",
						"utf-8", "");
			} else {
				web.loadDataWithBaseURL("http://www.baidu.com",
						getString(R.string.mystr_1381326606658), "text/html",
						"utf-8", "");
			}
			break;

		case R.id.decryption_btn:
			// Uses a fallback string resource separate from the encryption one, so an empty
			// decryption log shows its own message.
			if (FileDecryptionService.decryptionLog != null) {
				web.loadDataWithBaseURL("http://www.baidu.com",
						FileDecryptionService.decryptionLog.toString(), "text/html",
						"utf-8", "");
			} else {
				web.loadDataWithBaseURL("http://www.baidu.com",
						getString(R.string.mystr_1381326594744), "text/html",
						"utf-8", "");
			}
			break;

		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press finishes the screen and returns false; held-key repeats fall
		// through to the default handler.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			this.finish();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}
}
