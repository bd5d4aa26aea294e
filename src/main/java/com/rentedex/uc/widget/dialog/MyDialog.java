/*
 * The content view is set before the window attributes change, and the window size and centring
 * are applied once at construction.
 */
package com.rentedex.uc.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.rentedex.uc.commmon.CommonUtil;

/**
 * 自定义内容和大小的居中对话框。
 * 宽、高为正数时按 dp 计算，负数（MATCH_PARENT、WRAP_CONTENT）原样使用。
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int width, int height, View layout, int style) {
		super(context, style);
		setContentView(layout);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = width > 0 ? CommonUtil.dip2px(context, width) : width;
		params.height = height > 0 ? CommonUtil.dip2px(context, height) : height;
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
	}
}
