/*
 * A single process-wide uncaught-exception handler. It builds a report (time, thread name,
 * package, stack trace), logs it and saves it to a file under the application folder. Then it
 * passes the exception on to the handler that was the default before init. Nothing is caught until
 * init has run; mContext only adds the package line.
 */
package com.rentedex.uc.utils.log;

import android.content.Context;

import com.rentedex.uc.commmon.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理器（单例）：记录崩溃日志，写入 uc/crash 目录（外部存储可写时），
 * 然后交给原来的默认处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	private static final CrashHandler INSTANCE = new CrashHandler();

	/** 安装前的默认处理器，崩溃记录后交给它处理 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	/**
	 * The application context, so the singleton does not hold on to an Activity.
	 */
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * 每个 Activity 的 onCreate 都会调用。只在自己还不是默认处理器时安装，
	 * 所以原来的处理器只记一次，不会把自己记成原处理器。
	 */
	public void init(Context context) {
		// Kept on every call, so the package line is available even if init runs several times.
		mContext = context.getApplicationContext();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// printStackTrace into the StringWriter includes the "Caused by" chain.
		ex.printStackTrace(pw);
		pw.flush();
		// Locale.US keeps the timestamp digits and separators the same whatever the device locale.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		String report = "time=" + time + "\nthread=" + thread.getName()
				+ (mContext != null ? "\npackage=" + mContext.getPackageName() : "")
				+ "\n" + sw.toString();
		Logger.e(TAG, "未捕获的异常: " + report);
		saveCrashFile(report);

		// Handing over lets the earlier handler do its usual handling; without one, the trace is
		// only printed.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			ex.printStackTrace();
		}
	}

	/**
	 * 写崩溃日志文件：uc/crash/crash-时间.log。外部存储不可写时不写。
	 */
	private void saveCrashFile(String report) {
		File folder = FileUtil.getApplicationFolder();
		if (folder == null) {
			return;
		}
		File dir = new File(folder, "crash");
		if (!dir.exists()) {
			// mkdirs result is not checked; if the directory is still missing, opening the file
			// throws IOException, which is logged below.
			dir.mkdirs();
		}
		// Milliseconds in the name give two crashes in the same second separate files.
		String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date()) + ".log";
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, name));
			out.write(report.getBytes("UTF-8"));
		} catch (IOException e) {
			Logger.e(TAG, "写崩溃日志失败", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
