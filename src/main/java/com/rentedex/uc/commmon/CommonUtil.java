/*
 * Small helpers: dip2px scales a dp value by the screen density and rounds it, and
 * sdCardIsAvailable passes the check on to FileUtil.
 */
package com.rentedex.uc.commmon;

import android.content.Context;

/**
 * 通用工具类
 */
public class CommonUtil {

	/**
	 * dp 转 px，四舍五入，如密度 1.5 时 10dp 得 15px
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest for positive values: 7dp at density 1.5
		// is 10.5, plus 0.5 is 11.0, giving 11. Negative results are cut toward zero instead.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * SD 卡是否可用（已挂载）
	 */
	public static boolean sdCardIsAvailable() {
		return FileUtil.checkSDCard();
	}
}
