/*
 * 替身：代替无法获得的公司服务器（XMPP 方言 + HTTP 文件服务器）的启动入口。
 * 用法：java -cp ... com.rentedex.ucserver.Main [XMPP 端口] [HTTP 端口] [数据文件] [URL 主机名]
 * 默认 5222、8080、stubs/data/company.xml、localhost。
 */
package com.rentedex.ucserver;

import java.io.File;

public final class Main {

	public static void main(String[] args) throws Exception {
		int xmppPort = args.length > 0 ? Integer.parseInt(args[0]) : 5222;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		File data = new File(args.length > 2 ? args[2] : UcServer.DEFAULT_DATA);
		String host = args.length > 3 ? args[3] : "localhost";
		UcServer server = new UcServer(data, host, xmppPort, httpPort);
		server.start();
		// 监听线程都是守护线程，主线程在这里一直等到进程被结束
		Thread.currentThread().join();
	}
}
