/*
 * Builds the XML for a file message from values fixed at construction. It writes the from, id and
 * to attributes, a fixed filetrans type, the name extension, and a filetrans element holding the
 * file id, file name and size.
 */
package com.rentedex.uc.bean;

import org.jivesoftware.smack.packet.Message;

/**
 * 文件（含视频）消息。与ImageMessage一样自行拼装报文，只写这里保存的字段。
 * 接收方按id前缀“filetrans”及 &lt;filetrans xmlns="filetrans"&gt; 扩展识别，
 * 文件名以.mov/.mp4结尾的显示为视频。
 * 例：&lt;message from="a@localhost/ucandroid" id="filetrans_F1" to="b@localhost" type="filetrans"&gt;
 * &lt;extension xmlns=""&gt;&lt;name&gt;甲&lt;/name&gt;&lt;toname&gt;乙&lt;/toname&gt;&lt;/extension&gt;
 * &lt;filetrans xmlns="filetrans"&gt;&lt;id&gt;F1&lt;/id&gt;&lt;name&gt;a.mp4&lt;/name&gt;&lt;size&gt;120&lt;/size&gt;&lt;/filetrans&gt;&lt;/message&gt;
 */
public class VideoMessage extends Message {
	private String from;
	private String to;
	/**
	 * 服务器分配的文件id
	 */
	private String id;
	private String name;
	private String toname;
	/**
	 * 文件大小（字节数）
	 */
	private String size;
	private String fileName;

	/**
	 * @param size 文件大小，十进制字节数（如 String.valueOf(file.length())）
	 */
	public VideoMessage(String from, String to, String id, String name, String toname, String size,
			String fileName) {
		super();
		this.from = from;
		this.to = to;
		this.id = id;
		this.name = name;
		this.toname = toname;
		this.size = size;
		this.fileName = fileName;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<message");
		MessageXml.appendAttribute(buf, "from", from);
		// A null id becomes the text null after the prefix.
		MessageXml.appendAttribute(buf, "id", "filetrans_" + id);
		MessageXml.appendAttribute(buf, "to", to);
		buf.append(" type=\"filetrans\"");
		buf.append(">");
		// 群聊时接收者名称即群组名称
		MessageXml.appendNames(buf, name, toname, MessageXml.isGroup(to) ? toname : null);
		buf.append("<filetrans xmlns=\"filetrans\">");
		MessageXml.appendElement(buf, "id", id);
		MessageXml.appendElement(buf, "name", fileName);
		// 接收方按数值读取，单位为K：按字节数向上取整
		buf.append("<size>");
		// The byte count becomes whole kilobytes, rounded up: 1 gives 1, 1024 gives 1, 1025 gives
		// 2, and 0 gives 0. A null or non-numeric size makes Long.parseLong throw
		// NumberFormatException out of toXML.
		buf.append((Long.parseLong(size) + 1023) / 1024);
		buf.append("</size>");
		buf.append("</filetrans>");
		buf.append("</message>");
		return buf.toString();
	}
}
