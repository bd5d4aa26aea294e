/*
 * 替身：xUtils 2.x（com.lidroid.xutils，Apache-2.0）的 HttpException，只含本应用用到的部分。
 * 请求失败（连接、读写出错或服务器返回错误状态码）时交给 RequestCallBack.onFailure。
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The status code only goes into the message here; xUtils's HttpException also keeps it, read
	 * through getExceptionCode.
	 */
	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
