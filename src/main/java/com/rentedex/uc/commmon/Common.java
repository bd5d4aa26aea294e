/*
 * Maps a file path to a MIME type by its last extension, using a linear scan of a fixed table of
 * lowercase extensions. A missing or unknown extension gives the wildcard type, so the result is
 * never null.
 */
package com.rentedex.uc.commmon;

import java.util.Locale;

/**
 * 公共方法
 */
public class Common {

	/** 扩展名和 MIME 类型对照表（扩展名小写） */
	private static final String[][] MIME_MAP_TABLE = {
			{ ".3gp", "video/3gpp" },
			{ ".apk", "application/vnd.android.package-archive" },
			{ ".asf", "video/x-ms-asf" },
			{ ".avi", "video/x-msvideo" },
			{ ".bin", "application/octet-stream" },
			{ ".bmp", "image/bmp" },
			{ ".c", "text/plain" },
			{ ".conf", "text/plain" },
			{ ".cpp", "text/plain" },
			{ ".doc", "application/msword" },
			{ ".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
			{ ".xls", "application/vnd.ms-excel" },
			{ ".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
			{ ".exe", "application/octet-stream" },
			{ ".gif", "image/gif" },
			{ ".gtar", "application/x-gtar" },
			{ ".gz", "application/x-gzip" },
			{ ".h", "text/plain" },
			{ ".htm", "text/html" },
			{ ".html", "text/html" },
			{ ".jar", "application/java-archive" },
			{ ".java", "text/plain" },
			{ ".jpeg", "image/jpeg" },
			{ ".jpg", "image/jpeg" },
			{ ".js", "application/x-javascript" },
			{ ".log", "text/plain" },
			{ ".m3u", "audio/x-mpegurl" },
			{ ".m4a", "audio/mp4a-latm" },
			{ ".m4b", "audio/mp4a-latm" },
			{ ".m4p", "audio/mp4a-latm" },
			{ ".m4u", "video/vnd.mpegurl" },
			{ ".m4v", "video/x-m4v" },
			{ ".mov", "video/quicktime" },
			{ ".mkv", "video/x-matroska" },
			{ ".mp2", "audio/x-mpeg" },
			{ ".mp3", "audio/x-mpeg" },
			{ ".mp4", "video/mp4" },
			{ ".mpc", "application/vnd.mpohun.certificate" },
			{ ".mpe", "video/mpeg" },
			{ ".mpeg", "video/mpeg" },
			{ ".mpg", "video/mpeg" },
			{ ".mpg4", "video/mp4" },
			{ ".mpga", "audio/mpeg" },
			{ ".msg", "application/vnd.ms-outlook" },
			{ ".amr", "audio/amr" },
			{ ".ogg", "audio/ogg" },
			{ ".pdf", "application/pdf" },
			{ ".png", "image/png" },
			{ ".pps", "application/vnd.ms-powerpoint" },
			{ ".ppt", "application/vnd.ms-powerpoint" },
			{ ".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
			{ ".prop", "text/plain" },
			{ ".rc", "text/plain" },
			{ ".rmvb", "audio/x-pn-realaudio" },
			{ ".rtf", "application/rtf" },
			{ ".sh", "text/plain" },
			{ ".tar", "application/x-tar" },
			{ ".tgz", "application/x-compressed" },
			{ ".txt", "text/plain" },
			{ ".wav", "audio/x-wav" },
			{ ".wma", "audio/x-ms-wma" },
			{ ".wmv", "audio/x-ms-wmv" },
			{ ".wps", "application/vnd.ms-works" },
			{ ".xml", "text/plain" },
			{ ".z", "application/x-compress" },
			{ ".zip", "application/x-zip-compressed" } };

	/**
	 * 根据文件扩展名取 MIME 类型，如 "a/b.MP4" 得 "video/mp4"；没有扩展名或不认识时返回通配类型（任意/任意）
	 */
	public static String getMIMEType(String path) {
		// This default is returned for every case that finds no match.
		String type = "*/*";
		// path must not be null, because lastIndexOf is called on it directly.
		int dotIndex = path.lastIndexOf(".");
		// A dot before the last slash belongs to a directory name. For "a.dir/readme" the dot is
		// at 1 and the slash at 5, so the wildcard is returned. Only '/' counts as a separator
		// here.
		if (dotIndex < 0 || dotIndex < path.lastIndexOf("/")) {
			return type;
		}
		// The substring keeps the dot so it matches keys such as ".gz". "archive.tar.gz" yields
		// only ".gz", and a name ending in a dot yields ".", which matches nothing. Locale.US
		// stops a Turkish locale from lowercasing ".BIN" to a dotless-i form that no key matches.
		String end = path.substring(dotIndex).toLowerCase(Locale.US);
		// The first matching entry wins, and the loop stops there.
		for (int i = 0; i < MIME_MAP_TABLE.length; i++) {
			if (end.equals(MIME_MAP_TABLE[i][0])) {
				type = MIME_MAP_TABLE[i][1];
				break;
			}
		}
		return type;
	}
}
