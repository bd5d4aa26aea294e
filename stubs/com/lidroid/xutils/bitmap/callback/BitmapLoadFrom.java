/*
 * 替身：xUtils 2.x（com.lidroid.xutils，Apache-2.0）的 BitmapLoadFrom：图片取自内存缓存，还是按地址现读。
 */
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
	/**
	 * xUtils also has DISK_CACHE, never reported here because this stub has no disk cache.
	 */
	MEMORY_CACHE, URI
}
