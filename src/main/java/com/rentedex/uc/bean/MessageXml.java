/*
 * Helpers shared by the hand-built message classes, so that every null value is left out and every
 * written value is XML-escaped. The class has no state, and the private constructor keeps it from
 * being instantiated.
 */
package com.rentedex.uc.bean;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 自定义消息报文（UcMessage、VCardMessage、MicrotalkMessage、VideoMessage）拼装XML的公共部分。
 * 发送者、接收者等名称放在 &lt;extension xmlns=""&gt; 中，接收方由
 * DomXMLReader.readNewOneMessage 通过 message.getExtension("extension", "") 读取；
 * 历史消息解析（parserMessage）按标签名读取，同样能读到。
 */
final class MessageXml {

	private MessageXml() {
	}

	/**
	 * 追加属性，值为null时不写
	 */
	static void appendAttribute(StringBuilder buf, String name, String value) {
		// A null value drops the whole attribute, so the reader sees it as missing rather than
		// empty.
		if (value != null) {
			buf.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
		}
	}

	/**
	 * 追加只含文本的元素，值为null时不写
	 */
	static void appendElement(StringBuilder buf, String tag, String value) {
		if (value != null) {
			buf.append('<').append(tag).append('>');
			buf.append(StringUtils.escapeForXML(value));
			buf.append("</").append(tag).append('>');
		}
	}

	/**
	 * 追加名称扩展：&lt;extension xmlns=""&gt;&lt;name/&gt;&lt;toname/&gt;&lt;groupname/&gt;&lt;/extension&gt;
	 */
	static void appendNames(StringBuilder buf, String name, String toname, String groupname) {
		// The wrapper is always written, even when all three names are null, which gives an empty
		// extension element.
		buf.append("<extension xmlns=\"\">");
		appendElement(buf, "name", name);
		appendElement(buf, "toname", toname);
		appendElement(buf, "groupname", groupname);
		buf.append("</extension>");
	}

	/**
	 * 群组jid含“@group”（与RecentContactUtils.getBare的判断一致）
	 */
	static boolean isGroup(String to) {
		return to != null && to.contains("@group");
	}

}
