/*
 * 替身：公司公共库中的 MultipartEntity（multipart/form-data 请求正文，HttpClient 4 的 HttpEntity）。
 * 边界、长度与写出都由 httpmime 的 MultipartEntityBuilder 生成的实体完成；头部按 UTF-8 写出，中文文件名不会变成问号。
 */
package com.rentedex.mobile.android.common.utils.httpclient.multipart;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class MultipartEntity extends HttpEntityWrapper {

	public MultipartEntity(Part[] parts) {
		super(build(parts));
	}

	private static HttpEntity build(Part[] parts) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.RFC6532);
		for (Part part : parts) {
			builder.addPart(part.name, part.getBody());
		}
		return builder.build();
	}
}
