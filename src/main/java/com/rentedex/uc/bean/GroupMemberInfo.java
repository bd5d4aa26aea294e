/*
 * Holds one group member (group id, jid, name, photo, status and description) and passes it
 * between Android components as a Parcelable. All six fields are strings, so writeToParcel and
 * createFromParcel only have to agree on their order.
 */
package com.rentedex.uc.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 群组成员信息
 */
public class GroupMemberInfo implements Parcelable {
	/**
	 * 所属群组id
	 */
	private String groupId;
	private String jid;
	private String name;
	/**
	 * 头像
	 */
	private String photo;
	/**
	 * 成员状态（USE）
	 */
	private String status;
	/**
	 * 描述，群主为“(管理员)”
	 */
	private String desc;

	/**
	 * createFromParcel builds an empty instance with this constructor and then sets the fields
	 * directly.
	 */
	public GroupMemberInfo() {
		super();
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public static final Parcelable.Creator<GroupMemberInfo> CREATOR = new Creator<GroupMemberInfo>() {

		@Override
		public GroupMemberInfo[] newArray(int size) {
			return new GroupMemberInfo[size];
		}

		@Override
		public GroupMemberInfo createFromParcel(Parcel source) {
			// 读取顺序须与writeToParcel的写入顺序一致
			GroupMemberInfo info = new GroupMemberInfo();
			// Six strings are read in the order groupId, jid, name, photo, status, desc. Swapping
			// two lines would not fail; it would silently swap the two values.
			info.groupId = source.readString();
			info.jid = source.readString();
			info.name = source.readString();
			info.photo = source.readString();
			info.status = source.readString();
			info.desc = source.readString();
			return info;
		}
	};

	@Override
	public int describeContents() {
		// 0: no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(groupId);
		parcel.writeString(jid);
		parcel.writeString(name);
		parcel.writeString(photo);
		parcel.writeString(status);
		parcel.writeString(desc);
	}

}
