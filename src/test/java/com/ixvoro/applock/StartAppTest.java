package com.ixvoro.applock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does: the launcher activity from the manifest, through the
 * package manager's launch intent, then follows the screens it opens. Prints the screen it ends on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void launchingEndsOnTheLoginScreen() throws Exception {
		Activity screen = launch();
		System.out.println("Showing: " + screen.getClass().getName());
		// Printed so the screen it ends on can be read in the test output.
		System.out.println(screenTexts(screen.getWindow().getDecorView()));
		assertEquals(LoginActivity.class, screen.getClass());
	}

	/** Launches the app and returns the activity that shows once the main looper is idle. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent resolves to the activity the manifest marks as launcher.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity current = start(intent);
		// Follows a screen only if it started another and is finishing; the first screen that
		// stays open is returned.
		for (Intent next; (next = shadowOf(current).getNextStartedActivity()) != null && current.isFinishing(); ) {
			current = start(next);
		}
		return current;
	}

	private static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Idling runs work posted to the main looper, so a screen that hands off from a posted
		// callback has done so before the check.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The texts and hints of every text view on the screen, one a line. */
	public static String screenTexts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			TextView text = (TextView) view;
			String kind = view instanceof EditText ? "[field] " : "";
			// An empty field shows its hint in parentheses; other text views print their text even
			// when it is empty.
			out.append(kind).append(text.getText().length() > 0 || !(view instanceof EditText)
					? text.getText() : "(" + text.getHint() + ")").append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(screenTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
