/*
 * Downloads one URL into a local file on a background thread, reports whole-number percentages to
 * an ImageCallback, and finally hands it either the stored file name or ERROR. execute must be
 * given the file name first and the URL second. The task is cancelled before it starts when no SD
 * card is available.
 */
package com.rentedex.uc.business.chat.task;

import android.os.AsyncTask;
import android.util.Log;

import com.rentedex.uc.commmon.CommonUtil;
import com.rentedex.uc.commmon.UploadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 图片下载异步任务
 */
public class ImageDownloadTask extends AsyncTask<String, Integer, String> {

	/**
	 * Sentinel passed to onSuccess in place of a file name when the response is not 200, has no
	 * body, or any exception occurs, so callbacks must compare against it before using the name.
	 */
	public static final String ERROR = "error";

	private ImageCallback callback;

	public ImageDownloadTask(ImageCallback callback) {
		this.callback = callback;
	}

	/**
	 * 下载前做的事情
	 */
	@Override
	protected void onPreExecute() {
		// 如果SD卡不能用的话
		if (!CommonUtil.sdCardIsAvailable()) {
			// After cancel, AsyncTask skips onPostExecute, so in this case the caller gets no
			// onSuccess call at all.
			cancel(true);
		} else {
			super.onPreExecute();
		}
	}

	/**
	 * 执行下载文件异步操作
	 */
	@Override
	protected String doInBackground(String... params) {
		// params[0] is the storage name given to UploadUtil.getFileByFileName and params[1] the
		// URL; fewer than two arguments throws here.
		String fileName = params[0];
		String url = params[1];
		return download(url, fileName);
	}


	/**
	 * 下载进度变化时回调
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		callback.onProgressUpdate(values[0]);
	}

	/**
	 * 下载结束之后的操作,用于回调
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		callback.onSuccess(result);
	}

	
	/**
	 * 文件下载
	 * @param url 文件Url地址
	 * @param fileName 文件存储名称
	 * @return
	 */
	private String download(String url, String fileName) {
		Log.d("im", "download=" + url+",fileName="+fileName);
		
		// The same 60 second limit applies to connecting and to each wait for socket data, not to
		// the whole download.
		final int TIME_OUT = 60 * 1000;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet(url);

		File file = null;
		FileOutputStream fos = null;
		try {
			Log.d("im", "download_before=~~~~~~");
			HttpResponse httpResponse = httpClient.execute(httpGet);
			Log.d("im", "download.StatusCode()="+httpResponse.getStatusLine().getStatusCode());
			
			HttpEntity httpEntity = httpResponse.getEntity();// 得到的内容

			// Only a 200 answer is saved; an error page is not an image.
			if (httpEntity != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Log.i("im", "download_contentType="+httpEntity.getContentType()+",isStreaming="+httpEntity.isStreaming());
				
				file = UploadUtil.getFileByFileName(fileName);

				fos = new FileOutputStream(file);

				InputStream is = httpEntity.getContent();

				long total = httpEntity.getContentLength(); // 文件总大小

				int len = 0;

				byte[] buf = new byte[1024];
				long downloaded = 0L;
				
				while ((len = is.read(buf)) != -1) {
					fos.write(buf, 0, len);
					fos.flush();
					downloaded += len;
					
					// A fixed '.' separator, so Float.parseFloat reads it whatever the device locale.
					DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));// 格式化小数
					// Progress is the downloaded fraction rounded to two decimals, then scaled:
					// 512 of 2048 bytes gives "0.25", then 0.25, then 25. A new format object is
					// built for every 1024 byte chunk.
					String s = df.format((float) downloaded / total);
					float fraction = Float.parseFloat(s);

					publishProgress(new Integer[] { (int) (fraction * 100) });// 百分比形状

				}

				fos.close();
				httpEntity.consumeContent(); // 释放响应内容
				
				Log.i("im", "下载成功="+fileName);
				
				return fileName;
			} else {
				// Without an entity, or on another status, no file is created and ERROR is returned.
				return ERROR;
			}

		} catch (Exception e) {
			e.printStackTrace();
			
			// A partly written file is closed and deleted, so a failed download leaves nothing
			// under the target name; the method then falls through to return ERROR.
			if (file != null && file.exists()) {
				try {
					if (fos != null) {
						fos.close();
					}
					file.delete();
				} catch (Exception delete_e) {
					delete_e.printStackTrace();
				}
			}
			
			Log.e("im", "download.Exception= "+e);
		} finally {
			// Runs on every path, including the early returns, and releases the client built for
			// this one request.
			httpClient.getConnectionManager().shutdown();
		}

		return ERROR;
	}

	public interface ImageCallback {
		/**
		 * 下载进度回调
		 * 
		 * @param updSize
		 */
		void onProgressUpdate(int updSize);

		/**
		 * 下载成功回调
		 * 
		 * @param fileName
		 *            下载存储的文件名
		 */
		void onSuccess(String fileName);

	}

}
