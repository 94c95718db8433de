/*
 * Lock screen for a protected package. The typed password is hashed and compared with the stored
 * digest; on a match the target package is recorded with MonitorService and launched. onStart
 * reads the package from intent extras and calls loadData. loadData fetches a joke from
 * DataBaseUtil on a background thread and renders it as HTML in the WebView; the next tip calls
 * loadData again. Back launches the home screen and finishes this activity.
 */
package com.ixvoro.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.ixvoro.applock.entity.Joke;
import com.ixvoro.applock.service.MonitorService;
import com.ixvoro.applock.util.AdManagerUtil;
import com.ixvoro.applock.util.ConstantUtil;
import com.ixvoro.applock.util.DataBaseUtil;
import com.ixvoro.applock.util.IntentManagerUtil;
import com.ixvoro.applock.util.MD5EncodeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class ValidateActivity extends Activity implements View.OnClickListener {

	private Button validateBtn = null;

	private SharedPreferences spf = null;

	private EditText mpwdEdit = null;
	/**
	 * Set in onStart from the package_name extra. It stays null when there are no extras, and then
	 * a correct password does nothing.
	 */
	private String packageName;
	private String appName;

	private WebView webView = null;
	private TextView nextBtn = null;
	
	private ProgressBar loadProgressBar = null;

	private ImageView helpBtn = null;
	private ImageView titleHomeBtn = null;
	
	private Button findPwdButton = null; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.validate);
		
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		UMFeedbackService.enableNewReplyNotification(this,NotificationType.NotificationBar);
	
		spf = PreferenceManager.getDefaultSharedPreferences(this);

		AdManagerUtil.showAd(this);
		
		validateBtn = (Button) findViewById(R.id.login_submit_button);
		mpwdEdit = (EditText) findViewById(R.id.login_password_edit);
		loadProgressBar = (ProgressBar) findViewById(R.id.oploadProgressBar);
		loadProgressBar.setIndeterminate(false);
		helpBtn = (ImageView) findViewById(R.id.help);
		helpBtn.setOnClickListener(this);
		
		nextBtn = (TextView) findViewById(R.id.next_tip);
		nextBtn.setOnClickListener(this);
		
		titleHomeBtn = (ImageView) findViewById(R.id.title_home_btn);
		titleHomeBtn.setOnClickListener(this);
		
		findPwdButton = (Button) findViewById(R.id.find_pwd_button);
		findPwdButton.setOnClickListener(this);
		
		webView = (WebView) findViewById(R.id.joke_content);
		webView.requestFocus();
		
		// Configures the WebView before onStart's loadData renders into it.
		initSetting();
		
		validateBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.help: {
			Intent intent = new Intent();
			intent.setClass(ValidateActivity.this, MoreMainActivity.class);
			intent.putExtra("fromto", 2);
			startActivity(intent);
		}
			break;
		case R.id.find_pwd_button: {
			Intent intentFindPwd = new Intent();
			intentFindPwd.setClass(ValidateActivity.this, FindPasswordActivity.class);
			startActivity(intentFindPwd);
			break;
		}
		case R.id.next_tip:
			loadData();
			break;
		case R.id.login_submit_button: {
			// Uses the same fixed default digest as the password-change screen when no password is
			// stored.
			String pwd = spf.getString("password",
				"e10adc3949ba59abbe56e057f20f883e");
			String editPwd = MD5EncodeUtil.getMd5Value(mpwdEdit.getText()
					.toString().trim());
			// A wrong password only shows a toast; the typed text stays in the field.
			if (pwd.equals(editPwd)) {
				
				if (packageName != null && !packageName.equals("")) {
					// With validate-every-time on, the package goes to setValidatedStr; otherwise
					// it is added to the list from getValidatedList.
					if (ConstantUtil.system.isValidateEveryTime()) {
						MonitorService.setValidatedStr(packageName);
					} else {
						MonitorService.getValidatedList().add(packageName);
					}
					
					// Hides the soft keyboard of the password field's window before the target
					// package is started.
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(mpwdEdit.getWindowToken(), 0);
					
					IntentManagerUtil
							.startNewActivity(ValidateActivity.this, packageName);
					
					finish();
				}
			} else {
				Toast.makeText(this, getString(R.string.mystr_1381326603051),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case R.id.title_home_btn: {
			Intent helpIntent = new Intent();
			helpIntent.setClass(ValidateActivity.this, HelpActivity.class);
			startActivity(helpIntent);
			finish();
		}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the home screen rather than the previous activity, and returns false to
		// consume the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

			Intent gotoHomeIntent = new Intent(Intent.ACTION_MAIN);
			gotoHomeIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			gotoHomeIntent.addCategory(Intent.CATEGORY_HOME); // 设置为回到手机的主屏幕

			startActivity(gotoHomeIntent);
			
			finish();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// getExtras returns null when the intent carries no extras. The resulting
			// NullPointerException is caught and logged, and both fields keep their earlier
			// values.
			appName = getIntent().getExtras().getString(
					"app_name");
			packageName = getIntent().getExtras().getString(
					"package_name");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs on every onStart, so each return to this screen reloads the joke content.
		loadData();

	}
	
	void initSetting() {
		webView.setHorizontalScrollBarEnabled(false);// 水平不显示
		webView.setHorizontalScrollbarOverlay(false);
		webView.setVerticalScrollBarEnabled(true); // 垂直显示
		webView.setVerticalScrollbarOverlay(false);
		webView.getSettings().setSupportZoom(false); // 不支持缩放

		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setPluginsEnabled(false);

		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		
        webView.setBackgroundColor(Color.TRANSPARENT);
	}
	
	private void loadData() {
		// The spinner is shown on the UI thread before the worker starts. Both the null and
		// non-null branches hide it again through runOnUiThread.
		loadProgressBar.setVisibility(View.VISIBLE);
		
		// Each call starts a new thread, so repeated taps on the next tip run overlapping workers,
		// and each posts its own result.
		new Thread(new Runnable() {

			// Filled on the worker thread and read in the posted UI runnable, which runs only
			// after all appending is done.
			private StringBuffer data;
			
			@Override
			public void run() {
				data = new StringBuffer();
				final Joke curJoke = DataBaseUtil.getInstanse(
						ValidateActivity.this).getRandomJoke(
						ValidateActivity.this);
				
				if (curJoke == null) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(ValidateActivity.this,
									getString(R.string.mystr_1381326610265), Toast.LENGTH_SHORT)
									.show();

							loadProgressBar.setVisibility(View.INVISIBLE);
						}
					});
				} else {
					// Reads the content line by line and puts <br/> after each line, keeping its
					// line breaks in HTML. For example, "a\nb" becomes "a<br/>b<br/>".
					BufferedReader in = new BufferedReader(new StringReader(curJoke.getContent()));
					
					data.append("<h2  align='center' style='color:#000;'>");
					// The title and content are appended without escaping, so any markup they
					// contain is rendered.
					data.append(curJoke.getTitle());
					data.append("</h2>");
					
					data.append("<p style=\"padding-left:10PX; color:#000;padding-right:0PX;font-size:20px;  line-height:25px;\">");
					
					String line;
					try {
						while ((line = in.readLine()) != null) {
							data.append(line);
							data.append("<br/>");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					data.append("</p>");
					
					runOnUiThread(new Runnable() {
						public void run() {

							// An empty base URL is used, since the generated page uses only inline
							// styles.
							webView.loadDataWithBaseURL("", data.toString(),
									"text/html", "utf-8", "");

							loadProgressBar.setVisibility(View.INVISIBLE);
						}
					});
					
				}
			}

		}).start();
	}
}
