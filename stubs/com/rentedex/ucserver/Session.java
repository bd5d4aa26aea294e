/*
 * 替身：代替无法获得的公司服务器（XMPP 方言 + HTTP 文件服务器）的一部分。
 * 一条 XMPP 连接（一个线程）：流的打开与重开、SASL PLAIN（校验客户端编码后的密码）、资源绑定、会话、
 * 花名册、出席；登录前的 user:jid 查询；其余 IQ 交给 Queries，消息交给 UcServer 路由。
 */
package com.rentedex.ucserver;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import com.rentedex.uc.utils.NewMessageEncoder;

final class Session implements Runnable {

	static final String CLIENT_NS = "jabber:client";
	static final String STREAM_NS = "http://etherx.jabber.org/streams";
	static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final String BIND_NS = "urn:ietf:params:xml:ns:xmpp-bind";
	static final String SESSION_NS = "urn:ietf:params:xml:ns:xmpp-session";
	static final String STANZA_NS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final UcServer server;
	private final Socket socket;
	private final Writer out;
	/** SASL 通过后的人员 */
	Company.User user;
	/** 绑定资源后的完整 JID */
	volatile String fullJid;
	/** 发过可用出席 */
	volatile boolean available;
	/** 离线消息已送完，新消息可以直接投递 */
	volatile boolean ready;
	volatile boolean closed;

	Session(UcServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), UTF8));
	}

	String bareJid() {
		return Company.bare(fullJid);
	}

	@Override
	public void run() {
		try {
			XMLInputFactory f = XMLInputFactory.newInstance();
			f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader r = f.createXMLStreamReader(new InputStreamReader(socket.getInputStream(), UTF8));
			while (r.hasNext()) {
				int e = r.next();
				if (e == XMLStreamConstants.START_ELEMENT) {
					// SASL 成功后客户端重开流：新的 <stream:stream> 作为旧流的子元素出现
					if ("stream".equals(r.getLocalName()) && STREAM_NS.equals(r.getNamespaceURI())) {
						openStream();
					} else {
						Node stanza = Node.read(r);
						server.trace("C", this, stanza.toXml(CLIENT_NS));
						handle(stanza);
					}
				} else if (e == XMLStreamConstants.END_ELEMENT) {
					// 客户端关流，回一个关流再断开
					send("</stream:stream>");
					break;
				}
			}
		} catch (Exception e) {
			if (!closed) {
				server.log("连接异常结束 " + fullJid + ": " + e);
			}
		} finally {
			close();
		}
	}

	private void openStream() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns=\"").append(CLIENT_NS)
				.append("\" xmlns:stream=\"").append(STREAM_NS).append("\" from=\"").append(Company.DOMAIN)
				.append("\" id=\"").append(UUID.randomUUID().toString().replace("-", "").substring(0, 12))
				.append("\" version=\"1.0\"><stream:features>");
		if (user == null) {
			// 只提供 PLAIN，不提供 STARTTLS 和压缩
			Node mechs = Node.el("mechanisms", SASL_NS);
			mechs.add(Node.el("mechanism").text("PLAIN"));
			sb.append(mechs.toXml(CLIENT_NS));
		} else {
			sb.append(Node.el("bind", BIND_NS).toXml(CLIENT_NS));
			sb.append(Node.el("session", SESSION_NS).toXml(CLIENT_NS));
		}
		sb.append("</stream:features>");
		send(sb.toString());
	}

	private void handle(Node n) {
		if ("auth".equals(n.name) && SASL_NS.equals(n.ns)) {
			auth(n);
		} else if ("iq".equals(n.name)) {
			iq(n);
		} else if ("message".equals(n.name)) {
			if (fullJid != null) {
				server.route(this, n);
			}
		} else if ("presence".equals(n.name)) {
			if (fullJid != null) {
				server.presence(this, n);
			}
		}
	}

	/** SASL PLAIN：authzid\0authcid\0密码，密码是客户端按登录名编码后的串（protocol.md §1.4） */
	private void auth(Node n) {
		if (!"PLAIN".equals(n.attr("mechanism"))) {
			saslFailure("invalid-mechanism");
			return;
		}
		String[] parts;
		try {
			parts = new String(Base64.getDecoder().decode(n.text().trim()), UTF8).split("\u0000", -1);
		} catch (IllegalArgumentException e) {
			saslFailure("incorrect-encoding");
			return;
		}
		if (parts.length != 3) {
			saslFailure("not-authorized");
			return;
		}
		String node = parts[1];
		if (node.indexOf('@') >= 0) {
			node = node.substring(0, node.indexOf('@'));
		}
		Company.User u = server.company.userByNode(node);
		if (u == null || !encodedPassword(u).equals(parts[2])) {
			saslFailure("not-authorized");
		} else if (!u.active()) {
			// 禁用、离职、删除：客户端见到 <disable/> 等就强制退出
			saslFailure(u.status);
		} else {
			user = u;
			send(Node.el("success", SASL_NS).toXml(CLIENT_NS));
		}
	}

	private static String encodedPassword(Company.User u) {
		try {
			return new NewMessageEncoder().encode(u.login, u.password);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 失败原因只放一个空元素，后面不跟 <text>：客户端取最后一个子元素名当原因 */
	private void saslFailure(String condition) {
		Node f = Node.el("failure", SASL_NS);
		f.add(Node.el(condition));
		send(f.toXml(CLIENT_NS));
	}

	private void iq(Node iq) {
		String type = iq.attr("type");
		if ("result".equals(type) || "error".equals(type)) {
			return;
		}
		Node q = iq.children.isEmpty() ? null : iq.children.get(0);
		String ns = q == null ? "" : q.ns;
		if ("user:jid".equals(ns)) {
			send(server.queries.userJid(iq, q));
			return;
		}
		if (user == null) {
			send(Queries.error(iq, null, q == null ? null : Node.el(q.name, ns), 401, "auth", "not-authorized"));
			return;
		}
		if (BIND_NS.equals(ns)) {
			String resource = q.childText("resource");
			if (resource.isEmpty()) {
				resource = "ucandroid";
			}
			fullJid = user.jid() + "/" + resource;
			server.bind(this);
			Node r = Queries.result(iq, fullJid);
			r.add(Node.el("bind", BIND_NS)).addText("jid", fullJid);
			send(r);
		} else if (fullJid == null) {
			send(Queries.error(iq, null, q == null ? null : Node.el(q.name, ns), 401, "auth", "not-authorized"));
		} else if (SESSION_NS.equals(ns) || "urn:xmpp:ping".equals(ns)) {
			send(Queries.result(iq, fullJid));
		} else if ("jabber:iq:roster".equals(ns)) {
			// 客户端不用花名册，回空花名册
			Node r = Queries.result(iq, fullJid);
			r.add(Node.el("query", ns));
			send(r);
		} else {
			List<Node> replies = q == null ? null : server.queries.handle(this, iq, q);
			if (replies == null) {
				server.log("未实现的 IQ: " + iq.toXml(CLIENT_NS));
				send(Queries.error(iq, fullJid, q == null ? null : Node.el(q.name, ns), 501, "cancel",
						"feature-not-implemented"));
				return;
			}
			for (Node r : replies) {
				send(r);
			}
			// 客户端的第一个业务查询说明它的监听已经挂好，这时送离线消息（protocol.md §1.6 第 5 步）
			server.flushOffline(this);
		}
	}

	void send(Node stanza) {
		send(stanza.toXml(CLIENT_NS));
	}

	void send(String xml) {
		if (!xml.startsWith("<?xml")) {
			server.trace("S", this, xml);
		}
		boolean failed = false;
		synchronized (out) {
			try {
				out.write(xml);
				out.flush();
			} catch (IOException e) {
				failed = true;
			}
		}
		// 在 out 锁外关闭：close 要拿服务器的锁
		if (failed) {
			close();
		}
	}

	/** 同一 JID 在别处登录：发 conflict 流错误后断开 */
	void kick() {
		send("<stream:error><conflict xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/>"
				+ "<text xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\">Replaced by new connection</text>"
				+ "</stream:error></stream:stream>");
		close();
	}

	void close() {
		if (closed) {
			return;
		}
		closed = true;
		server.unbind(this);
		try {
			socket.close();
		} catch (IOException e) {
			// 已关闭
		}
	}
}
