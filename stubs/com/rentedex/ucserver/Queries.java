/*
 * 替身：代替无法获得的公司服务器（XMPP 方言 + HTTP 文件服务器）的一部分。
 * 客户端可达代码发出的自定义 IQ（protocol.md §2.0 的 U 行）：user:jid、office-auto 的 organization:* 查询、
 * 群组查询与退出/解散、filetrans 与 microtalk 的检查、上传地址、下载地址。回复都取自公司数据和运行中的状态。
 */
package com.rentedex.ucserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Queries {

	static final String OFFICE = "jabber:iq:rentedex:office-auto";
	static final String GROUP_INFO = "rentedex:group:query:info";
	static final String GROUP_MEMBER = "rentedex:group:query:member";
	static final String GROUP_EXIT = "rentedex:group:exit";
	static final String GROUP_DESTROY = "rentedex:group:destroy";

	private final UcServer server;
	private final Company co;

	Queries(UcServer server) {
		this.server = server;
		this.co = server.company;
	}

	/** 回复的外壳：同一 id，from 为请求的 to */
	static Node result(Node iq, String to) {
		return Node.el("iq").set("type", "result").set("id", iq.attr("id")).set("from", iq.attr("to")).set("to", to);
	}

	/** 错误回复：带同命名空间的 <query>（客户端没有它会出错）和数字 code */
	static Node error(Node iq, String to, Node query, int code, String type, String condition) {
		Node r = Node.el("iq").set("type", "error").set("id", iq.attr("id")).set("from", iq.attr("to")).set("to", to);
		if (query != null) {
			r.add(query);
		}
		Node e = r.add(Node.el("error").set("code", String.valueOf(code)).set("type", type));
		e.add(Node.el(condition, Session.STANZA_NS));
		return r;
	}

	/** 登录前按登录名查 JID（protocol.md §1.3） */
	Node userJid(Node iq, Node q) {
		Company.User u = co.userByLogin(q.childText("user"));
		if (u == null || !u.active()) {
			Node query = Node.el("query", "user:jid").addText("type", u == null ? "notfound" : u.status);
			return error(iq, null, query, 404, "cancel", "item-not-found");
		}
		Node r = result(iq, null);
		r.add(Node.el("query", "user:jid")).addText("jid", u.jid()).addText("version", co.setting("version"));
		return r;
	}

	/** 其余自定义 IQ；不认识时返回 null */
	List<Node> handle(Session s, Node iq, Node q) {
		if (OFFICE.equals(q.ns)) {
			return office(s, iq, q);
		} else if (GROUP_INFO.equals(q.ns)) {
			return one(myGroups(s, iq, q));
		} else if (GROUP_MEMBER.equals(q.ns)) {
			return one(groupMembers(s, iq, q));
		} else if (GROUP_EXIT.equals(q.ns) || GROUP_DESTROY.equals(q.ns)) {
			return one(leaveGroup(s, iq, q));
		} else if ("filetrans".equals(q.ns) || "microtalk".equals(q.ns)) {
			return one(files(s, iq, q));
		}
		return null;
	}

	private static List<Node> one(Node n) {
		return n == null ? null : Collections.singletonList(n);
	}

	/** 客户端存下再原样送回的更新时间；空或不是数字表示全部 */
	private static long since(String t) {
		try {
			return Long.parseLong(t.trim());
		} catch (NumberFormatException e) {
			return Long.MIN_VALUE;
		}
	}

	// ---------------------------------------------------------------- 组织（office-auto）

	private List<Node> office(Session s, Node iq, Node q) {
		Node org = q.child("organization");
		if (org == null) {
			return null;
		}
		String sub = org.ns;
		if ("organization:staff:query".equals(sub)) {
			return staffPages(s, iq, org.child("staff"));
		}
		Node r = result(iq, s.fullJid);
		Node o = r.add(Node.el("query", OFFICE)).add(Node.el("organization", sub));
		if ("organization:unit:query".equals(sub)) {
			units(org.child("unit"), o);
		} else if ("organization:level:query".equals(sub)) {
			levels(org.child("level"), o);
		} else if ("organization:self:info:query".equals(sub)) {
			Node staff = o.add(Node.el("staff"));
			for (Company.Job j : s.user.jobs) {
				staff.add(member(s.user, j));
			}
		} else if ("organization:staff:info:query".equals(sub)) {
			staffInfo(org.child("staff"), o);
		} else if ("organization:unit:and:role:privilege".equals(sub)) {
			privileges(s.user, org.child("privilege"), o);
		} else if ("organization:server:type".equals(sub)) {
			o.addText("servertype", co.setting("servertype"));
			o.addText("serverdbupdatetime", co.setting("serverdbupdatetime"));
		} else if ("organization:http:url".equals(sub)) {
			o.addText("httpurl", server.httpBase() + co.setting("photoprefix"));
		} else {
			return null;
		}
		return Collections.singletonList(r);
	}

	/** 单位列表（type=unit）或某单位下各级部门（type=dept），增量按组织数据的更新时间 */
	private void units(Node req, Node o) {
		String type = req.childText("type");
		String accid = req.childText("accid");
		boolean changed = co.orgTime > since(req.childText("update_time"));
		o.addText("accid", accid);
		o.addText("update_time", String.valueOf(co.orgTime));
		// 没有变化时也给 total=current=1 的空包：total=0 会让客户端不记更新时间
		Node list = o.add(Node.el("units").set("total", "1").set("current", "1"));
		for (Company.Unit u : co.units) {
			boolean wanted = "unit".equals(type) ? "account".equals(u.kind)
					: "department".equals(u.kind) && u.accountId.equals(accid);
			if (changed && wanted) {
				list.add(Node.el("unit").set("I", u.id).set("N", u.name).set("T", u.kind).set("S", String.valueOf(u.sort))
						.set("P", u.path).set("L", "-1").set("W", "1").set("C", String.valueOf(co.memberCount(u)))
						.set("USE", "yes"));
			}
		}
	}

	private void levels(Node req, Node o) {
		String accid = req.childText("account_id");
		boolean changed = co.orgTime > since(req.childText("update_time"));
		o.addText("account_id", accid);
		o.addText("update_time", String.valueOf(co.orgTime));
		Node list = o.add(Node.el("levels").set("total", "1").set("current", "1"));
		for (Company.Level l : co.levels) {
			if (changed && l.accountId.equals(accid)) {
				list.add(Node.el("level").set("ID", l.id).set("NAME", l.name).set("ACCOUNTID", l.accountId)
						.set("IDENTITYTAG", l.identityTag).set("LEVEL", l.level).set("SORTID", String.valueOf(l.sort))
						.set("USE", "yes"));
			}
		}
	}

	/** 部门人员：每个（人，该部门的岗位）一个 <jid>，按 pagesize 分包，每包一个同 id 的 IQ */
	private List<Node> staffPages(Session s, Node iq, Node req) {
		String dept = req.childText("department_id");
		List<Node> members = new ArrayList<Node>();
		if (co.orgTime > since(req.childText("update_time"))) {
			for (Company.User u : co.users) {
				for (Company.Job j : u.jobs) {
					if (j.dept.id.equals(dept)) {
						members.add(member(u, j));
					}
				}
			}
		}
		int size = Math.max(1, Integer.parseInt(co.setting("pagesize")));
		int total = Math.max(1, (members.size() + size - 1) / size);
		List<Node> replies = new ArrayList<Node>();
		for (int page = 1; page <= total; page++) {
			Node r = result(iq, s.fullJid);
			Node o = r.add(Node.el("query", OFFICE)).add(Node.el("organization", "organization:staff:query"));
			// department_id 和 update_time 必须在 <jid> 之前
			Node staff = o.add(Node.el("staff").set("total", String.valueOf(total)).set("current", String.valueOf(page)));
			staff.addText("department_id", dept);
			staff.addText("update_time", String.valueOf(co.orgTime));
			for (Node m : members.subList((page - 1) * size, Math.min(members.size(), page * size))) {
				staff.add(m);
			}
			replies.add(r);
		}
		return replies;
	}

	/** 按 JID 查人员详情，每个请求的 <jid> 回一个；查无此人或已离职时 I 为空 */
	private void staffInfo(Node req, Node o) {
		Node staff = o.add(Node.el("staff"));
		for (Node j : req.all("jid")) {
			String jid = j.text().trim();
			Company.User u = co.userByJid(jid);
			if (u == null || u.gone()) {
				staff.add(Node.el("jid").set("J", jid).set("I", ""));
				continue;
			}
			Company.Job job = u.mainJob();
			for (Company.Job other : u.jobs) {
				if (other.dept.id.equals(j.attr("deptid"))) {
					job = other;
				}
			}
			staff.add(member(u, job));
		}
	}

	private void privileges(Company.User user, Node req, Node o) {
		boolean changed = co.orgTime > since(req.childText("update_time"));
		o.addText("accid", req.childText("accid"));
		o.addText("update_time", String.valueOf(co.orgTime));
		Node list = o.add(Node.el("privileges").set("total", "1").set("current", "1"));
		if (changed) {
			for (String[] p : user.privileges) {
				list.add(Node.el("privilege").set("f_type", p[0]).set("s_type", p[1]).set("t_type", p[2]).set("unit_id", p[3]));
			}
		}
	}

	/** 人员的一个岗位（protocol.md §2.1 的成员元素）；在线状态取自当前连接 */
	private Node member(Company.User u, Company.Job j) {
		Company.Unit account = co.unitById(j.dept.accountId);
		return Node.el("jid").set("J", u.jid()).set("I", u.memberId).set("N", u.name).set("PYQ", u.pyq).set("PYJ", u.pyj)
				.set("A", account.id).set("D", j.dept.id).set("L", j.level.id).set("P", j.post.id).set("PT", j.type)
				.set("AM", account.name).set("DM", j.dept.name).set("LM", j.level.name).set("PM", j.post.name)
				.set("O", server.online(u) ? "1" : "0").set("H", u.photo).set("M", u.mood).set("G", u.gender)
				.set("Y", u.tel).set("T", u.mobile).set("E", u.email).set("W", "1").set("ACC", "")
				.set("S", String.valueOf(u.sort)).set("USE", u.gone() ? "no" : "yes")
				.set("UT", String.valueOf(co.orgTime));
	}

	// ---------------------------------------------------------------- 群组

	/** 我的群组：上次查询之后群或我的成员身份有变的群；退出或已解散的回 USE="no" */
	private Node myGroups(Session s, Node iq, Node q) {
		long since = since(q.childText("update_time"));
		String me = s.user.jid();
		Node r = result(iq, s.fullJid);
		Node query = r.add(Node.el("query", GROUP_INFO));
		Node list = query.add(Node.el("groups").set("total", "1").set("current", "1"));
		synchronized (server) {
			for (Company.Group g : co.groups.values()) {
				Company.Member m = g.members.get(me);
				if (m == null) {
					continue;
				}
				boolean use = g.alive && m.active;
				if (Math.max(g.changed, m.changed) > since && (use || since != Long.MIN_VALUE)) {
					list.add(Node.el("group_info").set("I", g.jid()).set("NA", g.name).set("T", g.type)
							.set("NI", g.owner.jid()).set("C", g.created).set("USE", use ? "yes" : "no"));
				}
			}
			query.addText("update_time", String.valueOf(co.now()));
		}
		return r;
	}

	/** 一个群的资料和成员，增量；回复的 from 必须是群 JID（客户端拿它当群 id） */
	private Node groupMembers(Session s, Node iq, Node q) {
		long since = since(q.childText("update_time"));
		synchronized (server) {
			Company.Group g = co.groups.get(Company.bare(iq.attr("to")));
			if (g == null || !g.alive) {
				return error(iq, s.fullJid, Node.el("query", GROUP_MEMBER), 404, "cancel", "item-not-found");
			}
			if (g.activeMember(s.user.jid()) == null) {
				return error(iq, s.fullJid, Node.el("query", GROUP_MEMBER), 403, "auth", "forbidden");
			}
			Node r = result(iq, s.fullJid);
			Node list = r.add(Node.el("query", GROUP_MEMBER))
					.add(Node.el("groups_members").set("total", "1").set("current", "1"));
			list.addText("update_time", String.valueOf(co.now()));
			list.add(Node.el("group_info").set("N", g.name).set("M", g.owner.jid()).set("T", g.type));
			for (Company.Member m : g.members.values()) {
				if (m.changed > since && (m.active || since != Long.MIN_VALUE)) {
					list.add(Node.el("jid").set("J", m.user.jid()).set("N", m.user.name).set("USE", m.active ? "yes" : "no")
							.set("I", m.user.memberId).set("M", m.user.mood).set("H", m.user.photo));
				}
			}
			return r;
		}
	}

	/** 退出（任一成员）或解散（仅群主）；通知消息由 UcServer 发 */
	private Node leaveGroup(Session s, Node iq, Node q) {
		synchronized (server) {
			Company.Group g = co.groups.get(Company.bare(iq.attr("to")));
			if (g == null || !g.alive) {
				return error(iq, s.fullJid, Node.el("query", q.ns), 404, "cancel", "item-not-found");
			}
			boolean destroy = GROUP_DESTROY.equals(q.ns);
			if (g.activeMember(s.user.jid()) == null || destroy && g.owner != s.user) {
				return error(iq, s.fullJid, Node.el("query", q.ns), 403, "auth", "forbidden");
			}
			if (destroy) {
				server.destroyGroup(s.user, g);
			} else {
				server.exitGroup(s.user, g);
			}
		}
		Node r = result(iq, s.fullJid);
		r.add(Node.el("query", q.ns));
		return r;
	}

	// ---------------------------------------------------------------- 文件和语音

	private Node files(Session s, Node iq, Node q) {
		String type = q.attr("type");
		if (type == null || type.isEmpty()) {
			return check(s, iq, q);
		}
		FileStore files = server.files;
		Node r = result(iq, s.fullJid);
		if ("get_picture_upload_url".equals(type) && "filetrans".equals(q.ns)) {
			// 原图和缩略图各一个 id；缩略图 id 必须是原图 id 加 "_1"（ChatMessage.getPicThumbid 由原图 id 推出），
			// 服务器也记住这一对，转发图片消息时补 id_thumbnail
			FileStore.Entry pic = files.allocate("picture", s.user, q);
			FileStore.Entry thumb = files.allocate("thumb", s.user, q, pic.id + "_1");
			pic.pair = thumb.id;
			Node o = r.add(Node.el("query", q.ns).set("type", type));
			o.addText("id", pic.id).addText("uploadurl", files.uploadUrl());
			o.addText("id_1", thumb.id).addText("uploadurl_1", files.uploadUrl());
			o.addText("name", pic.name).addText("size", pic.size).addText("date", pic.date);
		} else if ("get_upload_url".equals(type)) {
			FileStore.Entry f = files.allocate("filetrans".equals(q.ns) ? "file" : "voice", s.user, q);
			Node o = r.add(Node.el("query", q.ns).set("type", type));
			o.addText("id", f.id).addText("uploadurl", files.uploadUrl());
			if ("filetrans".equals(q.ns)) {
				o.addText("name", f.name).addText("size", f.size).addText("date", f.date);
			}
		} else if ("get_picture_download_url".equals(type) || "get_download_url".equals(type)) {
			String id = q.childText("id");
			Node echo = Node.el("query", q.ns).set("type", type).addText("id", id);
			FileStore.Entry f = files.get(id);
			if (f == null || f.data == null) {
				return error(iq, s.fullJid, echo, 404, "cancel", "item-not-found");
			}
			if (files.expired(f)) {
				return error(iq, s.fullJid, echo, 801, "cancel", "gone");
			}
			r.add(echo).addText("downloadurl", files.downloadUrl(f)).addText("name", f.name).addText("size", f.size)
					.addText("date", f.date);
		} else {
			return null;
		}
		return r;
	}

	/** 上传前检查：对方是在用的人员，或是我所在的群；成功回复里不能出现 "error" 字样 */
	private Node check(Session s, Node iq, Node q) {
		String target = Company.bare(q.attr("to"));
		boolean ok;
		synchronized (server) {
			Company.Group g = co.groups.get(target);
			if (g != null) {
				ok = g.alive && g.activeMember(s.user.jid()) != null;
			} else {
				Company.User u = co.userByJid(target);
				ok = u != null && u.active();
			}
		}
		if (!ok) {
			return error(iq, s.fullJid, Node.el("query", q.ns), 403, "auth", "forbidden");
		}
		Node r = result(iq, s.fullJid);
		r.add(Node.el("query", q.ns));
		return r;
	}
}
