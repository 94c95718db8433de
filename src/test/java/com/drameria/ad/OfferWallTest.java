package com.drameria.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drameria.ad.adapter.OfferWallAdapter;
import com.drameria.ad.model.entity.AdAppEntity;
import com.drameria.ad.model.entity.WanghaoAdMyMapEntity;
import com.drameria.ad.service.WanghaoAdDownloadService;
import com.drameria.ad.util.AdDataManager;
import com.drameria.ad.util.AdManager;
import com.ixvoro.applock.AppLockTest;
import com.ixvoro.applock.AppSelectActivity;
import com.ixvoro.applock.MoreMainActivity;
import com.ixvoro.applock.R;
import com.ixvoro.applock.StartAppTest;
import com.ixvoro.applock.entity.Program;
import com.ixvoro.applock.util.DataBaseUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The offer wall, downloads, points, the points gate, self-update and publish status, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
	private Application app;
	private SharedPreferences spf;
	private AdServerStandIn server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		spf = PreferenceManager.getDefaultSharedPreferences(app);
		AppLockTest.resetDatabase();
		server = new AdServerStandIn();
		String u = server.url();
		// Two ads. com.ex.a is worth 40 points and has a detail page; com.ex.b is worth 20 with
		// offerWallAction 1. Both APK URLs point at this server.
		server.answer("/adlist", "{\"status\":1,\"list\":["
				+ "{\"name\":\"甲游戏\",\"jianjie\":\"好玩\",\"apkUrl\":\"" + u + "com.ex.a.apk\",\"detail_url\":\"" + u
				+ "a.html\",\"packageName\":\"com.ex.a\",\"offerWallAction\":0,\"fileSize\":\"1.2M\",\"weight\":50,\"jifen\":40},"
				+ "{\"name\":\"乙工具\",\"jianjie\":\"好用\",\"apkUrl\":\"" + u + "com.ex.b.apk\",\"packageName\":\"com.ex.b\","
				+ "\"offerWallAction\":1,\"fileSize\":\"3M\",\"weight\":50,\"jifen\":20}]}");
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void wallListsTheServerAdsAndATapOpensTheDetailPage() throws Exception {
		// Installed, so its row shows a launch button while com.ex.a shows download.
		install("com.ex.b");
		WanghaoAdAppListActivity wall = openWall(StartAppTest.launch(), true);
		ListView list = (ListView) wall.findViewById(R.id.more_app_list);
		String texts = StartAppTest.screenTexts(list);
		// Each row reads name, intro, size, badge and button text, one per line.
		assertTrue(texts, texts.contains("甲游戏\n好玩\n1.2M\n安装送积分\n下载"));
		assertTrue(texts, texts.contains("乙工具\n好用\n3M\n安装送积分\n启动"));

		list.performItemClick(list.getChildAt(0), 0, 0);
		WanghaoAdDetailActivity detail = Robolectric.buildActivity(WanghaoAdDetailActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// Only com.ex.a has a detail_url, so tapping row 0 loads it.
		assertEquals(server.url() + "a.html", shadowOf((android.webkit.WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.download_bottom_toolbar).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.browser_bottom_toolbar).getVisibility());
	}

	@Test
	public void theDetailPageGoesBackThenForwardAgain() {
		WanghaoAdDetailActivity detail = Robolectric.buildActivity(WanghaoAdDetailActivity.class).setup().get();
		android.webkit.WebView web = (android.webkit.WebView) detail.findViewById(R.id.webView);
		shadowOf(web).pushEntryToHistory("http://a/");
		shadowOf(web).pushEntryToHistory("http://b/");
		// Tells the client about the current page, as a real load would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://b/");
		View back = detail.findViewById(R.id.preview_page_btn);
		View forward = detail.findViewById(R.id.next_page_btn);
		back.performClick();
		// After back there is no earlier page; after forward there is no later one.
		assertEquals("back false, forward true", "back " + back.isEnabled() + ", forward " + forward.isEnabled());
		forward.performClick();
		assertEquals("back true, forward false", "back " + back.isEnabled() + ", forward " + forward.isEnabled());
	}

	@Test
	public void theLaunchButtonStartsAnInstalledAppAndAMissingOneIsNotStarted() throws Exception {
		install("com.ex.b");
		ListView list = (ListView) openWall(StartAppTest.launch(), true).findViewById(R.id.more_app_list);
		WanghaoAdDownloadService service = Robolectric.buildService(WanghaoAdDownloadService.class).create().get();
		// After op_type 3 is handled, the installed ad's status reads 5.
		service.onStartCommand(new Intent(app, WanghaoAdDownloadService.class).putExtra("op_type", 3), 0, 1);
		idle();
		assertEquals(5, ((AdAppEntity) list.getItemAtPosition(1)).getDownloadStatus());
		View launch = list.getChildAt(1).findViewById(R.id.btn_download);
		assertTrue(launch.isEnabled());
		launch.performClick();
		Intent op;
		// Skips op_type 3 intents queued earlier to reach the one the launch tap sent.
		while ((op = shadowOf(app).getNextStartedService()).getIntExtra("op_type", 3) == 3) {
		}
		service.onStartCommand(op, 0, 2);
		assertEquals("com.ex.b", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

		// com.ex.a was never installed, so nothing starts.
		WanghaoAdView.startNewActivity(app, "com.ex.a");
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theFloatIconDragsLeftAndUp() {
		WanghaoAdFloatIconView.getInstanse(app).showFloatIconView();
		View icon = null;
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			icon = window instanceof TextView && "免费积分".contentEquals(((TextView) window).getText()) ? window : icon;
		}
		// Moving from (100,100) to (60,70) is an offset of -40,-30, and the window is expected
		// exactly there.
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 70, 0));
		WindowManager.LayoutParams at = (WindowManager.LayoutParams) icon.getLayoutParams();
		assertEquals("-40,-30", at.x + "," + at.y);
		WanghaoAdFloatIconView.getInstanse(app).removeFloatAdView();
	}

	@Test
	public void downloadServiceOpensTheInstallerForAnApkAndDeletesAnythingElse() throws Exception {
		// A real package from the build is served for com.ex.a; com.ex.b gets plain text.
		server.answer("/com.ex.a.apk", Files.readAllBytes(Paths.get("target/applock.ap_")));
		server.answer("/com.ex.b.apk", "no apk");
		List<AdAppEntity> ads = AdDataManager.parse(app, AdDataManager.requestAndCacheAdData(app), true);
		WanghaoAdDownloadService service = Robolectric.buildService(WanghaoAdDownloadService.class).create().get();

		service.onStartCommand(download(ads.get(0)), 0, 1);
		// Status 2 is reached after the download, by which time the installer has started.
		waitFor(() -> taskStatus("甲游戏") == 2);
		File apk = new File(ads.get(0).getFilePath());
		assertTrue(apk.exists());
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());

		service.onStartCommand(download(ads.get(1)), 0, 2);
		// Back to status 0 with no file left and no installer: content that is not a package is
		// removed.
		waitFor(() -> server.count("/com.ex.b.apk") > 0 && taskStatus("乙工具") == 0);
		assertEquals(0, taskStatus("乙工具"));
		assertFalse(new File(ads.get(1).getFilePath()).exists());
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		// The rejected task has left the queue: tapping download again fetches it again.
		service.onStartCommand(download(ads.get(1)), 0, 3);
		// The timer is null once no task remains.
		waitFor(() -> server.count("/com.ex.b.apk") == 2 && service.mTimer == null);
		assertEquals(2, server.count("/com.ex.b.apk"));
		assertEquals(null, service.mTimer);
	}

	@Test
	public void aDownloadWithNoLengthIsInstalledAndADeletedOneIsNotKept() throws Exception {
		byte[] apk = Files.readAllBytes(Paths.get("target/applock.ap_"));
		CountDownLatch rest = new CountDownLatch(1);
		server.answer("/com.ex.a.apk", apk).answer("/com.ex.b.apk", apk);
		// A zero latch: no length is sent, but there is no pause either.
		server.unsized.put("/com.ex.a.apk", new CountDownLatch(0));
		server.unsized.put("/com.ex.b.apk", rest);
		List<AdAppEntity> ads = AdDataManager.parse(app, AdDataManager.requestAndCacheAdData(app), true);
		WanghaoAdDownloadService service = Robolectric.buildService(WanghaoAdDownloadService.class).create().get();
		service.onStartCommand(download(ads.get(0)), 0, 1);
		waitFor(() -> taskStatus("甲游戏") == 2);
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(ads.get(0).getFilePath())), installer.getData());

		service.onStartCommand(download(ads.get(1)), 0, 2);
		// Status 1 while half the body is held back.
		waitFor(() -> taskStatus("乙工具") == 1);
		// op_type 1 removes the task mid-download. The rest is released after that, and the file
		// must not reappear.
		service.onStartCommand(download(ads.get(1)).putExtra("op_type", 1), 0, 3);
		rest.countDown();
		File file = new File(ads.get(1).getFilePath());
		// Waits up to a second for the file to appear; its absence is the pass.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> file.exists() || System.currentTimeMillis() > end);
		assertFalse(file.exists());
		// The timer is still running here, so it is cancelled by hand.
		service.mTimer.cancel();
	}

	@Test
	public void aFailedDownloadIsRetriedUpToTheMaximumThenDropped() throws Exception {
		// No answer is set for the APK, so every attempt gets a 404.
		List<AdAppEntity> ads = AdDataManager.parse(app, AdDataManager.requestAndCacheAdData(app), true);
		WanghaoAdDownloadService service = Robolectric.buildService(WanghaoAdDownloadService.class).create().get();
		service.onStartCommand(download(ads.get(0)), 0, 1);
		waitFor(() -> "甲游戏下载失败!".equals(ShadowToast.getTextOfLatestToast()));
		// The service tries exactly MAX_RETRY_COUNT times before the failure toast.
		assertEquals(WanghaoAdDownloadService.MAX_RETRY_COUNT, server.count("/com.ex.a.apk"));
		assertEquals(null, service.mTimer);
	}

	@Test
	public void installingAnOfferedAppCreditsItsPointsOnce() throws Exception {
		openWall(StartAppTest.launch(), true);
		install("com.ex.a");
		// The manifest's receivers credit the points and launch the app.
		packageAdded("com.ex.a");
		assertEquals(40, WanghaoAdView.getMoney(app));
		assertEquals("com.ex.a", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		waitFor(() -> server.count("/offerwall") > 0);
		// The upload carries this app's package, the installed package and the points from the
		// cached list.
		assertTrue(server.requests.toString(), server.requests.contains("/offerwall packageName=com.ixvoro.applock&appPackageName=com.ex.a&jifen=40"));

		// The accessed_ flag is already set, so a second add credits nothing.
		packageAdded("com.ex.a");
		assertEquals(40, WanghaoAdView.getMoney(app));
		assertEquals("对不起，已经奖励过积分了！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savingSeveralLockedAppsNeedsPointsEarnedOnTheWall() throws Exception {
		listTwoApps();
		// online_value true turns on the points gate for saving more than one locked app.
		spf.edit().putBoolean("online_value", true).commit();
		Activity login = StartAppTest.launch();
		((EditText) login.findViewById(R.id.login_password_edit)).setText("123456");
		login.findViewById(R.id.login_applock_button).performClick();
		Intent next;
		// Skips activities started before the lock list.
		while (!(next = shadowOf(app).getNextStartedActivity()).getComponent().getClassName().endsWith("AppSelectActivity")) {
		}
		AppSelectActivity select = Robolectric.buildActivity(AppSelectActivity.class, next).setup().get();
		ListView list = select.getListView();
		waitFor(() -> list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 1);

		AlertDialog spend = saveAndOpenSpendDialog(select);
		// A balance of 0 against a price of 30.
		assertEquals("您当前积分为0积分，要永久开启该功能只需要30积分，一旦开启将永久有效，您可以完全免费获取积分!",
				((TextView) spend.findViewById(R.id.dianjoy_tip_text)).getText().toString());
		spend.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("对不起，积分不足，您当前积分为0积分", ShadowToast.getTextOfLatestToast());
		assertFalse(spf.getBoolean("open_app_save_success", false));

		// The neutral button leads to the offer wall.
		spend.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		openWallIntent(shadowOf(app).getNextStartedActivity());
		install("com.ex.a");
		packageAdded("com.ex.a");
		saveAndOpenSpendDialog(select).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("恭喜，操作成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(spf.getBoolean("open_app_save_success", false));
		// 40 earned minus 30 spent leaves 10.
		assertEquals(10, WanghaoAdView.getMoney(app));

		select.findViewById(R.id.save_btn).performClick();
		waitFor(() -> DataBaseUtil.getInstanse(app).query("com.ex.p2").getStatus() == 1);
		assertEquals(1, DataBaseUtil.getInstanse(app).query("com.ex.p1").getStatus());
		assertEquals(1, DataBaseUtil.getInstanse(app).query("com.ex.p2").getStatus());
	}

	@Test
	public void recommendedAppsAsksThePublishStatusOpensThePointsWallAndTrueGatesTheLockList() throws Exception {
		// The publish answer "true" is what sets online_value.
		server.answer("/publish", "true");
		Activity more = Robolectric.buildActivity(MoreMainActivity.class,
				new Intent(app, MoreMainActivity.class).putExtra("fromto", 2)).setup().get();
		shadowOf((ListView) more.findViewById(R.id.more_us_list)).performItemClick(4);
		Intent wall = shadowOf(app).getNextStartedActivity();
		assertEquals(WanghaoAdAppListActivity.class.getName(), wall.getComponent().getClassName());
		assertTrue(wall.getBooleanExtra("isJifenWall", false));
		waitFor(() -> spf.getBoolean("online_value", false));
		assertEquals(1, server.count("/publish"));
		assertTrue(spf.getBoolean("online_value", false));

		listTwoApps();
		AppSelectActivity select = Robolectric.buildActivity(AppSelectActivity.class,
				new Intent(app, AppSelectActivity.class).putExtra("app_type", 1)).setup().get();
		ListView list = select.getListView();
		waitFor(() -> list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 1);
		select.findViewById(R.id.save_btn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Without spending points, locking more than one app is refused.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("不能超过1个"));
	}

	@Test
	public void updateKeepsOnlyASignedApkOfThisAppAndOffersItsInstall() throws Exception {
		// The update is tried on a connected Wi-Fi network.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		server.answer("/update", "{\"status\":1,\"url\":\"" + server.url() + "new.apk\"}");
		server.answer("/new.apk", Files.readAllBytes(Paths.get("target/applock.ap_")));
		Activity login = StartAppTest.launch();
		File kept = new File(AdManager.getAPKDirPath(app) + "com.ixvoro.applock.apk");
		OfferWallAdapter.getInstance(login);
		long end = System.currentTimeMillis() + 3000;
		// Always waits the full three seconds after the fetch. The fetched file must not be kept,
		// nor the flag set.
		waitFor(() -> server.count("/new.apk") > 0 && !kept.exists() && System.currentTimeMillis() > end);
		assertFalse(kept.exists());
		assertFalse(spf.getBoolean("_update_app_downloaded", false));

		// A flag left from a package that is gone is cleared, with no prompt.
		spf.edit().putBoolean("_update_app_downloaded", true).commit();
		OfferWallAdapter.getInstance(login);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(spf.getBoolean("_update_app_downloaded", true));

		// With the file present and the flag set, the install prompt appears.
		Files.copy(Paths.get("target/applock.ap_"), kept.toPath());
		spf.edit().putBoolean("_update_app_downloaded", true).commit();
		OfferWallAdapter.getInstance(login);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("已经为您准备好了最新版本的安装包，请安装最新版本以体验更多新特性。",
				((TextView) dialog.findViewById(R.id.dianjoy_tip_text)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(kept), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void publishStatusTurnsOnlineAfterTheSixthCountedLaunch() throws Exception {
		FileOutputStream out = new FileOutputStream(AdManager.getCacheDirPath(app) + "appid.json");
		out.write("{\"status\":1,\"offerwall\":\"wanghao\",\"publishStrategy\":1}".getBytes("utf-8"));
		out.close();
		Activity login = StartAppTest.launch();
		for (int launch = 1; launch <= 6; launch++) {
			// Last use 61 minutes ago, so each call counts as a new launch; only the sixth turns
			// online_value on.
			final long hourAgo = System.currentTimeMillis() - 61 * 60 * 1000L;
			spf.edit().putLong("_last_use_time", hourAgo).commit();
			OfferWallAdapter.getInstance(login);
			// Waits until the call has stored a new last-use time or gone online.
			waitFor(() -> spf.getLong("_last_use_time", 0) != hourAgo || spf.getBoolean("online_value", false));
			assertEquals("launch " + launch, launch == 6, spf.getBoolean("online_value", false));
		}
	}

	private WanghaoAdAppListActivity openWall(Activity from, boolean jifen) throws Exception {
		WanghaoAdView.openOfferWall(from, jifen);
		return openWallIntent(shadowOf(app).getNextStartedActivity());
	}

	private WanghaoAdAppListActivity openWallIntent(Intent intent) throws Exception {
		WanghaoAdAppListActivity wall = Robolectric.buildActivity(WanghaoAdAppListActivity.class, intent).setup().get();
		ListView list = (ListView) wall.findViewById(R.id.more_app_list);
		waitFor(() -> list.getChildCount() == 2);
		return wall;
	}

	private AlertDialog saveAndOpenSpendDialog(AppSelectActivity select) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		select.findViewById(R.id.save_btn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
		tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != tips);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Two apps in the lock list, unticked, and the list already built. */
	private void listTwoApps() {
		// Status 2 is unlocked, so both rows start unticked.
		for (int i = 1; i <= 2; i++) {
			Program p = new Program();
			p.setId(i);
			p.setName("应用" + i);
			p.setProcessName("com.ex.p" + i);
			p.setAppType(1);
			p.setStatus(2);
			DataBaseUtil.getInstanse(app).insert(p);
		}
		spf.edit().putBoolean("init_db_app", true).commit();
	}

	private Intent download(AdAppEntity ad) {
		// op_type 0 starts a download.
		return new Intent(app, WanghaoAdDownloadService.class).putExtra("data", ad).putExtra("op_type", 0);
	}

	/** The status of a task in the service's latest progress broadcast, -1 when it is not there. */
	private int taskStatus(String name) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searches newest first, so only the latest progress broadcast is read.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (WanghaoAdDownloadService.DSERVICE_AD_DOWNLOAD_INTENT_ACTION.equals(sent.get(i).getAction())) {
				AdAppEntity task = ((WanghaoAdMyMapEntity) sent.get(i).getSerializableExtra("task")).map.get(name);
				return task == null ? -1 : task.getDownloadStatus();
			}
		}
		return -1;
	}

	/** Installs a package with a launcher activity and a bitmap icon. */
	private void install(String pkg) throws Exception {
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// The launcher filter makes the package count as installed and launchable.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** Delivers the system's package-added broadcast to the receivers the manifest declares for it. */
	private void packageAdded(String pkg) {
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
		// The receivers are called directly; the looper is then run so their posted work finishes.
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(added)) {
			receiver.onReceive(app, added);
		}
		idle();
	}

	private static void idle() {
		// Runs queued main-thread work, such as dialogs and toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to 15 seconds, running the looper on each pass. A timeout returns silently,
		// leaving the next assertion to report it.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(50);
		}
		idle();
	}
}
