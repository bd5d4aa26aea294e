/*
 * Finds out whether a service is running by scanning ActivityManager's list of running services
 * for a matching class name.
 */
package com.rentedex.uc.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 服务相关工具
 */
public class ServiceUtils {

	/**
	 * 按类的全名判断服务是否在运行
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE 避免列表被截断而漏掉
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			// Only the class name of each ComponentName is compared, not its package; an empty
			// list gives false.
			if (className.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
