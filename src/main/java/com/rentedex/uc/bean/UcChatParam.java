/*
 * Bundles the values needed to open a conversation. They are set once in the constructor and never
 * change, since there are no setters. The object crosses between Android components as a
 * Parcelable, and writeToParcel writes the seven strings in constructor order.
 */
package com.rentedex.uc.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 打开聊天窗口（UCChatActivity）时通过Intent传递的会话参数，key为“UC_CHAT”
 */
public class UcChatParam implements Parcelable {
	/**
	 * 自己的jid（不带resource）
	 */
	private String myJid;
	/**
	 * 会话对方的jid，群聊时为群组jid
	 */
	private String chatTo;
	private String myName;
	/**
	 * 对方名称，群聊时为群组名称
	 */
	private String toName;
	private String groupName;
	/**
	 * 会话类型：chat 单聊，groupchat 群聊
	 */
	private String chatType;
	private String memberId;

	/**
	 * No argument is checked, so nulls are stored as given and written to the parcel as null
	 * strings.
	 */
	public UcChatParam(String myJid, String chatTo, String myName, String toName, String groupName,
			String chatType, String memberId) {
		super();
		this.myJid = myJid;
		this.chatTo = chatTo;
		this.myName = myName;
		this.toName = toName;
		this.groupName = groupName;
		this.chatType = chatType;
		this.memberId = memberId;
	}

	public String getMyJid() {
		return myJid;
	}

	public String getChatTo() {
		return chatTo;
	}

	public String getMyName() {
		return myName;
	}

	public String getToName() {
		return toName;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getChatType() {
		return chatType;
	}

	public String getMemberId() {
		return memberId;
	}

	public static final Parcelable.Creator<UcChatParam> CREATOR = new Creator<UcChatParam>() {

		@Override
		public UcChatParam[] newArray(int size) {
			return new UcChatParam[size];
		}

		// Java evaluates arguments left to right, so the seven readString calls fill the
		// constructor parameters in order. Moving a field to another position in writeToParcel
		// would shift every value after it.
		@Override
		public UcChatParam createFromParcel(Parcel source) {
			// 按构造参数的顺序读取，与writeToParcel的写入顺序一致
			return new UcChatParam(source.readString(), source.readString(), source.readString(),
					source.readString(), source.readString(), source.readString(), source.readString());
		}
	};

	@Override
	public int describeContents() {
		// 0: only strings are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(myJid);
		parcel.writeString(chatTo);
		parcel.writeString(myName);
		parcel.writeString(toName);
		parcel.writeString(groupName);
		parcel.writeString(chatType);
		parcel.writeString(memberId);
	}

}
