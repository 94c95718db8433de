/*
 * Settings screen with two switch rows, a boot option and validate-every-time. Tapping a row flips
 * its checkbox, updates the switch background and commits the value to the default shared
 * preferences under "boot_op" or "validate_every_time". The validate row also pushes its value
 * into ConstantUtil.system. onResume reloads both checkboxes from preferences through init, so the
 * screen shows the stored values each time it returns to the foreground. The save button only
 * shows a toast, because each tap is already committed.
 */
package com.ixvoro.applock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.ixvoro.applock.util.ConstantUtil;

public class SystemSettingActivity extends Activity implements View.OnClickListener {

	private CheckBox bootOpChx = null;
	private CheckBox checkOpChx = null;

	private TextView bootOpText = null;
	private TextView checkOpText = null;

	private RelativeLayout bootOpBar = null;
	private RelativeLayout checkOpBar = null;

	private Button saveBtn = null;

	private SharedPreferences spf = null;
	private ProgressBar progressBar;

	/**
	 * A single editor, created in onCreate, is reused for every commit in onClick.
	 */
	private SharedPreferences.Editor editor = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.sys_setting);
		
		bootOpBar = (RelativeLayout) findViewById(R.id.boot_op_bar);
		checkOpBar = (RelativeLayout) findViewById(R.id.check_op_bar);

		bootOpBar.setOnClickListener(this);
		checkOpBar.setOnClickListener(this);

		bootOpChx = (CheckBox) findViewById(R.id.boot_op_checkbox);
		checkOpChx = (CheckBox) findViewById(R.id.check_op_checkbox);

		bootOpText = (TextView) findViewById(R.id.boot_op_text);
		checkOpText = (TextView) findViewById(R.id.check_op_text);

		saveBtn = (Button) findViewById(R.id.save_btn);
		saveBtn.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.loadProgressBar);
		progressBar.setIndeterminate(false);
		
		spf = PreferenceManager.getDefaultSharedPreferences(this);
		editor = spf.edit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_btn: {
			Toast.makeText(this, getString(R.string.mystr_1381326597259), Toast.LENGTH_SHORT)
					.show();
			break;
		}
		case R.id.boot_op_bar: {
			// The row is the click target: the checkbox is flipped here and then read back for
			// both the background and the stored value.
			bootOpChx.setChecked(!bootOpChx.isChecked());
			setBootOpTextBackground();
			editor.putBoolean("boot_op", bootOpChx.isChecked());
			editor.commit();
			break;
		}
		case R.id.check_op_bar: {
			checkOpChx.setChecked(!checkOpChx.isChecked());
			setCheckOpTextBackground();
			editor.putBoolean("validate_every_time", checkOpChx.isChecked());
			editor.commit();
			break;
		}

		default:
			break;
		}
	}

	private void setBootOpTextBackground() {
		if (bootOpChx.isChecked()) {
			bootOpText.setBackgroundResource(R.drawable.button_switch_on);
		} else {
			bootOpText.setBackgroundResource(R.drawable.button_switch_off);
		}
	}

	private void setCheckOpTextBackground() {
		if (checkOpChx.isChecked()) {
			checkOpText.setBackgroundResource(R.drawable.button_switch_on);
		} else {
			checkOpText.setBackgroundResource(R.drawable.button_switch_off);
		}
		// init calls this method too, so every onResume copies the stored validate_every_time
		// value into ConstantUtil.system, not only a tap.
		ConstantUtil.system.setValidateEveryTime(checkOpChx.isChecked());
	}

	private void init() {
		
		// Both defaults are true, so on first run, before any key is written, both switches appear
		// on.
		checkOpChx.setChecked(spf.getBoolean("validate_every_time", true));
		bootOpChx.setChecked(spf.getBoolean("boot_op", true));
		setBootOpTextBackground();
		setCheckOpTextBackground();
	}

	
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs after onCreate has bound the views and spf, which init relies on.
		init();
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press finishes the screen; repeats go to the default handler.
        if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
        	this.finish();
            return false;
        }
        
        return super.onKeyDown(keyCode, event);
    }
}
