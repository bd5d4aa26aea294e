/*
 * Wraps one process-wide xUtils BitmapUtils loader in a lazily created singleton and offers two
 * ways to show a downloaded image. Both display methods hand the view and URL to the loader; once
 * the bitmap arrives, they either set it as that view's background or put it into a separate
 * CircularImage. getInstance must run before either display method, since both read the static
 * loader it creates.
 */
package com.rentedex.uc.business.bitmaputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.rentedex.uc.widget.roundimage.CircularImage;

public class BitmapUtil {

	/**
	 * Volatile, so a thread that sees a non-null instance also sees the loader assigned just
	 * before it in the locked block.
	 */
	private static volatile BitmapUtil util;

	private static BitmapUtils bitUtils;

	private BitmapUtil() {
	};

	/**
	 * Only the first call's context builds the loader; contexts passed later are ignored.
	 */
	public static BitmapUtil getInstance(Context context) {
		if (util == null) {
			synchronized (BitmapUtil.class) {
				if (util == null) {
					bitUtils = new BitmapUtils(context);
					util = new BitmapUtil();
				}
			}
		}
		return util;
	}

	public BitmapUtils getBitmapUtils() {
		return bitUtils;
	}

	public void bitmapUtilsDisplay(View v, String url) {
		bitUtils.display(v, url, new BitmapLoadCallBack<View>() {
			@Override
			public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
				// The bitmap is wrapped as a drawable because a view background takes a Drawable.
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				container.setBackgroundDrawable(bitmapDrawable);
			}

			@Override
			public void onLoadFailed(View container, String uri, Drawable drawable) {

			}
		});

	}

	/**
	 * circle must be a CircularImage or the cast in the callback throws ClassCastException; the
	 * bitmap goes to circle, while v only serves as the loader's target.
	 */
	public void bitmapUtilsDisplay(View v, final View circle, String url) {
		bitUtils.display(v, url, new BitmapLoadCallBack<View>() {
			@Override
			public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				CircularImage circular = (CircularImage) circle;
				circular.setImageDrawable(bitmapDrawable);
			}

			@Override
			public void onLoadFailed(View container, String uri, Drawable drawable) {

			}
		});

	}

}
