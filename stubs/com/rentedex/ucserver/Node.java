/*
 * 替身：代替无法获得的公司服务器（XMPP 方言 + HTTP 文件服务器）的一部分。
 * 一个 XML 元素：入站节用 StAX 读成 Node，出站节用 Node 拼好再写成文本。
 */
package com.rentedex.ucserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class Node {

	final String name;
	/** 命名空间；null 表示沿用父元素的 */
	final String ns;
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	final List<Node> children = new ArrayList<Node>();
	private final StringBuilder text = new StringBuilder();

	Node(String name, String ns) {
		this.name = name;
		this.ns = ns;
	}

	static Node el(String name) {
		return new Node(name, null);
	}

	static Node el(String name, String ns) {
		return new Node(name, ns);
	}

	/** 设属性，值为 null 时不设 */
	Node set(String attr, String value) {
		if (value != null) {
			attrs.put(attr, value);
		}
		return this;
	}

	String attr(String attr) {
		return attrs.get(attr);
	}

	Node text(String value) {
		if (value != null) {
			text.append(value);
		}
		return this;
	}

	String text() {
		return text.toString();
	}

	/** 加一个子元素并返回它 */
	Node add(Node child) {
		children.add(child);
		return child;
	}

	/** 加一个只有文本的子元素，返回自己 */
	Node addText(String childName, String value) {
		add(el(childName).text(value));
		return this;
	}

	Node child(String childName) {
		for (Node c : children) {
			if (c.name.equals(childName)) {
				return c;
			}
		}
		return null;
	}

	/** 子元素的文本；没有该子元素时为 "" */
	String childText(String childName) {
		Node c = child(childName);
		return c == null ? "" : c.text().trim();
	}

	/** 所有层级里名为 n 的后代，按文档顺序 */
	List<Node> all(String n) {
		List<Node> out = new ArrayList<Node>();
		collect(n, out);
		return out;
	}

	private void collect(String n, List<Node> out) {
		for (Node c : children) {
			if (c.name.equals(n)) {
				out.add(c);
			}
			c.collect(n, out);
		}
	}

	/** 读出当前 START_ELEMENT 整个子树，读完时停在它的 END_ELEMENT 上 */
	static Node read(XMLStreamReader r) throws XMLStreamException {
		Node n = new Node(r.getLocalName(), r.getNamespaceURI() == null ? "" : r.getNamespaceURI());
		for (int i = 0; i < r.getAttributeCount(); i++) {
			n.attrs.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
		}
		while (true) {
			int e = r.next();
			if (e == XMLStreamConstants.START_ELEMENT) {
				n.children.add(read(r));
			} else if (e == XMLStreamConstants.CHARACTERS || e == XMLStreamConstants.CDATA
					|| e == XMLStreamConstants.SPACE) {
				n.text.append(r.getText());
			} else if (e == XMLStreamConstants.END_ELEMENT) {
				return n;
			}
		}
	}

	/** 写成文本；parentNs 是外层的命名空间，相同时不再声明 xmlns */
	String toXml(String parentNs) {
		StringBuilder sb = new StringBuilder();
		write(sb, parentNs);
		return sb.toString();
	}

	private void write(StringBuilder sb, String parentNs) {
		sb.append('<').append(name);
		String myNs = ns == null ? parentNs : ns;
		if (ns != null && !ns.equals(parentNs)) {
			sb.append(" xmlns=\"").append(escape(ns)).append('"');
		}
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		}
		if (children.isEmpty() && text.length() == 0) {
			sb.append("/>");
			return;
		}
		sb.append('>').append(escape(text.toString()));
		for (Node c : children) {
			c.write(sb, myNs);
		}
		sb.append("</").append(name).append('>');
	}

	static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
