package com.drameria.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drameria.ad.model.entity.HTime;
import com.drameria.ad.model.entity.Ration;
import com.drameria.ad.util.AdManager;
import com.ixvoro.applock.R;
import com.ixvoro.applock.ValidateActivity;
import com.ixvoro.applock.util.AdManagerUtil;
import com.ixvoro.applock.util.IntentManagerUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Banner and interstitial ads on the lock screen, from the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WanghaoAdTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Kept so tearDown can put the static span back after a test lowers it.
	 */
	private final long monitorSpan = AdManager.MONITOR_SPAN_TIME;
	private AdServerStandIn server;

	@Before
	public void setUp() throws Exception {
		server = new AdServerStandIn();
		// The ad list is kept in a static field across tests; each test starts without one.
		java.lang.reflect.Field list = WanghaoAdView.class.getDeclaredField("appList");
		list.setAccessible(true);
		list.set(null, null);
	}

	@After
	public void tearDown() {
		// MONITOR_SPAN_TIME is static, so a lowered value would carry over into later tests in the
		// same JVM.
		AdManager.MONITOR_SPAN_TIME = monitorSpan;
		server.close();
	}

	@Test
	public void lockScreenShowsTheBannerCountsItAndShowsTheFloatAdWhenAsked() throws Exception {
		serveAds(setUp("b_wanghao", "100", "f_wanghao", "100"));
		// One short of JUHE_EFFECT_COUNT, so a single shown banner reaches it and sends the
		// counter with count=JUHE_EFFECT_COUNT.
		prefs.edit().putInt("b_wanghao_success", AdManager.JUHE_EFFECT_COUNT - 1)
				.putInt("InterstitialRequestTimes", 3).commit();
		// The banner's monitor retries a minute after the set-up and the list first load; sped up.
		AdManager.MONITOR_SPAN_TIME = 300;
		Activity lock = lockScreen();
		WanghaoJUHEView juhe = (WanghaoJUHEView) lock.findViewById(R.id.ad_layout_cc);

		// The counter request comes only after a banner has been shown and counted, so it marks
		// the banner as on screen.
		runUntil(() -> server.count("/count") > 0);
		assertEquals(1, juhe.getChildCount());
		ImageView image = (ImageView) juhe.getChildAt(0).findViewById(R.id.wanghao_ad_imageview);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// png() draws every image 8x4, so this size shows that a served image, not a placeholder,
		// was loaded.
		assertEquals(8 + "x" + 4, shown.getWidth() + "x" + shown.getHeight());
		assertTrue(prefs.getInt("b_wanghao_success", 0) >= AdManager.JUHE_EFFECT_COUNT);
		assertTrue(server.requests.toString(), server.requests.contains("/count packageName="
				+ app.getPackageName() + "&name=b_wanghao_success&count=" + AdManager.JUHE_EFFECT_COUNT));

		// Both ads have bannerAction 0: the detail page.
		((ViewGroup) juhe.getChildAt(0)).getChildAt(0).performClick();
		assertEquals(WanghaoAdDetailActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		AdManager.MONITOR_SPAN_TIME = monitorSpan;
		AdManagerUtil.show(lock, true);
		runUntil(() -> !floatWindows().isEmpty());
		View floatAd = floatWindows().get(0);
		assertNotNull(floatAd.findViewById(R.id.ad_content).getBackground());
		// One show of the float ad counts once.
		assertEquals(1, prefs.getInt("f_wanghao_success", 0));
		floatAd.findViewById(R.id.ad_btn_close).performClick();
		assertTrue(floatWindows().isEmpty());
	}

	@Test
	public void serverFailureLeavesTheBuiltInSetUp() throws Exception {
		WanghaoJUHEView juhe = (WanghaoJUHEView) lockScreen().findViewById(R.id.ad_layout_cc);
		// Without serveAds the server has no answer for /appid, so after its one request the view
		// falls back to the built-in set-up.
		runUntil(() -> juhe.appids.bannerConfig != null);
		assertEquals(1, server.count("/appid"));
		assertEquals("[b_baidu, b_wanghao]", names(juhe.appids.bannerConfig));
		assertEquals("[f_baidu, f_wanghao]", names(juhe.appids.interstitialConfig));
		assertEquals("wanghao", juhe.appids.offerWall);
	}

	@Test
	public void freshCachedSetUpIsUsedAndPlatformsWithoutAdsFailOver() throws Exception {
		// Written before the lock screen opens, so the cache is only moments old when it is read.
		FileOutputStream out = new FileOutputStream(AdManager.getCacheDirPath(app) + "appid.json");
		out.write(setUp("b_anzhi,b_baidu", "50,50", "f_wanghao", "0").getBytes("utf-8"));
		out.close();
		serveAds(setUp("b_wanghao", "100", "f_wanghao", "100"));
		WanghaoJUHEView juhe = (WanghaoJUHEView) lockScreen().findViewById(R.id.ad_layout_cc);
		// The cached set-up wins over the served one, which lists only b_wanghao.
		assertEquals("[b_anzhi, b_baidu]", names(juhe.appids.bannerConfig));
		// The Anzhi stand-in serves no ad: its failure is counted and the next platform is tried,
		// until b_baidu, which has no adapter, ends the round.
		for (int i = 0; i < 30 && prefs.getInt("b_anzhi_failed", 0) == 0; i++) {
			juhe.startBannerLoadAd();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(prefs.getInt("b_anzhi_failed", 0) > 0);
		// Each Anzhi request is the one load that reports back; the stand-in logs any other.
		assertTrue(ShadowLog.getLogsForTag("FwBManager").stream().noneMatch(log -> log.msg.startsWith("loadBannerAD")));
		assertEquals(0, juhe.getChildCount());
		// Gives any late request time to reach the server; with the cached set-up in use, none is
		// made.
		Thread.sleep(200);
		assertEquals(server.requests.toString(), 0, server.requests.size());
	}

	@Test
	public void aFloatAdWhoseImageFailsTriesTheNextAdLater() throws Exception {
		serveAds(setUp("b_wanghao", "0", "f_wanghao", "100"));
		// The only ad's image has no answer on the server, so its load fails.
		server.answer("/adlist", new JSONObject().put("status", 1).put("list", new JSONArray().put(new JSONObject()
				.put("name", "a").put("float_url", server.url() + "gone.png").put("weight", 100))).toString());
		prefs.edit().putInt("InterstitialRequestTimes", 3).commit();
		Activity lock = lockScreen();
		// show is asked again on each pass until the failing image is requested.
		runUntil(() -> {
			AdManagerUtil.show(lock, true);
			return server.count("/gone.png") > 0;
		});
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		long failed = server.count("/gone.png");
		// Moves the looper 21 seconds on; the later request for the same image is the retry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		runUntil(() -> server.count("/gone.png") > failed);
	}

	/** Opens the lock screen as MonitorService does and shows its window. */
	private Activity lockScreen() {
		IntentManagerUtil.startValidateActivity(app, "", "com.example.locked");
		Activity lock = Robolectric.buildActivity(ValidateActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// Robolectric's window session never reports the window visible, as the system does.
		lock.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		return lock;
	}

	/** Runs the main looper alongside the wall clock until done holds, for at most ten seconds. */
	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		// 200 passes of 50 ms give ten seconds. Real sleep lets server threads run, and idleFor
		// advances the looper's clock.
		for (int i = 0; i < 200; i++) {
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		fail("timed out");
	}

	private static String setUp(String banner, String bannerRates, String floatAd, String floatRates)
			throws Exception {
		return new JSONObject().put("status", 1)
				.put("banner", rule(banner, bannerRates)).put("interstitial", rule(floatAd, floatRates))
				.toString();
	}

	private static String rule(String platforms, String rates) throws Exception {
		// One rule; "p" and "r" are comma lists of the same length, e.g. "b_anzhi,b_baidu" with
		// "50,50".
		return new JSONArray().put(new JSONObject().put("t", "0,23").put("r", rates).put("p", platforms))
				.toString();
	}

	/** The set-up, a list of two ads with their images, and the counter. */
	private void serveAds(String setUp) throws Exception {
		String url = server.url();
		JSONArray list = new JSONArray();
		for (String name : new String[] { "a", "b" }) {
			// Equal weights of 50, and bannerAction 0 on both.
			list.put(new JSONObject().put("name", name).put("packageName", "com.example." + name)
					.put("banner_url", url + name + "_banner.png").put("float_url", url + name + "_float.png")
					.put("weight", 50).put("bannerAction", 0));
		}
		// Each answer returns the server, so the calls chain.
		server.answer("/appid", setUp).answer("/adlist", new JSONObject().put("status", 1).put("list", list).toString())
				.answer("/a_banner.png", png(Color.RED)).answer("/b_banner.png", png(Color.GREEN))
				.answer("/a_float.png", png(Color.BLUE)).answer("/b_float.png", png(Color.YELLOW))
				.answer("/count", "1");
	}

	private static byte[] png(int color) {
		// The banner test checks this 8x4 size on the shown image.
		Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The windows added that hold the float ad layout. */
	private List<View> floatWindows() {
		Object wm = app.getSystemService(Context.WINDOW_SERVICE);
		List<View> windows = new ArrayList<View>();
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			// Only windows holding the close button count, so other windows the manager holds are
			// left out.
			if (window.findViewById(R.id.ad_btn_close) != null) {
				windows.add(window);
			}
		}
		return windows;
	}

	private static String names(Map<HTime, List<Ration>> config) {
		// Sorted and free of duplicates, so the result does not depend on map order or repeats
		// across time slots.
		TreeSet<String> names = new TreeSet<String>();
		for (List<Ration> rations : config.values()) {
			for (Ration ration : rations) {
				names.add(ration.name);
			}
		}
		return names.toString();
	}
}
