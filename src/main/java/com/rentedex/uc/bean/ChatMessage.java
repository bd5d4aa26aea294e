/*
 * Models one chat message for display and for passing between Android components as a Parcelable.
 * An integer direction code picks the bubble kind, and setType(int) turns it into the type string.
 * setTimestamp and setLastChattime turn the timestamp string into longTime and decide whether a
 * time label (dateString) is shown by comparing it with the previous message time, also recording
 * the time in UCChatActivity.lastChattime. writeToParcel and CREATOR must handle the same fields
 * in the same order.
 */
package com.rentedex.uc.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.rentedex.uc.commmon.DateUtil;
import com.rentedex.uc.commmon.StringUtils;
import com.rentedex.uc.ui.chat.UCChatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatMessage implements Parcelable {
	/**
	 * 文本消息 接收
	 */
    public static final int MESSAGE_FROM = 0;
    /**
     * 文本消息 发送
     */
    public static final int MESSAGE_TO = 1;
    /**
     * 图片消息 接收
     */
    public static final int MESSAGE_FROM_PIC = 2;
    /**
     * 图片消息 发送
     */
    public static final int MESSAGE_TO_PIC = 3;
    /**
     * 文件消息 接收
     */
    public static final int MESSAGE_FROM_FILE = 4;
    /**
     * 文件消息 发送
     */
    public static final int MESSAGE_TO_FILE = 5;
    /**
     * 视频消息 接收
     */
    public static final int MESSAGE_FROM_VIDEO = 6;
    /**
     * 视频消息 发送
     */
    public static final int MESSAGE_TO_VIDEO = 7;
    /**
     * 语音消息 接收
     */
    public static final int MESSAGE_FROM_VOICE = 8;
    /**
     * 语音消息 发送
     */
    public static final int MESSAGE_TO_VOICE = 9;
    /**
     * Vcard消息 接收
     */
    public static final int MESSAGE_FROM_VCARD = 10;
    /**
     * vcard消息 发送
     */
    public static final int MESSAGE_TO_VCARD = 11;

	/**
	 * Set to the same value as to by the full constructor.
	 */
	private String bare; // 用户bare
	private String type;
	public boolean isShowTime;// 是否在页面显示时间
	
	/**
	 * Holds one of the MESSAGE_* codes; even codes are received and odd codes sent. Nothing checks
	 * the range.
	 */
	private int direction;// 消息类型
	/**
	 * The full constructor stores its content argument in body, not here, so this stays null
	 * unless setContent is called.
	 */
	private String content;// 消息内容
	
	private String from;//会话发起者
	private String to;//会话的组ID
	
	private String jid;
	/**
	 * Expected as yyyy-MM-dd'T'HH:mm:ss.SSS: the first 19 characters feed the display date and the
	 * first 23 feed longTime.
	 */
	private String timestamp;
	private String dateString;
	private long longTime;
	private String body;
	private String count;
	private String name;//自己的名称
	private String toname;
	private String groupname;
	private String talkid;
	private String size;// image视频大小
	private String filePath;// image视频路径
	private String thumPicPath;// image视频缩略图路径
	private String picId;//image本地生成的图片id
	private String picThumbid;
	private String fileId;// 文件id
	private String fileName;
	private String fileSize;
	private String videoId;// 视频id
	private boolean isUpload = false;
	/**
	 * Milliseconds of the previous message that showed a time; 0 means none, which forces a label
	 * in setTimestamp.
	 */
	private long lastChattime;
	public boolean isHaveTime;// 是否显示时间
	private String vcardInfo;
	public boolean flag = false;// Vcard是否真实存在
	private String headImageUrl;
	
	private String gender;//性别

	
	
	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getHeadImageUrl() {
		return headImageUrl;
	}

	public void setHeadImageUrl(String headImageUrl) {
		this.headImageUrl = headImageUrl;
	}

	public ChatMessage() {
		super();

	}

	/**
	 * The order matters: lastChattime is assigned before setTimestamp runs so the one-minute check
	 * sees it. setType(direction) runs after the type argument is stored, so picture, file, video
	 * and voice codes overwrite that argument.
	 */
	public ChatMessage(String type, int direction, String content, String size,
			String timestamp, long lastChattime, String jid, String name,
			String groupname, String toname, String from, String to) {
		super();
		this.type = type;
		this.direction = direction;
		this.body = content;
		this.size = size;
		this.timestamp = timestamp;
		this.lastChattime = lastChattime;
		this.jid = jid;
		this.name = name;
		this.setTimestamp(timestamp);
		this.setType(direction);
		this.groupname = groupname;
		this.toname = toname;
		this.from = from;
		this.to = to;
		this.bare = to;
	}

	public String getVcardInfo() {
		return vcardInfo;
	}

	public void setVcardInfo(String vcardInfo) {
		this.vcardInfo = vcardInfo;
	}

	public long getLastChattime() {
		return lastChattime;
	}

	/**
	 * Recomputes the label for the stored timestamp against the new previous time. It is cleared
	 * first and set again only when the message is at least one whole minute later; unlike
	 * setTimestamp, a zero value leaves no label.
	 */
	public void setLastChattime(long lastChattime) {
		this.lastChattime = lastChattime;
		setDateString(null);
		if (!StringUtils.isEmpty(timestamp)) {
			try {
				// A timestamp shorter than 19 characters throws here, and the catch leaves
				// dateString null and longTime unchanged.
				Date date = DateUtil.parseDateFormat(timestamp.substring(0,
						19).replaceAll("T", " "), "yyyy-MM-dd HH:mm:ss");
				setLongTime(parseTimeStampToLong(timestamp));
				// Integer division truncates: a gap of 119000 ms gives 1 and shows a label, 59000
				// gives 0 and shows none, and a message earlier than lastChattime gives a negative
				// value.
				if (lastChattime > 0
						&& (int) ((date.getTime() - lastChattime) / (1000 * 60)) >= 1) {
					// Label text is formed from the current time and the message date, and this
					// message's time is written to the static UCChatActivity.lastChattime.
					setDateString(DateUtil.getDateFotSample(new Date(), date));
					// 1分钟 显示一次时间
					UCChatActivity.lastChattime = date.getTime();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return this.content;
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

	public boolean isUpload() {
		return isUpload;
	}

	public void setUpload(boolean isUpload) {
		this.isUpload = isUpload;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * 根据返回的日期字符串算出long，再与上次聊天时间算出差，依次判断是否显示时间
	 * 条件：大于等于1分钟（60*1000），或者没有上次聊天时间，则显示时间
	 * 
	 * @param timestamp
	 */
	public void setTimestamp(String timestamp) {
		// Stored before parsing, so getTimestamp returns the raw string even when parsing fails.
		this.timestamp = timestamp;

		try {
			if (!StringUtils.isEmpty(timestamp)) {
				// The first 19 characters, with T replaced by a space, are parsed as yyyy-MM-dd
				// HH:mm:ss for the label date.
				Date date = DateUtil.parseDateFormat(timestamp.substring(0,
						19).replaceAll("T", " "), "yyyy-MM-dd HH:mm:ss");
				// A 19-character timestamp without milliseconds passes the parse above, but
				// parseTimeStampToLong then falls back to the current time.
				setLongTime(parseTimeStampToLong(timestamp));
				if (lastChattime > 0
						&& (int) ((date.getTime() - lastChattime) / (1000 * 60)) >= 1) {
					setDateString(DateUtil.getDateFotSample(new Date(), date));
					// 1分钟 显示一次时间
					UCChatActivity.lastChattime = date.getTime();
				} else if (lastChattime == 0) {
					// With no previous time (0) the message always gets a label. A negative
					// lastChattime, or a gap under a minute, sets nothing and leaves dateString as
					// it was.
					setDateString(DateUtil.getDateFotSample(new Date(), date));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a short timestamp or a bad date, resets longTime to 0, so
			// compareTo treats the message as earliest.
			setLongTime(0);
		}
	}

	/**
	 * 格式化日期字符串，格式如：yyyy-MM-dd'T'HH:mm:ss.SSS，解析失败时返回当前时间
	 * 
	 * @param dateStamp
	 * @return
	 */
	private long parseTimeStampToLong(String dateStamp) {
		// Starts as now, so any failure below returns the current time.
		Date date = new Date();
		try {
			// Throws for strings shorter than 23 characters (caught below); characters past the
			// milliseconds are cut off. The result is read in the device's default time zone.
			String newDateStr = dateStamp.substring(0, 23);

			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS");
			date = sdf.parse(newDateStr);
			return date.getTime();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return date.getTime();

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

	public long getLongTime() {
		return longTime;
	}

	public void setLongTime(long longTime) {
		this.longTime = longTime;
	}

	public String getTalkid() {
		return talkid;
	}

	public void setTalkid(String talkid) {
		this.talkid = talkid;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getPicId() {
		return picId;
	}

	public void setPicId(String picId) {
		this.picId = picId;
	}
	
	public String getPicThumbid() {
		// Derived from picId: picId "abc" gives "abc_1", and a null picId gives "null_1".
		return picId + "_1";
	}

	public void setPicThumbid(String picThumbid) {
		this.picThumbid = picThumbid;
	}
	

	public String getDateString() {
		return dateString;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public String getThumPicPath() {
		return thumPicPath;
	}

	public void setThumPicPath(String thumPicPath) {
		this.thumPicPath = thumPicPath;
	}

	public void setDateString(String dateString) {
		this.dateString = dateString;
	}

	/**
	 * Maps a direction code to the type string: pictures become image, files and videos both
	 * become filetrans, and voice becomes microtalk. Text (0, 1), vcard (10, 11) and unknown codes
	 * leave type unchanged.
	 */
	public void setType(int direction) {
		switch (direction) {
		case MESSAGE_FROM_PIC:
		case MESSAGE_TO_PIC:
			setType("image");
			break;
		case MESSAGE_FROM_FILE:
		case MESSAGE_TO_FILE:
			setType("filetrans");
			break;
		case MESSAGE_FROM_VIDEO:
		case MESSAGE_TO_VIDEO:
			setType("filetrans");
			break;
		case MESSAGE_FROM_VOICE:
		case MESSAGE_TO_VOICE:
			setType("microtalk");
			break;
		default:
			break;
		}
	}

	/**
	 * Returns 1 only when this message's longTime is strictly later, otherwise -1, including for
	 * equal times.
	 */
	public int compareTo(ChatMessage other) {
		return this.getLongTime() > other.getLongTime() ? 1 : -1;
	}

	public String getBare() {
		return bare;
	}

	public void setBare(String bare) {
		this.bare = bare;
	}

	@Override
	public String toString() {
		return "ChatMessage [direction=" + direction + ", content=" + content
				+ ", from=" + from + ", to=" + to + ", type=" + type + ", jid="
				+ jid + ", timestamp=" + timestamp + ", dateString="
				+ dateString + ", longTime=" + longTime + ", body=" + body
				+ ", count=" + count + ", name=" + name + ", toname=" + toname
				+ ", groupname=" + groupname + ", talkid=" + talkid + ", size="
				+ size + ", filePath=" + filePath + ", thumPicPath="
				+ thumPicPath + ", picId=" + picId + ", picThumbid="
				+ picThumbid + ", fileId=" + fileId + ", fileName=" + fileName
				+ ", fileSize=" + fileSize + ", videoId=" + videoId
				+ ", isUpload=" + isUpload + ", lastChattime=" + lastChattime
				+ ", isHaveTime=" + isHaveTime + ", vcardInfo=" + vcardInfo
				+ ", flag=" + flag + "]";
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. A new field needs the same
	 * position on both sides, or every later value shifts.
	 */
	public static final Parcelable.Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {

		@Override
		public ChatMessage[] newArray(int size) {

			return new ChatMessage[size];
		}

		@Override
		public ChatMessage createFromParcel(Parcel source) {
			// Fields are assigned directly on an empty instance, so setTimestamp's parsing and
			// label logic do not run again, and the parcelled dateString and longTime are kept.
			ChatMessage chatMessage = new ChatMessage();

			chatMessage.direction = source.readInt();
			chatMessage.content = source.readString();
			chatMessage.from = source.readString();
			chatMessage.to = source.readString();
			chatMessage.type = source.readString();
			chatMessage.jid = source.readString();
			chatMessage.timestamp = source.readString();
			chatMessage.dateString = source.readString();
			chatMessage.longTime = source.readLong();
			chatMessage.body = source.readString();
			chatMessage.count = source.readString();
			chatMessage.name = source.readString();
			chatMessage.toname = source.readString();
			chatMessage.groupname = source.readString();
			chatMessage.talkid = source.readString();
			chatMessage.size = source.readString();
			chatMessage.filePath = source.readString();
			chatMessage.thumPicPath = source.readString();
			chatMessage.picId = source.readString();
			chatMessage.picThumbid = source.readString();

			chatMessage.fileId = source.readString();
			chatMessage.fileName = source.readString();
			chatMessage.fileSize = source.readString();
			chatMessage.videoId = source.readString();

			// Booleans travel as ints; any non-zero value reads as true.
			chatMessage.isUpload = source.readInt() == 0 ? false : true;
			chatMessage.lastChattime = source.readLong();
			chatMessage.isHaveTime = source.readInt() == 0 ? false : true;
			chatMessage.flag = source.readInt() == 0 ? false : true;
			chatMessage.vcardInfo = source.readString();
			chatMessage.bare = source.readString();
			chatMessage.headImageUrl = source.readString();
			// isShowTime is not part of the stream, so an unparcelled copy has it false.
			chatMessage.gender = source.readString();

			return chatMessage;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel parcel, int flags) {

		parcel.writeInt(direction);
		parcel.writeString(content);
		parcel.writeString(from);
		parcel.writeString(to); // 组ID
		parcel.writeString(type);
		parcel.writeString(jid);
		parcel.writeString(timestamp);
		parcel.writeString(dateString);
		parcel.writeLong(longTime); // 消息的时间long
		parcel.writeString(body); // 消息内容
		parcel.writeString(count); // 未读消息数
		parcel.writeString(name); // 自己的名称
		parcel.writeString(toname); // 发送者名称
		parcel.writeString(groupname); // 组名称
		parcel.writeString(talkid);
		parcel.writeString(size);// 消息类型为filetrans(文件传输)和image(图片传输)时的大小
		parcel.writeString(filePath);// 消息类型为filetrans(文件传输)和image(图片传输)本地存储路径
		parcel.writeString(thumPicPath);// 消息类型为image(图片传输)时的缩略图路径
		parcel.writeString(picId);// 消息类型为image(图片传输)时的picId
		parcel.writeString(picThumbid);// 消息类型为image(图片传输)时的picThumbid
		parcel.writeString(fileId);// 文件id
		parcel.writeString(fileName);// 文件名称
		parcel.writeString(fileSize);// 文件大小
		parcel.writeString(videoId);// 视频id

		parcel.writeInt(isUpload ? 1 : 0);
		parcel.writeLong(lastChattime);
		parcel.writeInt(isHaveTime ? 1 : 0);
		parcel.writeInt(flag == false ? 0 : 1);
		parcel.writeString(vcardInfo);
		parcel.writeString(bare);
		parcel.writeString(headImageUrl);
		parcel.writeString(gender);
	}

}
