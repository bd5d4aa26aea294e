/*
 * Writes a JPEG thumbnail of an image file in two stages. A bounds-only decode picks a
 * power-of-two sample size, then the decoded bitmap is scaled exactly so its longer side fits the
 * limit. The file is written at quality 80, and both bitmaps are recycled in finally whether or
 * not the write succeeds.
 */
package com.rentedex.uc.commmon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具类
 */
public class ImageUtil {

	/** 缩略图长边（dp） */
	private static final int THUMB_SIZE_DP = 120;

	/**
	 * 生成缩略图：按比例缩到长边不超过 120dp，存成 JPEG 到 dstThumbPath（父目录不存在时创建）。
	 * 返回时文件已写好（之后会上传）。srcPath 不是图片时不写文件。
	 */
	public static void extractMiniThumb(Context context, String srcPath, String dstThumbPath) {
		// The limit depends on the device: 120dp at density 2.0 is 240px.
		int maxSize = CommonUtil.dip2px(context, THUMB_SIZE_DP);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass fills only outWidth and outHeight and allocates no pixel memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return;
		}
		// 先按 2 的幂降采样到不小于目标，再精确缩放
		int sampleSize = 1;
		// The sample size doubles only while halving again would still leave both sides at or
		// above maxSize. Example: 4000x3000 with maxSize 240 tries 16 next, giving 250x187. The
		// height is below 240, so it stops at 8, which decodes about 500x375.
		while (options.outWidth / (sampleSize * 2) >= maxSize && options.outHeight / (sampleSize * 2) >= maxSize) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap source = BitmapFactory.decodeFile(srcPath, options);
		if (source == null) {
			return;
		}

		int width = source.getWidth();
		int height = source.getHeight();
		// min(1, ...) never enlarges the image. Continuing the example, 240/500 = 0.48, which
		// gives 240x180.
		float scale = Math.min(1f, (float) maxSize / Math.max(width, height));
		Bitmap thumb = source;
		if (scale < 1f) {
			// max(1, ...) stops a very thin image from rounding down to a zero-sized side.
			thumb = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(width * scale)),
					Math.max(1, Math.round(height * scale)), true);
		}

		File dst = new File(dstThumbPath);
		File parent = dst.getParentFile();
		// parent is null for a bare file name. The mkdirs result is not checked, so a failed
		// creation shows up as the IOException from the stream below.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// thumb is the same object as source when no scaling was needed, so this check keeps
			// it from being recycled twice.
			if (thumb != source) {
				thumb.recycle();
			}
			source.recycle();
		}
	}
}
