/*
 * Resolves and creates local folders for voice, image, video and other files, formats sizes as
 * text, and copies or renames files. Each typed getter, such as getImagePath or setMkdir, calls
 * getDownloadFileDirByType, which roots the path at external storage when it is mounted and at the
 * app cache otherwise, appends rentedex/uc/<type> and creates the folder on the spot. Voice paths
 * come back without a trailing separator, so callers of setMkdir append one themselves.
 * getApplicationFolder and getUCDownloadPath use a separate uc folder at the external storage root
 * and return null when that root cannot be written.
 */
package com.rentedex.uc.commmon;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;

public class FileUtil {
	public static final String PROJECT_NAME = "rentedex";
	public static final String MODULE_NAME = "uc";
	public static String strTempFile = "ucvoice_";

	public static String getFileName(String url) {
		String fileName = "";
		int start = url.lastIndexOf("/");
		if (start != -1) {
			fileName = url.substring(start + 1, url.length());
		} else {
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			fileName = ts.toString();
		}
		return fileName;
	}

	public static boolean checkSDCard() {
		String sdcardState = Environment.getExternalStorageState();
		Log.i("im1", "~~~~sdcardState=" + sdcardState);
		// Only the fully mounted state counts; read-only or removed storage returns false, which
		// sends the folder helpers to the cache directory.
		if (sdcardState.equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}

	public static String setMkdir(Context context) {
		// The voice folder is returned without a trailing separator.
		return getDownloadFileDirByType(context, "voice");
	}

	public static String getVoiceFilePathByTalkId(Context context, String talkId) {
		StringBuilder voicePath = new StringBuilder();
		String sp = File.separator;

		// Example: talk id "42" gives <voice folder>/42.amr; the separator is added here because
		// setMkdir leaves it off.
		voicePath.append(setMkdir(context)).append(sp).append(talkId).append(".amr");

		return voicePath.toString();
	}

	/**
	 * Uses external storage only while it is mounted, otherwise the app cache directory. "voice"
	 * alone gets no trailing separator; every other type ends with one, so "images" yields
	 * ".../rentedex/uc/images/". The directory is created when absent.
	 */
	private static String getDownloadFileDirByType(Context context, String type) {
		String sp = File.separator;
		StringBuilder filePath = new StringBuilder();
		if (checkSDCard()) {
			filePath.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		} else {
			filePath.append(context.getCacheDir().getAbsolutePath());
		}
		filePath.append(sp).append(PROJECT_NAME).append(sp).append(MODULE_NAME).append(sp).append(type);
		if (!"voice".equals(type)) {
			filePath.append(sp);
		}
		File file = new File(filePath.toString());
		if (!file.exists()) {
			// mkdirs also creates missing parents; the path is returned whether or not creation
			// succeeds.
			file.mkdirs();
			Log.e("file", "目录不存在   创建目录    ");

		} else {
			Log.e("file", "目录存在");
		}
		return filePath.toString();
	}

	public static File getSaveDirPath(String id) {
		// Roots at the external storage root under uc/<id>, not rentedex/uc, and mkdir creates one
		// level at a time, so these two steps must run in this order.
		File dir = new File(Environment.getExternalStorageDirectory(), MODULE_NAME);
		if (dir.exists() != true) {
			dir.mkdir();
		}
		dir = new File(dir.getAbsoluteFile(), id);
		if (dir.exists() != true) {
			dir.mkdir();
		}
		return dir;
	}

	public static String getPath(Context context, String url) {
		String filePath = null;
		// With no slash in url, lastIndexOf returns -1 and the whole url becomes the file name; a
		// null url throws inside the try and the method returns null.
		try {
			filePath = new StringBuilder(setMkdir(context)).append(File.separator)
					.append(url.substring(url.lastIndexOf("/") + 1)).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filePath;
	}

	public static String getVoicePath(Context context) {
		String filePath = null;
		try {
			// Voice folder plus a trailing separator, ready for a file name to be appended.
			filePath = new StringBuilder(setMkdir(context)).append(File.separator).toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return filePath;
	}

	public static String getFilePath(Context context) {
		return getDownloadFileDirByType(context, "file");
	}

	public static String getImagePath(Context context) {
		return getDownloadFileDirByType(context, "images");
	}

	public static String getHeadImagePath(Context context) {
		return getDownloadFileDirByType(context, "headImages");
	}

	public static String getThumbImagePath(Context context) {
		return getDownloadFileDirByType(context, "thumbImages");
	}

	public static String getVideoPath(Context context) {
		return getDownloadFileDirByType(context, "video");
	}

	/*
	 * 转换文件大小
	 */
	public static String formatFileSize(int fileSize) {
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		// Any size under 1024, including zero or negative values, shows as "1K"; larger sizes are
		// scaled by 1024 per unit, so 1536 gives "1.50K" and 3145728 gives "3.00M".
		if (fileSize < 1024) {
			fileSizeString = "1K";
		} else if (fileSize < 1048576) {
			fileSizeString = df.format((double) fileSize / 1024) + "K";
		} else if (fileSize < 1073741824) {
			fileSizeString = df.format((double) fileSize / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileSize / 1073741824) + "G";
		}
		return fileSizeString;
	}

	public static String getFileSizek(long fileSize) {
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";

		// Sizes up to and including 1024 report "1"; larger ones are divided by 1024 with two
		// decimals and no unit, so 2560 gives "2.50".
		if (fileSize <= 1024) {
			fileSizeString = "1";
		} else {
			fileSizeString = df.format(fileSize / 1024.0);
		}
		return fileSizeString;
	}

	public static String getFileSizebyk(double fileSize) {
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		// Units start at K for values under 1024, so the input is read one step above bytes: 2048
		// gives "2.00M". The "#.00" pattern drops a leading zero, so 0.5 gives ".50K".
		if (fileSize < 1024) {
			fileSizeString = df.format(fileSize) + "K";
		} else if (fileSize < 1048576) {
			fileSizeString = df.format(fileSize / 1024) + "M";
		} else if (fileSize < 1073741824) {
			fileSizeString = df.format(fileSize / 1048576) + "G";
		} else {
			fileSizeString = df.format(fileSize / 1073741824) + "T";
		}
		return fileSizeString;
	}

	/**
	 * 重命名文件
	 * 
	 * @param orgfile
	 * @param newfile
	 */

	public static boolean renameFile(String orgfile, String newfile) {
		File f1 = new File(orgfile);
		File f2 = new File(newfile);
		// Reports File.renameTo's result, false on failure rather than an exception.
		return f1.renameTo(f2);
	}

	/**
	 * 文件复制
	 * 
	 * @param fromFilePath
	 * @param toFilePath
	 * @param rewrite
	 */
	public static boolean copyfile(String fromFilePath, String toFilePath,
			Boolean rewrite) {

		boolean copied = false;
		File fromFile = new File(fromFilePath);
		File toFile = new File(toFilePath);

		// A missing, non-regular or unreadable source returns false before anything is created.
		if (!fromFile.exists() || !fromFile.isFile() || !fromFile.canRead()) {
			return copied;
		}

		// toFilePath needs a parent component, since getParentFile is dereferenced here.
		if (!toFile.getParentFile().exists()) {
			toFile.getParentFile().mkdirs();
		}
		// An existing target is deleted only when rewrite is true, otherwise the copy is refused;
		// rewrite is unboxed here, so it must not be null when the target exists.
		if (toFile.exists() && rewrite) {
			toFile.delete();
		} else if (toFile.exists()) {
			return copied;
		}

		FileInputStream in = null;
		FileOutputStream out = null;

		try {
			in = new FileInputStream(fromFile);

			out = new FileOutputStream(toFile);
			byte buffer[] = new byte[1024];
			int length;
			// Copies in 1 KB chunks until read signals the end of the stream.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			copied = true;
		} catch (Exception ex) {
			copied = false;
			Log.e("readfile", ex.getMessage());
			// The finally block still closes both streams after this early return.
			return copied;

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return copied;
	}

	/**
	 * 取得UC文件下载路径；外部存储不可写时返回null
	 */
	public static String getUCDownloadPath(String myJid) {

		// Null means external storage is not writable, and the caller gets null as well.
		File folder = getApplicationFolder();
		if (folder == null) {
			return null;
		}
		// 如果没有建目录，则新建
		File dir = new File(folder, myJid);
		if (!dir.exists()) {
			// mkdir creates a single level, which works because getApplicationFolder has already
			// created the parent.
			dir.mkdir();
		}

		return dir.getAbsolutePath();
	}

	/**
	 * 取得UC应用的目录
	 */
	public static File getApplicationFolder() {
		// Stays null unless the external storage root reports that it can be written, so callers
		// must handle null.
		File dir = null;
		// 判断外部存储介质，是否存在可写的状态
		if (Environment.getExternalStorageDirectory().canWrite()) {
			// 组合文件夹
			File root = Environment.getExternalStorageDirectory();
			dir = new File(root, APPLICATION_FOLDER);
			// 如果没有建目录，则新建
			if (!dir.exists()) {
				dir.mkdir();
			}
		}
		return dir;
	}

	/**
	 * Folder name under the external storage root used by getApplicationFolder and, through it,
	 * getUCDownloadPath.
	 */
	private static final String APPLICATION_FOLDER = "uc";

}
