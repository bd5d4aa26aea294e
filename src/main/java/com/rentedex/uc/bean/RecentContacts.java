/*
 * Models one entry in the recent-conversation list: the last message's sender, type, text and
 * time, the unread counts, display names, avatar path, and a delete flag that hides the entry.
 * Identity rests on bare alone, so collections treat two objects with the same bare as one
 * conversation even when every other field differs. The object travels between Android components
 * as a Parcelable, through a writer and a CREATOR that must stay in step.
 */
package com.rentedex.uc.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 最近联系人（会话列表中的一项）。以bare（会话对方的bare jid或群组jid）区分会话，
 * equals与hashCode只比较bare。
 */
public class RecentContacts implements Parcelable {
	/**
	 * 会话总条数
	 */
	private int totalnum;
	private String from;
	private String to;
	/**
	 * 会话类型：chat 单聊，groupchat 群聊
	 */
	private String type;
	/**
	 * 最后一条消息的类型：chat、image、microtalk、filetrans、vcard
	 */
	private String msgType;
	private String timestamp;
	/**
	 * Numeric form of the message time. Recentcomparator sorts by the timestamp string, not by
	 * this value.
	 */
	private long longTime;
	private String body;
	/**
	 * Kept as text, unlike unreadcount, which is an int.
	 */
	private String count;
	/**
	 * 未读消息数
	 */
	private int unreadcount;
	private String name;
	private String toname;
	private String groupname;
	/**
	 * 会话标识：单聊为对方的bare jid，群聊为群组jid（含@group）
	 */
	private String bare;
	private String memberid;
	/**
	 * 人员的M属性（心情）
	 */
	private String jidm;
	private String gender;
	/**
	 * 是否删除（隐藏）：0 显示，1 删除
	 */
	private int delete;
	/**
	 * 头像路径
	 */
	public String filePath;

	public RecentContacts() {
		super();
	}

	public int getTotalnum() {
		return totalnum;
	}

	public void setTotalnum(int totalnum) {
		this.totalnum = totalnum;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public long getLongTime() {
		return longTime;
	}

	public void setLongTime(long longTime) {
		this.longTime = longTime;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public int getUnreadcount() {
		return unreadcount;
	}

	public void setUnreadcount(int unreadcount) {
		this.unreadcount = unreadcount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getToname() {
		return toname;
	}

	public void setToname(String toname) {
		this.toname = toname;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public String getBare() {
		return bare;
	}

	public void setBare(String bare) {
		this.bare = bare;
	}

	public String getMemberid() {
		return memberid;
	}

	public void setMemberid(String memberid) {
		this.memberid = memberid;
	}

	public String getJidm() {
		return jidm;
	}

	public void setJidm(String jidm) {
		this.jidm = jidm;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public int getDelete() {
		return delete;
	}

	public void setDelete(int delete) {
		this.delete = delete;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public int hashCode() {
		// A null bare hashes to 0, which matches equals treating two null bares as equal, so the
		// hashCode/equals contract holds for every value.
		return bare == null ? 0 : bare.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass is used, not instanceof, so a subclass instance is never equal to a plain
		// RecentContacts, even with the same bare.
		if (obj == null || getClass() != obj.getClass())
			return false;
		RecentContacts other = (RecentContacts) obj;
		// An entry with a null bare equals other null-bare entries and no entry that has a bare.
		return bare == null ? other.bare == null : bare.equals(other.bare);
	}

	@Override
	public String toString() {
		// Lists every field, so the output includes the message body.
		return "RecentContacts [totalnum=" + totalnum + ", from=" + from + ", to=" + to + ", type=" + type
				+ ", msgType=" + msgType + ", timestamp=" + timestamp + ", longTime=" + longTime + ", body="
				+ body + ", count=" + count + ", unreadcount=" + unreadcount + ", name=" + name + ", toname="
				+ toname + ", groupname=" + groupname + ", bare=" + bare + ", memberid=" + memberid + ", jidm="
				+ jidm + ", gender=" + gender + ", delete=" + delete + ", filePath=" + filePath + "]";
	}

	public static final Parcelable.Creator<RecentContacts> CREATOR = new Creator<RecentContacts>() {

		@Override
		public RecentContacts[] newArray(int size) {
			return new RecentContacts[size];
		}

		@Override
		public RecentContacts createFromParcel(Parcel source) {
			// 读取顺序须与writeToParcel的写入顺序一致
			RecentContacts contacts = new RecentContacts();
			// Nineteen values are read in writeToParcel's order, and the types must match too:
			// totalnum first as an int, longTime as a long after timestamp, and unreadcount and
			// delete as ints.
			contacts.totalnum = source.readInt();
			contacts.from = source.readString();
			contacts.to = source.readString();
			contacts.type = source.readString();
			contacts.msgType = source.readString();
			contacts.timestamp = source.readString();
			contacts.longTime = source.readLong();
			contacts.body = source.readString();
			contacts.count = source.readString();
			contacts.unreadcount = source.readInt();
			contacts.name = source.readString();
			contacts.toname = source.readString();
			contacts.groupname = source.readString();
			contacts.bare = source.readString();
			contacts.memberid = source.readString();
			contacts.jidm = source.readString();
			contacts.gender = source.readString();
			contacts.delete = source.readInt();
			contacts.filePath = source.readString();
			return contacts;
		}
	};

	@Override
	public int describeContents() {
		// 0: nothing here is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Every field, filePath included, is written, so a copy made through a Parcel keeps all of
		// them. A field left out here and in createFromParcel would come back with its default
		// value.
		parcel.writeInt(totalnum);
		parcel.writeString(from);
		parcel.writeString(to);
		parcel.writeString(type);
		parcel.writeString(msgType);
		parcel.writeString(timestamp);
		parcel.writeLong(longTime);
		parcel.writeString(body);
		parcel.writeString(count);
		parcel.writeInt(unreadcount);
		parcel.writeString(name);
		parcel.writeString(toname);
		parcel.writeString(groupname);
		parcel.writeString(bare);
		parcel.writeString(memberid);
		parcel.writeString(jidm);
		parcel.writeString(gender);
		parcel.writeInt(delete);
		parcel.writeString(filePath);
	}

}
