/*
 * Loads avatars into ImageViews from three layers: the soft-referenced memory map, files in the
 * head-image cache directory, and an HTTP download. DisplayImage records the url for the view,
 * then either shows a cached bitmap at once or shows loadingImage and queues a PhotoLoader.
 * PhotoLoader runs getBitmap on a pool thread, stores the result in memory and posts back to the
 * main-thread handler. Both sides check imageViews, so work is skipped or a result dropped once
 * the view has been given another url.
 */
package com.rentedex.uc.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.rentedex.uc.R;
import com.rentedex.uc.commmon.FileUtil;
import com.rentedex.uc.utils.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 头像异步加载：内存缓存（软引用）+ 文件缓存（headImages 目录）+ 线程池下载，
 * 图片在主线程设置。列表行复用时，ImageView 记着它最后要显示的 url，过时的结果不会显示。
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";

	/** 解码时的目标边长（像素），降采样到不小于它 */
	private static final int REQUIRED_SIZE = 150;

	private static final int TIMEOUT = 10000;

	/**
	 * Soft references let the VM free bitmaps under memory pressure; getFromMemory then misses and
	 * the image is decoded again from the file cache.
	 */
	private final Map<String, SoftReference<Bitmap>> memoryCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	/** ImageView 最后一次请求的 url */
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private final ThreadPoolExecutor executor;

	/**
	 * Bound to the main looper, so ImageViews are only touched on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final File cacheDir;

	/** 加载中和加载失败时显示的图片，默认是默认头像 */
	private int loadingImage = R.drawable.ic_defult_photo;

	public ImageLoader(Context context) {
		cacheDir = new File(FileUtil.getHeadImagePath(context.getApplicationContext()));
		BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
		// With an unbounded LinkedBlockingQueue the pool stays at its 3 core threads and further
		// tasks wait in the queue.
		executor = new ThreadPoolExecutor(3, 5, 180, TimeUnit.SECONDS, queue);
	}

	public void setLoadingImage(int resId) {
		this.loadingImage = resId;
	}

	/**
	 * 显示 url 对应的图片：内存里有就直接显示，否则先显示加载图，再在后台读文件缓存或下载
	 */
	public void DisplayImage(String url, ImageView imageView) {
		// Recorded first, so a loader still running for this view's earlier url sees the change
		// and drops its result.
		imageViews.put(imageView, url);
		Bitmap bitmap = getFromMemory(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(loadingImage);
			// loadingImage is captured now as the failure image; a later setLoadingImage does not
			// change loads already queued.
			executor.execute(new PhotoLoader(url, imageView, loadingImage));
		}
	}

	private Bitmap getFromMemory(String url) {
		SoftReference<Bitmap> ref = memoryCache.get(url);
		return ref == null ? null : ref.get();
	}

	/**
	 * ImageView 已经被复用去显示别的 url 时返回 true
	 */
	private boolean imageViewReused(String url, ImageView imageView) {
		String current = imageViews.get(imageView);
		// A view with no recorded url also counts as reused, so nothing is drawn into it.
		return current == null || !current.equals(url);
	}

	/**
	 * 先读文件缓存，没有再下载到文件缓存（先写 .temp，完整后改名）
	 */
	private Bitmap getBitmap(String url) {
		// 用 url 的 hashCode 作文件名，不会写到缓存目录外
		String name = String.valueOf(url.hashCode());
		// The same url always maps to the same file, so the cache survives restarts.
		File file = new File(cacheDir, name);
		if (file.exists()) {
			// A cached file that does not decode falls through to a new download, which replaces
			// it.
			Bitmap cached = decodeFile(file);
			if (cached != null) {
				return cached;
			}
		}
		// Downloading into a .temp file and renaming it afterwards means a half-written download
		// is never read as a cached image; on failure the temp file is deleted.
		File temp = new File(cacheDir, name + ".temp");
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setInstanceFollowRedirects(true);
			is = conn.getInputStream();
			os = new FileOutputStream(temp);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			// Closed before the rename so all bytes are on disk; setting it to null keeps finally
			// from closing it twice.
			os.close();
			os = null;
			temp.renameTo(file);
			return decodeFile(file);
		} catch (Exception e) {
			// 地址不对（如照片为空时的 "...null"）、网络错误或不是 http 地址
			Logger.e(TAG, "加载图片失败 url=" + url + " " + e);
			temp.delete();
			return null;
		} finally {
			closeQuietly(is);
			closeQuietly(os);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 按 2 的幂降采样解码，宽高都不小于 REQUIRED_SIZE；不是图片返回 null
	 */
	private Bitmap decodeFile(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		// The bounds-only pass decodes no pixels; for a file that is not an image the sizes stay
		// non-positive.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int scale = 1;
		// Doubles while halving again would keep both sides at or above 150. For 1000x800: scale 2
		// gives 500x400, 4 gives 250x200, and 8 would give 125x100, so the loop stops at 4 and
		// decodes about 250x200. An image under 300 on either side keeps scale 1.
		while (options.outWidth / (scale * 2) >= REQUIRED_SIZE && options.outHeight / (scale * 2) >= REQUIRED_SIZE) {
			scale *= 2;
		}
		BitmapFactory.Options decode = new BitmapFactory.Options();
		decode.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), decode);
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 后台加载一张图片，回到主线程显示
	 */
	private class PhotoLoader implements Runnable {
		private final String url;
		private final ImageView imageView;
		private final int failImage;

		PhotoLoader(String url, ImageView imageView, int failImage) {
			this.url = url;
			this.imageView = imageView;
			this.failImage = failImage;
		}

		@Override
		public void run() {
			// Skips the download entirely when the view has already been given another url.
			if (imageViewReused(url, imageView)) {
				return;
			}
			final Bitmap bitmap = getBitmap(url);
			if (bitmap != null) {
				// Failures are not cached, so the next DisplayImage for this url tries again.
				memoryCache.put(url, new SoftReference<Bitmap>(bitmap));
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again on the main thread because the view may have been reused
					// during the download.
					if (imageViewReused(url, imageView)) {
						return;
					}
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						imageView.setImageResource(failImage);
					}
				}
			});
		}
	}
}
