/*
 * A job-level record with its owning account, sort order, optional group-level link and deleted
 * flag. It is Serializable, so instances can be put into Intents or Bundles as a whole.
 */
package com.rentedex.uc.entity.address;

import java.io.Serializable;

/**
 * 职务级别
 */
public class OrgLevelVo implements Serializable {
	private String id;
	private String name;
	private String org_account_id;
	/**
	 * 级别（数字文本）
	 */
	private String level;
	private int sort_id;
	/**
	 * 集团级别id（IDENTITYTAG），可能为空
	 */
	private String group_level_id;
	/**
	 * 是否有效，no 表示已删除
	 */
	private String use;

	public OrgLevelVo() {
		super();
	}

	/**
	 * This constructor leaves use unset (null), so call setUse when the deleted flag matters.
	 */
	public OrgLevelVo(String id, String name, String org_account_id, String level, int sort_id,
			String group_level_id) {
		super();
		this.id = id;
		this.name = name;
		this.org_account_id = org_account_id;
		this.level = level;
		this.sort_id = sort_id;
		this.group_level_id = group_level_id;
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

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public int getSort_id() {
		return sort_id;
	}

	public void setSort_id(int sort_id) {
		this.sort_id = sort_id;
	}

	public String getGroup_level_id() {
		return group_level_id;
	}

	public void setGroup_level_id(String group_level_id) {
		this.group_level_id = group_level_id;
	}

	public String getUse() {
		return use;
	}

	public void setUse(String use) {
		this.use = use;
	}

}
