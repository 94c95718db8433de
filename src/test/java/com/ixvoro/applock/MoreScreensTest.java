package com.ixvoro.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.drameria.ad.AdServerStandIn;
import com.drameria.ad.WanghaoAdAppListActivity;
import com.ixvoro.applock.util.ConstantUtil;
import com.ixvoro.applock.util.IntentManagerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

/** Issue 5: the "more" screen and the settings, preference, about and help screens. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

	@Test
	public void eachMoreRowOpensItsScreen() throws Exception {
		// Open for as long as the unlock screen runs; try-with-resources closes it even when an
		// assertion fails.
		try (AdServerStandIn server = new AdServerStandIn()) {
			Activity validate = validateScreen();
			validate.findViewById(R.id.help).performClick();
			Intent more = shadowOf(validate).getNextStartedActivity();
			// The unlock screen opens the "more" screen with fromto 2; openRow sends the same
			// value.
			assertEquals(2, more.getIntExtra("fromto", -1));
			// Listed in row order: index i is the screen that row i must open.
			Class<?>[] screens = { PasswordModifyActivity.class, SystemSettingActivity.class,
					AboutUsActivity.class, HelpActivity.class, WanghaoAdAppListActivity.class };
			ListView list = (ListView) start(more).findViewById(R.id.more_us_list);
			// A row added to the screen must also be added above, at its position.
			assertEquals(screens.length, list.getAdapter().getCount());
			for (int row = 0; row < screens.length; row++) {
				shadowOf(list).performItemClick(row);
				Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				assertEquals(screens[row].getName(), opened.getComponent().getClassName());
			}
		}
	}

	@Test
	public void tappingABarFlipsItsSettingAndItsSwitchImage() throws Exception {
		// Row 1 is the system settings screen.
		Activity settings = openRow(1);
		int[][] bars = { { R.id.boot_op_bar, R.id.boot_op_checkbox, R.id.boot_op_text },
				{ R.id.check_op_bar, R.id.check_op_checkbox, R.id.check_op_text } };
		String[] keys = { "boot_op", "validate_every_time" };
		for (int i = 0; i < 2; i++) {
			// The first tap must give off, so both switches start on.
			for (boolean on : new boolean[] { false, true }) {
				settings.findViewById(bars[i][0]).performClick();
				assertEquals(on, ((CheckBox) settings.findViewById(bars[i][1])).isChecked());
				assertEquals(on ? R.drawable.button_switch_on : R.drawable.button_switch_off,
						shadowOf(settings.findViewById(bars[i][2]).getBackground()).getCreatedFromResId());
				// The default passed is the opposite of the expected value, so the assertion
				// passes only if the key was written.
				assertEquals(on, PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(keys[i], !on));
				// The boot switch leaves validate-every-time at its starting value of on; the
				// check switch sets it.
				assertEquals(i == 0 || on, ConstantUtil.system.isValidateEveryTime());
			}
		}
		settings.findViewById(R.id.save_btn).performClick();
		assertEquals("设置已保存", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePreferenceScreenOffersTheThreeSwitchesOffByDefault() {
		PreferenceScreen screen = ((PreferenceActivity) Robolectric.buildActivity(
				PreferenceTestActivity.class).setup().get()).getPreferenceScreen();
		// Order matters: the preferences must appear in this order and all start unchecked.
		String[] keys = { "kill_process", "auto_delete_original_file", "auto_delete_original_encryfile" };
		assertEquals(keys.length, screen.getPreferenceCount());
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], screen.getPreference(i).getKey());
			assertFalse(((CheckBoxPreference) screen.getPreference(i)).isChecked());
		}
	}

	@Test
	public void aboutLoadsItsPageWhoseLinkOpensFeedback() throws Exception {
		Activity about = openRow(2);
		WebView web = (WebView) about.findViewById(R.id.webview);
		assertEquals("file:///android_asset/about_us.html", shadowOf(web).getLastLoadedUrl());
		try (InputStream in = about.getAssets().open("about_us.html")) {
			// The "\A" delimiter makes the whole page one token.
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("helpOBJ.Callfunction()"));
		}
		((AboutUsActivity) shadowOf(web).getJavascriptInterface("helpOBJ")).Callfunction();
		// The first log entry under this tag, so nothing earlier in this test may log under it.
		assertEquals("openUmengFeedbackSDK " + AboutUsActivity.class.getName(),
				ShadowLog.getLogsForTag("UMFeedbackService").get(0).msg);
		about.findViewById(R.id.title_home).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void theValidateScreensHomeButtonOpensTheHelpPage() throws Exception {
		try (AdServerStandIn server = new AdServerStandIn()) {
			Activity validate = validateScreen();
			// On the unlock screen this button opens the help page.
			validate.findViewById(R.id.title_home_btn).performClick();
			Activity help = start(shadowOf(validate).getNextStartedActivity());
			assertEquals("file:///android_asset/help.html",
					shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
			help.findViewById(R.id.title_back).performClick();
			assertTrue(help.isFinishing());
		}
	}

	/** Opens the "more" screen as the unlock screen does, taps a row and returns the screen it opens. */
	static Activity openRow(int row) throws Exception {
		// Row indices follow the list in eachMoreRowOpensItsScreen: 0 password, 1 settings, 2
		// about, 3 help, 4 app list.
		Intent more = new Intent(RuntimeEnvironment.getApplication(), MoreMainActivity.class).putExtra("fromto", 2);
		shadowOf((ListView) start(more).findViewById(R.id.more_us_list)).performItemClick(row);
		return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The unlock screen, opened as the guard service opens it for a locked app. */
	private static Activity validateScreen() throws Exception {
		// The label and package of the app being unlocked; here the app's own.
		IntentManagerUtil.startValidateActivity(RuntimeEnvironment.getApplication(), "万能锁", "com.ixvoro.applock");
		return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static Activity start(Intent intent) throws Exception {
		// The activity class comes from the intent's component, so any screen the app starts can
		// be built.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
