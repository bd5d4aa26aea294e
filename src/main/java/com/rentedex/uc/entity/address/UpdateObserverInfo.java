/*
 * Public state code and UpdateId carried together, with no accessors or constructor.
 */
package com.rentedex.uc.entity.address;

public class UpdateObserverInfo {
	public int state;//0：人员数据改变(对应address_data表增量数据)； 1：部门数据改变(对应address_data表增量数据)；2：授权数据改变(对应/system/get下level_scope,pri_unit(包括新建单位))
	public String UpdateId;
}
