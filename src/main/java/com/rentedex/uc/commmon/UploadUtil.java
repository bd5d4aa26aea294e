/*
 * Moves files between the device and a server over HTTP. uploadToServer posts one file as a
 * multipart body and returns the trimmed response text or "error"; uploadVoice and downloadVoice
 * hand the same kind of work to xUtils with a callback. The typed download methods build a file
 * name inside a per-type folder from getDownloadFileDirByType, downloadToDir refuses names that
 * resolve outside that folder, and download runs a GET, streams the body into a file from
 * getFileByFileName and returns its path or null. Each blocking call builds its own client and
 * shuts it down in finally.
 */
package com.rentedex.uc.commmon;

import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.rentedex.mobile.android.common.utils.httpclient.multipart.FilePart;
import com.rentedex.mobile.android.common.utils.httpclient.multipart.MultipartEntity;
import com.rentedex.mobile.android.common.utils.httpclient.multipart.Part;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UploadUtil {

	private static final String CHARSET = "utf-8"; // 设置编码
	private static final int TIME_OUT = 10000; // 超时时间，10秒
	private static final int BUFFER_SIZE = 8192;
	private static final String TAG = "uploadFile";
	private static final String ERROR = "error";
	/**
	 * HTML-escaped ampersand; URLs that arrive with it are unescaped before sending.
	 */
	private static final String AMP = "&amp;";

	/**
	 * 上传文件到服务器
	 */
	public static String uploadToServer(String path, String targetURL) {
		Log.i("im", "uploadToServer.path=" + path + ",targetURL=" + targetURL);
		String result = null;
		final HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);
		// Reads may wait 20 seconds, twice the 10-second connect limit.
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);
		HttpConnectionParams.setSocketBufferSize(httpParameters, BUFFER_SIZE);
		final HttpClient httpClient = new DefaultHttpClient(httpParameters);

		// Turns an HTML-escaped "&amp;" back into "&" so that query parameters arrive separately.
		if (targetURL.indexOf(AMP) != -1) {
			targetURL = targetURL.replace(AMP, "&");
		}
		HttpPost httpPost = new HttpPost(targetURL);

		Part[] parts = new Part[1];
		File file = new File(path);
		try {
			String fileName = file.getName();
			// The MIME type comes from the text after the last dot; a path with no dot passes the
			// whole path as the extension, and MimeTypeMap returns null for an unknown extension.
			final FilePart bodyPart = new FilePart(fileName, file, MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf(".") + 1)), "UTF-8");

			parts[0] = bodyPart;

			MultipartEntity entity = new MultipartEntity(parts);
			httpPost.setEntity(entity);
			// Response消息
			HttpResponse response = httpClient.execute(httpPost);
			final int statusCode = response.getStatusLine().getStatusCode();
			Log.i("im", "statusCode == HttpStatus.SC_OK=" + statusCode);

			// Both 200 and 304 with a body count as success; any other status, or no body, yields
			// "error", the same value every caught exception produces.
			if ((response.getEntity() != null) && (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NOT_MODIFIED)) {
				// 得到数据在服务器上所存储的面对路径
				HttpEntity resEntity = response.getEntity();
				result = EntityUtils.toString(resEntity, "UTF-8").trim();
				Log.i("im", "上传结果 result = " + result);
			} else {
				result = ERROR;
				Log.e("im", "上传失败 statusCode=" + statusCode);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = ERROR;
			Log.e("im", "uploadToServer.FileNotFoundException= " + e);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = ERROR;
			Log.e("im", "uploadToServer.ClientProtocolException= " + e);
		} catch (IOException e) {
			e.printStackTrace();
			result = ERROR;
			Log.e("im", "uploadToServer.IOException= " + e);
		} catch (Exception e) {
			e.printStackTrace();
			result = ERROR;
			Log.e("im", "uploadToServer.Exception= " + e);
		} finally {
			// 注意：必须关闭连接
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * 请求服务器并读取返回的第一行（头像路径）
	 */
	public static String getHeadImagePath(String url) {
		String filePath = null;
		URL urlNew = null;
		HttpURLConnection conn = null;
		try {
			urlNew = new URL(url);
			conn = (HttpURLConnection) urlNew.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(5 * 1000);
			conn.connect();
			conn.getOutputStream();
			InputStream in = conn.getInputStream();
			InputStreamReader read = new InputStreamReader(in, CHARSET);// 考虑到编码格式
			try (BufferedReader bufferedReader = new BufferedReader(read)) {
				// Only the first line of the body is returned, null if the body is empty; closing
				// the reader also closes the connection's input stream.
				filePath = bufferedReader.readLine();
			}

		} catch (Exception e) {
			System.out.println("发送文件出现异常！" + e);
			e.printStackTrace();
			// Any failure, including a timeout, returns null.
			filePath = null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return filePath;

	}

	public static String downloadVoiceFile(String destUrl, String id) {
		// Ids get a fixed extension, so id "7" becomes <external root>/rentedex/uc/voice/7.amr;
		// the head image and generic file helpers keep the caller's name instead.
		return downloadToDir(destUrl, UploadUtil.getDownloadFileDirByType("voice"), id + ".amr");
	}

	public static String downloadImageFile(String destUrl, String id) {
		return downloadToDir(destUrl, UploadUtil.getDownloadFileDirByType("thumbImages"), id + ".jpg");
	}

	public static String downloadOrgImageFile(String destUrl, String id) {
		return downloadToDir(destUrl, UploadUtil.getDownloadFileDirByType("images"), id + ".jpg");
	}

	public static String downloadHeadImageFile(String destUrl, String fileName) {
		return downloadToDir(destUrl, UploadUtil.getDownloadFileDirByType("headImages"), fileName);
	}

	public static String downloadVideoFile(String destUrl, String id) {
		return downloadToDir(destUrl, UploadUtil.getDownloadFileDirByType("video"), id + ".mp4");
	}

	public static String downloadFile(String destUrl, String filename) {
		return downloadToDir(destUrl, UploadUtil.getDownloadFileDirByType("file"), filename);
	}

	private static String downloadToDir(String destUrl, String dir, String name) {
		// dir always ends with a separator, so the name is appended directly.
		String filePath = dir + name;
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// Canonical paths resolve "..", so a name such as "../x" lands outside the folder and
			// is refused with null. The separator is added because getCanonicalPath drops the
			// trailing one; it also makes an empty name, which resolves to the folder itself, fail
			// the check.
			if (!target.startsWith(base + File.separator)) {
				Log.e("im", "download path outside directory: " + filePath);
				return null;
			}
		} catch (IOException e) {
			Log.e("im", "download path check failed: " + e);
			return null;
		}
		return download(destUrl, filePath);
	}

	public static String downloadUCAttachmentFile(String destUrl, String targetPath) {
		// targetPath is used exactly as given, with no folder check.
		return download(destUrl, targetPath);
	}

	/**
	 * @param destUrl
	 *            下载地址
	 * @param fileName
	 *            文件于本地存放地址
	 */
	private static String download(String destUrl, String fileName) {

		Log.i("im", "download=" + destUrl + ",fileName=" + fileName);
		String result = null;
		if (destUrl.indexOf(AMP) != -1) {
			destUrl = destUrl.replace(AMP, "&");
		}
		final HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);
		// Connect and read timeouts are both 10 seconds here.
		HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet(destUrl);
		try {
			HttpResponse response;
			Log.i("im", "download_before=~~~~~~");
			response = httpClient.execute(httpGet);
			final int statusCode = response.getStatusLine().getStatusCode();
			Log.i("im", "download.StatusCode()=" + statusCode);
			HttpEntity entity = response.getEntity();
			// Only a 200 or 304 with a body is written to disk; otherwise result stays null.
			if (entity != null && (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NOT_MODIFIED)) {
				Log.i("im", "download_contentType=" + entity.getContentType() + ",isStreaming=" + entity.isStreaming());
				// Creates the file and any missing parent folders; FileOutputStream then truncates
				// any earlier content.
				File downFile = getFileByFileName(fileName);
				// 得到输入流；出错时两个流也关闭
				try (FileOutputStream output = new FileOutputStream(downFile);
						InputStream inputStream = entity.getContent()) {
					byte[] buffer = new byte[1024];
					int length = 0;
					// 从InputStream当中读取的数据写入到FileOutputStream
					while ((length = inputStream.read(buffer)) != -1) {
						output.write(buffer, 0, length);
					}
					output.flush();
				}
				// The streams are already closed by try-with-resources; the entity is finished
				// before the path is reported.
				entity.consumeContent();
				result = fileName;
				Log.i("im", "下载成功=" + fileName);
			} else {
				Log.i("im", "下载失败=" + fileName + ",download.StatusCode()=" + statusCode);
			}
		} catch (Exception e) {
			// Any exception, including a failed write, leaves result null.
			e.printStackTrace();
			Log.e("im", "download.Exception= " + e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * 通过文件名获取文件
	 */
	public static File getFileByFileName(String fileName) {
		File file = new File(fileName);
		if (!file.exists()) {
			// fileName must include a parent folder, since getParentFile is dereferenced here.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			try {
				// A failed create is only logged; the File is returned regardless, and a later
				// write to it fails instead.
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("im", "getFileByFileName.IOException=" + e);
			}
		}
		return file;
	}
	
	/**
	 * @param localPath 本地路径
	 * @param url 上传路径
	 * @param requestCallBack 网络请求回调
	 */
	public static void uploadVoice(String localPath,String url,RequestCallBack<String> requestCallBack){
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		// Three-second timeout; the request runs through xUtils and its outcome reaches
		// requestCallBack.
		http.configTimeout(3000);
		// The server receives the file under the form field "file".
		params.addBodyParameter("file", new File(localPath));
		http.send(HttpRequest.HttpMethod.POST,
				url,
				params, requestCallBack);
	}
	/**
	 * @param localPath 本地路径
	 * @param url 下载路径
	 * @param requestCallBack 网络请求回调
	 */
	public static void downloadVoice(String localPath,String url,RequestCallBack<File> requestCallBack){
		HttpUtils http = new HttpUtils();
		// xUtils saves the body to localPath and reports the File through requestCallBack.
		http.download(url, localPath, requestCallBack);
	}
	
	/**
	 * Unlike FileUtil's private version, this always uses external storage without checking its
	 * state, and every type, including "voice", ends with a separator, which downloadToDir relies
	 * on.
	 */
	public static String getDownloadFileDirByType(String type) {
		String sp = File.separator;
		StringBuilder filePath = new StringBuilder();
		filePath.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		filePath.append(sp).append(FileUtil.PROJECT_NAME).append(sp).append(FileUtil.MODULE_NAME).append(sp).append(type).append(sp);
		File file = new File(filePath.toString());
		if (!file.exists()) {
			file.mkdirs();
			Log.e("file", "目录不存在   创建目录    ");

		} else {
			Log.e("file", "目录存在");
		}
		return filePath.toString();
	}
}
