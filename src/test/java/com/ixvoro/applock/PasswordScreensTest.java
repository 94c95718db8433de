package com.ixvoro.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvoro.applock.service.MonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 3: log in, change the password, recover it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest {

	@Test
	public void theInitialPasswordOpensTheLockListAndAWrongOneStays() throws Exception {
		Activity login = StartAppTest.launch();
		// A wrong password starts nothing, shows a toast and leaves the login screen open.
		assertEquals(null, submit(login, R.id.login_password_edit, "654321", R.id.login_applock_button));
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		Intent list = submit(login, R.id.login_password_edit, "123456", R.id.login_applock_button);
		assertEquals(AppSelectActivity.class.getName(), list.getComponent().getClassName());
		// Both the login screen and a successful password change open the lock list with app_type
		// 1.
		assertEquals(1, list.getIntExtra("app_type", -1));
		// Logging in to the lock list also starts the monitor service.
		assertEquals(MonitorService.class.getName(),
				shadowOf(login.getApplication()).getNextStartedService().getComponent().getClassName());
		// The same login screen is reused; submit types the password again.
		assertEquals(FileLockerMainActivity.class.getName(), submit(login, R.id.login_password_edit, "123456",
				R.id.login_filelock_button).getComponent().getClassName());
	}

	@Test
	public void aChangedPasswordLogsInAndTheOldOneNoLongerDoes() throws Exception {
		assertEquals("密码修改成功", change("123456", "2468", "2468"));
		Activity login = StartAppTest.launch();
		assertNull(submit(login, R.id.login_password_edit, "123456", R.id.login_applock_button));
		// Spaces around the new password still log in.
		assertEquals(AppSelectActivity.class.getName(), submit(login, R.id.login_password_edit, " 2468 ",
				R.id.login_applock_button).getComponent().getClassName());
	}

	@Test
	public void mismatchedNewPasswordsOrAWrongOldOneChangeNothing() throws Exception {
		assertEquals("两次输入的新密码不一致", change("123456", "2468", "2469"));
		assertEquals("旧密码错误", change("654321", "2468", "2468"));
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// A refused change writes neither the password nor the answer.
		assertFalse(spf.contains("password") || spf.contains("self_answer"));
	}

	@Test
	public void onlyTheRightOldPasswordOpensTheLockList() throws Exception {
		Activity modify = MoreScreensTest.openRow(0);
		// A wrong old password, the reset button and the back button all start nothing, even with
		// the correct old password.
		assertNull(submit(modify, R.id.pwd_modify_oldpwd_edit, "654321", R.id.login_submit_button));
		assertNull(submit(modify, R.id.pwd_modify_oldpwd_edit, "123456", R.id.login_reset_button));
		assertNull(submit(modify, R.id.pwd_modify_oldpwd_edit, "123456", R.id.title_back));
		((EditText) modify.findViewById(R.id.pwd_modify_newpwd_edit)).setText("2468");
		((EditText) modify.findViewById(R.id.pwd_modify_newpwd_again_edit)).setText("2468");
		// The list opens only with the right old password and matching new ones.
		Intent list = submit(modify, R.id.pwd_modify_oldpwd_edit, "123456", R.id.login_submit_button);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(AppSelectActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(1, list.getIntExtra("app_type", -1));
	}

	@Test
	public void theSavedAnswerRevealsTheSavedPasswordAndAWrongOneDoesNot() throws Exception {
		change("123456", "2468", "2468");
		Activity find = findScreen();
		assertEquals("我的小学", text(find, R.id.self_problem));
		submit(find, R.id.self_answer, "光明小学", R.id.find_password_btn);
		assertEquals("答案错误，无法找回密码", ShadowToast.getTextOfLatestToast());
		// A wrong answer leaves the result empty.
		assertEquals("", text(find, R.id.result_text));
		submit(find, R.id.self_answer, "阳光小学", R.id.find_password_btn);
		// A matching answer shows the password saved by the change.
		assertTrue(text(find, R.id.result_text).endsWith("2468"));
		find.findViewById(R.id.title_back).performClick();
		assertTrue(find.isFinishing());
	}

	@Test
	public void withNoQuestionSavedRecoverySaysSoAndAnEmptyAnswerRevealsNothing() throws Exception {
		Activity find = findScreen();
		// With nothing saved, an empty answer is still refused.
		assertTrue(text(find, R.id.self_problem).contains("没有设置密码保护问题"));
		submit(find, R.id.self_answer, "", R.id.find_password_btn);
		assertEquals("答案错误，无法找回密码", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(find, R.id.result_text));
	}

	/** Changes the password on the screen the "more" screen opens; returns the toast shown. */
	private static String change(String old, String new1, String new2) throws Exception {
		Activity modify = MoreScreensTest.openRow(0);
		((EditText) modify.findViewById(R.id.self_problem_edit)).setText("我的小学");
		((EditText) modify.findViewById(R.id.self_answer_edit)).setText("阳光小学");
		((EditText) modify.findViewById(R.id.pwd_modify_oldpwd_edit)).setText(old);
		((EditText) modify.findViewById(R.id.pwd_modify_newpwd_edit)).setText(new1);
		// submit types the second new password last, then clicks submit.
		submit(modify, R.id.pwd_modify_newpwd_again_edit, new2, R.id.login_submit_button);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The recovery screen, opened from the login screen's button. */
	private static Activity findScreen() throws Exception {
		Activity login = StartAppTest.launch();
		login.findViewById(R.id.find_pwd_button).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(FindPasswordActivity.class, intent).setup().get();
	}

	/** Types text into a field, clicks a button and returns the activity it starts, if any. */
	private static Intent submit(Activity screen, int field, String text, int button) {
		// Clearing first means a toast read afterwards comes from this click, or is null if none
		// was shown.
		ShadowToast.reset();
		((EditText) screen.findViewById(field)).setText(text);
		screen.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the click started no activity; reading it removes it from the queue.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
