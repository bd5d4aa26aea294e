/*
 * One row of the search result list. type decides which other field the row uses: title for a
 * category header (0), memberinfoVo for a person (1), or groupInfo for a group (2). The setters do
 * not check that the fields match the type.
 */
package com.rentedex.uc.ui.search;

import com.rentedex.uc.bean.GroupInfo;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;

/**
 * 搜索结果列表中的一项
 */
public class SearchEntity {
	/**
	 * 0 分类标题，1 人员，2 群组
	 */
	private int type;
	private String title;
	/**
	 * 人员（单个对象）
	 */
	private OrgMemberinfoVo memberinfoVo;
	private GroupInfo groupInfo;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public OrgMemberinfoVo getMemberinfoVo() {
		return memberinfoVo;
	}

	public void setMemberinfoVo(OrgMemberinfoVo memberinfoVo) {
		this.memberinfoVo = memberinfoVo;
	}

	public GroupInfo getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(GroupInfo groupInfo) {
		this.groupInfo = groupInfo;
	}

}
