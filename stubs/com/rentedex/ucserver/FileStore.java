/*
 * 替身：代替无法获得的公司服务器（XMPP 方言 + HTTP 文件服务器）的一部分。
 * HTTP 文件服务器（JDK com.sun.net.httpserver）：向发出去的上传地址做 multipart 上传、按 id 下载
 * （未知 id 回 404）、photoprefix 下的头像、更新检查 /UcVsersionServlet 和安装包 /uc/apk。
 * 上传的文件存在内存里；id 由 filetrans/microtalk 的上传地址查询分配。
 */
package com.rentedex.ucserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

final class FileStore {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset ISO = Charset.forName("ISO-8859-1");

	static final class Entry {
		String id, kind, name, size, date, owner;
		/** 原图对应的缩略图 id */
		String pair;
		/** 上传前为 null */
		volatile byte[] data;
		volatile long uploaded;
	}

	private final UcServer server;
	private final Map<String, Entry> store = new ConcurrentHashMap<String, Entry>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private ExecutorService executor;

	FileStore(UcServer server) {
		this.server = server;
	}

	/** 按上传地址查询里的 name/size/date 登记一个待上传的文件，id 随机 */
	Entry allocate(String kind, Company.User owner, Node query) {
		StringBuilder id = new StringBuilder(kind.substring(0, 1));
		for (int i = 0; i < 16; i++) {
			id.append(Character.forDigit(random.nextInt(16), 16));
		}
		return allocate(kind, owner, query, id.toString());
	}

	Entry allocate(String kind, Company.User owner, Node query, String id) {
		Entry e = new Entry();
		e.id = id;
		e.kind = kind;
		e.owner = owner.jid();
		e.name = query.childText("name");
		e.size = query.childText("size");
		e.date = query.childText("date");
		if (e.date.isEmpty()) {
			e.date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date());
		}
		store.put(e.id, e);
		return e;
	}

	Entry get(String id) {
		return store.get(id);
	}

	/** 原图 id 对应的缩略图 id，没有时为 null */
	String thumbnailOf(String pictureId) {
		Entry e = store.get(pictureId);
		return e == null ? null : e.pair;
	}

	boolean expired(Entry e) {
		long seconds = Long.parseLong(server.company.setting("fileexpiry"));
		return System.currentTimeMillis() - e.uploaded > seconds * 1000;
	}

	String uploadUrl() {
		return server.httpBase() + "/uc/upload/";
	}

	String downloadUrl(Entry e) {
		return server.httpBase() + "/uc/download/" + e.id;
	}

	int start(InetSocketAddress address) throws IOException {
		http = HttpServer.create(address, 0);
		http.createContext("/uc/upload/", this::upload);
		http.createContext("/uc/download/", this::download);
		http.createContext(server.company.setting("photoprefix") + "/", this::photo);
		http.createContext("/UcVsersionServlet", this::version);
		http.createContext("/uc/apk", this::apk);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ucserver-http");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(executor);
		http.start();
		return http.getAddress().getPort();
	}

	void stop() {
		if (http != null) {
			http.stop(0);
			executor.shutdownNow();
		}
	}

	private static String tail(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		String ctx = ex.getHttpContext().getPath();
		return path.substring(Math.min(path.length(), ctx.length()));
	}

	private void upload(HttpExchange ex) throws IOException {
		Entry e = store.get(tail(ex));
		byte[] body = readAll(ex.getRequestBody());
		if (!"POST".equals(ex.getRequestMethod())) {
			reply(ex, 405, "text/plain", "method not allowed".getBytes(UTF8));
		} else if (e == null) {
			reply(ex, 404, "text/plain", "not found".getBytes(UTF8));
		} else {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			e.data = type != null && type.startsWith("multipart/") ? filePart(body, type) : body;
			e.uploaded = System.currentTimeMillis();
			server.log("收到上传 " + e.kind + " " + e.id + "，" + e.data.length + " 字节");
			// 客户端只要 2xx 且回复非空、不含 "error"
			reply(ex, 200, "text/plain", "ok".getBytes(UTF8));
		}
	}

	private void download(HttpExchange ex) throws IOException {
		Entry e = store.get(tail(ex));
		if (e == null || e.data == null) {
			reply(ex, 404, "text/plain", "not found".getBytes(UTF8));
			return;
		}
		if (expired(e)) {
			reply(ex, 410, "text/plain", "expired".getBytes(UTF8));
			return;
		}
		byte[] d = e.data;
		String type = "voice".equals(e.kind) ? "audio/amr" : contentType(e.name);
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && d.length > 0) {
			// 断点续传：bytes=N- 或 bytes=N-M
			String[] p = range.substring(6).split("-", 2);
			try {
				int from = Integer.parseInt(p[0].trim());
				int to = p.length > 1 && !p[1].trim().isEmpty() ? Math.min(d.length - 1, Integer.parseInt(p[1].trim()))
						: d.length - 1;
				if (from <= to) {
					ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + d.length);
					reply(ex, 206, type, Arrays.copyOfRange(d, from, to + 1));
					return;
				}
			} catch (NumberFormatException nfe) {
				// 不认识的 Range 按整份回
			}
		}
		reply(ex, 200, type, d);
	}

	private void photo(HttpExchange ex) throws IOException {
		String name = tail(ex);
		File f = new File(new File(server.company.dir, server.company.setting("photodir")), name);
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !f.isFile()) {
			reply(ex, 404, "text/plain", "not found".getBytes(UTF8));
			return;
		}
		reply(ex, 200, contentType(name), java.nio.file.Files.readAllBytes(f.toPath()));
	}

	/** 更新检查：客户端版本低于设置里的 lastversion 时提示升级（upgrade=force 为强制），否则 msgcode 2 继续 */
	private void version(HttpExchange ex) throws IOException {
		String client = "";
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String kv : query.split("&")) {
				if (kv.startsWith("Clientversion=")) {
					client = URLDecoder.decode(kv.substring("Clientversion=".length()), "UTF-8");
				}
			}
		}
		String last = server.company.setting("lastversion");
		int msgcode = 2;
		if (compareVersions(client, last) < 0) {
			msgcode = "force".equals(server.company.setting("upgrade")) ? 3 : 4;
		}
		String json = "{\"msgcode\":" + msgcode + ",\"lastversion\":\"" + jsonText(last) + "\",\"downloadurl\":\""
				+ jsonText(server.httpBase() + "/uc/apk") + "\"}";
		reply(ex, 200, "application/json; charset=utf-8", json.getBytes(UTF8));
	}

	private void apk(HttpExchange ex) throws IOException {
		String name = server.company.setting("apkfile");
		File f = new File(server.company.dir, name);
		if (name.isEmpty() || !f.isFile()) {
			reply(ex, 404, "text/plain", "not found".getBytes(UTF8));
			return;
		}
		reply(ex, 200, "application/vnd.android.package-archive", java.nio.file.Files.readAllBytes(f.toPath()));
	}

	/** 逐段比较数字版本号，如 1.0 < 1.2 < 1.10 */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(versionPart(x, i), versionPart(y, i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static int versionPart(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String jsonText(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String contentType(String name) {
		String t = URLConnection.guessContentTypeFromName(name);
		return t == null ? "application/octet-stream" : t;
	}

	/** multipart/form-data 里带 filename 的那一段（没有时取第一段）的内容 */
	static byte[] filePart(byte[] body, String contentType) {
		int b = contentType.indexOf("boundary=");
		if (b < 0) {
			return body;
		}
		String boundary = contentType.substring(b + "boundary=".length());
		if (boundary.indexOf(';') >= 0) {
			boundary = boundary.substring(0, boundary.indexOf(';'));
		}
		boundary = boundary.replace("\"", "").trim();
		byte[] delim = ("--" + boundary).getBytes(ISO);
		byte[] next = ("\r\n--" + boundary).getBytes(ISO);
		byte[] first = null;
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int head = pos + delim.length;
			if (head + 1 < body.length && body[head] == '-' && body[head + 1] == '-') {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO), head);
			if (headEnd < 0) {
				break;
			}
			int end = indexOf(body, next, headEnd + 4);
			if (end < 0) {
				break;
			}
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
			if (new String(body, head, headEnd - head, ISO).toLowerCase().contains("filename=")) {
				return data;
			}
			if (first == null) {
				first = data;
			}
			pos = end + 2;
		}
		return first == null ? body : first;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
