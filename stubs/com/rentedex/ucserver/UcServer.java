/*
 * 替身：代替无法获得的公司服务器（自有方言的 XMPP 服务器 + HTTP 文件服务器），按客户端代码写成，
 * 只回答客户端可达代码发出的请求（见 notes/protocol.md）。域名固定为 localhost；发出的 URL 用启动时给的主机和 HTTP 端口。
 * 本类：监听、连接登记、出席、消息路由（一对一、群内转发、离线队列、退回）和群组通知消息；
 * 测试可调用的停用人员（disable）、关机通知（shutdown）和断线（drop）。
 *
 * 测试里在进程内启动：
 *   UcServer s = new UcServer(new File("stubs/data/company.xml"), "127.0.0.1", 0, 0);
 *   int[] ports = s.start();   // {XMPP 端口, HTTP 端口}
 *   ...
 *   s.stop();
 */
package com.rentedex.ucserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class UcServer {

	/** 仓库里带的数据文件（相对仓库根目录） */
	public static final String DEFAULT_DATA = "stubs/data/company.xml";

	/** 消息里要规整的媒体元素和名片字段（protocol.md §3） */
	private static final String[] CARD_FIELDS = { "N", "MT", "IPH", "AD", "WK", "HE", "ADF", "WKF", "OTF", "PG", "OT",
			"ADE", "WKE", "OTE" };

	final Company company;
	final Queries queries;
	final FileStore files;
	private final String host;
	private int xmppPort;
	private int httpPort;
	private ServerSocket listener;
	private final List<Session> sessions = new ArrayList<Session>();
	/** 裸 JID -> 等待投递的消息，按到达顺序 */
	private final Map<String, List<Node>> offline = new LinkedHashMap<String, List<Node>>();
	private ScheduledExecutorService timer;
	private final boolean tracing = Boolean.getBoolean("ucserver.trace");

	/**
	 * @param dataFile 数据文件
	 * @param host     发出的 URL 里用的主机名（客户端能连到的地址）
	 * @param xmppPort XMPP 端口，0 表示任取空闲端口
	 * @param httpPort HTTP 端口，0 表示任取空闲端口
	 */
	public UcServer(File dataFile, String host, int xmppPort, int httpPort) throws Exception {
		this.company = new Company(dataFile);
		this.host = host;
		this.xmppPort = xmppPort;
		this.httpPort = httpPort;
		this.queries = new Queries(this);
		this.files = new FileStore(this);
	}

	/** 开始监听；返回实际的 {XMPP 端口, HTTP 端口} */
	public synchronized int[] start() throws IOException {
		httpPort = files.start(new InetSocketAddress(httpPort));
		listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(xmppPort));
		xmppPort = listener.getLocalPort();
		timer = Executors.newSingleThreadScheduledExecutor(daemon("ucserver-timer"));
		final ServerSocket ss = listener;
		daemon("ucserver-accept").newThread(new Runnable() {
			@Override
			public void run() {
				while (!ss.isClosed()) {
					try {
						Socket socket = ss.accept();
						Session s = new Session(UcServer.this, socket);
						synchronized (UcServer.this) {
							sessions.add(s);
						}
						daemon("ucserver-xmpp").newThread(s).start();
					} catch (IOException e) {
						// 停止时 accept 抛出
					}
				}
			}
		}).start();
		log("XMPP 端口 " + xmppPort + "，HTTP " + httpBase());
		return new int[] { xmppPort, httpPort };
	}

	/** 停止监听并断开所有连接 */
	public void stop() {
		List<Session> all;
		synchronized (this) {
			if (listener == null) {
				return;
			}
			try {
				listener.close();
			} catch (IOException e) {
				// 已关闭
			}
			listener = null;
			timer.shutdownNow();
			all = new ArrayList<Session>(sessions);
		}
		for (Session s : all) {
			s.send("</stream:stream>");
			s.close();
		}
		files.stop();
	}

	/** 运行中改一项设置，如把 fileexpiry 改成 0，已上传的文件就都过期了 */
	public synchronized void setting(String key, String value) {
		company.settings.put(key, value);
	}

	public int xmppPort() {
		return xmppPort;
	}

	public int httpPort() {
		return httpPort;
	}

	String httpBase() {
		return "http://" + host + ":" + httpPort;
	}

	private static ThreadFactory daemon(final String name) {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}

	void log(String text) {
		System.out.println("[ucserver] " + text);
	}

	/** -Ducserver.trace=true 时打印收发的每一节 */
	void trace(String dir, Session s, String xml) {
		if (tracing) {
			System.out.println("[ucserver " + dir + " " + s.fullJid + "] " + xml);
		}
	}

	// ---------------------------------------------------------------- 连接和出席

	/** 资源绑定后登记；同一完整 JID 的旧连接被挤下线 */
	void bind(Session s) {
		List<Session> old = new ArrayList<Session>();
		synchronized (this) {
			for (Session o : sessions) {
				if (o != s && s.fullJid.equals(o.fullJid)) {
					old.add(o);
				}
			}
		}
		for (Session o : old) {
			o.kick();
		}
	}

	/** 某人已登录的连接 */
	private synchronized List<Session> sessionsOf(Company.User u) {
		List<Session> found = new ArrayList<Session>();
		for (Session s : sessions) {
			if (s.user == u && s.fullJid != null) {
				found.add(s);
			}
		}
		return found;
	}

	/** 停用一个人：改状态（之后登录被拒），并告诉他已登录的连接：SASL failure 里放 <disable/>，客户端见到就强制退出 */
	public void disable(String login) {
		Company.User u = company.userByLogin(login);
		synchronized (this) {
			u.status = "disable";
		}
		Node failure = Node.el("failure", Session.SASL_NS);
		failure.add(Node.el(u.status));
		for (Session s : sessionsOf(u)) {
			s.send(failure);
		}
	}

	/** 关闭服务器：先向每个已登录的连接发 system-shutdown 通知，再停止 */
	public void shutdown() {
		List<Session> all;
		synchronized (this) {
			all = new ArrayList<Session>(sessions);
		}
		for (Session s : all) {
			if (s.fullJid != null) {
				s.send(Node.el("iq").set("type", "result").set("id", "system-shutdown").set("from", Company.DOMAIN)
						.set("to", s.fullJid));
			}
		}
		stop();
	}

	/** 断开某人的连接而不关流，和网络中断一样 */
	public void drop(String login) {
		for (Session s : sessionsOf(company.userByLogin(login))) {
			s.close();
		}
	}

	synchronized void unbind(Session s) {
		sessions.remove(s);
	}

	synchronized boolean online(Company.User u) {
		for (Session s : sessions) {
			if (s.available && u.jid().equals(s.bareJid())) {
				return true;
			}
		}
		return false;
	}

	void presence(final Session s, Node p) {
		String type = p.attr("type");
		if (type == null || "available".equals(type)) {
			if (!s.available) {
				s.available = true;
				// 客户端在 login() 返回后才挂消息监听，离线消息稍后再送；先到的业务查询会提前送（见 Session.iq）
				timer.schedule(new Runnable() {
					@Override
					public void run() {
						flushOffline(s);
					}
				}, 2, TimeUnit.SECONDS);
			}
		} else if ("unavailable".equals(type)) {
			synchronized (this) {
				s.available = false;
				s.ready = false;
			}
		}
	}

	/** 送出这个人的离线消息，之后新消息直接投递 */
	synchronized void flushOffline(Session s) {
		if (s.closed || !s.available || s.ready) {
			return;
		}
		s.ready = true;
		List<Node> queued = offline.remove(s.bareJid());
		if (queued != null) {
			for (Node m : queued) {
				s.send(m);
			}
		}
	}

	/** 投递给某人所有在线就绪的连接；都不在时进离线队列，并补上收到的时间 */
	private synchronized void deliver(String bareJid, Node message) {
		boolean sent = false;
		for (Session s : sessions) {
			if (s.ready && bareJid.equals(s.bareJid())) {
				s.send(message);
				sent = true;
			}
		}
		if (!sent) {
			Node ext = null;
			for (Node c : message.children) {
				if ("extension".equals(c.name)) {
					ext = c;
				}
			}
			if (ext != null && ext.child("timestamp") == null) {
				ext.addText("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()));
			}
			List<Node> queue = offline.get(bareJid);
			if (queue == null) {
				queue = new ArrayList<Node>();
				offline.put(bareJid, queue);
			}
			queue.add(message);
		}
	}

	// ---------------------------------------------------------------- 消息路由

	/** 一对一发给对方；发往群 JID 的转给除发送者外的每个成员；对方不存在或被禁用时退回 */
	synchronized void route(Session s, Node m) {
		if ("error".equals(m.attr("type"))) {
			return;
		}
		String to = Company.bare(m.attr("to"));
		if (to.endsWith("@" + Company.GROUP_DOMAIN)) {
			Company.Group g = company.groups.get(to);
			if (g == null || !g.alive) {
				bounce(s, m, to, 404, "item-not-found");
			} else if (g.activeMember(s.user.jid()) == null) {
				bounce(s, m, to, 403, "forbidden");
			} else {
				for (Company.Member member : g.members.values()) {
					if (member.active && member.user != s.user && member.user.active()) {
						deliver(member.user.jid(), normalize(s, m, null, g));
					}
				}
			}
		} else {
			Company.User peer = company.userByJid(to);
			if (peer == null || !peer.active()) {
				bounce(s, m, to, 404, "item-not-found");
			} else {
				deliver(peer.jid(), normalize(s, m, peer, null));
			}
		}
	}

	private void bounce(Session s, Node m, String from, int code, String condition) {
		Node e = Node.el("message").set("type", "error").set("from", from).set("to", s.fullJid).set("id", m.attr("id"));
		Node body = m.child("body");
		if (body != null) {
			e.addText("body", body.text());
		}
		e.add(Node.el("error").set("code", String.valueOf(code)).set("type", "cancel"))
				.add(Node.el(condition, Session.STANZA_NS));
		s.send(e);
	}

	/**
	 * 转发用的消息：保留 id、type、to 和正文，from 用发送者的完整 JID；名字等放进 <extension xmlns="">
	 * （客户端取 getExtension("extension", "")），客户端给了就用它的，没给用数据里的；媒体元素整理成客户端读的扁平形式。
	 */
	private Node normalize(Session s, Node m, Company.User peer, Company.Group g) {
		Node out = Node.el("message").set("from", s.fullJid).set("to", m.attr("to")).set("type", m.attr("type"))
				.set("id", m.attr("id"));
		for (String keep : new String[] { "body", "thread" }) {
			Node c = m.child(keep);
			if (c != null) {
				out.addText(keep, c.text());
			}
		}
		Node ext = out.add(Node.el("extension", ""));
		ext.addText("name", meta(m, "name", s.user.name));
		ext.addText("toname", meta(m, "toname", g != null ? g.name : peer.name));
		if (g != null) {
			ext.addText("groupname", meta(m, "groupname", g.name));
		}
		String ts = meta(m, "timestamp", "");
		if (!ts.isEmpty()) {
			ext.addText("timestamp", ts);
		}
		ext.addText("user", s.user.jid());

		Node card = first(m, "vcardlist");
		if (card == null) {
			card = first(m, "vcard");
		}
		if (card != null) {
			Node o = out.add(Node.el("vcardlist", "vcardlist"));
			for (String f : CARD_FIELDS) {
				List<Node> found = card.all(f);
				if (!found.isEmpty()) {
					o.addText(f, found.get(0).text());
				}
			}
		}
		Node image = first(m, "image");
		if (image != null) {
			Node o = out.add(Node.el("image", "image"));
			for (Node c : image.children) {
				o.addText(c.name, c.text());
			}
			String thumb = files.thumbnailOf(image.childText("id"));
			if (o.child("id_thumbnail") == null && thumb != null) {
				o.addText("id_thumbnail", thumb);
			}
		}
		Node file = first(m, "filetrans");
		if (file != null) {
			out.add(Node.el("filetrans", "filetrans")).addText("id", file.childText("id"))
					.addText("name", file.childText("name")).addText("size", wholeNumber(file.childText("size")));
		}
		Node talk = first(m, "microtalk");
		if (talk != null) {
			out.add(Node.el("microtalk", "microtalk")).addText("id", talk.childText("id"))
					.addText("size", wholeNumber(talk.childText("size")));
		}
		return out;
	}

	/** name/toname/groupname/timestamp：消息的直接子元素或任一 <extension> 里的，都没有时用 fallback */
	private static String meta(Node m, String key, String fallback) {
		String v = m.childText(key);
		for (Node c : m.children) {
			if (v.isEmpty() && "extension".equals(c.name)) {
				v = c.childText(key);
			}
		}
		return v.isEmpty() ? fallback : v;
	}

	private static Node first(Node m, String name) {
		List<Node> found = m.all(name);
		return found.isEmpty() ? null : found.get(0);
	}

	/** 客户端用 Integer.parseInt 读语音的 size；size 一律取整，小数向上取整 */
	private static String wholeNumber(String size) {
		try {
			return String.valueOf((long) Math.ceil(Double.parseDouble(size)));
		} catch (NumberFormatException e) {
			return "0";
		}
	}

	// ---------------------------------------------------------------- 群组变动和通知

	/**
	 * 成员退出：改成员状态，通知消息 exit_group 只发给退出的人（客户端收到就按 from 删掉这个群，发给其余成员会把他们的群也删掉；
	 * 其余成员下次查群成员时拿到这人的 USE="no"）
	 */
	synchronized void exitGroup(Company.User user, Company.Group g) {
		Company.Member m = g.members.get(user.jid());
		m.active = false;
		m.changed = g.changed = company.tick();
		deliver(user.jid(), notice(g, user, "exit_group", user.name + "退出了群组“" + g.name + "”"));
	}

	/** 群主解散：群作废，其余成员各收到一条 destroy_group，群主自己（各端）收到不提示的 no_tip_destroy_group，客户端都按 from 删群 */
	synchronized void destroyGroup(Company.User owner, Company.Group g) {
		g.alive = false;
		g.changed = company.tick();
		for (Company.Member m : g.members.values()) {
			if (m.active) {
				m.changed = g.changed;
				deliver(m.user.jid(), notice(g, m.user, m.user != owner ? "destroy_group" : "no_tip_destroy_group", "群组“" + g.name + "”已被解散"));
			}
		}
	}

	/** 群组通知：from 是裸群 JID，客户端不看正文 */
	private static Node notice(Company.Group g, Company.User to, String type, String body) {
		return Node.el("message").set("from", g.jid()).set("to", to.jid()).set("type", type)
				.set("id", type + "_" + UUID.randomUUID().toString().substring(0, 8)).addText("body", body);
	}
}
