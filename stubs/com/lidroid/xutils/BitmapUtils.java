/*
 * 替身：xUtils 2.x（com.lidroid.xutils，Apache-2.0）的 BitmapUtils，只含本应用调用的构造方法与 display。
 * 图片地址可以是本地文件路径或 http(s) 地址；在后台线程读取并解码（缩小到不超过屏幕大小），
 * 放入内存缓存，结果在主线程回调。同一控件先后请求多张图片时，只回调最后一次请求的结果。
 */
package com.lidroid.xutils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

/**
 * Keeps decoded bitmaps only in a memory LruCache owned by each instance, so after an eviction or
 * with a new BitmapUtils the image is read again; xUtils's BitmapUtils also keeps a disk cache of
 * downloaded images.
 */
public class BitmapUtils {

	private static final int TIMEOUT = 15 * 1000;

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "xUtils-bitmap");
			t.setDaemon(true);
			return t;
		}
	});

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();
	private final LruCache<String, Bitmap> memoryCache;
	/** 每个控件最近一次请求的地址，只在主线程读写 */
	private final Map<View, String> requested = new WeakHashMap<View, String>();
	private final int maxWidth;
	private final int maxHeight;

	public BitmapUtils(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		maxWidth = metrics.widthPixels;
		maxHeight = metrics.heightPixels;
		// 内存缓存占可用内存的八分之一
		memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/** 须在主线程调用 */
	public <T extends View> void display(final T container, final String uri, final BitmapLoadCallBack<T> callBack) {
		if (uri == null || uri.length() == 0) {
			requested.remove(container);
			callBack.onLoadFailed(container, uri, null);
			return;
		}
		Bitmap cached = memoryCache.get(uri);
		if (cached != null) {
			requested.remove(container);
			callBack.onLoadCompleted(container, uri, cached, displayConfig, BitmapLoadFrom.MEMORY_CACHE);
			return;
		}
		requested.put(container, uri);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = load(uri);
				} catch (IOException e) {
					// 按加载失败回调
				}
				if (bitmap != null) {
					memoryCache.put(uri, bitmap);
				}
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!uri.equals(requested.get(container))) {
							// 控件已改为显示别的图片
							return;
						}
						requested.remove(container);
						if (result != null) {
							callBack.onLoadCompleted(container, uri, result, displayConfig, BitmapLoadFrom.URI);
						} else {
							callBack.onLoadFailed(container, uri, null);
						}
					}
				});
			}
		});
	}

	/** 读取并解码；不是图片时返回 null */
	private Bitmap load(String uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			byte[] data = download(uri);
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = sampleSize(options);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		BitmapFactory.decodeFile(uri, options);
		options.inSampleSize = sampleSize(options);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(uri, options);
	}

	/** 取 2 的幂，使解码后的宽高不超过屏幕 */
	private int sampleSize(BitmapFactory.Options bounds) {
		int sampleSize = 1;
		while (bounds.outWidth / sampleSize > maxWidth || bounds.outHeight / sampleSize > maxHeight) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	private static byte[] download(String uri) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + "：" + uri);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
