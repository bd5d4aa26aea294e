/*
 * 替身：代替无法获得的公司服务器（XMPP 方言 + HTTP 文件服务器）的一部分。
 * 公司数据：从数据文件（stubs/data/company.xml）读入的设置、单位、部门、职务级别、岗位、人员、权限和群组；
 * 群组成员在运行中会变（退出、解散），变动时间用 tick() 记下，供增量查询使用。
 */
package com.rentedex.ucserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class Company {

	static final String DOMAIN = "localhost";
	static final String GROUP_DOMAIN = "group." + DOMAIN;

	static final class Unit {
		String id, name, path, accountId;
		/** account 或 department */
		String kind;
		int sort;
	}

	static final class Level {
		String id, name, accountId, identityTag, level;
		int sort;
	}

	static final class Post {
		String id, name, accountId;
	}

	/** 人员的一个岗位：部门、级别、岗位、Main/Concurrent */
	static final class Job {
		Unit dept;
		Level level;
		Post post;
		String type;
	}

	static final class User {
		String login, password, node, memberId, name, pyq, pyj, gender, tel, mobile, email, photo, mood;
		/** active、disable、resignation 或 delete */
		String status;
		int sort;
		final List<Job> jobs = new ArrayList<Job>();
		/** 每项为 f_type、s_type、t_type、unit_id */
		final List<String[]> privileges = new ArrayList<String[]>();

		String jid() {
			return node + "@" + DOMAIN;
		}

		boolean active() {
			return "active".equals(status);
		}

		/** 离职和删除的人在组织里已不存在 */
		boolean gone() {
			return "resignation".equals(status) || "delete".equals(status);
		}

		Job mainJob() {
			for (Job j : jobs) {
				if ("Main".equals(j.type)) {
					return j;
				}
			}
			return jobs.isEmpty() ? null : jobs.get(0);
		}
	}

	static final class Member {
		final User user;
		boolean active = true;
		long changed;

		Member(User user, long changed) {
			this.user = user;
			this.changed = changed;
		}
	}

	static final class Group {
		String id, name, type, created;
		User owner;
		boolean alive = true;
		long changed;
		final Map<String, Member> members = new LinkedHashMap<String, Member>();

		String jid() {
			return id + "@" + GROUP_DOMAIN;
		}

		Member activeMember(String bareJid) {
			Member m = members.get(bareJid);
			return m != null && m.active ? m : null;
		}
	}

	final Map<String, String> settings = new LinkedHashMap<String, String>();
	final List<Unit> units = new ArrayList<Unit>();
	final List<Level> levels = new ArrayList<Level>();
	final List<User> users = new ArrayList<User>();
	final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	/** 数据文件所在目录，头像等相对路径以它为准 */
	final File dir;
	/** 组织数据（单位、级别、人员、权限）的更新时间，取自设置 updatetime */
	final long orgTime;
	private long clock;

	Company(File file) throws IOException, XMLStreamException {
		dir = file.getAbsoluteFile().getParentFile();
		Node root;
		InputStream in = new FileInputStream(file);
		try {
			XMLInputFactory f = XMLInputFactory.newInstance();
			f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader r = f.createXMLStreamReader(in, "UTF-8");
			while (r.next() != XMLStreamConstants.START_ELEMENT) {
				// 跳过注释和空白
			}
			root = Node.read(r);
		} finally {
			in.close();
		}
		settings.putAll(root.child("settings").attrs);
		orgTime = Long.parseLong(setting("updatetime"));
		clock = orgTime;
		Map<String, Post> posts = new LinkedHashMap<String, Post>();
		for (Node a : root.all("account")) {
			Unit acc = unit(a, "account", null);
			for (Node d : a.all("dept")) {
				unit(d, "department", acc.id);
			}
			for (Node l : a.all("level")) {
				Level lv = new Level();
				lv.id = l.attr("id");
				lv.name = l.attr("name");
				lv.accountId = acc.id;
				lv.identityTag = l.attr("identitytag") == null ? "" : l.attr("identitytag");
				lv.level = l.attr("level");
				lv.sort = Integer.parseInt(l.attr("sort"));
				levels.add(lv);
			}
			for (Node p : a.all("post")) {
				Post post = new Post();
				post.id = p.attr("id");
				post.name = p.attr("name");
				post.accountId = acc.id;
				posts.put(post.id, post);
			}
		}
		for (Node n : root.all("user")) {
			User u = new User();
			u.login = n.attr("login");
			u.password = n.attr("password");
			u.node = n.attr("node");
			u.memberId = n.attr("memberid");
			u.name = n.attr("name");
			u.pyq = n.attr("pyq");
			u.pyj = n.attr("pyj");
			u.gender = n.attr("gender");
			u.tel = n.attr("tel");
			u.mobile = n.attr("mobile");
			u.email = n.attr("email");
			u.photo = n.attr("photo");
			u.mood = n.attr("mood");
			u.status = n.attr("status");
			u.sort = Integer.parseInt(n.attr("sort"));
			for (Node j : n.all("job")) {
				Job job = new Job();
				job.dept = unitById(j.attr("dept"));
				job.level = levelById(j.attr("level"));
				job.post = posts.get(j.attr("post"));
				job.type = j.attr("type");
				u.jobs.add(job);
			}
			for (Node p : n.all("privilege")) {
				u.privileges.add(new String[] { p.attr("f_type"), p.attr("s_type"), p.attr("t_type"), p.attr("unit") });
			}
			users.add(u);
		}
		for (Node n : root.all("group")) {
			Group g = new Group();
			g.id = n.attr("id");
			g.name = n.attr("name");
			g.type = n.attr("type");
			g.created = n.attr("created");
			g.owner = userByNode(n.attr("owner"));
			g.changed = orgTime;
			for (Node m : n.all("member")) {
				User u = userByNode(m.attr("node"));
				g.members.put(u.jid(), new Member(u, orgTime));
			}
			groups.put(g.jid(), g);
		}
	}

	private Unit unit(Node n, String kind, String accountId) {
		Unit u = new Unit();
		u.id = n.attr("id");
		u.name = n.attr("name");
		u.path = n.attr("path");
		u.sort = Integer.parseInt(n.attr("sort"));
		u.kind = kind;
		u.accountId = accountId == null ? u.id : accountId;
		units.add(u);
		return u;
	}

	String setting(String key) {
		String v = settings.get(key);
		return v == null ? "" : v;
	}

	Unit unitById(String id) {
		for (Unit u : units) {
			if (u.id.equals(id)) {
				return u;
			}
		}
		return null;
	}

	Level levelById(String id) {
		for (Level l : levels) {
			if (l.id.equals(id)) {
				return l;
			}
		}
		return null;
	}

	User userByLogin(String login) {
		for (User u : users) {
			if (u.login.equals(login)) {
				return u;
			}
		}
		return null;
	}

	User userByNode(String node) {
		for (User u : users) {
			if (u.node.equals(node)) {
				return u;
			}
		}
		return null;
	}

	/** 按裸 JID（或带资源的 JID）找人 */
	User userByJid(String jid) {
		String bare = bare(jid);
		if (!bare.endsWith("@" + DOMAIN)) {
			return null;
		}
		return userByNode(bare.substring(0, bare.length() - DOMAIN.length() - 1));
	}

	/** 单位本身（不含下级部门）在岗人员的岗位数；客户端同步完之前把单位和下级部门的这个数加起来显示 */
	int memberCount(Unit unit) {
		int n = 0;
		for (User u : users) {
			if (u.gone()) {
				continue;
			}
			for (Job j : u.jobs) {
				if (j.dept == unit) {
					n++;
				}
			}
		}
		return n;
	}

	/** 去掉资源部分的 JID；null 当作 "" */
	static String bare(String jid) {
		if (jid == null) {
			return "";
		}
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	/** 群组变动的时钟：单调递增，不小于当前毫秒数 */
	synchronized long tick() {
		clock = Math.max(clock + 1, System.currentTimeMillis());
		return clock;
	}

	synchronized long now() {
		return clock;
	}
}
