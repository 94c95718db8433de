/*
 * Wraps PackageManager and ActivityManager queries. getInstalledProgram filters installed packages
 * by user or system type through getInstalledApplications. It then turns each package into a
 * Program with its label, package name, unlocked status and icon bytes; drawIcon draws the icon,
 * which is then rescaled and PNG-compressed. The running-process helpers return process names, and
 * one of them leaves out this app's own package name; endRunningApp passes a package name to the
 * ActivityManager.
 */
package com.ixvoro.applock.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.ixvoro.applock.entity.Program;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppManagerUntil {

	private ActivityManager am = null;
	private PackageManager pm = null;
	private Context context = null;

	public AppManagerUntil(Context context) {
		am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		pm = context.getPackageManager();
		this.context = context;
	}

	/**
	 * 获取已安装的程序集合
	 *
	 * @param _appType 1:用户 2:系统
	 */
	public List<PackageInfo> getInstalledApplications(int _appType) {
		List<PackageInfo> installedAppList = new ArrayList<PackageInfo>();
		List<PackageInfo> packs = pm
				.getInstalledPackages(0);
		for (PackageInfo p : packs) {
			// This app's own package is skipped in both modes, so it never appears in its own
			// list.
			if (!p.packageName.equals(context.getPackageName())) {
				ApplicationInfo appInfo = p.applicationInfo;
				// A set FLAG_SYSTEM bit marks a system package. An _appType outside 1 and 2, such
				// as APP_TYPE_ALL (0), matches neither branch and yields an empty list.
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
					if (_appType == ConstantUtil.APP_TYPE_SYSTEM) { // 如果选择的类型是系统程序
						installedAppList.add(p);
					}
				} else { // 用户应用程序
					if (_appType == ConstantUtil.APP_TYPE_USER) { // 如果选择的类型是用户程序,展示
						installedAppList.add(p);
					}
				}
			}
		}
		return installedAppList;
	}

	/**
	 * 获取已安装的程序
	 *
	 * @param _appType 1:用户 2:系统
	 */
	public List<Program> getInstalledProgram(int _appType) {
		List<Program> programList = new ArrayList<Program>();
		List<PackageInfo> installedApps = getInstalledApplications(_appType);
		ApplicationInfo appInfo = null;
		Bitmap bitmap = null;
		// One stream serves every icon; the reset at the end of each pass keeps one icon's bytes
		// from being prefixed to the next.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			for (PackageInfo app : installedApps) {
				appInfo = app.applicationInfo;
				Program program = new Program();
				program.setName(appInfo.loadLabel(pm).toString());
				program.setAppType(_appType);
				bitmap = drawIcon(appInfo.loadIcon(pm)); // 获取Bitmap图片
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				// drawIcon already renders at ICON_WIDTH x ICON_HEIGHT, so both factors come out
				// as 60/60 = 1.0 and the matrix keeps the size.
				float scaleW = (float) ConstantUtil.ICON_WIDTH / w;
				float scaleH = (float) ConstantUtil.ICON_HEIGHT / h;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleW, scaleH);
				Bitmap resizeBmp = Bitmap
						.createBitmap(bitmap, 0, 0, w, h, matrix, true); // 将原图片进行缩放
				// The quality value 100 has no effect here, since PNG is lossless.
				resizeBmp.compress(Bitmap.CompressFormat.PNG, 100, os);
				program.setIcon(os.toByteArray()); // 获取程序图标
				program.setProcessName(appInfo.packageName);
				program.setStatus(ConstantUtil.APP_STATUS_UNLOCK);
				programList.add(program);
				os.flush();
				os.reset();
			}
			return programList;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return programList;
	}

	/** 把图标画成位图：图标不一定是 BitmapDrawable（如自适应图标） */
	public static Bitmap drawIcon(Drawable icon) {
		// Drawing into a fixed-size ARGB_8888 canvas works for any Drawable type, and setBounds
		// stretches the icon over the whole 60x60 area.
		Bitmap bitmap = Bitmap.createBitmap(ConstantUtil.ICON_WIDTH, ConstantUtil.ICON_HEIGHT, Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, ConstantUtil.ICON_WIDTH, ConstantUtil.ICON_HEIGHT);
		icon.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * 获取正在运行的程序中干掉自已的其它程序
	 * */
	public List<String> getRunningProcessList(
			List<ActivityManager.RunningAppProcessInfo> runningApp) {
		List<String> runningProcessList = new ArrayList<String>();
		for (ActivityManager.RunningAppProcessInfo run : runningApp) {
			// Uses an exact string match, so only the process named exactly after this package is
			// left out; this app's processes with suffixed names stay in the list.
			if (run.processName.equals(context.getPackageName())) {

			} else {
				runningProcessList.add(run.processName);
			}
		}
		return runningProcessList;
	}

	/**
	 * 获取正在运行的应用程序
	 * */
	public List<String> getRunningApplications() {
		List<ActivityManager.RunningAppProcessInfo> runs = am
				.getRunningAppProcesses();
		List<String> runningAppList = new ArrayList<String>();
		for (ActivityManager.RunningAppProcessInfo run : runs) {
			runningAppList.add(run.processName);
		}
		return runningAppList;
	}

	/**
	 * 结束某个应用程序
	 * */
	public void endRunningApp(String packageName) {
		// Hands the package name to ActivityManager.restartPackage; no result is reported back to
		// the caller.
		am.restartPackage(packageName);
	}

}
