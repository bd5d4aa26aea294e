/*
 * 替身：xUtils 2.x（com.lidroid.xutils，Apache-2.0）的 RequestCallBack，只含本应用用到的回调。
 * 所有回调都在主线程执行：先 onStart，传输中 onLoading（仅在知道总长度时），最后 onSuccess 或 onFailure。
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * isUploading is always false here, since only downloads report progress; xUtils also reports
 * upload progress with it true.
 */
public abstract class RequestCallBack<T> {

	/** 请求开始前调用，默认不做事 */
	public void onStart() {
	}

	/** 传输进度，total 与 current 为字节数；默认不做事 */
	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
