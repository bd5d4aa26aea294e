/*
 * Carries one packet of OaPriUnit records for an account id and update time, with packet counters
 * that tell whether this packet is the final one.
 */
package com.rentedex.uc.entity.address;

import java.util.List;
import java.util.Objects;

public class PriUnitInfo {
	/**
	 * 总共发送包的数目
	 */
	private Integer totalPacketNum;
	/**
	 * 当期发送包的数据
	 */
	private Integer currentPacketNum;
	
	private String accountId;
	private List<OaPriUnit> list;
	private String updatetime;
	
	/**
	 * Compares the two counters by value with Objects.equals: total 3 and current 3 give true,
	 * current 2 gives false, and both unset (null) also give true.
	 */
	public boolean isLastPacket() {
		return Objects.equals(totalPacketNum, currentPacketNum);
	} 
	
	public void setTotalPacketNum(Integer total) {
		this.totalPacketNum = total;
	}
	
	public void setCurrentPacketNum(Integer current) {
		this.currentPacketNum = current;
	}
	
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public List<OaPriUnit> getList() {
		return list;
	}
	public void setList(List<OaPriUnit> list) {
		this.list = list;
	}

	public String getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}
	
}
