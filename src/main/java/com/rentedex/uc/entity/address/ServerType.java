/*
 * Holds a server's edition type and database update time as raw strings. Comparing the type with
 * "group" is left to the code that reads it.
 */
package com.rentedex.uc.entity.address;

/**
 * 服务器类型：type 为 group 表示集团版服务器，否则为单位版；updatetime 为服务器数据库更新时间
 */
public class ServerType {
	private String type;
	private String updatetime;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}

}
