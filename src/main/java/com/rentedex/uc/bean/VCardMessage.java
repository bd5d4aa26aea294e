package com.rentedex.uc.bean;

import org.jivesoftware.smack.packet.Message;

/**
 * 名片消息（type=vcard）。id、from、to、body、type 使用Message自身的属性，
 * 名片内容放在 &lt;vcardlist xmlns="vcardlist"&gt; 中，每项一个平级标签（多个值以逗号分隔），
 * 接收方由 DomXMLReader.readNewOneMessage 通过 getExtension("vcardlist", "vcardlist") 读取。
 */
public class VCardMessage extends Message {
	private VCardInfo info;
	private String name;
	private String toName;
	private String groupName;

	public VCardMessage() {
		super();
	}

	public void setInfo(VCardInfo info) {
		this.info = info;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setToName(String toName) {
		this.toName = toName;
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
		if (getType() != Type.normal) {
			MessageXml.appendAttribute(buf, "type", getType().name());
		}
		buf.append(">");
		MessageXml.appendElement(buf, "body", getBody());
		MessageXml.appendNames(buf, name, toName, groupName);
		buf.append("<vcardlist xmlns=\"vcardlist\">");
		if (info != null) {
			MessageXml.appendElement(buf, "N", info.getCardName());
			MessageXml.appendElement(buf, "MT", info.getMobilePhone());
			MessageXml.appendElement(buf, "IPH", info.getIphone());
			MessageXml.appendElement(buf, "AD", info.getHomePhone());
			MessageXml.appendElement(buf, "WK", info.getWorkPhone());
			MessageXml.appendElement(buf, "HE", info.getHostPhone());
			MessageXml.appendElement(buf, "ADF", info.getHomeFax());
			MessageXml.appendElement(buf, "WKF", info.getWorkFax());
			MessageXml.appendElement(buf, "OTF", info.getOtherFax());
			MessageXml.appendElement(buf, "PG", info.getPager());
			MessageXml.appendElement(buf, "OT", info.getOtherPhone());
			MessageXml.appendElement(buf, "ADE", info.getHomeEmail());
			MessageXml.appendElement(buf, "WKE", info.getWorkEmail());
			MessageXml.appendElement(buf, "OTE", info.getOtherEmail());
		}
		buf.append("</vcardlist>");
		buf.append("</message>");
		return buf.toString();
	}
}
