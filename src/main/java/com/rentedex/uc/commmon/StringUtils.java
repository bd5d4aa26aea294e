/*
 * Null-tolerant emptiness and blankness checks, a right-hand substring, and a host swap for
 * http(s) URLs. replaceHttpUrl uses the HTTP_URL groups to keep the scheme and everything after
 * the host while replacing the host.
 */
package com.rentedex.uc.commmon;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtils {

	/** http(s)://主机[:端口]/路径 ：第1组是协议头，第2组是主机，第3组是端口和路径 */
	private static final Pattern HTTP_URL = Pattern.compile("^(https?://)([^/:?#]+)(.*)$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * null 或 "" 返回 true
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * null、"" 或只有空白字符时返回 true
	 */
	public static boolean isBlank(String str) {
		if (str == null) {
			return true;
		}
		int len = str.length();
		for (int i = 0; i < len; i++) {
			// Character.isWhitespace counts tabs and line breaks but not a no-break space, so a
			// string of no-break spaces is not blank.
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * 取最右边的 len 个字符，如 right("+8612345678901", 11) 得 "12345678901"。
	 * str 为 null 返回 null；len 小于 0 返回 ""；str 不够长时原样返回。
	 */
	public static String right(String str, int len) {
		if (str == null) {
			return null;
		}
		if (len < 0) {
			return "";
		}
		// When len equals the length, the same string is returned rather than a substring.
		if (str.length() <= len) {
			return str;
		}
		return str.substring(str.length() - len);
	}

	/**
	 * 服务器返回的地址带的是服务器自己的主机名，换成用户设置的服务器地址（IP 或域名），
	 * 协议、端口和路径不变。如 ("10.0.0.5", "http://uc-server:8088/uc/upload/1")
	 * 得 "http://10.0.0.5:8088/uc/upload/1"。
	 * targetHost 或 url 为空，或 url 不是 http(s) 地址时，原样返回 url。
	 */
	public static String replaceHttpUrl(String targetHost, String url) {
		if (isEmpty(targetHost) || isEmpty(url)) {
			return url;
		}
		Matcher matcher = HTTP_URL.matcher(url);
		// matches() needs the whole string to fit the pattern, so an address without a scheme,
		// such as "host/path", comes back unchanged.
		if (!matcher.matches()) {
			return url;
		}
		return matcher.group(1) + targetHost + matcher.group(3);
	}
}
