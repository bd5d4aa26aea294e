/*
 * Thin static wrappers over android.util.Log; tags are passed through unchanged.
 */
package com.rentedex.uc.utils.log;

import android.util.Log;

import com.rentedex.uc.BuildConfig;

/**
 * 日志工具类：包装 android.util.Log。
 * 调试日志（d、i）只在 BuildConfig.DEBUG 时输出，错误日志（e）总是输出。
 * android.util.Log 遇到 null 消息会抛异常，这里把 null 记成 "null"。
 */
public final class Logger {

	/**
	 * Read from the generated BuildConfig, so a release build drops d and i output.
	 */
	private static final boolean DEBUG = BuildConfig.DEBUG;

	private Logger() {
	}

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
