/*
 * 替身：xUtils 2.x（com.lidroid.xutils，Apache-2.0）的 ResponseInfo，只含本应用读取的 result。
 * send 时为响应正文（String），download 时为保存下来的文件（File）。
 */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

	/**
	 * Only result here; xUtils's ResponseInfo also carries the status code and response headers.
	 */
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
