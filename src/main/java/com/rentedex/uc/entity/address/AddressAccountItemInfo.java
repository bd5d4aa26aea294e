/*
 * One row of the account picker: the display name, account id, path string and indent level. level
 * and path are set separately, and nothing here keeps them consistent.
 */
package com.rentedex.uc.entity.address;

/**
 * 单位选择列表中的一项（集团下的单位，按path缩进显示）
 */
public class AddressAccountItemInfo {
	/**
	 * 缩进层级，0 为顶层
	 */
	private int level;
	private String name;
	/**
	 * 单位路径，每4个字符为一级
	 */
	private String path;
	private String accountId;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

}
