/*
 * 替身：xUtils 2.x（com.lidroid.xutils，Apache-2.0）的 HttpUtils，只含本应用调用的 configTimeout、send、download。
 * 请求在后台线程池里用 HttpURLConnection 执行，回调一律投递到主线程。
 * download 在 autoResume 为 true 且目标文件已存在时，用 Range 从已有长度处续传。
 */
package com.lidroid.xutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

/**
 * Nothing is returned here, so a started request cannot be cancelled; in xUtils send and download
 * return an HttpHandler that offers cancel.
 */
public class HttpUtils {

	/** 默认连接与读取超时，毫秒 */
	private static final int DEFAULT_TIMEOUT = 15 * 1000;
	/** 两次进度回调的最小间隔，毫秒 */
	private static final long LOADING_INTERVAL = 300;
	private static final Pattern CHARSET = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern FILENAME = Pattern.compile("filename=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "xUtils-http");
			t.setDaemon(true);
			return t;
		}
	});

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private int timeout = DEFAULT_TIMEOUT;

	/** 设置连接与读取超时，毫秒 */
	public HttpUtils configTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	public <T> void send(HttpMethod method, String url, RequestCallBack<T> callBack) {
		send(method, url, null, callBack);
	}

	/** 结果为响应正文；params 不为空时以 multipart/form-data 提交 */
	public <T> void send(final HttpMethod method, final String url, final RequestParams params, final RequestCallBack<T> callBack) {
		execute(callBack, new Request<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public T run() throws Exception {
				HttpURLConnection conn = open(url);
				try {
					conn.setRequestMethod(method.name());
					if (params != null) {
						HttpEntity entity = params.getEntity();
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
						conn.setFixedLengthStreamingMode(entity.getContentLength());
						OutputStream out = conn.getOutputStream();
						entity.writeTo(out);
						out.close();
					}
					checkStatus(conn, conn.getResponseCode());
					return (T) readBody(conn);
				} finally {
					conn.disconnect();
				}
			}
		});
	}

	public void download(String url, String target, RequestCallBack<File> callBack) {
		download(url, target, false, false, callBack);
	}

	/**
	 * @param autoResume 目标文件已存在时从其末尾续传
	 * @param autoRename 按响应头 Content-Disposition 中的文件名给下载好的文件改名
	 */
	public void download(final String url, final String target, final boolean autoResume, final boolean autoRename,
			final RequestCallBack<File> callBack) {
		execute(callBack, new Request<File>() {
			@Override
			public File run() throws Exception {
				File file = new File(target);
				long start = autoResume && file.isFile() ? file.length() : 0;
				HttpURLConnection conn = open(url);
				try {
					if (start > 0) {
						conn.setRequestProperty("Range", "bytes=" + start + "-");
					}
					int code = conn.getResponseCode();
					// A 416 after resuming counts here as success with the existing file; xUtils
					// instead reports it through onFailure as an HttpException.
					if (code == 416 && start > 0) {
						// 已有部分就是完整文件
						return file;
					}
					checkStatus(conn, code);
					boolean append = code == HttpURLConnection.HTTP_PARTIAL;
					long current = append ? start : 0;
					long length = conn.getContentLengthLong();
					long total = length < 0 ? -1 : current + length;
					if (file.getParentFile() != null) {
						file.getParentFile().mkdirs();
					}
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file, append);
					try {
						byte[] buffer = new byte[8192];
						long lastReport = 0;
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
							current += n;
							long now = System.currentTimeMillis();
							// Progress is posted at most every 300 ms plus once at the end;
							// xUtils's RequestCallBack uses its own settable rate instead, 1000 ms
							// by default.
							if (total > 0 && (current == total || now - lastReport >= LOADING_INTERVAL)) {
								lastReport = now;
								postLoading(callBack, total, current);
							}
						}
					} finally {
						out.close();
						in.close();
					}
					if (autoRename) {
						file = rename(file, conn.getHeaderField("Content-Disposition"));
					}
					return file;
				} finally {
					conn.disconnect();
				}
			}
		});
	}

	/** 后台执行一次请求 */
	private interface Request<T> {
		T run() throws Exception;
	}

	private <T> void execute(final RequestCallBack<T> callBack, final Request<T> request) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callBack.onStart();
					}
				});
				try {
					final ResponseInfo<T> info = new ResponseInfo<T>(request.run());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(info);
						}
					});
				} catch (Exception e) {
					final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
					final String msg = e.getMessage();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(error, msg);
						}
					});
				}
			}
		});
	}

	private void postLoading(final RequestCallBack<?> callBack, final long total, final long current) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(total, current, false);
			}
		});
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		return conn;
	}

	/** 3xx 以上（未自动跟随的重定向、客户端与服务器错误）都算失败 */
	private static void checkStatus(HttpURLConnection conn, int code) throws IOException, HttpException {
		if (code >= 300) {
			throw new HttpException(code + " " + conn.getResponseMessage());
		}
	}

	/** 按响应头声明的字符集读出正文，未声明时用 UTF-8 */
	private static String readBody(HttpURLConnection conn) throws IOException {
		String charset = "UTF-8";
		String contentType = conn.getContentType();
		if (contentType != null) {
			Matcher m = CHARSET.matcher(contentType);
			if (m.find()) {
				charset = m.group(1);
			}
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			return body.toString(charset);
		} finally {
			in.close();
		}
	}

	/** 改成响应头中给出的文件名（同一目录下）；没有文件名或改名失败时保持原样 */
	private static File rename(File file, String disposition) {
		if (disposition == null) {
			return file;
		}
		Matcher m = FILENAME.matcher(disposition);
		if (!m.find()) {
			return file;
		}
		File renamed = new File(file.getParentFile(), new File(m.group(1)).getName());
		return file.renameTo(renamed) ? renamed : file;
	}
}
