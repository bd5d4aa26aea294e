/*
 * Wraps one address-book node as an int type code with a member or unit payload, through plain
 * accessors.
 */
package com.rentedex.uc.entity.address;

/**
 *  通讯录节点
 */
public class AddressItemInfo {
	/**
	 * Nothing ties these codes to which payload field is set, so either payload may stay null.
	 */
	public static final int TYPE_UNIT = 1, TYPE_DEPT = 2,TYPE_PERS = 3,
			TYPE_PERSLABLE = 4,TYPE_DEPTLABLE = 5;
	//节点类型 1：单位，2：部门，3：人员 4:人员描述 5：部门描述
	private int type;
	private OrgMemberinfoVo memberinfoVo ;
	private OrgUnitVo orgUnitVo;
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public OrgMemberinfoVo getMemberinfoVo() {
		return memberinfoVo;
	}
	public void setMemberinfoVo(OrgMemberinfoVo memberinfoVo) {
		this.memberinfoVo = memberinfoVo;
	}
	public OrgUnitVo getOrgUnitVo() {
		return orgUnitVo;
	}
	public void setOrgUnitVo(OrgUnitVo orgUnitVo) {
		this.orgUnitVo = orgUnitVo;
	}
	
}
