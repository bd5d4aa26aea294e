/*
 * Holds one record of ids, a level_scope string and three type values, two of them ints and t_type
 * a String, through plain accessors with no checks.
 */
package com.rentedex.uc.entity.address;

/**
 *  收藏节点
 */
public class OaPriUnit {
	private String id;
	private String org_account_id;
	private String level_scope;
	/**
	 * f_type and s_type default to 0 when never set, while t_type defaults to null, so an unset
	 * third type reads differently from the first two.
	 */
	private int f_type;
	private int s_type;
	private String t_type;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getOrg_account_id() {
		return org_account_id;
	}
	public void setOrg_account_id(String org_account_id) {
		this.org_account_id = org_account_id;
	}
	public String getLevel_scope() {
		return level_scope;
	}
	public void setLevel_scope(String level_scope) {
		this.level_scope = level_scope;
	}
	public int getF_type() {
		return f_type;
	}
	public void setF_type(int f_type) {
		this.f_type = f_type;
	}
	public int getS_type() {
		return s_type;
	}
	public void setS_type(int s_type) {
		this.s_type = s_type;
	}
	public String getT_type() {
		return t_type;
	}
	public void setT_type(String t_type) {
		this.t_type = t_type;
	}
	
}
