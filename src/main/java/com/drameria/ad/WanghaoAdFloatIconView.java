/*
 * Keeps one floating icon window over other apps: dragging it moves it and a short tap opens
 * WanghaoAdAppListActivity. A single instance, built from the first context passed to getInstanse,
 * holds the window manager, the shared layout params and the inflated view. After
 * showFloatIconView adds the view, it polls the top running task every second and removes the icon
 * once an activity from another package is on top. removeFloatAdView removes the icon and stops
 * the polling.
 */
package com.drameria.ad;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.drameria.ad.service.WanghaoAdDownloadService;
import com.ixvoro.applock.R;

public class WanghaoAdFloatIconView{
	
	/**
	 * Singleton; any context passed after the first is ignored.
	 */
	private static WanghaoAdFloatIconView floadIconView = null;
	
	private Context context;
	
	private WindowManager wm;
	
	/**
	 * Shared by the touch listener and addView; its x and y keep the dragged position, so a later
	 * show reuses that position.
	 */
	private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

	private View floatAdView;

	private ActivityManager activityManager;
	
	private Handler checkFloatIconHandler = new Handler();
	
	/**
	 * Removes pending posts first so that only one check is ever queued; it reposts itself unless
	 * another package is on top while the icon is shown, in which case it removes the icon. A
	 * SecurityException from getRunningTasks ends the polling.
	 */
	private Runnable checkFloatIconThread = new Runnable() {

		@Override
		public void run() {
			try { 
				checkFloatIconHandler.removeCallbacks(checkFloatIconThread);  
				ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;  
				if (!context.getPackageName().equals(cn.getPackageName()) && floatAdView != null) {  
					wm.removeView(floatAdView);
					floatAdView = null;
				}else{
					checkFloatIconHandler.postDelayed(checkFloatIconThread, 1000);
				}
			}catch(SecurityException e) {
				e.printStackTrace();
			} 
		}};
	
	private WanghaoAdFloatIconView(Context context){
		this.context = context;
		wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}
	
	public static WanghaoAdFloatIconView getInstanse(Context context){
		if(floadIconView == null){
			floadIconView = new WanghaoAdFloatIconView(context);
		}
		return floadIconView;
	}
	
	/**
	 * Only starts the service with OP_SHOW_OFFERWALL_ICON; no window is added here.
	 */
	public static void showOfferwallIcon(Context context){
		Intent intent = new Intent();
		intent.setClass(context, WanghaoAdDownloadService.class);
		intent.putExtra(WanghaoAdDownloadService.OP_TYPE, WanghaoAdDownloadService.OP_SHOW_OFFERWALL_ICON);
		context.startService(intent); 
	}
	
	/**
	 * 显示浮标
	 */
	public void showFloatIconView(){
		
		try{
			// A non-null view means the icon is already shown, so a second call adds nothing.
			if(floatAdView != null){
				return; 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		floatAdView = LayoutInflater.from(context).inflate(R.layout.wanghao_ad_float_icon, null);
		 
		// 拖动移动浮标，轻点打开应用列表
		floatAdView.setOnTouchListener(new View.OnTouchListener(){

			// Pointer and window positions recorded at ACTION_DOWN; each move is measured from
			// them, not from the previous move.
			private int lastX = 0, paramX = 0, paramY = 0, lastY = 0, dx = 0, dy = 0;

			private boolean positionMovedFlag = false;
			
			private long lastTouchTime = 0;
	
			@Override
			public boolean onTouch(View v, MotionEvent event) {  
                switch (event.getAction()) {  
                case MotionEvent.ACTION_DOWN:
                	lastX = (int) event.getRawX();  
                	lastY = (int) event.getRawY();
                	paramX = wmParams.x;  
                	paramY = wmParams.y; 
                	lastTouchTime = System.currentTimeMillis(); 
                	break;  
                case MotionEvent.ACTION_UP:// 当手指放开后，此时离开时间是：System.currentTimeMillis() 
                	if(dx<5&&dy<5){//表面手指移动的距离很小 那么下面可以加入触发函数 或者其他
                	  
                	}  
                	long pressDuration = System.currentTimeMillis() - lastTouchTime;
                	// Only a press of 41–199 ms without a drag counts as a tap and opens the app
                	// list.
                	if(!positionMovedFlag && pressDuration > 40 && pressDuration < 200){
                		Intent intent = new Intent (context, WanghaoAdAppListActivity.class);
    					intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);  
    					context.getApplicationContext().startActivity(intent);  
                	} 
                	lastTouchTime = System.currentTimeMillis();
                	positionMovedFlag = false;
                	break;  
                case MotionEvent.ACTION_MOVE:  
                	 
                	dx = (int) event.getRawX() - lastX;
                	dy = (int) event.getRawY()-lastY; 
                	// A move of more than 4 px in any direction drags the icon.
                	if(Math.abs(dx) > 4 || Math.abs(dy) > 4){
                		positionMovedFlag = true;
                		// Example: window at x 50 and pointer down at rawX 100, then moved to 112,
                		// gives dx 12 and a new x of 62; a move to 103 (dx 3) leaves the icon in
                		// place.
                		wmParams.x = paramX + dx;  
                		wmParams.y = paramY + dy; 
                		wm.updateViewLayout(floatAdView, wmParams);  
                	}
                	break;  
                }  
                return true;  
			}});
		
		 
		// TYPE_PHONE puts the icon above ordinary app windows; NOT_TOUCH_MODAL with NOT_FOCUSABLE
		// lets touches outside the icon, and key input, go to the windows below.
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;// 设置window type  
		wmParams.format = PixelFormat.RGBA_8888; // 设置图片格式  
		// 设置Window flag  
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL 
		| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;  
		// 调整悬浮窗口至左上角  
		wmParams.gravity = Gravity.LEFT | Gravity.TOP; 
		// 设置悬浮窗口长宽数据    
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;  
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// 显示浮标  
		try {
			wm.addView(floatAdView, wmParams);
		} catch (RuntimeException e) {
			floatAdView = null;// 未能显示（如没有悬浮窗权限），下次调用可再试
			throw e;
		}
		 
		// The top-task check starts only after the view has been added.
		checkFloatIconHandler.postDelayed(checkFloatIconThread, 1000);
	}
	
	public void removeFloatAdView(){
		try{
			if(floatAdView != null){
				wm.removeView(floatAdView);
				floatAdView = null;
				// Stops the polling so the check no longer runs once the icon is gone.
				checkFloatIconHandler.removeCallbacks(checkFloatIconThread);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
