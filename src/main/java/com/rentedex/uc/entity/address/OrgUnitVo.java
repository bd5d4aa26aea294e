/*
 * Serializable bean for one organisational unit: id, name, type, path and parent path, sort order,
 * level_scope, member count and state, plus see, use, the public accid field and two visibility
 * levels that start at -1. equals and hashCode use id alone, so sets and maps hold one entry per
 * id.
 */
package com.rentedex.uc.entity.address;

import java.io.Serializable;

public class OrgUnitVo implements Serializable{
	/**
	 * accid is public with no accessor and neither constructor sets it, so callers read and write
	 * it directly.
	 */
	public String accid;
	private String see;
	private String use;
	/**
	 * Both levels start at -1 whichever constructor runs, since field initialisers run before
	 * either constructor body.
	 */
	private int min_level = -1;//可见人员最小级别
	private int max_see_level = -1;//个人喜好中该部门可见人员级别
	private String id;
	private String name;
	private String type;
	private String path;
	private int is_internal;
	private int sort_id;
	private int level_scope;
	private int membercount;
	private String parentpath;
	private int state;
	
	public OrgUnitVo() {
		super();
	}
	/**
	 * Sets the ten structural fields; see, use and accid stay null and the two levels stay -1.
	 */
	public OrgUnitVo(String id, String name, String type, String path, int is_internal, int sort_id, int level_scope,
			int membercount, String parentpath, int state) {
		super();
		this.id = id;
		this.name = name;
		this.type = type;
		this.path = path;
		this.is_internal = is_internal;
		this.sort_id = sort_id;
		this.level_scope = level_scope;
		this.membercount = membercount;
		this.parentpath = parentpath;
		this.state = state;
	}
	
	public String getSee() {
		return see;
	}
	public void setSee(String see) {
		this.see = see;
	}
	public String getUse() {
		return use;
	}
	public void setUse(String use) {
		this.use = use;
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
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public int getIs_internal() {
		return is_internal;
	}
	public void setIs_internal(int is_internal) {
		this.is_internal = is_internal;
	}
	public int getSort_id() {
		return sort_id;
	}
	public void setSort_id(int sort_id) {
		this.sort_id = sort_id;
	}
	
	public int getLevel_scope() {
		return level_scope;
	}
	public void setLevel_scope(int level_scope) {
		this.level_scope = level_scope;
	}
	public int getMembercount() {
		return membercount;
	}
	public void setMembercount(int membercount) {
		this.membercount = membercount;
	}
	public String getParentpath() {
		return parentpath;
	}

	public void setParentpath(String parentpath) {
		this.parentpath = parentpath;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	
	public int getMin_level() {
		return min_level;
	}
	public void setMin_level(int min_level) {
		this.min_level = min_level;
	}
	public int getMax_see_level() {
		return max_see_level;
	}
	public void setMax_see_level(int max_see_level) {
		this.max_see_level = max_see_level;
	}
	
	/**
	 * Prints the ten structural fields plus use; accid, see, min_level and max_see_level are left
	 * out.
	 */
	@Override
	public String toString() {
		return "OrgUnitVo [id=" + id + ", name=" + name + ", type=" + type + ", path=" + path + ", is_internal="
				+ is_internal + ", sort_id=" + sort_id + ", level_scope=" + level_scope + ", membercount=" + membercount
				+ ", parentpath=" + parentpath + ", state=" + state + ", use=" + use + "]";
	}
	/**
	 * The hash is 31 + id.hashCode(), or 31 for a null id; changing id while the unit sits in a
	 * hash collection strands it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	/**
	 * Equal when both ids are null or equal strings and both objects are exactly OrgUnitVo; name,
	 * path and counts are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OrgUnitVo other = (OrgUnitVo) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
	
}
