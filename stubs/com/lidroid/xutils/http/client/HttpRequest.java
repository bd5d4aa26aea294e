/*
 * 替身：xUtils 2.x（com.lidroid.xutils，Apache-2.0）的 HttpRequest，本应用只用到其中的请求方法枚举。
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

	private HttpRequest() {
	}

	/** HTTP 请求方法 */
	public enum HttpMethod {
		/**
		 * Only GET and POST here; xUtils's HttpMethod also lists PUT, DELETE, HEAD and others.
		 */
		GET, POST
	}
}
