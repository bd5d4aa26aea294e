/*
 * One packet of a paged job-level list for an account. Unlike the department and member packets,
 * it exposes current and total through getters and has no last-packet helper, so callers compare
 * the two themselves.
 */
package com.rentedex.uc.entity.address;

import java.util.List;

/**
 * 单位职务级别信息的分包返回结果
 */
public class UnitLevelsBack {
	private List<OrgLevelVo> levelInfos;
	/**
	 * 当前包序号
	 */
	private int current;
	/**
	 * 总包数
	 */
	private int total;
	private String updatetime;
	private String accountid;

	public List<OrgLevelVo> getLevelInfos() {
		return levelInfos;
	}

	public void setLevelInfos(List<OrgLevelVo> levelInfos) {
		this.levelInfos = levelInfos;
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public String getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}

	public String getAccountid() {
		return accountid;
	}

	public void setAccountid(String accountid) {
		this.accountid = accountid;
	}

}
