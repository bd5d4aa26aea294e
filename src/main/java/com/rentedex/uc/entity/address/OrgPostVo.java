/*
 * A holder for a post: id, name, owning account id and sort order. It has a no-arg constructor for
 * filling fields one by one and a constructor that sets all four.
 */
package com.rentedex.uc.entity.address;

/**
 * 岗位
 */
public class OrgPostVo {
	private String id;
	private String name;
	private String org_account_id;
	/**
	 * sort_id is a primitive, so an unset value reads as 0 rather than null.
	 */
	private int sort_id;

	public OrgPostVo() {
		super();
	}

	public OrgPostVo(String id, String name, String org_account_id, int sort_id) {
		super();
		this.id = id;
		this.name = name;
		this.org_account_id = org_account_id;
		this.sort_id = sort_id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrg_account_id() {
		return org_account_id;
	}

	public void setOrg_account_id(String org_account_id) {
		this.org_account_id = org_account_id;
	}

	public int getSort_id() {
		return sort_id;
	}

	public void setSort_id(int sort_id) {
		this.sort_id = sort_id;
	}

}
