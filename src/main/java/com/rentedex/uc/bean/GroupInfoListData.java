/*
 * Holds one page of the joined-group list, plus the page count and page number as raw strings and
 * an update time. Callers parse or compare those strings themselves, and resultList stays null
 * until it is set.
 */
package com.rentedex.uc.bean;

import java.util.ArrayList;

/**
 * 自己所加入的群组列表（分包返回）
 * 
 * @ClassName: GroupInfoListData
 */
public class GroupInfoListData {

	private ArrayList<GroupInfo> resultList;

	/**
	 * 总包数与当前包序号，保持报文中的原始字符串
	 */
	private String total;
	private String current;

	private String updateTime;

	public ArrayList<GroupInfo> getResultList() {
		return resultList;
	}

	public void setResultList(ArrayList<GroupInfo> resultList) {
		this.resultList = resultList;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getCurrent() {
		return current;
	}

	public void setCurrent(String current) {
		this.current = current;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

}
