/*
 * Opens a file in whichever installed app handles its MIME type, through an ACTION_VIEW intent.
 */
package com.rentedex.uc.utils.old;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.rentedex.uc.R;
import com.rentedex.uc.commmon.Common;

import java.io.File;

/**
 * 用系统里能处理该类型的应用打开文件（单例）
 */
public class FileOpenUtils {

	private static final FileOpenUtils INSTANCE = new FileOpenUtils();

	private FileOpenUtils() {
	}

	public static FileOpenUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * 按扩展名取 MIME 类型（和 Common.getMIMEType 同一张表），用 ACTION_VIEW 打开；
	 * 没有能打开的应用时提示。
	 */
	public void openFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets a non-Activity context, such as the application, start the viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), Common.getMIMEType(file.getName()));
		try {
			// When no app can handle the type, ActivityNotFoundException is caught and a short
			// toast is shown instead of crashing.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, context.getString(R.string.uc_open_file_fail), Toast.LENGTH_SHORT).show();
		}
	}
}
