/*
 * 替身：xUtils 2.x（com.lidroid.xutils，Apache-2.0）的 BitmapDisplayConfig。
 * 本应用只用无参构造；BitmapUtils 按默认方式显示（缩放到不超过屏幕大小），没有可调的选项，
 * 这个对象只作为显示参数随 onLoadCompleted 回传。
 */
package com.lidroid.xutils.bitmap;

/**
 * Empty here; xUtils's config holds display options such as loading and failure images.
 */
public class BitmapDisplayConfig {
}
