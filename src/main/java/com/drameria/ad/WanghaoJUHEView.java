/*
 * Hosts rotating banner ads and launches interstitial ads, choosing each ad by the current hour
 * and a weighted random draw over the rations held in AppId. Adapter classes are registered by
 * name in a static block and built by reflection with this view, the AppId and the ration name.
 * Banner adapters return a view that is added as a child, while interstitial adapters show
 * themselves. Becoming visible posts a rotation and a watchdog. Adapters then report back through
 * onAdRequestSuccessed, which prunes older children and schedules the next rotation, or
 * onAdRequestFailed, which retries at once. lastAdShowTime is shared by the watchdog, the success
 * handler and the visibility callback.
 */
package com.drameria.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.drameria.ad.adapter.AdBaseAdapter;
import com.drameria.ad.model.entity.AppId;
import com.drameria.ad.model.entity.HTime;
import com.drameria.ad.model.entity.NextAdSuccessItem;
import com.drameria.ad.model.entity.Ration;
import com.drameria.ad.util.AdManager;
import com.drameria.ad.util.Logger;
import com.drameria.ad.util.WanghaoNetworkUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class WanghaoJUHEView extends LinearLayout {
	/**
	 * Directory names under the external storage root whose files removeAdCache deletes.
	 */
	public static final String[] Donwload_AD_Cache_Dir_Array={"diandong","bddownload"};
	private SharedPreferences spf;
	/**
	 * Time of the last successful ad or visibility change; the watchdog compares it with
	 * AdManager.MONITOR_SPAN_TIME to decide whether rotation has stalled.
	 */
	private long lastAdShowTime=0;
	/**
	 * Created with no Looper argument, so it runs messages on the thread that builds the view;
	 * adapter success callbacks are routed through it so children are removed on that thread.
	 */
	private Handler nextAdReturnedHanlder=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			try {
				NextAdSuccessItem ad=(NextAdSuccessItem) msg.obj;
		
	
				// With more than one child, every child whose tag differs from the successful
				// request's time is dropped. Views are collected first because removing inside the
				// index loop would shift later children down and skip some.
				if(getChildCount()>1){
					List<View> removeViewList=new ArrayList<View>();
					for (int i=0;i<getChildCount();i++)
					{
						View view = getChildAt(i);
						if(!view.getTag().equals(ad.getRequestTime())){
							removeViewList.add(view);
						}
					}
					for(View view:removeViewList){
						removeView(view);
					}
					}
				// Marks a fresh ad so the watchdog does not force another load.
				lastAdShowTime=System.currentTimeMillis();
			
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	private Handler nextHandler=new Handler();
	private Runnable nextThread=new Runnable(){

		public void run() {
			try {
				System.out.println("Next ad start request...........");
				// Drops any other queued copies so this run does not leave a duplicate rotation
				// pending.
				nextHandler.removeCallbacks(this);
				startBannerLoadAd();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
	};
	private Handler monitorHandler=new Handler();
	private Runnable monitorThread=new Runnable(){

		public void run() {
			try {
				
				System.out.println("守护进程...............");
				monitorHandler.removeCallbacks(this);
				// If nothing was shown for longer than the span, the queued rotation is cancelled
				// and a load starts at once; otherwise the time is stamped as now. Either way the
				// check reschedules itself, so it keeps running until the window is hidden.
				if((System.currentTimeMillis()-lastAdShowTime)>AdManager.MONITOR_SPAN_TIME)
				{

					nextHandler.removeCallbacks(nextThread);
					startBannerLoadAd();	
					monitorHandler.postDelayed(monitorThread, AdManager.MONITOR_SPAN_TIME);
				}
				else {
					lastAdShowTime=System.currentTimeMillis();
					monitorHandler.postDelayed(monitorThread, AdManager.MONITOR_SPAN_TIME);
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
	};
	
	
	public WanghaoJUHEView(Context context) {
		super(context);
		init(context);

	}
	AppId appids;

	public WanghaoJUHEView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Shared by both constructors; the AppId holds bannerConfig and interstitialConfig, refreshed
	 * by updateLatestData, and is passed to each adapter.
	 */
	void init(Context context) {
		appids = new AppId(context);
		spf=PreferenceManager.getDefaultSharedPreferences(context);
		appids.updateLatestData();
	}

	static {// b代表 横幅广告，f 代表插屏广告
		// Keys are the names a Ration carries, with b_ for banner adapters and f_ for interstitial
		// ones; the values are class names resolved later with Class.forName.
		AdBaseAdapter.addAd("b_anzhi",
				"com.drameria.ad.adapter.defaults.AnzhiBannerAdapter");
		AdBaseAdapter.addAd("f_anzhi",
				"com.drameria.ad.adapter.defaults.AnzhiInterstitialAdapter");
		AdBaseAdapter.addAd("b_wanghao",
				"com.drameria.ad.adapter.defaults.WanghaoBannerAdapter");
		AdBaseAdapter.addAd("f_wanghao",
				"com.drameria.ad.adapter.defaults.WanghaoInterstitialAdapter");

	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
			// VISIBLE 0   INVISIBLE    4  GONE    8
			try {
				
			
				System.out.println("onWindowVisibilityChanged==="+visibility);
				// Resetting the timestamp keeps the watchdog from firing right after the view
				// reappears.
				lastAdShowTime=System.currentTimeMillis();
				switch (visibility) {
				case View.VISIBLE:
					if (visibility == View.VISIBLE) {
						if (nextHandler != null && nextThread != null) {
							nextHandler.post(nextThread);
						}
						monitorHandler.post(monitorThread);
					}
					break;
				case View.GONE:
				// Hidden states cancel both loops, so no ads are requested while off screen.
				case View.INVISIBLE:
					nextHandler.removeCallbacks(nextThread);
					monitorHandler.removeCallbacks(monitorThread);
					break;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	
	/**
	 * Deletes, on a background thread, the plain files directly inside each cache directory;
	 * File.delete leaves non-empty subdirectories, and nothing runs when external storage is not
	 * mounted.
	 */
	public static void removeAdCache(){
		try {
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				final String SDPATH=Environment.getExternalStorageDirectory() + "/";
				new Thread(){
					@Override
					public void run() {
						for(String dirname:Donwload_AD_Cache_Dir_Array){
							try {
								File fdir=new File(SDPATH+dirname);
								if(fdir.exists()&&fdir.isDirectory()){
									File[] fileArray=fdir.listFiles();
									if(fileArray!=null&&fileArray.length>0){
										for(File f:fileArray){
											f.delete();
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
				}.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void startBannerLoadAd() {
	
			try {
				if(!WanghaoNetworkUtil.isConnected(getContext())){
					System.out.println("没有网络，没有广告.....................");
					return;
				}
			Map<HTime, List<Ration>> bannerConfig = appids.bannerConfig;
			boolean isOK = false;
			if (bannerConfig != null && bannerConfig.size() > 0) {
				Iterator<HTime> it = bannerConfig.keySet().iterator();
				while (it.hasNext()) {
					isOK = false;
					HTime htime = it.next();
					int startHour = htime.getStartHour();
					int endHour = htime.getEndHour();
					Calendar currentCal = Calendar.getInstance();
					int curHour = currentCal.get(Calendar.HOUR_OF_DAY);
					// A window that crosses midnight is stretched into the adjacent day. For 22 to
					// 6 at 03:xx the start becomes -2, which the lenient Calendar rolls to 22:00
					// of the previous day, and at 23:xx the end becomes 30, meaning 06:00
					// tomorrow. Other windows are widened by an hour on each side, so 9 to 18
					// compares against 8 and 19. Only the hour is set, so both bounds keep the
					// current minutes and seconds.
					if (startHour > endHour) {
						if (curHour < endHour) {
							startHour = startHour - 24;
						} else {
							endHour = endHour + 24;
						}
					} else {
						startHour = startHour - 1;
						endHour = endHour + 1;
					}
					Calendar startCal = Calendar.getInstance();
					Calendar endCal = Calendar.getInstance();
					startCal.set(Calendar.HOUR_OF_DAY, startHour);
					endCal.set(Calendar.HOUR_OF_DAY, endHour);

					if (currentCal.after(startCal)
							&& currentCal.before(endCal)) {
						isOK = true;
						if (isOK) {
							List<Ration> rationsList = bannerConfig.get(htime);
							if (rationsList == null || rationsList.size() <= 0) {
								System.out.println("rationsList is null......");
								// An empty window is skipped so a later key can still match.
								continue;
							}
							roateBannerAD(rationsList);
							return;
						}

					}
				}
				if (!isOK) {
					// 暂时使用最后一组时间段的广告
					System.out.println("时间不正确............");
					List<Ration> rationsList = null;
					// With no matching window, rationsList ends up holding the value of the last
					// key in the map's iteration order; if that is null or empty, getRation yields
					// nothing and no ad is added.
					for (HTime lastTime : bannerConfig.keySet()) {
						rationsList = bannerConfig.get(lastTime);
					}
					roateBannerAD(rationsList);
				}
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
	
	}

	public void startInterstitialAd(Activity activity,boolean mustShow) {
		try {
			if(!WanghaoNetworkUtil.isConnected(getContext())){
				System.out.println("没有网络，没有广告.....................");
				return;
			}
			// The counter lives in default shared preferences, so it grows across launches; it is
			// incremented before the checks, so the first three calls never show an interstitial.
			spf.edit().putInt("InterstitialRequestTimes", spf.getInt("InterstitialRequestTimes", 0)+1).commit();
			// randomRoll runs from 0 to 99, so a FLOAT_AD_SHOW_RANDOM of 30 passes about 31
			// percent of calls; mustShow skips the roll but not the count check.
			int randomRoll=(int) (Math.random()*100);//随机数
			if(randomRoll<=AdManager.FLOAT_AD_SHOW_RANDOM||mustShow)
			{
				if(spf.getInt("InterstitialRequestTimes", 0)<4){
					return;
				}
			}else {
				return;
			}
			Activity parentContext;
			 // An activity embedded in a parent activity hands the parent to the adapter instead.
			 if (activity.getParent() != null) {
	          parentContext = activity.getParent();
	        } else {
	          parentContext = activity;
	        }
			Map<HTime, List<Ration>> interstitialConfig = appids.interstitialConfig;
			boolean isOK = false;
			if (interstitialConfig != null && interstitialConfig.size() > 0) {
				Iterator<HTime> it = interstitialConfig.keySet().iterator();
				while (it.hasNext()) {
					isOK = false;
					HTime htime = it.next();
					int startHour = htime.getStartHour();
					int endHour = htime.getEndHour();
					Calendar currentCal = Calendar.getInstance();
					int curHour = currentCal.get(Calendar.HOUR_OF_DAY);
					// Same hour-window matching as startBannerLoadAd, including the fallback to
					// the last key.
					if (startHour > endHour) {
						if (curHour < endHour) {
							startHour = startHour - 24;
						} else {
							endHour = endHour + 24;
						}
					} else {
						startHour = startHour - 1;
						endHour = endHour + 1;
					}
					Calendar startCal = Calendar.getInstance();
					Calendar endCal = Calendar.getInstance();
					startCal.set(Calendar.HOUR_OF_DAY, startHour);
					endCal.set(Calendar.HOUR_OF_DAY, endHour);

					if (currentCal.after(startCal)
							&& currentCal.before(endCal)) {
						isOK = true;
						if (isOK) {
							List<Ration> rationsList = interstitialConfig
									.get(htime);
							if (rationsList == null || rationsList.size() <= 0) {
								System.out.println("rationsList is null......");
								continue;
							}
							roateInterstitialAD(parentContext, rationsList);
							return;
						}

					}
				}
				if (!isOK) {
					// 暂时使用最后一组时间段的广告
					System.out.println("时间不正确............");
					List<Ration> rationsList = null;
					for (HTime lastTime : interstitialConfig.keySet()) {
						rationsList = interstitialConfig.get(lastTime);
					}
					roateInterstitialAD(parentContext, rationsList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	void roateBannerAD(List<Ration> rationsList) {
		try {
			// getRation returns null when the roll lands above the summed weights, so the draw is
			// repeated up to ten times before giving up.
			int repetCount=0;
		Ration ration = null;
	do{
		ration = getRation(rationsList);
		repetCount++;
		}while((ration==null)&&repetCount<10);//防止出现死循环
	
	if (ration != null) {
		View adView = getAdViewByName(ration);
		if (adView != null) {
			// Older children stay until the success handler prunes them by tag.
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			addView(adView, params);
			System.out.println("AdView added......");
		} else {
			System.out.println("AdView is null......");
		}
	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void roateInterstitialAD(Activity parentContext, List<Ration> rationsList) {
		try {
			
		Ration ration = null;
		
			int repetCount=0;
			// Only two draws here, so with weights summing to 50 both miss and no interstitial
			// appears about a quarter of the time.
			do{
				ration = getRation(rationsList);
				repetCount++;
				}while( ration==null &&repetCount<2);//防止出现死循环
		
			if(ration == null){
				return;
			}
			System.out.println("Ration  AD..." + ration.name);
			String className = AdBaseAdapter.getAd(ration.name);
			if (className == null) {
				Logger.d("Couldn't find a Adapter for this ad type: "
						+ ration.name + ".Please set the adapter.");
				return;
			}
			Class<?> clazz = null;
			try {
				clazz = Class.forName(className);
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
				Logger.d("Couldn't find " + className
						+ "class. Make sure the project includes the adapter library for "
						+ className + " from the extras folder");
				return;
			}
			try {
				// Every adapter needs a public constructor taking this view, the AppId and the
				// ration name; a mismatch, a constructor failure or an exception while showing is
				// logged and ends the call.
				Constructor<?> constructor = clazz.getConstructor(
						WanghaoJUHEView.class, AppId.class, String.class);
				AdBaseAdapter adapter = (AdBaseAdapter) constructor
						.newInstance(this, appids, ration.name);
				adapter.initAndShowInterstitialAd(parentContext);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.d("constructor " + className
						+ "class. but failed,Please check  constructor parameters");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the ration's name to an adapter class the same way roateInterstitialAD does and
	 * returns its banner view, or null when the name is unregistered, the class is absent or
	 * construction fails.
	 */
	private View getAdViewByName(Ration ration) {

		View view = null;
		System.out.println("Ration  AD..." + ration.name);
		String className = AdBaseAdapter.getAd(ration.name);
		if (className == null) {
			Logger.d("Couldn't find a Adapter for this ad type: "
					+ ration.name + ".Please set the adapter.");
		} else {
			Class<?> clazz = null;
			try {
				clazz = Class.forName(className);
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
				Logger.d("Couldn't find " + className
						+ "class. Make sure the project includes the adapter library for "
						+ className + " from the extras folder");
				return view;
			}
			try {
				Constructor<?> constructor = clazz.getConstructor(
						WanghaoJUHEView.class, AppId.class, String.class);
				AdBaseAdapter adapter = (AdBaseAdapter) constructor
						.newInstance(this, appids, ration.name);
				view = adapter.getAdView();

			} catch (Exception e) {
				e.printStackTrace();
				Logger.d("constructor " + className
						+ "class. but failed,Please check  constructor parameters");
			}
		}
		return view;
	}

	/**
	 * Weighted draw against a roll from 1 to 100: weights are summed in list order and the first
	 * ration whose running sum reaches the roll wins. For weights 30, 50, 20 a roll of 45 passes
	 * 30 and stops at 80, picking the second. When the weights sum below 100, high rolls return
	 * null, as do null or empty lists.
	 */
	public Ration getRation(List<Ration> rationsList) {
		try {
			if (rationsList == null || rationsList.size() == 0) {
				return null;
			}
			int weightSum = 0;
			int roll = new Random().nextInt(100) + 1;
			for (Ration ration : rationsList) {
				weightSum += ration.weight;
				if (weightSum >= roll) {
					return ration;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Called by adapters; requestTime is the tag of the child view to keep.
	 */
	public void onAdRequestSuccessed(String adName,
			String requestTime) {
		Message msg=nextAdReturnedHanlder.obtainMessage(0);
		msg.obj=new NextAdSuccessItem(adName, requestTime);
		nextAdReturnedHanlder.sendMessage(msg);
		// After a success the next rotation is scheduled a fixed delay later. After a failure it
		// starts at once. Either only while the window is visible; showing it again restarts it.
		if (getWindowVisibility() == View.VISIBLE) {
			nextHandler.postDelayed(nextThread, AdManager.NEXT_AD_REQUEST_TIME);
		}
	}
	
	/**
	 * Queues an immediate rotation so another ration is drawn.
	 */
	public void onAdRequestFailed() {
		if (getWindowVisibility() == View.VISIBLE) {
			nextHandler.post(nextThread);
		}
	}


}
