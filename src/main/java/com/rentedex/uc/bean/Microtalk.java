/*
 * Holds a voice clip reply as plain strings: the clip id and the URLs to upload and fetch the
 * audio. Each value is null until set.
 */
package com.rentedex.uc.bean;

/**
 * 微语音IQ的返回结果：语音id及上传、下载地址
 */
public class Microtalk {
	private String id;
	private String uploadUrl;
	private String downloadUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

}
