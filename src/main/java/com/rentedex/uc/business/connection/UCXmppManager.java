/*
 * Manages one XMPP connection for the service by running three tasks in a fixed order through a
 * FIFO list: ConnectTask opens the socket, RegisterTask asks the server for this user's jid when
 * none is stored, and LoginTask authenticates and attaches listeners. addTask submits a task
 * straight to the service's TaskSubmitter when nothing is running and otherwise queues it; each
 * task ends by calling runTask, which submits the next queued one. Results travel as message codes
 * to a Handler that turns them into broadcast intents. Stored preferences supply host, port,
 * credentials and the jid, which removeAccount clears so the next login queries it again.
 */
package com.rentedex.uc.business.connection;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.FeedIQ;
import com.rentedex.uc.bean.FeedIQProvider;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.business.listener.MyPacketListener;
import com.rentedex.uc.commmon.DomXMLReader;
import com.rentedex.uc.utils.XmppUtils;
import com.rentedex.uc.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

/**
 * This class is to manage the XMPP connection between client and server.
 */
public class UCXmppManager {
	/**
	 * Message codes the tasks post to the Handler; each value selects one branch of handleMessage.
	 */
	private static final int CONNECTION_ERROR = 1;// 链接错误
	private static final int USERNAME_ERROR = 2; // 获取jid的时候用户名不存在
	private static final int LOGIN_ERROR = 3; // 登录错误
	private static final int LOGIN_SUCCESS = 4; // 登录成功
	private static final int IS_LOGIN = 5; // 已经登录
	private static final int OTHER_LOGIN_ERROR = 6; // 其他登录错误
	private static final int RESIGNATION = 7; // 人员离职
	private static final int DISABLE = 8; // 人员停用
	private static final int DELETE = 9; // 人员删除

	private static final String LOGTAG = UCXmppManager.class.getSimpleName();
	/**
	 * Built once in the constructor, started only through startReconnectionThread and interrupted
	 * by terminatePersistentConnection.
	 */
	private Thread reconnection;
	private Context context;
	private AppContext app;
	private XMPPConnection connection;
	private String xmppHost;
	private int xmppPort;
	private String serviceName;
	private String username;
	private String password;
	private String loginName; // 由服务器返回的jid解析出的登录名

	private SharedPreferences sharedPrefs;
	private ConnectionListener connectionListener;
	private MyPacketListener notificationPacketListener;
	/**
	 * True while a submitted task has not yet handed over through runTask; together with an empty
	 * taskList it decides whether addTask submits at once or queues.
	 */
	private boolean running = false;
	/**
	 * Reset to null by runTask before the next submission, and also null when submit returns null;
	 * addTask checks isDone on it.
	 */
	private Future<?> futureTask; // ExecutorService submmit的时候返回
	private Handler handler;
	/**
	 * Tasks waiting for the current one to finish, kept in insertion order and guarded by
	 * synchronizing on the list itself in addTask and runTask.
	 */
	private List<Runnable> taskList;
	private UCNotificationService.TaskSubmitter taskSubmitter;
	private UCNotificationService.TaskTracker taskTracker;

	public UCXmppManager(UCNotificationService notificationService) {
		context = notificationService;
		app = (AppContext) notificationService.getApplication();
		taskSubmitter = notificationService.getTaskSubmitter();
		taskTracker = notificationService.getTaskTracker();
		sharedPrefs = notificationService.getSharedPreferences();

		// Absent keys fall back to host "localhost" and port 5222, and to empty strings for the
		// service name and credentials.
		xmppHost = sharedPrefs.getString("UC_HOST", "localhost");
		xmppPort = sharedPrefs.getInt("UC_PORT", 5222);
		serviceName = sharedPrefs.getString("UC_SERVICENAME", "");
		username = sharedPrefs.getString("UC_USERNAME", "");
		password = sharedPrefs.getString("UC_PASSWORD", "");

		connectionListener = new UCPersistentConnectionListener(this);

		// A second preference file, named after the stored username, is created here and handed to
		// the application for per-user data.
		SharedPreferences selfsp = context.getSharedPreferences(username,
				Context.MODE_PRIVATE);

		app.setSelfSp(selfsp);

		notificationPacketListener = new MyPacketListener(context, app);
		app.setXmppManager(this);

		// Created without a Looper, so the Handler is bound to the thread running this
		// constructor, and messages posted from task threads are handled there one at a time.
		handler = new Handler() {
			// Starts true and is cleared by the first LOGIN_SUCCESS, so after one successful login
			// the failure broadcasts guarded by it stop, while the disconnection broadcast in
			// CONNECTION_ERROR is still sent every time.
			private boolean isSend = true;

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case CONNECTION_ERROR:
					Logger.i(LOGTAG, "\u8fde\u63a5UC\u670d\u52a1\u5668\u5931\u8d25!!!");
					Intent intent = new Intent(
							"uc.intent.action.ACTION_CONNECTION_DISCONNECTION");
					context.sendBroadcast(intent);
					if (isSend) {
						context.sendBroadcast(new Intent(
								"uc.intent.action.ACTION_CONNECTION_ERROR"));
					}
					break;

				case USERNAME_ERROR:
					Logger.i(LOGTAG, "\u901a\u8fc7\u7528\u6237\u540d\u83b7\u53d6jid\u5931\u8d25\uff0c\u7528\u6237\u540d\u4e0d\u5b58\u5728");
					if (isSend) {
						context.sendBroadcast(new Intent(
								"uc.intent.action.USERNAME_ERROR"));
					}
					break;
				case LOGIN_ERROR:
					Logger.i(LOGTAG, "\u767b\u5f55\u5931\u8d25\uff0c\u5bc6\u7801\u9519\u8bef\u3002\u53d1\u9001\u5e7f\u64ad!!!");
					if (isSend) {
						context.sendBroadcast(new Intent(
								"uc.intent.action.ACTION_LOGIN_ERROR"));
					}
					break;
				case LOGIN_SUCCESS:
					Logger.i(LOGTAG, "111uc\u8fde\u63a5\u5e76\u4e14\u767b\u5f55\u6210\u529f\uff01\uff01\uff01\uff01");
					// The "ucandroid" suffix matches the resource LoginTask passes to login, so
					// AppContext.JID holds the full jid of this session.
					String myJid = sharedPrefs.getString("UC_JID", "");
					AppContext.JID = myJid + "/" + "ucandroid";
					// Both branches cache the jid and broadcast success; only the first success
					// also clears isSend.
					if (isSend) {
						isSend = false;
						GlobalEntityCache.getInstance(app)
								.setMyJid(myJid);
						context.sendBroadcast(new Intent(
								"uc.intent.action.LOGIN_SUCCESS"));
					} else {
						GlobalEntityCache.getInstance(app)
								.setMyJid(myJid);
						context.sendBroadcast(new Intent(
								"uc.intent.action.LOGIN_SUCCESS"));
					}

					// Every successful login, first or later, also announces a reconnect.
					context.sendBroadcast(new Intent(
							"uc.intent.action.ACTION_CONNECTION_RECONNECTED"));
					break;
				case IS_LOGIN:
					Logger.i(LOGTAG, "333uc\u5df2\u7ecf\u767b\u5f55\uff01\uff01\uff01\uff01connection=" + msg.obj);
					context.sendBroadcast(new Intent(
							"uc.intent.action.LOGIN_SUCCESS"));
					break;
				case OTHER_LOGIN_ERROR:
					// No broadcast follows; this code only logs.
					Logger.i(LOGTAG, "\u5176\u4ed6\u767b\u5f55\u95ee\u9898\u300266666!!");
					break;
				case RESIGNATION:
					Logger.i(LOGTAG, "\u767b\u5f55\u5931\u8d25\uff0c\u4eba\u5458\u79bb\u804c");
					if (isSend) {
						context.sendBroadcast(new Intent(
								"uc.intent.action.ACTION_LOGIN_RESIGNATION"));
					}
					break;
				case DISABLE:
					Logger.i(LOGTAG, "\u767b\u5f55\u5931\u8d25\uff0c\u4eba\u5458\u505c\u7528");
					if (isSend) {
						context.sendBroadcast(new Intent(
								"uc.intent.action.ACTION_LOGIN_DISABLE"));
					}
					break;
				case DELETE:
					Logger.i(LOGTAG, "\u767b\u5f55\u5931\u8d25\uff0c\u4eba\u5458\u5220\u9664");
					if (isSend) {
						context.sendBroadcast(new Intent(
								"uc.intent.action.ACTION_LOGIN_DELETE"));
					}
					break;

				default:
					break;
				}
			}
		};
		taskList = new ArrayList<Runnable>();
		// Constructed here but not started; startReconnectionThread starts it.
		reconnection = new UCReconnectionThread(this);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Connects to the XMPP server, authenticates the provided username and
	 * password.
	 * 
	 */
	public void connect() {
		// Only queues the connect, register and login tasks; the network work happens on the
		// submitter's threads.
		Logger.d(LOGTAG, "connect()..." + Thread.currentThread().getName());
		submitLoginTask();
	}

	/**
	 * Disconnects the connection.
	 */
	public void disconnect() {
		Logger.d(LOGTAG, "disconnect()...");
		terminatePersistentConnection();
	}

	/**
	 * 由服务器返回的jid解析出的登录名
	 * 
	 * @return String loginName.
	 */
	public String getLoginName() {
		return loginName;
	}

	/**
	 * 设置由服务器返回的jid解析出的登录名
	 * 
	 * @param loginName
	 */
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * Terminates the persistent connection.
	 */
	public void terminatePersistentConnection() {
		Logger.d(LOGTAG, "terminatePersistentConnection()...");
		// Queued tasks are dropped first so none of them is submitted against the connection being
		// torn down.
		if (getTaskList() != null) {
			getTaskList().clear();// 清空待运行线程，防止出现bug
		}
		// Removing the stored jid makes isRegistered false, so the next connect repeats the jid
		// query.
		removeAccount();
		if (reconnection != null) {
			reconnection.interrupt();// 断开连接，中断重连线程
		}

		if (isConnected()) {
			Logger.d(LOGTAG, "terminatePersistentConnection()... run()");
			// The notification listener is detached before the socket closes.
			getConnection().removePacketListener(
					getNotificationPacketListener()); // 关闭数据监听
			getConnection().disconnect();
		}
	}

	/**
	 * Returns the connection to the XMPP server.
	 * 
	 * @return $connection the connection to the XMPP server
	 */
	public synchronized XMPPConnection getConnection() {
		return connection;
	}

	/**
	 * Sets the connection to the XMPP server.
	 * 
	 * @param connection
	 *            the connection to the XMPP server.
	 */
	public synchronized void setConnection(XMPPConnection connection) {
		this.connection = connection;
	}

	/**
	 * Returns the username used to authenticate with the remote xmpp server.
	 * 
	 * @return $username username used to authenticate with the XMPP server.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Sets the username used to authenticate with the remote xmpp server.
	 * 
	 * @param username
	 *            the username used to authenticate with the XMPP server.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Returns the password used to authenticate with the remote xmpp server.
	 * 
	 * @return $password password used to authenticate with the XMPP server.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the password used to authenticate with the remote xmpp server.
	 * 
	 * @param password
	 *            the password used to authenticate with the XMPP server.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the XMPP connection listener used to get connection state change
	 * updates.
	 * 
	 * @return $connectionListener the connection listener used to get
	 *         connection state change updates.
	 */
	public ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	public MyPacketListener getNotificationPacketListener() {
		return notificationPacketListener;
	}

	/**
	 * Start the reconnection thread
	 */
	public void startReconnectionThread() {
		// Locking on the thread object keeps two callers from both seeing it not alive and both
		// calling start.
		synchronized (reconnection) {// 同步方法，确保一次运行
			if (!reconnection.isAlive()) {
				reconnection.setName("UCXmpp Reconnection Thread");
				reconnection.start();
			}
		}
	}

	/**
	 * Returns the Handler that turns connection and login results into
	 * broadcasts.
	 * 
	 * @return $handler the handler object.
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * 重新注册服务器，用于重连
	 */
	public void reregisterAccount() {
		// Closes the old socket, drops queued tasks, forgets the jid, queues the three tasks anew,
		// then calls runTask. When LoginTask calls this, running is still true, so addTask only
		// queues and the runTask here submits the first new task, the ConnectTask.
		if (getConnection() != null) {
			getConnection().disconnect();
		}
		getTaskList().clear();// 清空待运行程序，防止其他bug

		removeAccount();
		submitLoginTask();

		runTask();
	}

	public List<Runnable> getTaskList() {
		return taskList;
	}

	public Future<?> getFutureTask() {
		return futureTask;
	}

	/**
	 * 执行请求，如不重新请求，就无法继续运行其他请求，包括登录，监听等等
	 */
	public void runTask() {
		Logger.d(LOGTAG, "runTask()...");

		// Resetting running and futureTask first means that, with an empty list, the next addTask
		// submits its task directly.
		synchronized (taskList) {
			running = false;
			futureTask = null;
			Logger.i(LOGTAG, "taskListCount=" + taskList.size());
			if (!taskList.isEmpty()) {
				Logger.i(LOGTAG, "\u6267\u884c\u4efb\u52a1");
				// Taking index 0 keeps the order in which tasks were added: ConnectTask, then
				// RegisterTask, then LoginTask.
				Runnable runnable = taskList.get(0);// 取出第一个任务
				taskList.remove(0);// remove() 删除集合元素，在此参数是元素的索引值
				running = true;
				futureTask = taskSubmitter.submit(runnable);
				// A null Future means the next task was not accepted, so its count on the tracker
				// is released here.
				if (futureTask == null) {
					taskTracker.decrease();
				}
			}
		}

		// Releases the tracker count that addTask took for the task that has just finished and
		// called runTask.
		taskTracker.decrease();// 执行该方法，可以继续运行登录，监听任务
		Logger.d(LOGTAG, "runTask()...done");
	}

	/**
	 * Adds a task to the task list to run. If there are no other tasks in the
	 * list then it will run immediately.
	 * 
	 * @param runnable
	 *            the task to add.
	 */
	private void addTask(Runnable runnable) {
		Logger.d(LOGTAG, "addTask(runnable)...");

		// Each added task raises the tracker by one; runTask lowers it when that task hands over.
		taskTracker.increase();// 值增加，记录运行task值

		Logger.d(LOGTAG, "addTasktaskListCount=" + taskList.size());
		synchronized (taskList) {
			// Example: on the first connect, ConnectTask finds the list empty and nothing running,
			// so it is submitted; RegisterTask and LoginTask arrive while running is true and wait
			// in the list behind it.
			if (taskList.isEmpty() && !running) {// 如果没有正在执行的任务，就执行这个任务
				running = true;
				futureTask = taskSubmitter.submit(runnable);
				if (futureTask == null) {
					taskTracker.decrease();
				}
			} else {// 或者，把这个任务添加到List集合，
				// Otherwise the new task waits behind whatever is still queued; the running task
				// advances the list with runTask when it ends. Only a task that has already ended
				// without runTask (a failed jid lookup) is closed here, so the list moves on.
				taskList.add(runnable);
				if (futureTask != null && futureTask.isDone()) {
					runTask();
				}
			}
		}
		Logger.d(LOGTAG, "addTask(runnable)... done");
	}

	public boolean isConnected() {
		// Reads the field directly, without the lock that getConnection takes.
		return connection != null && connection.isConnected();
	}

	public boolean isAuthenticated() {
		return connection != null && connection.isConnected()
				&& connection.isAuthenticated();
	}

	/**
	 * All three keys must exist. Only UC_JID is written in this class, by RegisterTask, and
	 * removeAccount deletes it, so after a disconnect this returns false.
	 */
	private boolean isRegistered() {
		return sharedPrefs.contains("UC_USERNAME")
				&& sharedPrefs.contains("UC_PASSWORD")
				&& sharedPrefs.contains("UC_JID");
	}

	private void submitConnectTask() {
		Logger.d(LOGTAG, "submitConnectTask()...");
		addTask(new ConnectTask());
	}

	/**
	 * 先加入连接任务，再加入注册任务
	 */
	private void submitRegisterTask() {
		// Each submit method calls the one before it first, so a single submitLoginTask queues
		// connect, register and login in that order.
		submitConnectTask();
		Logger.d(LOGTAG, "submitRegisterTask()...");
		addTask(new RegisterTask());
	}

	private void submitLoginTask() {
		submitRegisterTask();
		Logger.d(LOGTAG, "submitLoginTask()...");
		addTask(new LoginTask());
	}

	/**
	 * Only the jid and the cached login name are cleared; the stored username and password remain
	 * for the next jid query.
	 */
	private void removeAccount() {
		if (sharedPrefs != null) {
			setLoginName(null);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.remove("UC_JID");
			editor.commit();
		}
	}

	/**
	 * 通过用户名获取jid
	 * 
	 * @param username
	 * @param packetId
	 * @return
	 */
	public static FeedIQ buildQueryJid(String username, String packetId) {
		// Registers the provider for the "query" element in the "user:jid" namespace on every
		// call, so the reply to this request can be parsed as a FeedIQ.
		FeedIQProvider fp = new FeedIQProvider();
		ProviderManager.getInstance().addIQProvider(
				"query",
				"user:jid", fp);

		StringBuilder xml = new StringBuilder();
		// The username is escaped so characters such as & or < stay text; "a&b" becomes "a&amp;b".
		xml.append("<query xmlns=\"").append("user:jid")
				.append("\">").append("<user>")
				.append(StringUtils.escapeForXML(username)).append("</user>")
				.append("</query>");

		FeedIQ myIQ = new FeedIQ(xml.toString());
		// The caller's packet id lets the reply be matched to this request.
		myIQ.setPacketID(packetId);
		myIQ.setType(IQ.Type.GET);

		return myIQ;
	}

	/**
	 * A runnable task to connect the server.
	 * 
	 * 连接服务器线程
	 */
	private class ConnectTask implements Runnable {
		final UCXmppManager xmppManager;

		private ConnectTask() {
			this.xmppManager = UCXmppManager.this;
		}

		public void run() {
			Logger.i(LOGTAG, "ConnectTask.run()... \u5730\u5740\uff1a" + xmppHost + "\u7aef\u53e3\uff1a"
					+ xmppPort + "\u670d\u52a1\u540d\u79f0\uff1a" + serviceName);

			// An already connected socket is reused; otherwise a fresh XMPPConnection replaces the
			// stored one before connecting.
			if (!xmppManager.isConnected()) {
				// create connection
				ConnectionConfiguration connConfig = new ConnectionConfiguration(
						xmppHost, xmppPort, serviceName);
				connConfig.setSASLAuthenticationEnabled(true);
				// Smack's built-in reconnection is off; after failures this manager relies on its
				// reconnection thread and reregisterAccount.
				connConfig.setReconnectionAllowed(false);
				XMPPConnection connection = new XMPPConnection(connConfig);
				// Stored before connect is attempted, so even after a failure getConnection
				// returns this unconnected instance.
				xmppManager.setConnection(connection);

				try {
					// connect to the server
					connection.connect();
					Logger.i(UCXmppManager.LOGTAG,
							"XMPP connected successfully");
				} catch (XMPPException e) {
					Logger.e(LOGTAG, "XMPP connection failed", e);
					// After the error is posted, runTask below still advances the queue, so
					// RegisterTask then runs against a socket that did not connect.
					handler.obtainMessage(CONNECTION_ERROR, connection)
							.sendToTarget();
				}
				xmppManager.runTask();
			} else {
				Logger.i(LOGTAG, "XMPP connected already");
				xmppManager.runTask();
			}
		}
	}

	/**
	 * A runnable task to log the user in to the server.
	 * 
	 * 登录线程
	 */
	private class LoginTask implements Runnable {
		final UCXmppManager xmppManager;

		private LoginTask() {
			this.xmppManager = UCXmppManager.this;
		}

		public void run() {
			Logger.i(LOGTAG, "LoginTask.run()...");
			// An authenticated connection is not logged in again; IS_LOGIN only repeats the
			// success broadcast.
			if (!xmppManager.isAuthenticated()) {
				Logger.d(LOGTAG, "username=" + username
						+ ",loginName=" + getLoginName());
				try {
					// 判断其他登录并且剔除监听
					PacketListener listener = new PacketListener() {

						// The listener is attached before login so SASL failure packets sent
						// during authentication are seen; the filter below passes only
						// SASLMechanism.Failure packets to it.
						@Override
						public void processPacket(Packet packet) {
							// The replaced-connection text is tested first, then the account-state
							// words, then the failure condition; only the first matching branch
							// runs.
							Logger.i("tag",
									"packet_other~~~===" + packet.toXML());
							// 判断是其他ucpad登录返回内容
							if (packet.toXML().contains(
									"urn:ietf:params:xml:ns:xmpp-sasl")
									&& packet.toXML().contains(
											"Replaced by new connection")) {
								Intent intent = new Intent(
										"uc.intent.action.login.out");
								intent.putExtra("uc_error_content",
										R.string.uc_error_replace_new_connection);
								context.sendBroadcast(intent);
								System.out
										.println("Replaced by new connection return");
								GlobalEntityCache.isReplacedNewConnection = true;
							}
							// 判断人员是否禁用
							else if (packet.toXML().contains(
									"urn:ietf:params:xml:ns:xmpp-sasl")
									&& (packet.toXML().contains("disable")
											|| packet.toXML().contains(
													"resignation") || packet
											.toXML().contains("delete"))) {
								// Reached when the packet text contains any of "disable",
								// "resignation" or "delete"; unlike the branch above, this one
								// also stops the service.
								Intent intent = new Intent(
										"uc.intent.action.login.out");
								intent.putExtra("uc_error_content",
										R.string.uc_error_disable);
								context.sendBroadcast(intent);
								UCServiceManager.stopService(context);
								GlobalEntityCache.isReplacedNewConnection = true;
							}

							// 用户名密码错误的情况
							else if (packet instanceof SASLMechanism.Failure) {
								SASLMechanism.Failure failure = (SASLMechanism.Failure) packet;
								// Only the "not-authorized" condition is reported as a wrong
								// username or password; any other condition drops the socket,
								// starts the reconnection thread, advances the queue and
								// broadcasts a disconnection.
								if (failure != null
										&& "not-authorized"
												.equalsIgnoreCase(failure
														.getCondition())) {// 如果用户名或密码错误
									handler.obtainMessage(LOGIN_ERROR,
											connection).sendToTarget();
								} else {
									if (xmppManager.getConnection() != null) {
										xmppManager.getConnection()
												.disconnect();
									}
									xmppManager.startReconnectionThread();
									xmppManager.runTask();
									// 广播断开连接，以便用户登录界面及时更新状态
									Intent intent = new Intent(
											"uc.intent.action.ACTION_CONNECTION_DISCONNECTION");
									xmppManager.getContext().sendBroadcast(
											intent);
									System.out.println("DISCONNECTION \u5e7f\u64ad");
								}
							}
						}
					};
					PacketTypeFilter filter = new PacketTypeFilter(
							SASLMechanism.Failure.class);
					// Uses the outer connection field set by ConnectTask, the same connection that
					// login runs on.
					connection.addPacketListener(listener, filter);
					// 判断其他登录并剔除监听结束

					if (TextUtils.isEmpty(xmppManager.getLoginName())) {
						// With no cached login name, it is taken from the local part of the stored
						// jid; StringUtils.parseName turns "name@host/ucandroid" into "name".
						String jid = sharedPrefs.getString("UC_JID", "");
						if (!TextUtils.isEmpty(jid)) {
							xmppManager.setLoginName(StringUtils.parseName(jid));
						}
					}
					String loginName = xmppManager.getLoginName();
					String password = xmppManager.getPassword();
					// The "ucandroid" resource matches the suffix the Handler appends to
					// AppContext.JID on success.
					xmppManager.getConnection().login(loginName, password,
							"ucandroid");

					Logger.i(LOGTAG, "Loggedn in successfully");
					// connection listener

					if (xmppManager.getConnectionListener() != null) {
						// Connection state changes for this session go to the listener built in
						// the constructor.
						xmppManager.getConnection().addConnectionListener(
								xmppManager.getConnectionListener());// 监听断线
					}

					// packet filter
					PacketFilter packetFilter = new PacketFilter() {
						// Accepting every packet hands all incoming traffic to the notification
						// listener.
						public boolean accept(Packet packet) {
							return true;
						}
					};
					// notificationPacketListener为继承监听器，PacketListener的子类
					connection.addPacketListener(
							xmppManager.getNotificationPacketListener(),
							packetFilter);

					// packet provider
					FeedIQProvider fp = new FeedIQProvider();
					// Registered after login so replies in this namespace are parsed as FeedIQ.
					ProviderManager.getInstance().addIQProvider(
							"query",
							"jabber:iq:rentedex:office-auto", fp);

					// Posted only when login and the listener setup above did not throw.
					handler.obtainMessage(LOGIN_SUCCESS, connection)
							.sendToTarget();

				} catch (XMPPException e) {
					// 判断已经在其他客户端登录
					handler.obtainMessage(OTHER_LOGIN_ERROR, connection)
							.sendToTarget();

					Logger.e(
							LOGTAG,
							"111\u767b\u5f55\u5931\u8d25XMPPException.LoginTask.run()...Failed to login to xmpp server. Caused by: "
									+ e.getMessage());
					String errorMessage = e.getMessage();
					// An error message containing "authentication" triggers a full reregister; the
					// return skips the runTask below because reregisterAccount has already called
					// it.
					if (errorMessage != null
							&& errorMessage.contains("authentication")) {
						Logger.e(LOGTAG, "errorMessage = " + errorMessage);
						xmppManager.reregisterAccount();
						return;
					}
					// For other XMPP errors the reconnection thread is started and the queue still
					// advances below.
					xmppManager.startReconnectionThread();
				} catch (Exception e) {
					// Any other exception is handled the same way: an OTHER_LOGIN_ERROR message
					// and the reconnection thread.
					Logger.e(
							LOGTAG,
							"222\u767b\u5f55\u5931\u8d25 Exception.LoginTask.run()...Failed to login to xmpp server. Caused by: "
									+ e.getMessage());

					handler.obtainMessage(OTHER_LOGIN_ERROR, connection)
							.sendToTarget();

					xmppManager.startReconnectionThread();
				}
				// Runs after a success and after either catch path that did not return, submitting
				// whatever is queued next.
				xmppManager.runTask();
			} else {
				Logger.d(LOGTAG, "Logged in already");
				handler.obtainMessage(IS_LOGIN, connection).sendToTarget();
				xmppManager.runTask();
			}
		}
	}

	/**
	 * 账号注册线程
	 */
	private class RegisterTask implements Runnable {
		final UCXmppManager xmppManager;

		private RegisterTask() {
			this.xmppManager = UCXmppManager.this;
		}

		public void run() {
			Logger.i(LOGTAG, "RegisterTask.run()...");

			// The server is asked for the jid only when username, password and jid are not all
			// stored.
			if (!xmppManager.isRegistered()) {
				// Fixed packet id used to pair this query with its reply.
				String packetId = "init_login_name";
				FeedIQ feedIQ = buildQueryJid(username, packetId);
				// A null reply is reported as a connection error.
				IQ iq = XmppUtils.queryIQwithPacketId(connection, feedIQ);
				if (iq != null) {// 读取服务器返回信息
					Logger.i("\u83b7\u53d6jid\u534f\u8bae", iq.getChildElementXML());
					// pair.first carries the jid and pair.second the code the error branches below
					// compare.
					Pair<String, String> pair = DomXMLReader.queryJid(iq);

					// A RESULT reply's jid goes into the static field and the entity cache before
					// its name part is checked.
					if (IQ.Type.RESULT.equals(iq.getType())) {
						// 服务器返回的带有资源的jid，保存在全局缓存&SharedPreferences
						AppContext.JID = pair.first;
						GlobalEntityCache.getInstance(app)
								.setMyJid(pair.first);
						String name = StringUtils.parseName(pair.first);
						// With a name, the jid is stored, which makes isRegistered true next time,
						// and the queue moves on to LoginTask; with a null name only
						// USERNAME_ERROR is posted and runTask is not called.
						if (name == null) {
							handler.obtainMessage(USERNAME_ERROR, connection)
									.sendToTarget();
						} else {
							xmppManager.setLoginName(name);
							SharedPreferences.Editor editor = sharedPrefs.edit();
							editor.putString("UC_JID", pair.first);
							editor.commit();
							Logger.i(LOGTAG,
									"Account registered successfully jid="
											+ pair.first);
							xmppManager.runTask();
						}
					} else if (IQ.Type.ERROR.equals(iq.getType())) {// 返回登陆错误或者人员异常的提示
						// Each known code maps to its own message; an unlisted code posts nothing,
						// and none of the error branches calls runTask.
						if ("resignation".equals(pair.second)) {
							handler.obtainMessage(RESIGNATION, connection)
									.sendToTarget();
						} else if ("disable".equals(pair.second)) {
							handler.obtainMessage(DISABLE, connection)
									.sendToTarget();
						} else if ("delete".equals(pair.second)) {
							handler.obtainMessage(DELETE, connection)
									.sendToTarget();
						} else if ("notfound".equals(pair.second)) {
							handler.obtainMessage(USERNAME_ERROR, connection)
									.sendToTarget();
						}
					}
				} else {
					handler.obtainMessage(CONNECTION_ERROR, connection)
							.sendToTarget();
				}
			} else {
				Logger.d(LOGTAG, "Account registered already");
				// Already registered, so the queue moves straight on to LoginTask.
				xmppManager.runTask();
			}
		}
	}

}
