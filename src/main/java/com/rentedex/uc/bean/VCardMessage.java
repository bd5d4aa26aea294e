/*
 * Sends a contact card as a text message with an extra vcardlist element that has one tag per card
 * field. The element comes from overriding UcMessage's appendExtensions hook, so the card follows
 * the body and the names.
 */
package com.rentedex.uc.bean;

/**
 * 名片消息（type=vcard）。id、from、to、body、type 使用Message自身的属性，
 * 名片内容放在 &lt;vcardlist xmlns="vcardlist"&gt; 中，每项一个平级标签（多个值以逗号分隔），
 * 接收方由 DomXMLReader.readNewOneMessage 通过 getExtension("vcardlist", "vcardlist") 读取。
 */
public class VCardMessage extends UcMessage {
	/**
	 * The card is read only when toXML runs, so changes made to it after setInfo still appear in
	 * the sent XML.
	 */
	private VCardInfo info;

	public void setInfo(VCardInfo info) {
		this.info = info;
	}

	/**
	 * Only forwards to setToname, under a different capitalization.
	 */
	public void setToName(String toName) {
		setToname(toName);
	}

	@Override
	protected void appendExtensions(StringBuilder buf) {
		buf.append("<vcardlist xmlns=\"vcardlist\">");
		// A null info still writes an empty vcardlist element, and appendElement leaves out each
		// null field.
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
	}
}
