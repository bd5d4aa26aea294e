/*
 * Mirrors one row of the local sync-time table. type and typeId together name what was synced.
 * updateTime is kept as text, so comparing two times only works when both use the same format.
 */
package com.rentedex.uc.entity.address;

/**
 * 本地记录的同步更新时间（localupdatetime表），以 type + typeId 区分，
 * 如 account/服务器类型、level/单位id、dept/单位id、users/部门id、privilege/privilege、serverdb/serverdb
 */
public class UpdateTimeVo {
	private String id;
	private String type;
	private String typeId;
	private String updateTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

}
