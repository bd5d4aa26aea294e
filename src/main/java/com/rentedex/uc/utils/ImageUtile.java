/*
 * getRoundedCornerBitmap draws an opaque rounded-rectangle mask on a new transparent ARGB_8888
 * bitmap. It then draws the source through the mask with SRC_IN, so only pixels inside the mask
 * keep their colour. The input bitmap is only read.
 */
package com.rentedex.uc.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 图片处理
 */
public class ImageUtile {

	/**
	 * 圆角图片：返回同样大小的新图，四角按 roundPx（像素）切圆，角外透明
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Starts fully transparent so the corners outside the mask end with alpha 0.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		// Only the mask's alpha matters; SRC_IN takes the colours from the source bitmap.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// 只保留圆角矩形内的原图
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
