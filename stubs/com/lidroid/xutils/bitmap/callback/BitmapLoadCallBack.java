/*
 * 替身：xUtils 2.x（com.lidroid.xutils，Apache-2.0）的 BitmapLoadCallBack，只含本应用实现的两个回调。
 * 回调在主线程执行。
 */
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

/**
 * Only the two abstract callbacks here; xUtils's class also has onLoadStarted and onLoading hooks.
 */
public abstract class BitmapLoadCallBack<T extends View> {

	public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from);

	/** drawable 为加载失败时显示的图片，本替身没有，总是 null */
	public abstract void onLoadFailed(T container, String uri, Drawable drawable);
}
