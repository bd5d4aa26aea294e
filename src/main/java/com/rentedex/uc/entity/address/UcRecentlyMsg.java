/*
 * Serializable holder for one entry of a tofromjid, a messageid, an int count, an unreadmessage
 * string, a datetime string and a delete string, filled through the six-argument constructor or
 * setters.
 */
package com.rentedex.uc.entity.address;

import java.io.Serializable;

public class UcRecentlyMsg implements Serializable{
	private String tofromjid;
	private String messageid;
	/**
	 * count is the only numeric field and defaults to 0 with the no-argument constructor; datetime
	 * and delete stay plain Strings with no parsing.
	 */
	private int count;
	private String unreadmessage;
	private String datetime;
	private String delete;
	
	public UcRecentlyMsg() {
		super();
	}

	public UcRecentlyMsg(String tofromjid, String messageid, int count, String unreadmessage, String datetime,
			String delete) {
		super();
		this.tofromjid = tofromjid;
		this.messageid = messageid;
		this.count = count;
		this.unreadmessage = unreadmessage;
		this.datetime = datetime;
		this.delete = delete;
	}

	public String getTofromjid() {
		return tofromjid;
	}

	public void setTofromjid(String tofromjid) {
		this.tofromjid = tofromjid;
	}

	public String getMessageid() {
		return messageid;
	}

	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getUnreadmessage() {
		return unreadmessage;
	}

	public void setUnreadmessage(String unreadmessage) {
		this.unreadmessage = unreadmessage;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getDelete() {
		return delete;
	}

	public void setDelete(String delete) {
		this.delete = delete;
	}

	/**
	 * Prints all six fields; no equals or hashCode is declared, so two entries with the same
	 * messageid still compare unequal.
	 */
	@Override
	public String toString() {
		return "UcRecentlyMsg [tofromjid=" + tofromjid + ", messageid=" + messageid + ", count=" + count
				+ ", unreadmessage=" + unreadmessage + ", datetime=" + datetime + ", delete=" + delete + "]";
	}
	
	
}
