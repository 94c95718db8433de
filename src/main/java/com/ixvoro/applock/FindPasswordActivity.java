package com.ixvoro.applock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

/**
 * 找回密码：回答修改密码时设置的密码保护问题，答对后显示保存的密码
 */
public class FindPasswordActivity extends Activity implements View.OnClickListener {

	private SharedPreferences spf = null;
	private EditText selfAnswer = null;
	private TextView resultText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.find_password);

		spf = PreferenceManager.getDefaultSharedPreferences(this);

		TextView selfProblem = (TextView) findViewById(R.id.self_problem);
		// Empty when no protection question was saved. The prompt then states the initial password
		// instead.
		String problem = spf.getString("self_problem", "");
		if (problem.length() == 0) {
			selfProblem.setText("您还没有设置密码保护问题。如果没有修改过密码，密码仍是初始密码123456");
		} else {
			selfProblem.setText(problem);
		}
		selfAnswer = (EditText) findViewById(R.id.self_answer);
		resultText = (TextView) findViewById(R.id.result_text);

		findViewById(R.id.find_password_btn).setOnClickListener(this);
		findViewById(R.id.title_back).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.find_password_btn: {
			// 空答案不算答对（没有设置问题时保存的答案也是空的）
			String answer = selfAnswer.getText().toString().trim();
			// The input is trimmed and must match the stored answer exactly, case included.
			if (answer.length() > 0 && answer.equals(spf.getString("self_answer", ""))) {
				// Shows whatever is stored under self_password, or nothing if it is missing.
				resultText.setText("您的密码是：" + spf.getString("self_password", ""));
			} else {
				Toast.makeText(this, "答案错误，无法找回密码", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case R.id.title_back:
			finish();
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the call in onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
