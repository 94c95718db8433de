/*
 * Looks up generated resource ids by name through reflection on the app's R inner classes,
 * prefixing layout, anim and drawable names with AdManager.AD_RESOURCES_PREFIX but leaving view
 * ids unprefixed.
 */
package com.drameria.ad.util;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * 资源文件夹名称Util
 */
public final class ResourcesUtil {

	/**
	 * 返回资源id
	 */
	public static int getLayoutId(Context context, String idName) {
		return getId(context, "layout", AdManager.AD_RESOURCES_PREFIX + idName);
	}

	public static int getViewId(Context context, String idName) {
		return getId(context, "id", idName);
	}
	
	//返回动画id
	public static int getAnimId(Context context,String idName) { 
		return getId(context, "anim", AdManager.AD_RESOURCES_PREFIX + idName); 
	} 

	// 返回图片id
	public static int getDrawableId(Context context, String idName) {
		return getId(context, "drawable", AdManager.AD_RESOURCES_PREFIX + idName);
	}

	/**
	 * 根据类型和资源名称，获取资源名称的id
	 */
	public static int getId(Context context, String dirName, String idName) {
		Class resClass = null;
		int id = -1;
		if (resClass == null) {
			try {
				// Builds names such as <package>.R$layout, so resources must be generated under
				// the app's own package name.
				resClass = Class.forName(context.getPackageName() + ".R$" + dirName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		try {
			Field field = resClass.getField(idName);
			// R fields are static, so the argument given to getInt is ignored.
			id = field.getInt(idName);
		} catch (Exception e) {
			e.printStackTrace();
			// A missing class or field leaves -1, which is returned after printing the missing
			// dir/name.
			if(id<=0){
				System.out.println("未找到资源,请添加==》"+dirName+"/"+idName);
			}
		}
		return id;
	}

}
