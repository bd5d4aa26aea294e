/*
 * Retries the connection in the background until the manager reports it is authenticated, waiting
 * longer between attempts as failures add up. start() is overridden so one instance can be reused.
 * The first call starts this thread, and later calls start a worker that runs the same run(), but
 * only when neither thread is alive, so two retry loops never run at once. The waiting counter
 * belongs to the shared instance, so backoff carries over between workers and resets only after a
 * successful login.
 */
package com.rentedex.uc.business.connection;

import com.rentedex.uc.utils.log.Logger;

/**
 * 断线重连线程：未登录期间按逐渐加长的间隔重新提交连接、登录任务，登录成功后结束。
 * <p>
 * UCXmppManager 只持有一个本类对象，每次断线都在它不存活时调用 start()。
 * Thread 结束后不能再次启动，所以再次 start() 时另起一个线程执行同一个 run()；
 * interrupt() 同时中断这个线程。
 */
public class UCReconnectionThread extends Thread {
	private static final String LOGTAG = UCReconnectionThread.class.getSimpleName();

	private final UCXmppManager xmppManager;

	/** 本轮已尝试的重连次数，决定下次等待时长 */
	private int waiting;

	/** 本线程结束后再次 start() 时实际执行重连的线程 */
	private Thread worker;

	public UCReconnectionThread(UCXmppManager xmppManager) {
		this.xmppManager = xmppManager;
		this.waiting = 0;
	}

	@Override
	public synchronized void start() {
		// A Thread can be started only once, so State.NEW means this object's own thread is still
		// unused. Later calls take the worker branch.
		if (getState() == State.NEW) {
			super.start();
		} else if (!isAlive() && (worker == null || !worker.isAlive())) {
			worker = new Thread(this, getName());
			worker.start();
		}
	}

	@Override
	public void interrupt() {
		super.interrupt();
		Thread current = worker;
		if (current != null) {
			current.interrupt();
		}
	}

	@Override
	public void run() {
		try {
			// The loop checks the interrupt flag of whichever thread runs it, this one or the
			// worker, which is why interrupt() reaches both.
			while (!Thread.currentThread().isInterrupted()
					&& !xmppManager.isAuthenticated()) {
				int seconds = waiting();
				Logger.i(LOGTAG, "Trying to reconnect in " + seconds + " seconds");
				// Example: with waiting = 5 the sleep is 30 s, or 30000 ms. An interrupt during
				// the sleep exits through the catch without resetting waiting, so the next start
				// resumes the same backoff.
				Thread.sleep(seconds * 1000L);
				// 等待期间可能已经重新登录
				if (!xmppManager.isAuthenticated()) {
					xmppManager.connect();
				}
				waiting++;
			}
			// 已登录：下次断线重新从最短间隔开始
			waiting = 0;
			Logger.i(LOGTAG, "reconnection finished");
		} catch (InterruptedException e) {
			Logger.i(LOGTAG, "reconnection interrupted");
		}
	}

	/**
	 * 等待秒数：前5次10秒，之后到第10次30秒，到第20次60秒，再往后5分钟
	 */
	private int waiting() {
		if (waiting < 5) {
			return 10;
		} else if (waiting < 10) {
			return 30;
		} else if (waiting < 20) {
			return 60;
		}
		return 300;
	}
}
