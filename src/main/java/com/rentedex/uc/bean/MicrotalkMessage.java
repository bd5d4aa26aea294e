/*
 * Builds the XML for a voice message from values fixed at construction. It writes the from, id and
 * to attributes, a fixed type, the name extension, and a microtalk element holding the clip id and
 * length.
 */
package com.rentedex.uc.bean;

import org.jivesoftware.smack.packet.Message;

/**
 * 微语音消息。与ImageMessage一样自行拼装报文，只写这里保存的字段，
 * 通过继承的Message setter设置的值（如Chat.sendMessage设置的type、thread）不会出现在报文中。
 * 例：&lt;message from="a@localhost/ucandroid" id="microtalk_V1" to="b@localhost" type="microtalk"&gt;
 * &lt;extension xmlns=""&gt;&lt;name&gt;甲&lt;/name&gt;&lt;toname&gt;乙&lt;/toname&gt;&lt;/extension&gt;
 * &lt;microtalk xmlns="microtalk"&gt;&lt;id&gt;V1&lt;/id&gt;&lt;size&gt;4&lt;/size&gt;&lt;/microtalk&gt;&lt;/message&gt;
 */
public class MicrotalkMessage extends Message {
	private String from;
	private String to;
	private String talkId;
	private String name;
	private String toName;
	/**
	 * 录音时长（秒，整数）
	 */
	private String recodeTimeSecs;

	public MicrotalkMessage(String from, String to, String talkId, String name, String toName,
			String recodeTimeSecs) {
		super();
		this.from = from;
		this.to = to;
		this.talkId = talkId;
		this.name = name;
		this.toName = toName;
		this.recodeTimeSecs = recodeTimeSecs;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<message");
		MessageXml.appendAttribute(buf, "from", from);
		// 接收方按id前缀“microtalk”识别语音消息
		MessageXml.appendAttribute(buf, "id", "microtalk_" + talkId);
		MessageXml.appendAttribute(buf, "to", to);
		// 历史消息按type属性确定语音消息的方向
		buf.append(" type=\"microtalk\"");
		buf.append(">");
		// 群聊时接收者名称即群组名称
		MessageXml.appendNames(buf, name, toName, MessageXml.isGroup(to) ? toName : null);
		buf.append("<microtalk xmlns=\"microtalk\">");
		MessageXml.appendElement(buf, "id", talkId);
		MessageXml.appendElement(buf, "size", recodeTimeSecs);
		buf.append("</microtalk>");
		buf.append("</message>");
		return buf.toString();
	}
}
