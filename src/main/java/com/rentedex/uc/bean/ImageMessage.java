/*
 * Builds the XMPP message stanza that announces an image. The constructor stores sender,
 * recipient, image IDs, display names, byte size, file name and send date. toXML then writes them
 * into a message of type image carrying a payload in the image namespace.
 */
package com.rentedex.uc.bean;

import com.rentedex.uc.commmon.FileUtil;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

public class ImageMessage extends Message {
	/**
	 * These fields shadow the ones in Message, and toXML reads only these, so values set through
	 * Message's own setters do not appear in the output.
	 */
	private String from;
	private String to;
	private String id;
	private String thumbid;
	private String name;
	private String toname;
	private String talkid;
	private String size;
	private String sendDate;
	private String fileName;
	private String type;

	public ImageMessage(String from, String to, String id, String thumbid,
			String name, String toname, String size, String fileName, String sendDate) {
		super();
		this.from = from;
		this.to = to;
		this.id = id;
		this.thumbid = thumbid;
		this.name = name;
		this.toname = toname;
		this.size = size;
		this.fileName = fileName;
		this.sendDate = sendDate;
		
	}
	
	@Override
	public String toXML() {
		StringBuffer strBuffer = new StringBuffer();

		strBuffer.append("<message");
		strBuffer.append(" from=\"");
		strBuffer.append(StringUtils.escapeForXML(from));
		strBuffer.append("\"");
		// The stanza id is the image id with an image_ prefix: id abc gives image_abc.
		strBuffer.append(" id=\"image_");
		strBuffer.append(StringUtils.escapeForXML(id));
		strBuffer.append("\"");
		strBuffer.append(" to=\"");
		strBuffer.append(StringUtils.escapeForXML(to));
		strBuffer.append("\"");
		strBuffer.append(" type=\"image\"");
		strBuffer.append(">");

		strBuffer.append("<name>");
		strBuffer.append(StringUtils.escapeForXML(name));
		strBuffer.append("</name>");
		
		strBuffer.append("<toname>");
		strBuffer.append(StringUtils.escapeForXML(toname));
		strBuffer.append("</toname>");
		
		strBuffer.append("<image");
		strBuffer.append(" xmlns=\"image\">");
		strBuffer.append("<id>");
		strBuffer.append(StringUtils.escapeForXML(id));
		strBuffer.append("</id>");
		
		strBuffer.append("<name>");
		strBuffer.append(StringUtils.escapeForXML(fileName));
		strBuffer.append("</name>");
		
		strBuffer.append("<size>");
		// size must be a decimal byte count, because it is parsed as a long before
		// FileUtil.getFileSizek formats it. A non-numeric or null size throws
		// NumberFormatException.
		strBuffer.append(FileUtil.getFileSizek(Long.parseLong(size)));
		strBuffer.append("</size>");
		
		strBuffer.append("<hash/>");
		strBuffer.append("<date>");
		strBuffer.append(StringUtils.escapeForXML(sendDate));
		strBuffer.append("</date>");
		strBuffer.append("<desc/>");
		strBuffer.append("</image>");

		strBuffer.append("</message>");
		return strBuffer.toString();
	}
}
