/*
 * 替身：xUtils 2.x（com.lidroid.xutils，Apache-2.0）的 RequestParams，只含本应用调用的 addBodyParameter(String, File)。
 * 文件参数以 multipart/form-data 提交，正文由 httpmime 的 MultipartEntityBuilder 生成。
 */
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class RequestParams {

	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

	/**
	 * Only file parameters here; xUtils's RequestParams also takes string body, query-string and
	 * header parameters.
	 */
	public void addBodyParameter(String name, File file) {
		fileParams.put(name, file);
	}

	/** 生成请求正文，供 HttpUtils 发送 */
	public HttpEntity getEntity() {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (Map.Entry<String, File> param : fileParams.entrySet()) {
			builder.addBinaryBody(param.getKey(), param.getValue());
		}
		return builder.build();
	}
}
