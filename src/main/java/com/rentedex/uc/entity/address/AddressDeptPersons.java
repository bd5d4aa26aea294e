/*
 * Carries one packet of a paged member list for a department, with the packet's number and the
 * total count so a reader can tell when the last one has arrived.
 */
package com.rentedex.uc.entity.address;

import java.util.List;

/**
 * 部门下人员信息的分包返回结果
 */
public class AddressDeptPersons {
	private String deptid;
	private List<OrgMemberinfoVo> memberinfoVos;
	/**
	 * 当前包序号
	 */
	private int current;
	/**
	 * 总包数
	 */
	private int total;
	private String updatetime;

	/**
	 * 是否是最后一个包：当前包序号等于总包数。没有数据（total为0）时两者都未设置，也算最后一个包。
	 */
	public boolean isLastPacket() {
		// current and total have setters but no getters, so this test is the only way to read
		// them. A packet numbered above total never counts as last.
		return current == total;
	}

	public String getDeptid() {
		return deptid;
	}

	public void setDeptid(String deptid) {
		this.deptid = deptid;
	}

	public List<OrgMemberinfoVo> getMemberinfoVos() {
		return memberinfoVos;
	}

	public void setMemberinfoVos(List<OrgMemberinfoVo> memberinfoVos) {
		this.memberinfoVos = memberinfoVos;
	}


	public void setCurrent(int current) {
		this.current = current;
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

}
