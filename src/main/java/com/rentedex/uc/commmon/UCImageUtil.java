/*
 * Decodes an image file downsampled by a power of two so it fits inside the given bounds. It reads
 * the dimensions first so the full-size bitmap is never loaded.
 */
package com.rentedex.uc.commmon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 大图查看用的图片读取
 */
public class UCImageUtil {

	/**
	 * 按 2 的幂降采样读取图片，使宽不超过 maxWidth、高不超过 maxHeight（原图更小时不放大）。
	 * 文件不存在或不是图片时返回 null。
	 */
	public static Bitmap getBitmap(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		// This loop doubles until both sides fit, so the result can end up well under the limits.
		// Example: 3000x2000 into 1080x1920 gives 1500 > 1080 at 2, then 750x500 at 4.
		while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
