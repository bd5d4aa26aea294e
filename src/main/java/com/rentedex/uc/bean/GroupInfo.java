/*
 * Holds one group's id, name, type, creation time, owner jid and status, and passes it between
 * Android components as a Parcelable. writeToParcel and CREATOR form a pair that must list the
 * same six fields in the same order and with the same types.
 */
package com.rentedex.uc.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 群组信息
 */
public class GroupInfo implements Parcelable {
	/**
	 * 群组id（群组jid，如 xxx@group.localhost）
	 */
	private String groupId;
	private String groupName;
	/**
	 * 群组类型：2 系统群，3 项目群，4 交流群
	 */
	private int groupType;
	private String createTime;
	/**
	 * 群主jid
	 */
	private String groupMasterJid;
	/**
	 * 群组状态（USE），yes 为有效
	 */
	private String updateStatus;

	/**
	 * createFromParcel uses this no-argument constructor, then fills the fields one by one.
	 */
	public GroupInfo() {
		super();
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getGroupType() {
		return groupType;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getGroupMasterJid() {
		return groupMasterJid;
	}

	public void setGroupMasterJid(String groupMasterJid) {
		this.groupMasterJid = groupMasterJid;
	}

	public String getUpdateStatus() {
		return updateStatus;
	}

	public void setUpdateStatus(String updateStatus) {
		this.updateStatus = updateStatus;
	}

	public static final Parcelable.Creator<GroupInfo> CREATOR = new Creator<GroupInfo>() {

		@Override
		public GroupInfo[] newArray(int size) {
			return new GroupInfo[size];
		}

		@Override
		public GroupInfo createFromParcel(Parcel source) {
			// 读取顺序须与writeToParcel的写入顺序一致
			GroupInfo groupInfo = new GroupInfo();
			groupInfo.groupId = source.readString();
			groupInfo.groupName = source.readString();
			// groupType is the only int and is read third; reading it in another slot would shift
			// every later field.
			groupInfo.groupType = source.readInt();
			groupInfo.createTime = source.readString();
			groupInfo.groupMasterJid = source.readString();
			groupInfo.updateStatus = source.readString();
			return groupInfo;
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Fields are written in declaration order; a new field must be added here and in
		// createFromParcel at the same position.
		parcel.writeString(groupId);
		parcel.writeString(groupName);
		parcel.writeInt(groupType);
		parcel.writeString(createTime);
		parcel.writeString(groupMasterJid);
		parcel.writeString(updateStatus);
	}

}
