/*
 * 替身：公司公共库中的文件上传部件 FilePart，内容交给 httpmime 的 FileBody。
 */
package com.rentedex.mobile.android.common.utils.httpclient.multipart;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;

public class FilePart extends Part {

	private final File file;
	private final ContentType contentType;

	/**
	 * @param contentType 为 null 时按 application/octet-stream
	 * @throws FileNotFoundException 文件不存在或不是普通文件
	 */
	public FilePart(String partName, File file, String contentType, String charset) throws FileNotFoundException {
		super(partName);
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		this.file = file;
		this.contentType = ContentType.create(contentType == null ? "application/octet-stream" : contentType, charset);
	}

	@Override
	ContentBody getBody() {
		return new FileBody(file, contentType, file.getName());
	}
}
