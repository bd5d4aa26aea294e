/*
 * Runs the background XMPP connection. onCreate opens the private preference file, creates a
 * single-thread executor with its submitter and tracker wrappers, and only then builds the manager
 * and starts connecting. onDestroy disconnects first and then shuts the executor down. The manager
 * is constructed with the service itself, and the public getters are how collaborators reach the
 * shared preferences, submitter and tracker. After shutdown, submit returns null instead of
 * throwing, because it checks isShutdown before handing the task over.
 */
package com.rentedex.uc.business.connection;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.rentedex.uc.utils.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * UC 后台连接服务：持有 UCXmppManager，负责与服务器的连接、登录和断开。
 * 连接参数由 UCServiceManager 写入名为 "ucandroid" 的 SharedPreferences。
 */
public class UCNotificationService extends Service {
	private static final String LOGTAG = UCNotificationService.class.getSimpleName();

	/** 与 UCServiceManager 写入的文件名一致 */
	private static final String SHARED_PREFERENCE_NAME = "ucandroid";

	private SharedPreferences sharedPrefs;

	/** 单线程执行连接、注册、登录任务，保证按提交顺序运行 */
	private ExecutorService executorService;

	private TaskSubmitter taskSubmitter;

	private TaskTracker taskTracker;

	private UCXmppManager xmppManager;

	/**
	 * 启动/停止本服务的显式 intent（Android 5.0 以后不允许隐式启动服务）
	 */
	public static Intent getIntent() {
		// Naming the component explicitly makes the intent resolve to this service only, whatever
		// intent filters exist.
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.rentedex.uc",
				UCNotificationService.class.getName()));
		return intent;
	}

	@Override
	public void onCreate() {
		Logger.d(LOGTAG, "onCreate()...");
		super.onCreate();
		sharedPrefs = getSharedPreferences(SHARED_PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// The executor and wrappers are created before the manager, so any task submitted from
		// connect() below already has a thread to run on.
		executorService = Executors.newSingleThreadExecutor();
		taskSubmitter = new TaskSubmitter();
		taskTracker = new TaskTracker();
		// UCXmppManager 在构造时创建 Handler，因此必须在主线程创建
		xmppManager = new UCXmppManager(this);
		// 依次提交连接、获取jid、登录任务
		xmppManager.connect();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is only started and stopped
		// with the intent from getIntent().
		return null;
	}

	@Override
	public void onDestroy() {
		Logger.d(LOGTAG, "onDestroy()...");
		// 断开连接并中断重连线程
		xmppManager.disconnect();
		// shutdown() lets tasks already queued finish but refuses new ones, which is why
		// TaskSubmitter checks isShutdown first.
		executorService.shutdown();
		super.onDestroy();
	}

	public SharedPreferences getSharedPreferences() {
		return sharedPrefs;
	}

	public TaskSubmitter getTaskSubmitter() {
		return taskSubmitter;
	}

	public TaskTracker getTaskTracker() {
		return taskTracker;
	}

	/**
	 * 任务提交者：把任务交给服务的线程池执行；服务停止后不再接受任务，返回null
	 */
	public class TaskSubmitter {

		public Future<?> submit(Runnable task) {
			Future<?> result = null;
			// A null task is ignored the same way, so callers must be ready for a null Future in
			// both cases.
			if (!executorService.isShutdown() && task != null) {
				result = executorService.submit(task);
			}
			return result;
		}
	}

	/**
	 * 任务计数器：记录已提交、尚未结束的任务数
	 */
	public class TaskTracker {

		/**
		 * Read and written only inside the synchronized methods, so updates from different threads
		 * are not lost.
		 */
		private int count;

		public synchronized void increase() {
			count++;
			Logger.d(LOGTAG, "Incremented task count to " + count);
		}

		public synchronized void decrease() {
			count--;
			Logger.d(LOGTAG, "Decremented task count to " + count);
		}
	}
}
