/*
 * 替身：公司公共库中的 multipart 上传部件（原为 commons-httpclient 3 的 multipart 移植到 HttpClient 4）。
 * 由 httpmime 完成实际的编码：每个部件给出自己的名字和 httpmime 的 ContentBody。
 */
package com.rentedex.mobile.android.common.utils.httpclient.multipart;

import org.apache.http.entity.mime.content.ContentBody;

public abstract class Part {

	/** 表单中的字段名 */
	final String name;

	protected Part(String name) {
		this.name = name;
	}

	/** 部件的内容 */
	abstract ContentBody getBody();
}
