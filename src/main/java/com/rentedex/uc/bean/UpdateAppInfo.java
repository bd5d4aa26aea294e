/*
 * Holds the version-check reply: a status code, the latest version string and a download URL.
 * fastjson fills the fields through the setters, so the field names must keep matching the JSON
 * keys.
 */
package com.rentedex.uc.bean;

/**
 * 版本检查接口返回的JSON（fastjson解析，属性名即JSON的key）
 * msgcode：1 下载最新版，3 强制升级，4 可选升级，其他 继续登录
 */
public class UpdateAppInfo {
	private int msgcode;
	private String lastversion;
	private String downloadurl;

	public int getMsgcode() {
		return msgcode;
	}

	public void setMsgcode(int msgcode) {
		this.msgcode = msgcode;
	}

	public String getLastversion() {
		return lastversion;
	}

	public void setLastversion(String lastversion) {
		this.lastversion = lastversion;
	}

	public String getDownloadurl() {
		return downloadurl;
	}

	public void setDownloadurl(String downloadurl) {
		this.downloadurl = downloadurl;
	}

}
