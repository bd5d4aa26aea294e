/*
 * Serializes a text message by hand, using the id, to, from, type and body of Smack's Message,
 * then the name extension, then whatever a subclass adds. Only these values are written.
 * Subclasses extend the output by overriding appendExtensions, not toXML.
 */
package com.rentedex.uc.bean;

import org.jivesoftware.smack.packet.Message;

/**
 * 文本消息。id、from、to、body、type 使用Message自身的属性，
 * 另带发送者名称、接收者名称和群组名称。
 * 例：&lt;message id="chat" to="b@localhost" from="a@localhost/ucandroid" type="chat"&gt;
 * &lt;body&gt;你好&lt;/body&gt;&lt;extension xmlns=""&gt;&lt;name&gt;甲&lt;/name&gt;&lt;toname&gt;乙&lt;/toname&gt;&lt;/extension&gt;&lt;/message&gt;
 */
public class UcMessage extends Message {
	private String name;
	private String toname;
	private String groupName;

	public UcMessage() {
		super();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setToname(String toname) {
		this.toname = toname;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<message");
		MessageXml.appendAttribute(buf, "id", getPacketID());
		MessageXml.appendAttribute(buf, "to", getTo());
		MessageXml.appendAttribute(buf, "from", getFrom());
		// normal 类型不写type属性（与Smack一致）
		if (getType() != Type.normal) {
			MessageXml.appendAttribute(buf, "type", getType().name());
		}
		buf.append(">");
		// A null body writes no body element.
		MessageXml.appendElement(buf, "body", getBody());
		MessageXml.appendNames(buf, name, toname, groupName);
		// Called last, so a subclass's elements always follow the body and the names.
		appendExtensions(buf);
		buf.append("</message>");
		return buf.toString();
	}

	/** 子类在名称之后写自己的扩展 */
	protected void appendExtensions(StringBuilder buf) {
	}
}
