/*
 * Watches which app is in the foreground and starts a validation screen when a locked app comes to
 * the front. A background thread polls about every 100 ms and reads the top task's package,
 * skipping this app's own package. When the foreground package changes, it looks the package up in
 * the database. If the package is marked locked and is neither in validatedList nor equal to
 * validatedStr, it starts the validate activity. When validation is not required every time, it
 * also drops from validatedList any app that stopped running, so that app must be validated again.
 * onDestroy interrupts the thread and starts the service again.
 */
package com.ixvoro.applock.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixvoro.applock.entity.Program;
import com.ixvoro.applock.util.AppManagerUntil;
import com.ixvoro.applock.util.ConstantUtil;
import com.ixvoro.applock.util.DataBaseUtil;
import com.ixvoro.applock.util.InitSystemUtil;
import com.ixvoro.applock.util.IntentManagerUtil;

import java.util.ArrayList;
import java.util.List;

public class MonitorService extends Service {
	/**
	 * Target interval between polls, in milliseconds.
	 */
	private long sleepSpan = 100;
	private List<String> oldRunningApps = new ArrayList<String>();
	private static boolean isCalculate = false;
	/**
	 * Volatile because setRun can change it from another thread while the polling loop reads it.
	 */
	private static volatile boolean isRun = true;
	private ActivityManager activityManager = null;
	private AppManagerUntil appUtil = null;
	/**
	 * This class only reads and removes entries; other code reaches the list through
	 * getValidatedList.
	 */
	private static List<String> validatedList = null;
	private long lastTime = 0;
	/**
	 * A single package that passed validation. It is cleared as soon as a different package is
	 * checked in front.
	 */
	private static String validatedStr = "";
	private String lastTopPackageName = "";

	private String tag = "WH";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		appUtil = new AppManagerUntil(this);
		if (validatedList == null)
			validatedList = new ArrayList<String>();
		// A Thread can be started only once. A terminated one is wrapped in a new Thread that runs
		// the same loop, so a stopped loop can be restarted on the next start command.
		if (!mainThread.isAlive()) {
			if (mainThread.getState() == Thread.State.TERMINATED)
				mainThread = new Thread(mainThread);
			mainThread.start();
		}
	}

	private Thread mainThread = new Thread() {
		public void run() {
			InitSystemUtil.initSystemSetting(MonitorService.this);
			while (isRun && !Thread.currentThread().isInterrupted()) {

				// Sleeps only the rest of the interval; if the last poll was 30 ms ago, it sleeps
				// 70 ms.
				long tempTime = System.currentTimeMillis() - lastTime;
				if (tempTime < sleepSpan) {
					try {
						Thread.sleep(sleepSpan - tempTime);
					} catch (InterruptedException e) {
						// Re-setting the interrupt flag makes the loop condition false, so the
						// thread exits.
						Thread.currentThread().interrupt();
						continue;
					}
				}
				lastTime = System.currentTimeMillis();
				String topPackageName = getTopPackageName();
				// Recording this app as the last top means that leaving it for a locked app counts
				// as a change and triggers the check again.
				if (topPackageName
						.equals(getApplicationContext().getPackageName())) {
					lastTopPackageName = topPackageName;
					continue;
				}

				// The check runs only on a change of foreground app, so the screen is not
				// relaunched on every poll while the same app stays in front.
				if (!lastTopPackageName.equals(topPackageName)) {
					dealAddNewApps(topPackageName);
				}
				lastTopPackageName = topPackageName;
				// 遍历运行的进程，移除已退出应用的验证记录
				if (!ConstantUtil.system.isValidateEveryTime()) {
					List<String> curRunningApps = appUtil
							.getRunningApplications();
					// Exited apps are looked for only when the running list has shrunk since the
					// last poll.
					if (oldRunningApps.size() > curRunningApps.size()
							&& oldRunningApps.size() > 0)
						dealDesApps(curRunningApps);
					// removeAll on the list itself empties it before the current snapshot is
					// copied in.
					oldRunningApps.removeAll(oldRunningApps);
					copyNewApp2OldAppList(curRunningApps);
					curRunningApps.removeAll(curRunningApps);
				}
			}
		}
	};

	private void dealAddNewApps(String topPackageName) {
		// Once another package is checked, the single validated package loses its exemption.
		if (!topPackageName.equals(validatedStr)) {
			validatedStr = "";
		}
		if (!validatedList.contains(topPackageName)
				&& !topPackageName.equals(validatedStr)) {
			Program p = DataBaseUtil.getInstanse(this).query(topPackageName);
			if (p != null && p.getStatus() == ConstantUtil.APP_STATUS_LOCK) {
				if (ConstantUtil.system.isValidateEveryTime()) {
					IntentManagerUtil.startValidateActivity(this, "",
							topPackageName);
				} else {

					IntentManagerUtil.startValidateActivity(this, "",
							topPackageName);
				}
			}
		}
	}

	private String getTopPackageName() {
		if (activityManager == null) {
			activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		}
		// getRunningTasks(1) returns at most one task, the most recent, and its top activity gives
		// the foreground package.
		ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
		return cn.getPackageName();
	}

	private void copyNewApp2OldAppList(List<String> curRunningAppList) {
		for (String runningApp : curRunningAppList)
			oldRunningApps.add(runningApp);
	}

	private void dealDesApps(List<String> curRunningApps) {
		// Removes validation only for apps that were running at the last poll and are absent now.
		for (String oldApp : oldRunningApps) {
			if (!curRunningApps.contains(oldApp)) {
				if (validatedList.contains(oldApp)) {
					validatedList.remove(oldApp);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Interrupting ends the polling loop, and the start intent below restarts the service
		// right away.
		mainThread.interrupt();
		startMonitorService(this);
	}

	public static boolean isCalculate() {
		return isCalculate;
	}

	public static void setCalculate(boolean isCalculate) {
		MonitorService.isCalculate = isCalculate;
	}

	public static boolean isRun() {
		return isRun;
	}

	public static void setRun(boolean isRun) {
		MonitorService.isRun = isRun;
	}

	public static List<String> getValidatedList() {
		return validatedList;
	}

	public static void setValidatedStr(String _validatedStr) {
		MonitorService.validatedStr = _validatedStr;
	}

	/**
	 * The same start intent is used by BootBroadcastReceiver, but here it is sent without checking
	 * "init_db_app".
	 */
	private void startMonitorService(Context context) {
		Intent serviceIntent = new Intent(context, MonitorService.class);
		serviceIntent.setAction("com.ixvoro.applock.service.MonitorService");
		context.startService(serviceIntent);
	}
}
