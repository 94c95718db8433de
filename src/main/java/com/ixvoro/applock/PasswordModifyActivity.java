/*
 * Lets the user change the lock password. The typed old password is hashed with MD5EncodeUtil and
 * compared with the digest stored under the "password" preference. Only when they match are the
 * two new-password fields compared; if they are equal, the new digest is saved together with the
 * security question and answer. The default shared preferences are the shared state: onCreate
 * reads them to prefill the question and answer, and onClick writes them. onResume reads the
 * loginToFlag extra, which the title back button checks.
 */
package com.ixvoro.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.ixvoro.applock.util.ConstantUtil;
import com.ixvoro.applock.util.IntentManagerUtil;
import com.ixvoro.applock.util.MD5EncodeUtil;

public class PasswordModifyActivity extends Activity implements View.OnClickListener {
	
	private Button mloginBtn = null;
	private Button mresetBtn = null;
	
	private EditText oldPwdEdit = null;
	private EditText newPwdEdit = null;
	private EditText newPwdAgainEdit = null;
	private EditText selfProblem = null;
	private EditText selfAnswer = null;
	
	/**
	 * Assigned in onCreate, before any click can reach onClick, and holds the password digest,
	 * question and answer.
	 */
	private SharedPreferences spf = null;
	
	/**
	 * Set from the intent extra in onResume, with -1 when the extra is absent. Only the value 1
	 * gives the title back button an effect.
	 */
	private int loginToFlag;
	private ImageView titleBack;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_modify);
		
		spf = PreferenceManager.getDefaultSharedPreferences(this);

		IntentManagerUtil.startMonitorService(this);
		
		mloginBtn = (Button) findViewById(R.id.login_submit_button);
		mresetBtn = (Button) findViewById(R.id.login_reset_button);
		
		newPwdAgainEdit = (EditText) findViewById(R.id.pwd_modify_newpwd_again_edit);
		newPwdEdit = (EditText) findViewById(R.id.pwd_modify_newpwd_edit);
		oldPwdEdit = (EditText) findViewById(R.id.pwd_modify_oldpwd_edit);
		
		selfProblem = (EditText) findViewById(R.id.self_problem_edit);
		selfAnswer = (EditText) findViewById(R.id.self_answer_edit);
		
		mloginBtn.setOnClickListener(this);
		mresetBtn.setOnClickListener(this);

		titleBack = (ImageView) findViewById(R.id.title_back);
		titleBack.setOnClickListener(this);
		
		// An empty string is shown when nothing has been saved yet. onClick saves whatever these
		// fields hold, so empty fields are stored as empty strings.
		selfProblem.setText(spf.getString("self_problem", ""));
		selfAnswer.setText(spf.getString("self_answer", ""));
	}
	
	
	/**
	 * 按钮点击
	 */
	public void onClick(View v) {
		if(v.getId() == R.id.login_submit_button){
			//修改密码时要先验证旧密碼
			String enteredOldPwd = oldPwdEdit.getText().toString().trim();
			// When no password has been saved yet, a fixed default digest is used instead, so two
			// MD5 strings are always compared.
			String savedPwdMd5 = spf.getString("password", "e14fcd72fc01736928c70c08a0328de5");
			
			String enteredOldPwdMd5 = MD5EncodeUtil.getMd5Value(enteredOldPwd);
			// Digests are compared, not plain text. The entered text is trimmed first, so leading
			// or trailing spaces in the old password are ignored.
			if (enteredOldPwdMd5.equals(savedPwdMd5)) {
				IntentManagerUtil.startAppSelectActivity(this, ConstantUtil.APP_TYPE_USER);
				//吧新密碼保存下来
				String newPwd = newPwdEdit.getText().toString().trim();
				String newPwdAgain = newPwdAgainEdit.getText().toString().trim();
				// Both fields are trimmed before the comparison. Two empty fields are equal, so an
				// empty new password passes this check and its digest is stored.
				if(newPwdAgain.equals(newPwd)){
					
					SharedPreferences.Editor edit = spf.edit();
					edit.putString("password", MD5EncodeUtil.getMd5Value(newPwd));
					
					edit.putString("self_password", newPwd);
					edit.putString("self_problem", selfProblem.getText().toString().trim());
					edit.putString("self_answer", selfAnswer.getText().toString().trim());
					// commit writes synchronously, so the new digest is already stored when the
					// success toast appears.
					edit.commit();
					
					Toast.makeText(this, getString(R.string.mystr_1381326606003) , Toast.LENGTH_SHORT).show();
				}else{
					// Only the two new-password fields are cleared; the old password stays in its
					// field.
					reset();
					Toast.makeText(this, getString(R.string.mystr_1381326608079) , Toast.LENGTH_SHORT).show();

				}

			}else{
				// A wrong old password gets the same reset, and nothing is written to preferences.
				reset();
				Toast.makeText(this, getString(R.string.mystr_1381326603598) , Toast.LENGTH_SHORT).show();
			}
			
		}
		
		if(v.getId() == R.id.login_reset_button){
			reset();
		}
		
		if(v.getId() == R.id.title_back){
			// Any other value, including the -1 default, makes the back button do nothing.
			if(loginToFlag == 1){
				Intent fileMainIntent = new Intent(this, FileLockerMainActivity.class);
				startActivity(fileMainIntent);
				finish();
			}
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
		loginToFlag = getIntent().getIntExtra("loginToFlag", -1);
		MobclickAgent.onResume(this);
	}

	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press (repeat count 0) finishes the activity and consumes the key by
		// returning false. Repeats from a held key fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			this.finish();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears both new-password fields and restores their hints. The old-password, question and
	 * answer fields are left untouched.
	 */
	private void reset() {
		newPwdEdit.setText("");
		newPwdEdit.setHint(getString(R.string.mystr_1381326594635));
		newPwdAgainEdit.setText("");
		newPwdAgainEdit.setHint(getString(R.string.mystr_1381326605784));
	}

	
}
