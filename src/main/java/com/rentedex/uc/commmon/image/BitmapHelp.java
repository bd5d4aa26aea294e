/*
 * Holds one lazily created BitmapUtils shared across callers; the first context passed builds it
 * and later contexts are ignored.
 */
package com.rentedex.uc.commmon.image;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

public class BitmapHelp {
	private static BitmapUtils bitmapUtils;
	private BitmapHelp() {
	};// 构造方法私有化

	/**
	 * 获取共用的BitmapUtils，首次调用时创建，之后返回同一个实例。
	 */
	public static BitmapUtils getBitmapUtils(Context context) {
		if (bitmapUtils == null)
			bitmapUtils = new BitmapUtils(context);
		return bitmapUtils;

	}

}
