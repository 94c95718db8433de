package com.ixvoro.applock.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixvoro.applock.entity.Program;

import java.io.File;

public class InitSystemUtil {

	public static void initSystemSetting(Context context)
	{
	SharedPreferences	spf=PreferenceManager.getDefaultSharedPreferences(context);
	ConstantUtil.system.setValidateCount(spf.getInt("validate_count", 5));
	ConstantUtil.system.setValidateEveryTime(spf.getBoolean("validate_every_time", true));
	ConstantUtil.system.setKill_Process(spf.getBoolean("kill_process", false));
	ConstantUtil.system.setExit_op(spf.getBoolean("system_set_exit", false));
	ConstantUtil.system.setBoot_op(spf.getBoolean("boot_op", true));
		}

	public static boolean initDatabase(Context mContext) {
		return true;
	}

	private static boolean isDataBaseExist(String DB_PATH,String databaseName) {

		File dbFile = new File(DB_PATH + databaseName);
		System.out.println("数据库是否存在：" + dbFile.exists());
		return dbFile.exists();
	}

	public static boolean initAppList(Context context) {
		boolean needInitAppList = true;
		try {
			if (DataBaseUtil.getInstanse(context).isDatabaseEmpty()) {

				AppManagerUntil appUtil = new AppManagerUntil(context);



				for(Program p : appUtil.getInstalledProgram(ConstantUtil.APP_TYPE_USER))
				{
					DataBaseUtil.getInstanse(context).insert(p);
				}
				for(Program p : appUtil.getInstalledProgram(ConstantUtil.APP_TYPE_SYSTEM))
				{
					DataBaseUtil.getInstanse(context).insert(p);
				}
			} 
		}
		catch (Exception e) {
			try {
				needInitAppList = false;
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} 
		return needInitAppList;
	}
}
