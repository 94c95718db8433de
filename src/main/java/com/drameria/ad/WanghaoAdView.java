/*
 * Shows rotating image ads, either as a banner inside this layout or as a draggable overlay
 * window, and adds static helpers for ad clicks, stored points and package queries. getAdView
 * starts the flow: a background thread fills the static ad list from a cached JSON file or the
 * network, and a later call returns a view. nextAd then makes a weighted random pick and fetches
 * that ad's image, from the file cache or by download, on a worker thread. adImageHandler receives
 * the image and either animates it into the banner or adds the overlay window. nextAdRunable,
 * scheduled from that handler and from window visibility changes, rotates the banner every 20
 * seconds while it is visible.
 */
package com.drameria.ad;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drameria.ad.model.entity.AdAppEntity;
import com.drameria.ad.service.WanghaoAdDownloadService;
import com.drameria.ad.util.AdDataManager;
import com.drameria.ad.util.AdManager;
import com.drameria.ad.util.ResourcesUtil;
import com.drameria.ad.util.WanghaoNetworkUtil;
import com.drameria.ad.util.file.FileUtils;
import com.ixvoro.applock.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class WanghaoAdView extends LinearLayout {

	private Context context;
	/**
	 * Set only by the constructor, and switched on by the image handler, the rotation runnable,
	 * getAdView and nextAd.
	 */
	private int adType;
	public static final int AD_TYPE_BANNER = 1;
	public static final int AD_TYPE_FLOAT = 2;
	/**
	 * Compared with the entity's banner or offer-wall action in onWanghaoAdClick; any value
	 * outside 0..3 opens the detail page with the inner-browser toolbar.
	 */
	public static final int CLICK_ACTION_INNER_WEB_DOWNLOAD = 0;// 站内展示后下载
	public static final int CLICK_ACTION_INNER_BROWSER = 1;// WEB呈现
	public static final int CLICK_ACTION_OUTER_BROWSER = 2;// 外置浏览器打开
	public static final int CLICK_ACTION_DOWNLOAD = 3;// 直接下载
	public static final String ENCODING_UTF8 = "utf-8";
	private OnAdListener onAdListener = null;

	/**
	 * Static, so every instance in the process shares it. It is written by getAdList's background
	 * thread and read on the UI thread; null means not yet loaded, and an empty list means nothing
	 * to show.
	 */
	private static List<AdAppEntity> appList = null;// 当前广告列表数据
	/**
	 * Set by getNextAdEntity and read by every click handler, so a click acts on the ad whose
	 * image was requested most recently.
	 */
	private AdAppEntity currentAdApp;// 当前广告数据
	private WindowManager wm;// 悬浮广告
	private View floatAdView;
	/**
	 * Seven animation resource ids; showBannerAdView picks one at random each time a banner image
	 * appears.
	 */
	private int[] adInAnimArray = null;
	private View bannerAdView = null;
	/**
	 * Static and reassigned by every constructor; file names are appended to it directly with no
	 * separator added.
	 */
	private static String cache_base_dir;
	/**
	 * One object is reused for every overlay; showFloatAdView never resets x and y, so a new
	 * overlay keeps the offset of the last drag.
	 */
	private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
	private ActivityManager activityManager;

	/**
	 * Runs on the thread that created the view and receives {imageUrl, drawable} from
	 * AdImageDownloadThread; index 1 must hold the Drawable, and a failed load sends no array. On
	 * success the banner rotates again after 20 seconds, but only while it is visible. On failure
	 * the next ad is requested after 20 seconds too, so a lasting failure does not spin.
	 */
	Handler adImageHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {

			try {
				super.dispatchMessage(msg);
				// A failed load arrives as an empty message whose obj is null, so the cast yields
				// null and the failure branch runs.
				Object[] objectArray = (Object[]) msg.obj;
				switch (adType) {
				case AD_TYPE_BANNER:
					ImageView imageView = (ImageView) bannerAdView
							.findViewById(ResourcesUtil.getViewId(
									WanghaoAdView.this.context,
									"wanghao_ad_imageview"));
					if (imageView != null) {
						if (objectArray != null && objectArray[1] != null) {
							showBannerAdView(imageView,
									(Drawable) objectArray[1]);// 显示图片
							// 取消线程
							nextAdHandler.removeCallbacks(nextAdRunable);
							if (bannerAdView != null
									&& bannerAdView.getVisibility() == View.VISIBLE) {
								nextAdHandler.postDelayed(nextAdRunable, 20000);
							}
							if (onAdListener != null) {
								onAdListener
										.onAdLoadSuccessed(bannerAdView);
							}
						} else {
							if (onAdListener != null) {
								onAdListener.onAdLoadFailed("图片加载失败...");
							}
							nextAdHandler.removeCallbacks(nextAdRunable);
							if (bannerAdView != null
									&& bannerAdView.getVisibility() == View.VISIBLE) {
								nextAdHandler.postDelayed(nextAdRunable, 20000);
							}
						}
					}
					break;
				case AD_TYPE_FLOAT:
					// A shown overlay schedules no next ad; instead it removes itself after 30
					// seconds in showFloatAdView.
					if (objectArray != null && objectArray[1] != null) {
						WanghaoAdView.this.showFloatAdView((Drawable) objectArray[1]);// 显示图片
						if (onAdListener != null) {
							onAdListener.onAdLoadSuccessed(floatAdView);
						}
					} else {
						if (onAdListener != null) {
							onAdListener.onAdLoadFailed("图片加载失败...");
						}
						nextAdHandler.removeCallbacks(nextAdRunable);
						nextAdHandler.postDelayed(nextAdRunable, 20000);
					}
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		};
	};

	public WanghaoAdView(Context context) {
		// Views built from code or layout XML default to the banner type.
		this(context, null, AD_TYPE_BANNER);
	}

	public WanghaoAdView(Context context, AttributeSet attrs) {
		this(context, attrs, AD_TYPE_BANNER);
	}

	/**
	 * adType should be AD_TYPE_BANNER or AD_TYPE_FLOAT; any other value loads an image that no
	 * handler branch shows.
	 */
	public WanghaoAdView(Context context, AttributeSet attrs, int adType) {
		super(context, attrs);
		// Resource ids are looked up by name at runtime, so renaming an animation file changes the
		// id returned here.
		adInAnimArray = new int[] {
				ResourcesUtil.getAnimId(context, "banner_alpha_anim"),
				ResourcesUtil.getAnimId(context, "banner_slide_in_from_left"),
				ResourcesUtil.getAnimId(context, "banner_down_scale_anim"),
				ResourcesUtil.getAnimId(context, "banner_scale_anim"),
				ResourcesUtil.getAnimId(context, "banner_popup_enter"),
				ResourcesUtil.getAnimId(context, "banner_alpha_scale_anim"),
				ResourcesUtil.getAnimId(context, "banner_slide_in_from_right") };
		this.context = context;
		this.adType = adType;
		this.activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// The static cache directory is taken from the most recently constructed view's context.
		cache_base_dir = AdManager.getCacheDirPath(getContext());
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		try {
			switch (visibility) {
			case View.GONE:
			case View.INVISIBLE:
				nextAdHandler.removeCallbacks(nextAdRunable);
				break;
			case View.VISIBLE:
				nextAdHandler.post(nextAdRunable);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A plain Handler binds to the looper of the thread that constructs the view, so rotation and
	 * image delivery run on that thread.
	 */
	Handler nextAdHandler = new Handler();
	Runnable nextAdRunable = new Runnable() {
		@Override
		public void run() {
			try {
				// Clears any other queued copy, so an immediate post from a visibility change and
				// a delayed post cannot both run.
				nextAdHandler.removeCallbacks(nextAdRunable);
				switch (adType) {
				case AD_TYPE_BANNER:
					WanghaoAdView.this.nextAd();
					break;
				case AD_TYPE_FLOAT:
					WanghaoAdView.this.nextAd();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Replaces any current overlay with a newly inflated one, sets the ad image as its background,
	 * wires its buttons and drag handling, adds it to the window manager and removes it after 30
	 * seconds. Any exception, including a failed addView, is printed and leaves no overlay.
	 */
	private void showFloatAdView(Drawable adDrawable) {
		try {
			wm = (WindowManager) context.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
			// 每次请求一个新广告
			if(floatAdView != null){
				// The old overlay window must be removed before the field is overwritten, or it
				// would stay on screen with no reference left to remove it.
				wm.removeView(floatAdView);
			}
			floatAdView = LayoutInflater.from(context).inflate(
					R.layout.wangaho_ad_float_layout, null);
			View adContent = floatAdView
					.findViewById(ResourcesUtil.getViewId(context, "ad_content"));
			adContent.setBackgroundDrawable(adDrawable);
			// 设置动画
			View adAnimImageView = floatAdView
					.findViewById(ResourcesUtil.getViewId(context, "ad_image"));
			// Casting assumes the ad_image background in the layout is an AnimationDrawable;
			// otherwise the catch below ends the method before anything is added.
			AnimationDrawable animUp = (AnimationDrawable) adAnimImageView.getBackground();
			// The root listener only drags; taps on ad_content are consumed by that view's own
			// listener set below.
			floatAdView.setOnTouchListener(new MovingEventListener());

			floatAdView.findViewById(ResourcesUtil.getViewId(context, "ad_btn_close"))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							wm.removeView(floatAdView);
							floatAdView = null;
						}
					});
			floatAdView.findViewById(ResourcesUtil.getViewId(context, "ad_btn_detail"))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(context,
									WanghaoAdDetailActivity.class);
							intent.putExtra("data", currentAdApp);
							context.startActivity(intent);
							wm.removeView(floatAdView);
							floatAdView = null;
						}
					});
			// 进入广告墙
			floatAdView.findViewById(ResourcesUtil.getViewId(context, "ad_btn_list"))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							WanghaoAdView.openOfferWall(context, false);
							wm.removeView(floatAdView);
							floatAdView = null;
						}
					});
			// 设置action
			floatAdView.findViewById(ResourcesUtil.getViewId(context, "ad_content"))
					.setOnTouchListener(new OnTouchListener() {

						// Tap-or-drag state for the image area, kept per overlay since a new
						// listener is built each time.
						private int lastX = 0;
						private int paramX = 0;
						private int paramY = 0;
						private int lastY = 0;
						private int dx = 0;
						private int dy = 0;
						private boolean positionMovedFlag = false;
						private long lastTouchTime = 0;

						public boolean onTouch(View v, MotionEvent event) {
							// 获取相对屏幕的坐标，即以屏幕左上角为原点
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								lastX = (int) event.getRawX();
								lastY = (int) event.getRawY();
								paramX = wmParams.x;
								paramY = wmParams.y;
								lastTouchTime = System.currentTimeMillis(); // 记录开始触摸的时间
								break;
							case MotionEvent.ACTION_UP:
								if (dx < 5 && dy < 5) {
								}
								// 按下后200毫秒内抬起且未拖动视为点击,打开广告
								if (!positionMovedFlag && System.currentTimeMillis() - lastTouchTime < 200) {
									WanghaoAdView.onWanghaoAdClick(
											context, currentAdApp,
											onAdListener, true);
									wm.removeView(WanghaoAdView.this.floatAdView);
									floatAdView = null;
								}
								// Resetting the time and flag on every release makes each press
								// start a fresh tap-or-drag decision.
								lastTouchTime = System.currentTimeMillis();
								positionMovedFlag = false;
								break;
							case MotionEvent.ACTION_MOVE:
								dx = (int) event.getRawX() - lastX;
								dy = (int) event.getRawY() - lastY;
								// Moves of more than 4 pixels in any direction drag the overlay
								// by updating the window position from where the press began.
								if (Math.abs(dx) > 4 || Math.abs(dy) > 4) {
									positionMovedFlag = true;
									wmParams.x = paramX + dx;
									wmParams.y = paramY + dy;
									wm.updateViewLayout(floatAdView,
											wmParams);
								}
								break;
							}
							return true;
						}
					});

			floatAdView.findViewById(ResourcesUtil.getViewId(context, "ad_btn_download"))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							WanghaoAdView.onWanghaoAdClick(context,
									currentAdApp, onAdListener, true);
							wm.removeView(WanghaoAdView.this.floatAdView);
							floatAdView = null;
						}
					});

			// 设置WindowManger各种天剑属性
			wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			wmParams.format = PixelFormat.RGBA_8888;
			// Not touch-modal and not focusable, so touches outside the overlay and key input go
			// to the windows behind it.
			wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			wmParams.gravity = Gravity.CENTER;
			wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			wm.addView(floatAdView, wmParams);
			// Stopping before starting restarts the frame animation from its first frame.
			animUp.stop();
			animUp.start();
			// 30s后自动移除悬浮广告
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (WanghaoAdView.this.floatAdView != null) {
						wm.removeView(WanghaoAdView.this.floatAdView);
						WanghaoAdView.this.floatAdView = null;
					}
				}
			}, 30000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes a click by the entity's banner or offer-wall action: the detail page with a chosen
	 * toolbar, an external browser, or a download service start. The intents carry no NEW_TASK
	 * flag, so the context should be an Activity; any exception is printed and the listener is not
	 * told.
	 */
	public static void onWanghaoAdClick(Context context, AdAppEntity app,
			OnAdListener onAdListener, boolean isBannerAction) {
		try {
			// 记录最后点击广告类型
			setAdListType(context, false);
			int action;
			if (isBannerAction) {
				action = app.getBannerAction();
			} else {
				action = app.getOfferWallAction();
			}
			if (action == CLICK_ACTION_INNER_WEB_DOWNLOAD) {
				Intent intent = new Intent();
				intent.setClass(context, WanghaoAdDetailActivity.class);
				intent.putExtra("data", app);
				intent.putExtra("showBottomToolBar",
						CLICK_ACTION_INNER_WEB_DOWNLOAD);
				context.startActivity(intent);
			} else if (CLICK_ACTION_INNER_BROWSER == action) {
				Intent intent = new Intent();
				intent.setClass(context, WanghaoAdDetailActivity.class);
				intent.putExtra("data", app);
				intent.putExtra("showBottomToolBar",
						CLICK_ACTION_INNER_BROWSER);
				context.startActivity(intent);
			} else if (CLICK_ACTION_OUTER_BROWSER == action) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(app.getDetail_url()));
				context.startActivity(intent);
			} else if (CLICK_ACTION_DOWNLOAD == action) {// 直接下载
				// A direct-download ad without an APK URL, for example an empty string, falls back
				// to the detail page with the inner-browser toolbar.
				if (app.getApkUrl() != null && !app.getApkUrl().equals("")) {
					// 开始下载
					Intent intent = new Intent();
					intent.setClass(context, WanghaoAdDownloadService.class);
					intent.putExtra("data", app);
					intent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_ADD);
					context.startService(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(context, WanghaoAdDetailActivity.class);
					intent.putExtra("data", app);
					intent.putExtra("showBottomToolBar",
							CLICK_ACTION_INNER_BROWSER);
					context.startActivity(intent);
				}
			} else {
				Intent intent = new Intent();
				intent.setClass(context, WanghaoAdDetailActivity.class);
				intent.putExtra("data", app);
				intent.putExtra("showBottomToolBar",
						CLICK_ACTION_INNER_BROWSER);
				context.startActivity(intent);
			}
			if (onAdListener != null) {
				onAdListener.onAdLoadClickedd();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first call with no list loaded only starts the background fetch, reports a failure and
	 * returns null, so callers must call again later to get a view. Float ads load asynchronously:
	 * the view returned only carries the listener, and the window is added once the image loads.
	 */
	public WanghaoAdView getAdView() {
		try {
			// With no network, null is returned and the listener is not called.
			if (!WanghaoNetworkUtil.isConnected(getContext())) {
				System.out.println("没有网络，没有广告.....................");
				return null;
			}
			if (appList == null) {
				// The list loads asynchronously, so this call cannot use it; it fails at once.
				getAdList();
				if (onAdListener != null) {
					onAdListener.onAdLoadFailed("没有广告.....");
				}
				return null;
			}

			// An empty list returns null without notifying the listener.
			if (appList.size() == 0) {
				return null;
			}

			switch (adType) {
			case AD_TYPE_BANNER:
				bannerAdView = inflate(context,
						R.layout.wangaho_ad_banner_layout, null);
				bannerAdView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						WanghaoAdView.onWanghaoAdClick(context, currentAdApp,
								onAdListener, true);
					}
				});
				// nextAd only starts the download; the image arrives later through adImageHandler,
				// after the empty banner is already added.
				nextAd();
				addView(bannerAdView);
				break;
			default:
				nextAd();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	// 打开广告墙
	public static void openOfferWall(Context context, boolean showJIfen) {
		// Started from the application context, which is why the NEW_TASK flag is required.
		Intent intent = new Intent(context, WanghaoAdAppListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("isJifenWall", showJIfen);
		context.getApplicationContext().startActivity(intent);
	}

	/**
	 * Picks the next ad and starts its image download. On an empty list getNextAdEntity leaves
	 * currentAdApp unchanged, so the previous ad's image is fetched again, or, if there is none
	 * yet, the null dereference is caught and printed.
	 */
	void nextAd() {
		try {
			getNextAdEntity();
			// Banners use the banner URL; only the float type replaces it with the float URL.
			String imageUrl = currentAdApp.getBanner_url();
			switch (adType) {
			case AD_TYPE_BANNER:
				break;
			case AD_TYPE_FLOAT:
				imageUrl = currentAdApp.getFloat_url();
				break;
			}
			AdImageDownloadThread adImageThread = new AdImageDownloadThread(
					imageUrl, adImageHandler);
			adImageThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the image and plays one of the seven entry animations. For example, a random value of
	 * 0.5 gives index 3 (0.5 * 7 = 3.5, truncated), which is banner_scale_anim. Only a missing
	 * resource is caught here.
	 */
	void showBannerAdView(ImageView imageView, Drawable adDrawable) {
		try {
			imageView.setImageDrawable(adDrawable);
			int animIndex = (int) (Math.random() * adInAnimArray.length);
			Animation animation = AnimationUtils.loadAnimation(context,
					adInAnimArray[animIndex]);
			imageView.startAnimation(animation);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the chosen entry and stores it in currentAdApp; on a null or empty list it returns
	 * null and leaves currentAdApp untouched.
	 */
	AdAppEntity getNextAdEntity() {
		try {
			if (appList == null || appList.size() == 0)
				return null;
			// 随机获取一个广告
			Random random = new Random();
			int weightSum = 0;
			// Weighted random pick: roll is in 1..AD_WEIGHT_TOTAL and entries are taken in list
			// order while their weights are summed. With weights 30, 50 and 20 (total 100), roll
			// 65 passes 30 and stops at 80, selecting the second entry. If roll is above the sum
			// of all weights, the loop ends on the last entry.
			int roll = random.nextInt(AdManager.AD_WEIGHT_TOTAL) + 1;
			AdAppEntity adApp = null;
			Iterator<AdAppEntity> it = appList.iterator();
			while (it.hasNext()) {
				adApp = it.next();
				weightSum += adApp.getWeight();
				// weightSum为从小到大累加的过程
				// 如果s大于随机数
				// 直接选择当前这个结构
				if (weightSum >= roll) {
					break;
				}
			}
			currentAdApp = adApp;
			return adApp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 设置监听器
	public void setAdListeneer(OnAdListener onAdListener) {
		this.onAdListener = onAdListener;
	}

	/**
	 * Loads one ad image on its own thread and reports to the given handler. The cache file name
	 * is the MD5 hex of the URL plus everything from the URL's last dot, so "…/a.png" is cached as
	 * "<md5>.png" under the cache directory.
	 */
	public class AdImageDownloadThread extends Thread {
		private String imgUrl;
		private Handler handler;
		private String suffix = "";
		String filePath;

		public AdImageDownloadThread(String imgUrl, Handler handler) {
			this.imgUrl = imgUrl;
			this.handler = handler;
			if (imgUrl.contains(".")) {
				suffix = imgUrl.substring(imgUrl.lastIndexOf("."));
			}
			filePath = cache_base_dir + getMd5Value(imgUrl) + suffix;
		}

		@Override
		public void run() {
			// A cache entry younger than 24 hours is used as is. An older one is refreshed when
			// online, keeping the cached image if the download fails. A missing one is downloaded
			// only when online. Listener calls in this method run on this worker thread, not the
			// UI thread.
			Drawable drawable = null;
			try {
				File imageFile = new File(filePath);
				if (imageFile.exists()) {
					drawable = Drawable.createFromPath(filePath);
					long lastModified = imageFile.lastModified();// 获取图片最后修改时间
					// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
					if (System.currentTimeMillis() - lastModified > 24 * 60 * 60 * 1000) {// 如果图片最后修改时间超过24小时
						// 如果手机在线,那就下载,否则下次在下载
						if (WanghaoNetworkUtil
								.isConnected(WanghaoAdView.this.context)) {
							Drawable newDrawable = loadImageFromNetwork(imgUrl, filePath);
							if (newDrawable != null) {// 下载失败时仍显示缓存的图片
								drawable = newDrawable;
							}
						}
					}
				} else {
					// 如果手机在线,那就下载,否则下次在下载
					if (WanghaoNetworkUtil
							.isConnected(WanghaoAdView.this.context)) {
						drawable = loadImageFromNetwork(imgUrl, filePath);
					} else {
						// The offline failure is reported here and again through the handler's
						// failure branch once the empty message below is sent.
						if (onAdListener != null) {
							onAdListener.onAdLoadFailed("请求错误：没有网络.......");
						}
					}
				}

				if (drawable != null) {
					Message message = handler.obtainMessage();
					message.what = 0;
					message.obj = new Object[] { imgUrl, drawable };
					handler.sendMessage(message);
				} else {
					// An empty message has a null obj, which the handler reads as failure.
					handler.sendEmptyMessage(0);// 加载失败，交给handler的失败处理
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (onAdListener != null) {
					onAdListener.onAdLoadFailed("请求错误："+e.getMessage());
				}
			}
		}
	}

	/**
	 * Downloads and decodes the image, then caches it as PNG in a ".temp" file that is renamed to
	 * filePath, so the cache path only appears once the write has finished. The drawable is
	 * assigned before caching, so a caching failure still returns the image. Null is returned on a
	 * non-200 response or a failed download.
	 */
	public Drawable loadImageFromNetwork(String imageUrl, String filePath) {
		Drawable drawable = null;
		InputStream in = null;
		FileOutputStream out = null;
		HttpURLConnection conn = null;
		try {
			File tempFile = new File(filePath + ".temp");
			URL imageURL = new URL(imageUrl);
			conn = (HttpURLConnection) imageURL.openConnection();
			conn.setRequestMethod("GET");
			// Connect and read each time out after 30 seconds, 30,000 ms.
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				if (onAdListener != null) {
					onAdListener.onAdLoadFailed("网络连接错误:code="+conn.getResponseCode());
				}
				return null;
			}

			in = conn.getInputStream();
			drawable = Drawable.createFromStream(in, "src");

			Bitmap bitmap = drawable2Bitmap(drawable);

			if (!tempFile.exists()) {
				tempFile.createNewFile();
			}
			out = new FileOutputStream(tempFile);
			// Quality 100 is ignored for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();

			File file = new File(filePath);
			tempFile.renameTo(file);

		} catch (Exception e) {
			e.printStackTrace();
			if (onAdListener != null) {
				onAdListener.onAdLoadFailed("请求错误："+e.getMessage());
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return drawable;
	}

	/**
	 * A BitmapDrawable yields its own bitmap. A NinePatchDrawable is drawn into a new bitmap at
	 * its intrinsic size, ARGB_8888 unless it is opaque, then RGB_565. Any other drawable type, or
	 * an exception, gives null.
	 */
	public Bitmap drawable2Bitmap(Drawable drawable) {
		try {
			Bitmap bitmap;
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
				return bitmap;
			} else if (drawable instanceof NinePatchDrawable) {
				bitmap = Bitmap
						.createBitmap(
								drawable.getIntrinsicWidth(),
								drawable.getIntrinsicHeight(),
								drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
										: Config.RGB_565);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				drawable.draw(canvas);
				return bitmap;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 返回广告文件列表, 如果没有则返回null
	 */
	public File getAdListFile() {
		// Same cache path that getAdList reads and refreshes.
		File file = new File(cache_base_dir + "adlist.json");
		if (!file.exists()) {
			file = null;
		}
		return file;
	}

	/**
	 * On a background thread, a cached list is parsed and published first. Cache files at most an
	 * hour old end the work there; older or missing caches are refetched. A fetched list replaces
	 * appList only when it is non-empty, so a failed refresh keeps the old ads.
	 */
	public void getAdList() {
		new Thread() {
			public void run() {
				try {
					List<String> installAppList = getInstalledApplications();
					File file = new File(cache_base_dir + "adlist.json");
					String jsonString = "";
					if (file != null && file.exists()) {
						try {
							jsonString = FileUtils.readFileToString(file,
									ENCODING_UTF8);
							appList = AdDataManager.parse(getContext(),
									jsonString, true);
							int wTotal = countTotalWeight(installAppList,
									appList);
							// Only a positive total replaces AD_WEIGHT_TOTAL, so an
							// all-zero-weight list keeps the previous range for the random roll.
							if (wTotal > 0) {
								AdManager.AD_WEIGHT_TOTAL = wTotal;
							}

							// 文件大于一个小时,那么进行重新加载
							if (System.currentTimeMillis()
									- file.lastModified() <= 60 * 60 * 1000)
								return;
							jsonString = AdDataManager
									.requestAndCacheAdData(getContext()).toString();
						} catch (IOException e1) {
							// A read failure leaves jsonString as it was, and the parse below runs
							// on that value.
							e1.printStackTrace();
						}
					} else {
						jsonString = AdDataManager
								.requestAndCacheAdData(getContext()).toString();
					}

					List<AdAppEntity> tempAppList = AdDataManager.parse(
							getContext(), jsonString, true);
					if (tempAppList != null && tempAppList.size() > 0) {
						appList = tempAppList;
						int wTotal = countTotalWeight(installAppList, appList);
						if (wTotal > 0) {
							AdManager.AD_WEIGHT_TOTAL = wTotal;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			};
		}.start();
	}

	// 计算广告总权重
	public synchronized int countTotalWeight(List<String> installAppList,
			List<AdAppEntity> appList_) {
		int weightTotal = 0;
		if (appList_ == null)
			return weightTotal;
		if (installAppList == null)
			return weightTotal;
		Iterator<AdAppEntity> it = appList_.iterator();
		while (it.hasNext()) {
			AdAppEntity entity = it.next();
			weightTotal += entity.getWeight();
		}
		return weightTotal;
	}

	/**
	 * Returns the package name of every installed package, in the order the package manager lists
	 * them.
	 */
	public List<String> getInstalledApplications() {
		List<String> appList = new ArrayList<String>();
		List<PackageInfo> packs = context.getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			appList.add(p.packageName);
		}
		return appList;
	}

	/**
	 * 对字符串进行md5处理,获得十六进制摘要字符串
	 * 
	 * @param sSecret
	 *            需要处理的字符串
	 * @return md5摘要字符串
	 * 
	 */

	public static String getMd5Value(String sSecret) {
		try {
			MessageDigest bmd5 = MessageDigest.getInstance("MD5");
			bmd5.update(sSecret.getBytes());
			int i;
			StringBuffer buf = new StringBuffer();
			byte[] b = bmd5.digest();
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Deducts from the stored "accessed_jifen" balance only when it covers the amount: with 50
	 * stored, spending 30 leaves 20 and returns true, and spending 60 changes nothing and returns
	 * false.
	 */
	public static boolean spendMoney(Context context, int xiaohaoMoney) {
		boolean result = false;
		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(context);
		int existJifen = spf.getInt("accessed_jifen", 0);
		if (existJifen >= xiaohaoMoney) {
			spf.edit().putInt("accessed_jifen", existJifen - xiaohaoMoney)
					.commit();
			result = true;
		}
		return result;
	}

	/**
	 * Adds to the same stored balance and always returns true.
	 */
	public static boolean addMoney(Context context, int newMoney) {
		boolean result = false;
		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(context);
		int existJifen = spf.getInt("accessed_jifen", 0);
		spf.edit().putInt("accessed_jifen", existJifen + newMoney).commit();
		result = true;
		return result;
	}

	/**
	 * A stored negative balance is reported as 0.
	 */
	public static int getMoney(Context context) {
		int money = 0;
		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(context);
		money = spf.getInt("accessed_jifen", 0);
		if (money < 0) {
			money = 0;
		}
		return money;
	}

	/**
	 * Stored in default shared preferences; onWanghaoAdClick always writes false here.
	 */
	public static void setAdListType(Context context, boolean isJifenWall) {
		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(context);
		spf.edit().putBoolean("isJifenWall", isJifenWall).commit();
	}

	public static boolean getAdListType(Context context) {
		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(context);
		return spf.getBoolean("isJifenWall", false);
	}

	public static void setDownloadedFilePath(Context context,
			String packageName, String filePath) {
		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(context);
		spf.edit().putString(getNameWithPackageName(packageName), filePath)
				.commit();
	}

	/**
	 * Returns an empty string when nothing was stored for the package.
	 */
	public static String getDownloadedFilePath(Context context,
			String packageName) {
		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(context);
		return spf.getString(getNameWithPackageName(packageName), "");
	}

	/**
	 * Prefixing keeps these entries from colliding with the other preference keys used here.
	 */
	public static String getNameWithPackageName(String packageName) {
		return "ad_downloaded_" + packageName;
	}

	// 运行其他activity
	public static void startNewActivity(Context context, String launchPackage) {
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(launchPackage, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(pi.packageName);

		List<ResolveInfo> apps = context.getPackageManager()
				.queryIntentActivities(resolveIntent, 0);

		// Only the first resolved launcher activity is used.
		ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
		if (ri != null) {
			try {
				String packageName = ri.activityInfo.packageName;
				String className = ri.activityInfo.name;
				Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(packageName, className);
				launchIntent.setComponent(cn);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 验证未安装的 apk 是否完整
	 * */
	public static boolean isOK2apk(Context context, String archiveFilePath) {
		boolean result = false;
		try {
			PackageInfo info = context.getPackageManager()
					.getPackageArchiveInfo(archiveFilePath,
							PackageManager.GET_ACTIVITIES);
			if (info != null) {
				System.out.println("archiveFilePath==" + archiveFilePath
						+ ",,packageName=" + info.packageName);
				result = true;
			}
		} catch (Exception e) {
			result = false;
			System.out.println("*****  解析未安装的 apk 出现异常 *****" + e.getMessage());
		}
		return result;
	}

	/**
	 * 验证是否安装
	 * */
	public static boolean isAppInstalled(Context context, String packagename) {
		boolean result = false;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					packagename, PackageManager.GET_ACTIVITIES);
			if (info != null) {
				result = true;
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Callbacks arrive on the UI thread from the handler and click paths, but on worker threads
	 * from AdImageDownloadThread and loadImageFromNetwork.
	 */
	public static interface OnAdListener {
		// 加载广告成功
		public void onAdLoadSuccessed(View wanghaadView);

		// 加载广告失败
		public void onAdLoadFailed(String reason);

		// 进入详情页（表示：开始下载）
		public void onAdLoadClickedd();

	}

	/**
	 * Lets the user drag the overlay by its root view and never treats a press as a click.
	 * Coordinates are raw screen positions, and the offset is added to the window position saved
	 * at the press.
	 */
	private class MovingEventListener implements OnTouchListener {
		private int lastX = 0;
		private int paramX = 0;
		private int paramY = 0;
		private int lastY = 0;
		private int dx = 0;
		private int dy = 0;
		private boolean positionMovedFlag = false;
		private long lastTouchTime = 0;

		public boolean onTouch(View v, MotionEvent event) {
			// 获取相对屏幕的坐标，即以屏幕左上角为原点
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				paramX = wmParams.x;
				paramY = wmParams.y;
				lastTouchTime = System.currentTimeMillis(); // 记录开始触摸的时间
				break;
			case MotionEvent.ACTION_UP:
				if (dx < 5 && dy < 5) {
				}
				lastTouchTime = System.currentTimeMillis();
				positionMovedFlag = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Offsets are measured from the press point, not from the previous move event, so
				// each move sets an absolute position.
				dx = (int) event.getRawX() - lastX;
				dy = (int) event.getRawY() - lastY;
				if (Math.abs(dx) > 4 || Math.abs(dy) > 4) {
					positionMovedFlag = true;
					wmParams.x = paramX + dx;
					wmParams.y = paramY + dy;
					wm.updateViewLayout(floatAdView, wmParams);
				}
				break;
			}
			return true;
		}
	}
}
