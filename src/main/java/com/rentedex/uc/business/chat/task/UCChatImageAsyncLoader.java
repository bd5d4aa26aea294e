/*
 * Loads chat thumbnails by URL. A soft-reference cache answers when it can; otherwise a pool
 * thread saves the bytes under the thumbnail folder as imageid.jpg and decodes them. Results reach
 * the caller through a Handler made on the calling thread, which invokes ImageChatCallback. The
 * context is static, so loadImageFromUrl uses the one given to the most recently built loader.
 */
package com.rentedex.uc.business.chat.task;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.rentedex.uc.commmon.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UCChatImageAsyncLoader {

	private static Context context;
	
	/** Written by the pool threads and read on the UI thread, so a concurrent map. */
	private Map<String, SoftReference<Drawable>> cacheMap = null;

	private BlockingQueue<Runnable> queue = null;

	private ThreadPoolExecutor executor = null;


	public UCChatImageAsyncLoader(Context context){
		UCChatImageAsyncLoader.context = context;
		this.cacheMap = new ConcurrentHashMap<String, SoftReference<Drawable>>();
		this.queue = new LinkedBlockingQueue<Runnable>();
		// Threads beyond the three core ones start only when the queue is full, and an unbounded
		// LinkedBlockingQueue never fills, so at most three downloads run at once.
		this.executor = new ThreadPoolExecutor(3,5,180,TimeUnit.SECONDS,queue);
	}	

	/**
	 * 
	 * @param imageUrl the path of the image
	 * @param imageCallback
	 * @return Drawable
	 */
	public Drawable loadDrawable(final String imageUrl,final String imageid, final ImageChatCallback imageCallback) {

		// A soft reference may have been cleared by the garbage collector; the stale entry is then
		// ignored and the image is fetched again.
		if (cacheMap.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = cacheMap.get(imageUrl);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}

		// A Handler built with no Looper binds to the calling thread's Looper, so loadDrawable
		// must run on a thread that has one, normally the UI thread, where the callback then runs.
		final Handler handlerChat = new Handler() {
			
			@Override
			public void handleMessage(Message message) {
				Drawable drawable = (Drawable) message.obj;
				imageCallback.imageLoaded(drawable, imageUrl);
			}
		};

		executor.execute(new Runnable() {
			
			public void run() {
				
				Drawable drawable = loadImageFromUrl(imageUrl,imageid);
				if(drawable != null){
					cacheMap.put(imageUrl, new SoftReference<Drawable>(drawable));
					
					Message message = handlerChat.obtainMessage(0, drawable);
					handlerChat.sendMessage(message);
				}
			}
		});
		// A miss always returns null at once; the image arrives later through imageCallback, and a
		// failed load never calls it.
		return null;
	}		
	
	/** 
     * 返回open与close之间的字符串，不包括open、close自身
     * 
     * @param str 
     * @param open 
     * @param close 
     * @return 
     */  
    public static String substringBetween(String str, String open, String close) {  
        if (str == null || open == null || close == null) {  
            return null;  
        }  
        // The close marker is searched only after the open marker, so substringBetween("a[b]c",
        // "[", "]") gives "b"; a missing marker or a null argument gives null.
        int start = str.indexOf(open);  
        if (start != -1) {  
            int end = str.indexOf(close, start + open.length());  
            if (end != -1) {  
                return str.substring(start + open.length(), end);  
            }  
        }  
        return null;  
    }  
	
	/**
	 * 加载图片
	 * @param url
	 * @param imageid
	 * @return
	 */
	public static Drawable loadImageFromUrl(String url,String imageid) {    	
    	Drawable image = null;
    	if(url == null){
    		image = null;
    	}else{
    		String imageName = imageid+".jpg";
        	String path = FileUtil.getThumbImagePath(context);
        	File tempfile = new File(path,imageid+".temp");
        	// Both names come from imageid, so ids such as "../x" that would put the temp or final
        	// file outside the thumbnail folder are rejected.
        	if (!isInsideDir(path, tempfile) || !isInsideDir(path, new File(path, imageName))) {
        		return null;
        	}
        	
        	try (FileOutputStream fos = new FileOutputStream(tempfile);
        			InputStream is = new URL(url).openStream()) {
        		int temp = is.read();
        		 while (temp != -1) {
        			 fos.write(temp);
        			 temp = is.read();
        	     }
        		 // The output is closed before the rename and decode so the file is complete when
        		 // read; a failure leaves only the .temp file, never a partial imageid.jpg.
        		 fos.close();
        		 is.close();
        		
        		 File file = new File(path,imageName);
        		 tempfile.renameTo(file);
        		 
        		 image = Drawable.createFromPath(file.toString());
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
    	}
    	
    	return image;
    }

	private static boolean isInsideDir(String dir, File target) {
		try {
			String base = new File(dir).getCanonicalPath();
			// The trailing separator stops a sibling such as "/a/thumbs2" from matching the base
			// "/a/thumbs"; canonical paths also resolve ".." and links.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 缩放图片 
	 * @param drawable
	 * @param w
	 * @param h
	 * @return
	 */
	public static Drawable zoomDrawable(Drawable drawable, int w, int h) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap oldbmp = drawableToBitmap(drawable);// drawable转换成bitmap
		Matrix matrix = new Matrix();// 创建操作图片用的Matrix对象
		// Each axis is scaled on its own, so the aspect ratio is not kept: 200 by 100 scaled to
		// 100 by 100 gives factors 0.5 and 1.0.
		float scaleWidth = ((float) w / width);// 计算缩放比例
		float scaleHeight = ((float) h / height);
		matrix.postScale(scaleWidth, scaleHeight);// 设置缩放比例
		Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, width, height, matrix,
				true);// 建立新的bitmap，其内容是对原bitmap的缩放后的图
		return new BitmapDrawable(Resources.getSystem(), newbmp);// 把bitmap转换成drawable并返回
	}

	/**
	 * drawable转换成bitmap
	 * @param drawable
	 * @return
	 */
	private static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();// 取drawable的长宽
		int height = drawable.getIntrinsicHeight();
		// Non-opaque drawables get ARGB_8888 to keep alpha; opaque ones use RGB_565 at two bytes
		// per pixel. A zero or negative intrinsic size makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);// 取drawable的颜色格式
		Canvas canvas = new Canvas(bitmap);// 建立对应bitmap的画布
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);// 把drawable内容画到画布中
		return bitmap;
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 * 
	 * @param ctx
	 * @param dipValue
	 * @return
	 */
	public static int dip2px(Context ctx, int dipValue) {
		float scale = ctx.getResources().getDisplayMetrics().density;
		// The cast truncates: density 1.5 and 3 dp gives 4.5, returned as 4.
		return (int) (dipValue * scale);
	}
	

	/**
	 * 刷新图片的接口
	 */
	public interface ImageChatCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
	
}
