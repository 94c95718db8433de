package com.ixvoro.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.drameria.ad.AdServerStandIn;
import com.ixvoro.applock.entity.Joke;
import com.ixvoro.applock.entity.Program;
import com.ixvoro.applock.service.BootBroadcastReceiver;
import com.ixvoro.applock.service.MonitorService;
import com.ixvoro.applock.util.DataBaseUtil;
import com.ixvoro.applock.util.InitSystemUtil;
import com.ixvoro.applock.util.IntentManagerUtil;
import com.ixvoro.applock.util.JokeXmlOpUtil;

import java.io.ByteArrayInputStream;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The app lock: choosing apps, the guard, unlocking with the joke, and the boot and package events. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The statics would otherwise keep the previous test's database open on another
		// Application.
		resetDatabase();
	}

	/** DataBaseUtil keeps its helper, database and preferences in statics: open them on this test's app. */
	public static void resetDatabase() throws Exception {
		for (String name : new String[] { "dbUtil", "db", "spf" }) {
			Field field = DataBaseUtil.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	public void firstRunListsUserAppsAndSaveStoresOnlyChangedRows() throws Exception {
		install("com.example.notes", "笔记", 0);
		install("com.example.game", "游戏", 0);
		// FLAG_SYSTEM keeps this app off the user list; it shows in the system list instead.
		install("com.example.settings", "系统设置", ApplicationInfo.FLAG_SYSTEM);
		Activity login = StartAppTest.launch();
		((EditText) login.findViewById(R.id.login_password_edit)).setText("123456");
		login.findViewById(R.id.login_applock_button).performClick();
		AppSelectActivity screen = showList(shadowOf(login).getNextStartedActivity());
		String texts = StartAppTest.screenTexts(screen.getWindow().getDecorView());
		assertTrue(texts, texts.contains("笔记\n") && texts.contains("游戏\n") && !texts.contains("系统设置"));
		assertTrue(prefs.getBoolean("init_db_app", false));

		DataBaseUtil db = DataBaseUtil.getInstanse(app);
		db.update("com.example.game", 3); // changed behind the screen: any write of this row shows
		// Notes is clicked once. Game is clicked twice, so it ends unchanged and save must not
		// write it; its status stays 3.
		click(screen, "com.example.notes");
		click(screen, "com.example.game");
		click(screen, "com.example.game");
		screen.findViewById(R.id.save_btn).performClick();
		// Save finishes asynchronously; polling waits up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && db.query("com.example.notes").getStatus() != 1; i++) {
			Thread.sleep(50);
		}
		assertEquals(1, db.query("com.example.notes").getStatus());
		assertEquals(3, db.query("com.example.game").getStatus());

		// app_type 2 opens the list of system apps.
		Intent system = new Intent(app, AppSelectActivity.class).putExtra("app_type", 2);
		texts = StartAppTest.screenTexts(showList(system).getWindow().getDecorView());
		assertTrue(texts, texts.contains("系统设置\n") && !texts.contains("笔记"));
	}

	@Test
	public void lockedAppInFrontIsGuardedUntilTheRightPassword() throws Exception {
		ComponentName notes = install("com.example.notes", "笔记", 0);
		ComponentName game = install("com.example.game", "游戏", 0);
		InitSystemUtil.initAppList(app);
		DataBaseUtil.getInstanse(app).update("com.example.notes", 1);
		inFront(game);
		// Must be true before the start, or the loop would not run.
		MonitorService.setRun(true);
		ServiceController<MonitorService> guard = Robolectric.buildService(MonitorService.class,
				new Intent(app, MonitorService.class)).create().startCommand(0, 1);
		try (AdServerStandIn ads = new AdServerStandIn()) {
			// Gives the guard time to poll. Game is not locked, so nothing is started.
			Thread.sleep(400);
			assertNull(shadowOf(app).getNextStartedActivity());
			inFront(notes);
			Intent validate = nextStartedActivity();
			assertEquals(ValidateActivity.class.getName(), validate.getComponent().getClassName());
			assertEquals("com.example.notes", validate.getStringExtra("package_name"));

			// The lock screen is now the front task, as it would be on a device.
			inFront(new ComponentName(app, ValidateActivity.class));
			ValidateActivity screen = Robolectric.buildActivity(ValidateActivity.class, validate).setup().get();
			EditText password = screen.findViewById(R.id.login_password_edit);
			password.setText("654321");
			screen.findViewById(R.id.login_submit_button).performClick();
			// A wrong password shows a toast, starts nothing and leaves the screen open.
			assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(app).getNextStartedActivity());
			assertFalse(screen.isFinishing());

			password.setText("123456");
			screen.findViewById(R.id.login_submit_button).performClick();
			assertEquals(notes, shadowOf(app).getNextStartedActivity().getComponent());
			assertTrue(screen.isFinishing());
			inFront(notes); // validated: the guard lets it be
			Thread.sleep(400);
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			// Stops the loop and waits up to 2 s for its thread. Run is then set back so the next
			// start can loop again.
			MonitorService.setRun(false);
			mainThread(guard.get()).join(2000);
			MonitorService.setRun(true);
		}
		guard.startCommand(0, 2); // the stopped loop runs again on the next start
		Thread loop = mainThread(guard.get());
		assertTrue(loop.isAlive());
		guard.destroy(); // and stops when the system destroys the service
		loop.join(2000);
		assertFalse(loop.isAlive());
	}

	private static Thread mainThread(MonitorService service) throws Exception {
		Field thread = MonitorService.class.getDeclaredField("mainThread");
		thread.setAccessible(true);
		return (Thread) thread.get(service);
	}

	@Test
	public void packageEventsChangeTheListAndBootStartsTheGuardOnlyWithBootOp() throws Exception {
		// Marks the app list as filled. Package events and boot are checked with this set; boot is
		// also checked once it is cleared.
		prefs.edit().putBoolean("init_db_app", true).commit();
		install("com.example.chat", "聊天", 0);
		send(Intent.ACTION_PACKAGE_ADDED, false);
		Program added = DataBaseUtil.getInstanse(app).query("com.example.chat");
		assertEquals("聊天", added.getName());
		// A newly added package gets status 2.
		assertEquals(2, added.getStatus());
		DataBaseUtil.getInstanse(app).update("com.example.chat", 1);
		DataBaseUtil.closeDb(); // the next call opens it again
		send(Intent.ACTION_PACKAGE_REMOVED, true); // an update: removed, then added, both replacing
		send(Intent.ACTION_PACKAGE_ADDED, true);
		// The replacing remove and add keep status 1 and leave exactly one row for the package.
		assertEquals(1, DataBaseUtil.getInstanse(app).query("com.example.chat").getStatus());
		assertEquals(1, DataBaseUtil.getInstanse(app).queryAll(1).stream()
				.filter(p -> p.getProcessName().equals("com.example.chat")).count());
		send(Intent.ACTION_PACKAGE_REMOVED, false);
		assertNull(DataBaseUtil.getInstanse(app).query("com.example.chat"));

		// Boot starts MonitorService only when both boot_op and init_db_app are true.
		prefs.edit().putBoolean("boot_op", false).commit();
		assertNull(boot());
		prefs.edit().putBoolean("boot_op", true).commit();
		assertEquals(MonitorService.class.getName(), boot().getComponent().getClassName());
		prefs.edit().putBoolean("init_db_app", false).commit();
		assertNull(boot());
	}

	@Test
	public void unlockScreenShowsHelpBeforeTheListIsFilledThenAJokeFromJokeXml() throws Exception {
		try (AdServerStandIn ads = new AdServerStandIn()) {
			IntentManagerUtil.startValidateActivity(app, "", "com.example.notes");
			ValidateActivity screen = Robolectric.buildActivity(ValidateActivity.class,
					shadowOf(app).getNextStartedActivity()).setup().get();
			WebView web = screen.findViewById(R.id.joke_content);
			// Before init_db_app is set, the page is the help page.
			String help = page(web, null);
			assertTrue(help, help.contains("帮助文档"));

			prefs.edit().putBoolean("init_db_app", true).commit();
			String xml = new Scanner(app.getAssets().open("joke.xml"), "UTF-8").useDelimiter("\\A").next();
			Set<String> titles = new HashSet<String>();
			String joke = help;
			for (int tap = 0; tap < 4; tap++) {
				screen.findViewById(R.id.next_tip).performClick();
				joke = page(web, joke);
				// The title is the text between the first '>' and "</h2>".
				String title = joke.substring(joke.indexOf('>') + 1, joke.indexOf("</h2>"));
				assertTrue(joke, xml.contains("<title>" + title + "</title>"));
				titles.add(title);
			}
			// Four taps giving more than one title show that the joke changes.
			assertTrue(titles.toString(), titles.size() > 1);
			assertNull(JokeXmlOpUtil.getJoke("2299", app.getAssets().open("joke.xml"), app));
		}
		String jokes = "<jokes>\n <joke>\n  <title>短</title>\n  <text>短笑话。</text>\n </joke>\n <joke>\n  <title>长</title>\n  <text>"
				+ "很长的笑话。".repeat(30) + "</text>\n </joke>\n</jokes>";
		JokeXmlOpUtil.domParse(new ByteArrayInputStream(jokes.getBytes(StandardCharsets.UTF_8)), app);
		List<Joke> stored = DataBaseUtil.getInstanse(app).queryAll();
		assertEquals(1, stored.size()); // only short jokes are stored
		assertEquals("短", stored.get(0).getTitle());
	}

	private ComponentName install(String pkg, String label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// nonLocalizedLabel is the label checked in the list's text.
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// A MAIN/LAUNCHER activity, as launchable apps have.
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		return main;
	}

	private AppSelectActivity showList(Intent intent) throws Exception {
		AppSelectActivity screen = Robolectric.buildActivity(AppSelectActivity.class, intent).setup().get();
		// The list fills asynchronously; this waits up to 5 s for the first row.
		for (int i = 0; i < 100 && screen.getListView().getChildCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return screen;
	}

	private static void click(AppSelectActivity screen, String pkg) {
		ListView list = screen.getListView();
		for (int i = 0; i < screen.getCurAppList().size(); i++) {
			if (screen.getCurAppList().get(i).getProcessName().equals(pkg)) {
				// The position serves as both the child index and the id. This holds while every
				// row of these short lists is on screen.
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
	}

	/** Changes the front task in place: setTasks empties the list for a moment, which the guard may read. */
	private void inFront(ComponentName top) {
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// An empty list gets one task first. Later calls change that task's topActivity in place.
		if (manager.getRunningTasks(1).isEmpty()) {
			shadowOf(manager).setTasks(Collections.singletonList(new ActivityManager.RunningTaskInfo()));
		}
		manager.getRunningTasks(1).get(0).topActivity = top;
	}

	private Intent nextStartedActivity() throws Exception {
		Intent next = null;
		// Waits up to 5 s for the guard to start something.
		for (int i = 0; i < 100 && (next = shadowOf(app).getNextStartedActivity()) == null; i++) {
			Thread.sleep(50);
		}
		return next;
	}

	/** Robolectric drops the manifest filter's package: scheme (robolectric#4001): name the receiver. */
	private void send(String action, boolean replacing) {
		app.sendBroadcast(new Intent(action, Uri.parse("package:com.example.chat")).setClass(app, BootBroadcastReceiver.class)
				.putExtra(Intent.EXTRA_REPLACING, replacing));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent boot() {
		// Sent without a target, so the receiver must match it through its manifest filter.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	/** The page the WebView loads next after the one given. */
	private static String page(WebView web, String previous) throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Compared with the previous page so that a reload of the same page is not taken as
			// new. After 5 s, previous is returned.
			if (shadowOf(web).getLastLoadDataWithBaseURL() != null
					&& !shadowOf(web).getLastLoadDataWithBaseURL().data.equals(previous)) {
				return shadowOf(web).getLastLoadDataWithBaseURL().data;
			}
			Thread.sleep(50);
		}
		return previous;
	}
}
