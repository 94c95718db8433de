package com.ixvoro.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.ixvoro.applock.util.ConstantUtil;
import com.ixvoro.applock.util.IntentManagerUtil;
import com.ixvoro.applock.util.MD5EncodeUtil;

/**
 * Entry screen. The same password gates both the app lock and the file lock; finding a lost
 * password does not need it.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private SharedPreferences spf = null;
	private EditText mpwdEdit = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		spf = PreferenceManager.getDefaultSharedPreferences(this);
		mpwdEdit = (EditText) findViewById(R.id.login_password_edit);
		findViewById(R.id.login_applock_button).setOnClickListener(this);
		findViewById(R.id.login_filelock_button).setOnClickListener(this);
		findViewById(R.id.find_pwd_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.find_pwd_button:
			startActivity(new Intent(this, FindPasswordActivity.class));
			break;
		case R.id.login_applock_button:
			if (checkPassword()) {
				// The monitor service starts only after a correct password.
				IntentManagerUtil.startMonitorService(this);
				IntentManagerUtil.startAppSelectActivity(this, ConstantUtil.APP_TYPE_USER);
			}
			break;
		case R.id.login_filelock_button:
			if (checkPassword()) {
				startActivity(new Intent(this, FileLockerMainActivity.class));
			}
			break;
		}
	}

	/** 与 ValidateActivity 相同的密码校验，错误时提示 */
	private boolean checkPassword() {
		// The stored value is a lowercase MD5 hex digest. This default applies until a password is
		// saved.
		String pwd = spf.getString("password", "e14fcd72fc01736928c70c08a0328de5");
		// Input is trimmed before hashing, so spaces at either end never count.
		String editPwd = MD5EncodeUtil.getMd5Value(mpwdEdit.getText().toString().trim());
		if (pwd.equals(editPwd)) {
			return true;
		}
		Toast.makeText(this, getString(R.string.mystr_1381326603051), Toast.LENGTH_SHORT).show();
		return false;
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
