/*
 * Keeps the app's record of installed packages in step with the system and starts monitoring after
 * boot. On boot it starts MonitorService, but only if the "boot_op" preference allows it and
 * "init_db_app" is already true. On install it builds a Program record and inserts it. The record
 * holds the label, the package name and the icon, rescaled to the ConstantUtil size and encoded as
 * PNG. On removal it deletes the record. Installs and removals are ignored until "init_db_app" is
 * true, and also when EXTRA_REPLACING is set, so an app update keeps its existing record and lock
 * status.
 */
package com.ixvoro.applock.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.preference.PreferenceManager;

import com.ixvoro.applock.entity.Program;
import com.ixvoro.applock.util.AppManagerUntil;
import com.ixvoro.applock.util.ConstantUtil;
import com.ixvoro.applock.util.DataBaseUtil;

import java.io.ByteArrayOutputStream;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each action is tested on its own, and a given broadcast matches only one of the three
		// branches.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences spf = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Auto start is on by default when the user has never set the option.
			boolean bootAutoStart = spf.getBoolean("boot_op", true);
			if (bootAutoStart)
				this.startMonitorService(context);
		}
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			SharedPreferences spf = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Until "init_db_app" is set, installs are not recorded here.
			boolean isInit = spf.getBoolean("init_db_app", false);
			// 应用更新时先收到移除再收到添加（EXTRA_REPLACING），保留原有记录
			if (isInit && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				// The data string has the form "package:<name>", so dropping its first 8
				// characters leaves the name; "package:com.example.app" gives "com.example.app".
				String packageName = intent.getDataString().substring(8);
				PackageManager pm = context.getPackageManager();
				try {
					ApplicationInfo appInfo = pm
							.getApplicationInfo(packageName,
									PackageManager.GET_UNINSTALLED_PACKAGES);
					if (appInfo != null) {
						String appName = appInfo.loadLabel(pm).toString();
						Bitmap bitmap = AppManagerUntil.drawIcon(appInfo.loadIcon(pm));
						int w = bitmap.getWidth();
						int h = bitmap.getHeight();
						// The float cast avoids integer division, which would give 0 for any icon
						// larger than the target. Each axis is scaled on its own, so the aspect
						// ratio is not kept; a 192-pixel-wide icon with a target width of 48 gives
						// scaleX 0.25.
						float scaleX = (float) ConstantUtil.ICON_WIDTH / w;
						float scaleY = (float) ConstantUtil.ICON_HEIGHT / h;
						Matrix matrix = new Matrix();
						matrix.postScale(scaleX, scaleY);
						Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, w,
								h, matrix, true);
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						// PNG is lossless, so the quality argument of 100 has no effect on the
						// bytes.
						resizeBmp.compress(Bitmap.CompressFormat.PNG, 100, os);
						Program program = new Program();
						program.setName(appName);
						program.setProcessName(packageName);
						// A new install is stored as an unlocked user app; it is locked by a
						// separate step.
						program.setAppType(ConstantUtil.APP_TYPE_USER);
						program.setStatus(ConstantUtil.APP_STATUS_UNLOCK);
						program.setIcon(os.toByteArray());
						DataBaseUtil.getInstanse(context).insert(program);

					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			SharedPreferences spf = PreferenceManager
					.getDefaultSharedPreferences(context);
			boolean isInit = spf.getBoolean("init_db_app", false);
			if (isInit && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				// This strips the same "package:" prefix, and the record keyed by that name is
				// deleted.
				String packageName = intent.getDataString().substring(8);
				DataBaseUtil.getInstanse(context).delete(packageName);
			}
		}
	}

	/**
	 * This does nothing until the app database has been initialised. The explicit action is set on
	 * a component intent that targets MonitorService directly.
	 */
	private void startMonitorService(Context context) {
		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean isInit = spf.getBoolean("init_db_app", false);
		if (isInit) {
			Intent serviceIntent = new Intent(context, MonitorService.class);
			serviceIntent
					.setAction("com.ixvoro.applock.service.MonitorService");
			context.startService(serviceIntent);
		}
	}

}
