/*
 * 替身：Smack 3.2.1 的 org.jivesoftware.smack.packet.Message。
 * 本应用按改过的 Smack 3 编写，Message.Type 多出 vcard 与群组通知类型（add_group 等），
 * 枚举无法扩展，故在 stubs 源码目录里放同名类，编译时排在 smack-3.2.1.jar 之前，替换 jar 中的类。
 * 只含应用调用的成员，以及 smack-3.2.1.jar 自身（PacketParserUtils、Chat、ChatManager、
 * MessageTypeFilter、ThreadFilter）调用的成员。
 */
package org.jivesoftware.smack.packet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public class Message extends Packet {

	private Type type = Type.normal;
	private String thread;
	private String language;
	/** 按语言存放主题与正文 */
	private final Map<String, Subject> subjects = new LinkedHashMap<String, Subject>();
	private final Map<String, Body> bodies = new LinkedHashMap<String, Body>();

	public Message() {
	}

	public Message(String to, Type type) {
		setTo(to);
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	/**
	 * This stub stores a null type as given, unlike Smack's setType, which rejects null with an
	 * IllegalArgumentException. Here the null only surfaces later, when toXML calls type.name()
	 * and throws a NullPointerException.
	 */
	public void setType(Type type) {
		this.type = type;
	}

	public String getSubject(String language) {
		Subject subject = subjects.get(determineLanguage(language));
		return subject == null ? null : subject.subject;
	}

	public Subject addSubject(String language, String subject) {
		language = determineLanguage(language);
		Subject s = new Subject(language, subject);
		subjects.put(language, s);
		return s;
	}

	public String getBody() {
		return getBody(null);
	}

	public String getBody(String language) {
		Body body = bodies.get(determineLanguage(language));
		return body == null ? null : body.message;
	}

	/** body 为 null 时去掉默认语言的正文 */
	public void setBody(String body) {
		if (body == null) {
			bodies.remove(determineLanguage(null));
			return;
		}
		addBody(null, body);
	}

	public Body addBody(String language, String body) {
		language = determineLanguage(language);
		Body b = new Body(language, body);
		bodies.put(language, b);
		return b;
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/** 未指定语言时取消息本身的语言，再没有则取默认语言 */
	private String determineLanguage(String language) {
		if (language == null || "".equals(language)) {
			language = this.language;
		}
		return language == null ? DEFAULT_LANGUAGE : language;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder("<message");
		if (getXmlns() != null) {
			attr(buf, "xmlns", getXmlns());
		}
		if (language != null) {
			attr(buf, "xml:lang", language);
		}
		if (getPacketID() != null) {
			attr(buf, "id", getPacketID());
		}
		if (getTo() != null) {
			attr(buf, "to", getTo());
		}
		if (getFrom() != null) {
			attr(buf, "from", getFrom());
		}
		if (type != Type.normal) {
			attr(buf, "type", type.name());
		}
		buf.append(">");
		String defaultLanguage = determineLanguage(null);
		for (Subject s : subjects.values()) {
			element(buf, "subject", s.language.equals(defaultLanguage) ? null : s.language, s.subject);
		}
		for (Body b : bodies.values()) {
			element(buf, "body", b.language.equals(defaultLanguage) ? null : b.language, b.message);
		}
		if (thread != null) {
			element(buf, "thread", null, thread);
		}
		if (getError() != null) {
			buf.append(getError().toXML());
		}
		buf.append(getExtensionsXML());
		buf.append("</message>");
		return buf.toString();
	}

	private static void attr(StringBuilder buf, String name, String value) {
		buf.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
	}

	private static void element(StringBuilder buf, String name, String language, String text) {
		buf.append('<').append(name);
		if (language != null) {
			attr(buf, "xml:lang", language);
		}
		buf.append('>').append(StringUtils.escapeForXML(text)).append("</").append(name).append('>');
	}

	/** 某一语言的主题 */
	public static class Subject {
		private final String language;
		private final String subject;

		private Subject(String language, String subject) {
			this.language = language;
			this.subject = subject;
		}
	}

	/** 某一语言的正文 */
	public static class Body {
		private final String language;
		private final String message;

		private Body(String language, String message) {
			this.language = language;
			this.message = message;
		}
	}

	/** 消息类型；名称即报文中 type 属性的值 */
	public enum Type {
		normal, chat, groupchat, headline, error,
		/** 名片 */
		vcard,
		/** 群组通知：加入、退出、被移出、解散；no_tip_ 开头的不提示 */
		add_group, no_tip_add_group, exit_group, kitout_group, no_tip_kitout_group, destroy_group, no_tip_destroy_group;

		/** 未知或缺省的类型按 normal 处理 */
		public static Type fromString(String name) {
			try {
				return valueOf(name);
			} catch (Exception e) {
				return normal;
			}
		}
	}
}
