/*
 * Shows emoticon codes in text as inline images by placing ImageSpans over the matching character
 * ranges, leaving the characters themselves unchanged. getSpannable scans with the shared regex
 * and looks up each match in the faceCompat/imageArrayCompat pair. getFace either builds one panel
 * code from the face/image_array pair or re-renders a whole draft in the editor style. Both paths
 * end in createSpan, which loads and sizes the drawable.
 */
package com.rentedex.uc.commmon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.rentedex.uc.bean.Expressions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情工具类：把文字里的表情代码（如 [5_1]、[wx]）显示成表情图片。
 */
public class ExpressionUtil {

	/** 输入框里表情的对齐方式和大小（dp），和 UCChatActivity 渲染草稿时一致 */
	private static final int EDITOR_ALIGN = ImageSpan.ALIGN_BOTTOM;
	private static final int EDITOR_SIZE = 25;

	/**
	 * Compiled once. Any match that is not listed in faceCompat gets no image.
	 */
	private static final Pattern EXPRESSION_PATTERN = Pattern.compile(Expressions.regularExpression);

	/**
	 * 把 text 里所有表情代码换成图片，文字本身不变（复制出来的仍是代码）。
	 *
	 * @param verticalAlignment
	 *            图片的竖直对齐：0 为 ImageSpan.ALIGN_BOTTOM，1 为 ImageSpan.ALIGN_BASELINE
	 * @param size
	 *            图片边长，单位 dp
	 */
	public static SpannableString getSpannable(Context context, String text, int verticalAlignment, int size) {
		SpannableString spannable = new SpannableString(text);
		// The size is converted to pixels once per call, and every image is a square with this
		// side.
		int px = CommonUtil.dip2px(context, size);
		Matcher matcher = EXPRESSION_PATTERN.matcher(spannable);
		while (matcher.find()) {
			int resId = getResId(matcher.group());
			// A result of 0 means an unknown code, which stays as plain characters.
			if (resId != 0) {
				// EXCLUSIVE_EXCLUSIVE keeps text typed right at either edge out of the image span.
				spannable.setSpan(createSpan(context, resId, verticalAlignment, px), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	/**
	 * 表情面板第 index 个表情：代码文字加上它的图片，用于插入输入框
	 */
	public static SpannableString getFace(Context context, int index) {
		// face and image_array are read at the same index, so index must be valid for both arrays
		// or an ArrayIndexOutOfBoundsException is thrown.
		String code = Expressions.face[index];
		SpannableString spannable = new SpannableString(code);
		spannable.setSpan(createSpan(context, Expressions.image_array[index], EDITOR_ALIGN,
				CommonUtil.dip2px(context, EDITOR_SIZE)), 0, code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * 按输入框的样式重新显示整段草稿里的表情
	 */
	public static SpannableString getFace(Context context, String text) {
		return getSpannable(context, text, EDITOR_ALIGN, EDITOR_SIZE);
	}

	/**
	 * 表情代码对应的图片资源，不认识的返回 0
	 */
	private static int getResId(String code) {
		// faceCompat and imageArrayCompat are parallel arrays and must keep the same order.
		for (int i = 0; i < Expressions.faceCompat.length; i++) {
			if (Expressions.faceCompat[i].equals(code)) {
				return Expressions.imageArrayCompat[i];
			}
		}
		return 0;
	}

	@SuppressWarnings("deprecation")
	private static ImageSpan createSpan(Context context, int resId, int verticalAlignment, int px) {
		Drawable drawable = context.getResources().getDrawable(resId);
		// ImageSpan draws at the drawable's bounds, so without this call the image would have no
		// size.
		drawable.setBounds(0, 0, px, px);
		return new ImageSpan(drawable, verticalAlignment);
	}
}
