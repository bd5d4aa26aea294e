/*
 * Carries the result of a file-transfer request as plain strings: the file's id, name, size and
 * date, the URLs to upload and download it, and a second id and upload URL for an image thumbnail.
 * No value is parsed or checked here, so size and date stay in whatever text form the reply used.
 * Every field is null until its setter runs.
 */
package com.rentedex.uc.bean;

/**
 * 文件传输IQ的返回结果：上传/下载地址、文件信息，以及图片缩略图的id和上传地址
 */
public class Filetrans {
	private String id;
	private String uploadUrl;
	private String downloadUrl;
	private String name;
	private String size;
	private String date;
	/**
	 * 缩略图id（报文中的id_1）
	 */
	private String thumbnailID;
	/**
	 * 缩略图上传地址（报文中的uploadurl_1）
	 */
	private String thumbnailUploadUrl;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getThumbnailID() {
		return thumbnailID;
	}

	public void setThumbnailID(String thumbnailID) {
		this.thumbnailID = thumbnailID;
	}

	public String getThumbnailUploadUrl() {
		return thumbnailUploadUrl;
	}

	public void setThumbnailUploadUrl(String thumbnailUploadUrl) {
		this.thumbnailUploadUrl = thumbnailUploadUrl;
	}

}
