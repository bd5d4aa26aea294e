/*
 * Runs the login screen: it takes a username and password, or reuses the stored pair at start-up,
 * and hands the encoded password to a UCServiceManager service, then reacts to the result
 * broadcasts that come back. On LOGIN_SUCCESS it stores the credentials and asks an HTTP endpoint
 * about client updates. The answer is posted to `handler`, which either shows an update dialog or
 * runs getSelfInfoAndOther on a worker thread. That method chains XMPP queries and ends with a
 * GET_SELF_INFO_SUCCESS or ACTION_CONNECTION_ERROR broadcast, which the same receiver turns into
 * opening HomeActivity or into an error toast. The flags isLoginSuccess, isClickBack and
 * showLoginToast carry one attempt's state between the click handler, the dialog key listener and
 * the receiver.
 */
package com.rentedex.uc.ui.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.UpdateAppInfo;
import com.rentedex.uc.business.addressbook.CalculPriUtils;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.business.connection.UCServiceManager;
import com.rentedex.uc.business.listener.MyPacketListener;
import com.rentedex.uc.commmon.FileUtil;
import com.rentedex.uc.commmon.StringUtils;
import com.rentedex.uc.config.Constants;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.OaPriUnit;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.entity.address.PriUnitInfo;
import com.rentedex.uc.entity.address.ServerType;
import com.rentedex.uc.entity.address.UpdateTimeVo;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.base.BaseActivity;
import com.rentedex.uc.ui.intercept.TelInterceptService;
import com.rentedex.uc.utils.DES;
import com.rentedex.uc.utils.DialogUtils;
import com.rentedex.uc.utils.HistoryUserUtils;
import com.rentedex.uc.utils.NewMessageEncoder;
import com.rentedex.uc.utils.ParseUpdateAppInfo;
import com.rentedex.uc.utils.SendAccountPacket;
import com.rentedex.uc.utils.XmlParserUtils;
import com.rentedex.uc.utils.XmppUtils;
import com.rentedex.uc.utils.log.Logger;
import com.rentedex.uc.widget.loginResize.ResizeLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class LoginActivity extends BaseActivity implements OnClickListener,
		OnItemClickListener, OnFocusChangeListener {

	private static final String TAG = "LOGINACTIVITY";
	@ViewInject(R.id.et_login_username)
	private EditText et_login_username;

	@ViewInject(R.id.et_login_password)
	private EditText et_login_password;

	@ViewInject(R.id.ll_parent)
	private ResizeLayout ll_parent;

	@ViewInject(R.id.login_logoless)
	private ImageView login_logoless;

	@ViewInject(R.id.ib_login_pwdhide)
	private ImageView ib_login_pwdhide;

	@ViewInject(R.id.ib_select_user)
	private ImageButton ib_select_user;

	@ViewInject(R.id.bt_login)
	private Button bt_login;
	@ViewInject(R.id.tv_server_setting)
	private TextView tv_server_setting;

	private PopupWindow pw;
	/**
	 * Loaded once in onCreate and indexed by list position in onItemClick, so the list shown to
	 * the user must come from this same list.
	 */
	private List<String> historyUsers;

	/**
	 * Starts true and is updated by onNetworkState; both auto-login and the login button check it
	 * before starting the service.
	 */
	private boolean isConnected = true;
	/**
	 * Receives only MSG_RESIZE messages from the layout resize listener and shows or hides the
	 * logo on the UI thread.
	 */
	private InputHandler mHandler = new InputHandler();
	private boolean isShowDialog = true;
	/**
	 * Shares the value 1 with LOAD_MAINUI without conflict, because MSG_RESIZE goes to mHandler
	 * and LOAD_MAINUI goes to `handler`.
	 */
	private final static int MSG_RESIZE = 1;

	/**
	 * Values carried in msg.arg1 of a MSG_RESIZE message; InputHandler treats BIGGER as show-logo
	 * and any other value as hide-logo.
	 */
	private final static int SMALLER = 2;
	private final static int BIGGER = 1;

	/**
	 * Plaintext credentials of the current attempt. The LOGIN_SUCCESS branch saves them, so they
	 * must be set before the service can report success: login() sets them from the fields, and
	 * onCreate sets them from preferences on the auto-login path.
	 */
	private String userName;
	private String passWord;
	/**
	 * Preferences file "global_config", holding currentUser, the encoded currentPass, savepassword
	 * and the server settings KEY_HOST, KEY_PORT and KEY_SERVICENAME.
	 */
	private SharedPreferences sp;
	/**
	 * One-shot guard so that only the first failure broadcast of an attempt shows a toast. login()
	 * sets it true, and each error branch or a back press on the loading dialog clears it. The
	 * auto-login path never sets it.
	 */
	public boolean showLoginToast;
	/**
	 * Progress dialog of the current attempt. Each result branch of the receiver dismisses it only
	 * if it exists and is showing, because it may already be gone.
	 */
	private Dialog loading;
	private AppContext app;
	/**
	 * Set when back is pressed on the loading dialog. If GET_SELF_INFO_SUCCESS still arrives
	 * afterwards, the service is stopped instead of the home screen being opened.
	 */
	private boolean isClickBack;
	/**
	 * Makes the LOGIN_SUCCESS branch run once per attempt: the first broadcast sets it, later
	 * duplicates return early, and login() resets it.
	 */
	private boolean isLoginSuccess;

	private MyDismissListener dismissListener;
	protected static final int LOAD_MAINUI = 1;

	/**
	 * Both are filled by the update-check callback before its message is posted, then read by
	 * showUpdateDialog and UpdateListener. An empty apkurl means "open the web page instead of
	 * downloading".
	 */
	private String updateStr;
	private String apkurl;
	
	/**
	 * Handler codes for update dialogs, which differ from the server's msgcode: msgcode 1 maps to
	 * ONE (3), msgcode 3 to THREE (4), msgcode 4 to FOUR (5). For example, a reply with msgcode 3
	 * reaches the handler with what = 4.
	 */
	protected static final int SHOW_UPDATE_DIALOG_BUTTON_ONE = 3;
	protected static final int SHOW_UPDATE_DIALOG_BUTTON_TWO = 2;
	protected static final int SHOW_UPDATE_DIALOG_BUTTON_THREE = 4;// 更新版本
	protected static final int SHOW_UPDATE_DIALOG_BUTTON_FOUR = 5;// 致信有集团版升级
	protected static final int SERVER_ERROR = 6;// 服务器错误
	private Dialog upDateDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ViewUtils.inject(this);
		// Adds the underline flag to the existing paint flags, so the server-setting text looks
		// like a link.
		tv_server_setting.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		sp = getSharedPreferences("global_config", MODE_PRIVATE);
		// Shows the clear button for the username field while it has text and hides the password
		// clear button, so at most one clear button is visible.
		et_login_username.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String text = et_login_username.getText().toString();
				if (text.length() != 0) {
					ib_select_user.setVisibility(View.VISIBLE);
					ib_login_pwdhide.setVisibility(View.INVISIBLE);
				} else {
					ib_select_user.setVisibility(View.INVISIBLE);
				}
				// 防止文本包含有非法字符
				String editable = et_login_username.getText().toString();
				// Removes the characters listed in stringFilter on every edit. For example, typing
				// "ab:c" becomes "abc" with the cursor moved to the end, at index 3.
				String str = stringFilter(editable);
				// setText fires onTextChanged again, but the second pass finds no forbidden
				// characters and stops, so the listener does not loop.
				if (!editable.equals(str)) {
					et_login_username.setText(str);
					et_login_username.setSelection(str.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Mirrors the username watcher: the password clear button shows only while the password
		// has text, and the username clear button is hidden.
		et_login_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String text = et_login_password.getText().toString();
				if (text.length() != 0) {
					ib_login_pwdhide.setVisibility(View.VISIBLE);
					ib_select_user.setVisibility(View.INVISIBLE);
				} else {
					ib_login_pwdhide.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Hides the logo when the layout shrinks, for example when the soft keyboard opens, and
		// shows it again when the layout grows by more than R.dimen.softkey_valve. For example, a
		// height change from 1200 to 700 sends SMALLER. A change from 700 to 1200 sends BIGGER
		// only if 500 exceeds the valve; a smaller growth sends nothing.
		ll_parent.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				int change = BIGGER;
				if (h < oldh) {
					change = SMALLER;
					Message msg = new Message();
					msg.what = MSG_RESIZE;
					msg.arg1 = change;
					mHandler.sendMessage(msg);
				}
				if (h - oldh > getResources().getDimension(
						R.dimen.softkey_valve)) {
					Message msg = new Message();
					msg.what = MSG_RESIZE;
					msg.arg1 = change;
					mHandler.sendMessage(msg);
				}
			}
		});
		bt_login.setOnClickListener(this);
		et_login_password.setOnFocusChangeListener(this);
		et_login_username.setOnFocusChangeListener(this);

		// Reads the remembered user names once, for the history selection.
		historyUsers = HistoryUserUtils.getHistoryUsers(this);
		ib_select_user.setOnClickListener(this);
		tv_server_setting.setOnClickListener(this);
		ib_login_pwdhide.setOnClickListener(this);

		app = (AppContext) getApplication();
		dismissListener = new MyDismissListener();
		// Single receiver for the whole login flow. It handles both the service's broadcasts and
		// the ones getSelfInfoAndOther sends, and it runs on the main thread, so it may touch the
		// views and dialogs directly.
		connectionReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i("tag", "接收广播=" + intent.getAction());
				String action = intent.getAction();
				intent.getIntExtra("type", 0);

				// Credentials are saved before the update check. The check's reply decides whether
				// the user sees an update dialog or the flow continues straight to
				// getSelfInfoAndOther.
				if ("uc.intent.action.LOGIN_SUCCESS".equals(action)) {// 登陆成功
					if (isLoginSuccess) {
						return;
					} else {
						isLoginSuccess = true;

					}
					saveLoginInfo(userName, passWord);
					//检查版本更新消息
					String clientVersion = getAppVersion(LoginActivity.this, getPackageName());
					checkUpdateInfo(GlobalEntityCache.serverVersion, clientVersion);

				} else if ("uc.intent.action.GET_SELF_INFO_SUCCESS".equals(action)) {
					System.out.println("登陆成功，要发送开启服务的广播了");
					if (isClickBack) {// 如果是点击了返回，那么要停止service，并且loading也要消失
						UCServiceManager.stopService(LoginActivity.this);
						if (loading != null && loading.isShowing()) {
							loading.dismiss();
						}
					} else {
						if (loading != null && loading.isShowing()) {
							loading.dismiss();
						}
						// The DAO can be null here, so this is guarded. It marks chat messages
						// that were still uploading as failed to send.
						UCDao dao = GlobalEntityCache.getInstance(app)
								.getUcdao();
						if(dao!=null){
							dao.updateUploadingChatMsgToSendFail();
						}
						
						// Call interception defaults to on when the per-user preference has never
						// been written.
						boolean isIntercept = GlobalEntityCache.getInstance(app)
								.getSelfSp().getBoolean("isIntercept", true);
						if (isIntercept) {
							Intent interceptService = new Intent(app,
									TelInterceptService.class);
							context.startService(interceptService);
						}

						// Re-enables the reminders that login() switched off at the start of the
						// attempt.
						MyPacketListener.canRemind = true;
						Intent startIntent = new Intent(LoginActivity.this,
								HomeActivity.class);
						startActivity(startIntent);
						overridePendingTransition(R.anim.tran_next_in,
								R.anim.tran_next_out);
						// Finishes the login screen so that back from HomeActivity does not return
						// to it.
						LoginActivity.this.finish();
					}

				} else if ("uc.intent.action.ACTION_CONNECTION_ERROR".equals(action)) {// 服务连接出错！
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
					}
					if (showLoginToast) {
						Toast.makeText(LoginActivity.this,
								R.string.Login_error_connect_fail, Toast.LENGTH_LONG).show();
						showLoginToast = false;
					}
					UCServiceManager.stopService(context);
				} else if ("uc.intent.action.USERNAME_ERROR".equals(action)) {// 密码出错！
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
					}
					if (showLoginToast) {
						Toast.makeText(context,
								R.string.Login_error_user_pwd_error, Toast.LENGTH_LONG).show();
						showLoginToast = false;
					}
					UCServiceManager.stopService(context);
				} else if ("uc.intent.action.ACTION_LOGIN_ERROR".equals(action)) {// 通用错误
					// The generic login error shows the same message as a wrong username or
					// password.
					if (showLoginToast) {
						Toast.makeText(LoginActivity.this,
								R.string.Login_error_user_pwd_error, Toast.LENGTH_LONG)
								.show();
						showLoginToast = false;
					}
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
					}
					System.out.println("ACTION_LOGIN_ERROR");
					UCServiceManager.stopService(context);
				} 
				else if ("uc.intent.action.ACTION_LOGIN_RESIGNATION".equals(action)
						||"uc.intent.action.ACTION_LOGIN_DISABLE".equals(action)
						||"uc.intent.action.ACTION_LOGIN_DELETE".equals(action)) {// 账号停用
					// Resigned, disabled and deleted accounts all share one "account disabled"
					// message.
					if (showLoginToast) {
						Toast.makeText(context,
								R.string.uc_error_current_disable_2,
								Toast.LENGTH_LONG).show();
						showLoginToast = false;
					}
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
					}
					UCServiceManager.stopService(context);
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("uc.intent.action.LOGIN_SUCCESS");
		filter.addAction("uc.intent.action.ACTION_CONNECTION_ERROR");
		filter.addAction("uc.intent.action.USERNAME_ERROR");
		filter.addAction("uc.intent.action.ACTION_LOGIN_ERROR");
		filter.addAction("uc.intent.action.GET_SELF_INFO_SUCCESS");
		filter.addAction("uc.intent.action.ACTION_LOGIN_RESIGNATION");
		filter.addAction("uc.intent.action.ACTION_LOGIN_DISABLE");
		filter.addAction("uc.intent.action.ACTION_LOGIN_DELETE");
		// Passes a broadcaster permission, so the system only delivers these actions from senders
		// that hold com.rentedex.uc.permission.BROADCAST. onDestroy unregisters the receiver.
		registerReceiver(connectionReceiver, filter, "com.rentedex.uc.permission.BROADCAST", null);

		// Auto-login starts only when both a user name and an encoded password are stored; see
		// isAutoLogin.
		if (isAutoLogin()) {
			if (isConnected) {
				loading = DialogUtils.createLoading(this,
						new DialogKeyListenr());
				loading.show();
				loading.setOnDismissListener(dismissListener);

				isClickBack = false;
				// Also sets the login name in GlobalEntityCache before the service starts.
				Pair<String, String> pair = getAutoLoginInfo();

				loginUCServer(pair.first, pair.second);
			} else {
				DialogUtils.createInfo(LoginActivity.this, "提示",
						R.string.uc_connect_overtime).show();
			}
		}

		// Runs after the auto-login start but still before any broadcast can be handled, because
		// onReceive runs on this same main thread. The fields are therefore filled when
		// LOGIN_SUCCESS re-saves them.
		userName = sp.getString("currentUser", "");
		if (!TextUtils.isEmpty(userName)) {
			et_login_username.setText(userName);
		}
		if (!TextUtils.isEmpty(sp.getString("currentPass", ""))) {
			// Decodes the stored password so that passWord holds plaintext, matching what login()
			// stores for a manual attempt.
			passWord = new DES().authcode(sp.getString("currentPass", ""),
					"DECODE", "DES_KEY_PLACEHOLDER");
		}

	}
	/**
	 * Builds the dialog for one update case. THREE offers the download through UpdateListener or
	 * quits the process. ONE opens the web page and quits, or continues via LOAD_MAINUI. FOUR
	 * offers the download or continues via LOAD_MAINUI.
	 */
	protected void showUpdateDialog(int isForceUpdate){
		UpdateListener listener = new UpdateListener();
		
		switch (isForceUpdate) {
		case SHOW_UPDATE_DIALOG_BUTTON_THREE:
			upDateDialog = DialogUtils.createExit(LoginActivity.this, "提示",
					updateStr, listener, new OnClickListener() {

						@Override
						public void onClick(View v) {
							// 退出程序
							android.os.Process.killProcess(android.os.Process.myPid());
							System.exit(0);
						}
					});
			break;
		case SHOW_UPDATE_DIALOG_BUTTON_TWO:
			break;
		case SHOW_UPDATE_DIALOG_BUTTON_ONE:
			upDateDialog = DialogUtils.createExit(LoginActivity.this, "提示",
					updateStr, new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the download page in a browser before the process is killed,
							// so the update continues outside the app.
							Uri uri = Uri
									.parse("http://app-home.example");
							Intent intent = new Intent(Intent.ACTION_VIEW,
									uri);
							startActivity(intent);
							// 退出程序
							android.os.Process
									.killProcess(android.os.Process
											.myPid());
							System.exit(0);
						}
					}, new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Continues the login chain exactly as if no update were needed.
							Message msg = handler.obtainMessage();
							msg.what = LOAD_MAINUI;
							handler.sendMessage(msg);
							upDateDialog.dismiss();

						}
					});
			break;
		case SHOW_UPDATE_DIALOG_BUTTON_FOUR:
			upDateDialog = DialogUtils.createExit(LoginActivity.this, "提示", updateStr, listener,
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							Message msg = handler.obtainMessage();
							msg.what = LOAD_MAINUI;
							handler.sendMessage(msg);
							upDateDialog.dismiss();
						}
					});
			break;

		default:
			break;
		}
		upDateDialog.show();
	}

	/**
	 * Reads versionName of the given package. It falls back to "" when the package is not found.
	 */
	private String getAppVersion(Context context,String packname) {
		String versionname = "";
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(packname, 0);
			versionname = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionname;
	}
	
	/**
	 * Compares the signer list of a downloaded APK with this app's own. It returns false when the
	 * archive cannot be parsed, carries no signatures, or the app's own info cannot be read.
	 * Arrays.equals requires the same count and the same order of signatures.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(
				apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null
				|| archiveInfo.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo ownInfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archiveInfo.signatures, ownInfo.signatures);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sends a GET request with the client and server versions as query parameters and turns the
	 * reply into one message for `handler`. The single Message is shared by both callbacks, and
	 * only one of them runs per request.
	 */
	private void checkUpdateInfo(String serverVersion, final String clientVersion){
		final Message msg = Message.obtain();
		String url = "http://update.example/UcVsersionServlet?Clientversion="
				+ clientVersion + "&serverVersion="
				+ serverVersion + "&clientType=android&protver=1.0";
		Logger.i(TAG,"检查更新Url:" + url);
		HttpUtils utils = new HttpUtils();
		utils.send(HttpMethod.GET, url, new RequestCallBack<String>() {// 父类无参构造
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				Logger.i(TAG, responseInfo.result);
				UpdateAppInfo updateAppInfo = ParseUpdateAppInfo
						.parseInfo(result);
				// Maps the server's msgcode to a handler code and sets updateStr and, except for
				// code 1, apkurl. Code 1 clears apkurl so that a download through UpdateListener
				// would fall back to the web page.
				int msgcode = updateAppInfo.getMsgcode();
				switch (msgcode) {
				case 1:
					msg.what = SHOW_UPDATE_DIALOG_BUTTON_ONE;
					apkurl = "";
					updateStr = "请下载最新版本致信";
					break;
				case 3: // 弹出升级dialog
					msg.what = SHOW_UPDATE_DIALOG_BUTTON_THREE;
					apkurl = updateAppInfo.getDownloadurl();
					updateStr = "您当前客户端版本是V"
									+ clientVersion + "，需要升级到V"
									+ updateAppInfo.getLastversion();
					break;
				case 4:
					msg.what = SHOW_UPDATE_DIALOG_BUTTON_FOUR;
					apkurl = updateAppInfo.getDownloadurl();
					updateStr = "致信最新版本为V"
									+ updateAppInfo.getLastversion()
									+ "支持群组功能，是否立刻升级？";
					break;
				// Codes 2, 5 and any unknown code skip the dialog and go straight on to loading
				// user data.
				case 2:
				case 5:
				default:
					msg.what = LOAD_MAINUI;
					break;
				}
				handler.sendMessage(msg);
			}

			// A failed check posts SERVER_ERROR, which the handler treats like LOAD_MAINUI but
			// without dismissing a dialog, so an unreachable update server does not block login.
			@Override
			public void onFailure(HttpException error, String msgs) {// 失败时调用
				msg.what = SERVER_ERROR;
				handler.sendMessage(msg);
			}
		});
		
	}
	/**
	 * Created as a field, so it is bound to the main thread's looper. LOAD_MAINUI and SERVER_ERROR
	 * start a new Thread because getSelfInfoAndOther waits on network replies.
	 */
	private Handler handler = new Handler() {// 处理版本检查结果
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOAD_MAINUI:
				new Thread() {
					public void run() {
						getSelfInfoAndOther();
					}
				}.start();
				if (upDateDialog != null) {
					upDateDialog.dismiss();
				}
				break;
			case SHOW_UPDATE_DIALOG_BUTTON_THREE:
			case SHOW_UPDATE_DIALOG_BUTTON_ONE:
			case SHOW_UPDATE_DIALOG_BUTTON_FOUR:
			case SHOW_UPDATE_DIALOG_BUTTON_TWO:
				showUpdateDialog(msg.what);
				break;
			case SERVER_ERROR:
				new Thread() {
					public void run() {
						getSelfInfoAndOther();
					}
				}.start();
				break;
			}
		}

	};
	/**
	 * Runs on a worker thread and chains four IQ queries in a fixed order: personal info, server
	 * type, unit privileges, and the photo URL prefix. Each query is sent only after a connection
	 * check. Success is reported only through a GET_SELF_INFO_SUCCESS broadcast, and any missing
	 * connection or reply through ACTION_CONNECTION_ERROR.
	 */
	private void getSelfInfoAndOther(){
		
		// 发送获取个人信息的请求并解析
		Packet personInfoPacket = SendAccountPacket.getPersonInfoPacket(
				GlobalEntityCache.getInstance(app).getMyJid(), "", "", "");
		// The connection is checked before each query, because it can drop at any point during the
		// chain.
		if (app.getConnection() == null) {
			Intent intent = new Intent();
			intent.setAction("uc.intent.action.ACTION_CONNECTION_ERROR");
			sendBroadcast(intent);
			return;
		}
		IQ personInfoIQ = XmppUtils.queryIQwithPacketId(
				app.getConnection(), personInfoPacket);

		if (personInfoIQ != null) {
			String personInfo = personInfoIQ.toXML();
			Logger.i(TAG,
					"得到个人信息:" + personInfo);
			List<OrgMemberinfoVo> parserPersonInfo = XmlParserUtils
					.parserPersonInfo(personInfo);

			// Defaults to true, so that when no personal info is parsed the privilege sync later
			// restarts from an empty timestamp.
			boolean calculFlag = true;
			if (parserPersonInfo != null) {// 这一步可以做到判断当前用户的信息是否变更了
				List<OrgMemberinfoVo> oldMember = GlobalEntityCache
						.getInstance(app).getUcdao().getMyInfos();
				// The result decides whether the privilege sync restarts from scratch. The new
				// personal info is stored after the comparison, so the comparison still sees the
				// old rows.
				calculFlag = CalculPriUtils.calculMyDetailsChange(
						parserPersonInfo, oldMember);

				GlobalEntityCache.getInstance(app).getUcdao()
						.setMyInfo(parserPersonInfo);
			} else {
				// Broadcasts an error without returning, so the server-type query still runs after
				// this.
				Intent intent = new Intent();
				intent.setAction("uc.intent.action.ACTION_CONNECTION_ERROR");
				sendBroadcast(intent);
			}

			Packet serverTypePacket = SendAccountPacket.getServerTypePacket();
			if (app.getConnection() == null) {
				Intent intent = new Intent();
				intent.setAction("uc.intent.action.ACTION_CONNECTION_ERROR");
				sendBroadcast(intent);
				return;
			}
			IQ serverTypeIQ = XmppUtils.queryIQwithPacketId(
					app.getConnection(), serverTypePacket);
			String serverType = "";
			if (serverTypeIQ != null) {
				String queryServertype = serverTypeIQ.toXML();
				Logger.i(TAG,
						"得到服务器类型:" + queryServertype);
				ServerType ser_Type = XmlParserUtils
						.getServerType(queryServertype);
				serverType = ser_Type.getType();
				// Per-user preferences file named after the login name that loginUCServer or
				// getAutoLoginInfo set.
				SharedPreferences selfsp = getSharedPreferences(
						GlobalEntityCache.getInstance(app).getLoginName(),
						Context.MODE_PRIVATE);
				// 获得Editor 对象
				Editor edit = selfsp.edit();
				edit.putString("servertype", serverType);
				edit.commit();

				String serverDBUpdateTime = GlobalEntityCache.getInstance(app)
						.getUcdao().getUpdateTime("serverdb", "serverdb");
				String updatetime = ser_Type.getUpdatetime();

				// Clears the local tables when no serverdb timestamp is stored or it differs,
				// ignoring case, from the server's. For example, a stored "A" and a received "B"
				// clear the tables and then store "B".
				if (TextUtils.isEmpty(serverDBUpdateTime)
						|| (!serverDBUpdateTime.equalsIgnoreCase(updatetime))) {
					// 数据库中还没有serverdb的相关信息，或者数据库保存的svrdb时间不同
					GlobalEntityCache.getInstance(app).getUcdao()
							.clearTable();
					System.out.println("清空数据表了"+" "
							+ " 数据库保存时间："
							+ serverDBUpdateTime
							+ " 服务器新时间："
							+ updatetime);
					UpdateTimeVo updateTimeVo = new UpdateTimeVo();
					updateTimeVo.setType("serverdb");
					updateTimeVo.setTypeId("serverdb");
					updateTimeVo.setUpdateTime(updatetime);
					GlobalEntityCache.getInstance(app).getUcdao()
							.setUpdateTime(updateTimeVo);
				}

				// On first login this records the account type with an empty time. If the type has
				// changed, the new type inherits the old type's update time, so the sync position
				// carries over.
				String oldServerType = GlobalEntityCache.getInstance(app)
						.getUcdao().getAccountType();
				if (TextUtils.isEmpty(oldServerType)) {
					// 数据库中还没有servertype的相关信息
					UpdateTimeVo updateTimeVo = new UpdateTimeVo();
					updateTimeVo.setType("account");
					updateTimeVo.setTypeId(serverType);
					updateTimeVo.setUpdateTime("");
					GlobalEntityCache.getInstance(app).getUcdao()
							.setUpdateTime(updateTimeVo);
				} else if (!oldServerType.equalsIgnoreCase(serverType)) {
					String oldAccountUpdatetime = GlobalEntityCache
							.getInstance(app).getUcdao()
							.getUpdateTime("account", oldServerType);
					UpdateTimeVo updateTimeVo = new UpdateTimeVo();
					updateTimeVo.setType("account");
					updateTimeVo.setTypeId(serverType);
					updateTimeVo.setUpdateTime(oldAccountUpdatetime);
					GlobalEntityCache.getInstance(app).getUcdao()
							.setUpdateTime(updateTimeVo);
				}
				// 获取单位权限
				String updatetimeAccPrivelige = GlobalEntityCache.getInstance(
						app).getUcdao().getUpdateTime("privilege", "privilege");
				if (calculFlag) {// 如果更新了个人信息，那么权限也要从头开始更新了
					updatetimeAccPrivelige = "";
				}
				Packet accountAccPacket = SendAccountPacket.getAccountAccPacket(
						"", updatetimeAccPrivelige);
				if (app.getConnection() == null) {
					Intent intent = new Intent();
					intent.setAction("uc.intent.action.ACTION_CONNECTION_ERROR");
					sendBroadcast(intent);
					return;
				}
				IQ accountAccIQ = XmppUtils.queryIQwithPacketId(
						app.getConnection(), accountAccPacket);
				if(accountAccIQ!=null){
					String priDetail = accountAccIQ.toXML();
					Logger.i(TAG,
							"得到单位权限信息:"
									+ priDetail);
					PriUnitInfo priUnitInfo = XmlParserUtils.getPriList(priDetail);
					
					String priUpdatetime = priUnitInfo.getUpdatetime();
					List<OaPriUnit> list = priUnitInfo.getList();
					
					// Stores the received privilege units before the recalculation below, which
					// reads them back from the DAO.
					GlobalEntityCache.getInstance(app).getUcdao().insertMemberPri(list, true);

					if (calculFlag) {// 重新计算权限
						CalculPriUtils.calculPriAll(GlobalEntityCache.getInstance(app).getUcdao());
					}
					// The timestamp is stored only when the server marks this as the last packet.
					// Otherwise the next login asks again from the previous timestamp.
					if (priUnitInfo.isLastPacket()) {
						// 保存本次的updatetime
						UpdateTimeVo updateTimeVo = new UpdateTimeVo();
						updateTimeVo.setType("privilege");
						updateTimeVo.setTypeId("privilege");
						updateTimeVo.setUpdateTime(priUpdatetime);
						GlobalEntityCache.getInstance(app).getUcdao()
								.setUpdateTime(updateTimeVo);
					}
					
					Packet photoUrlPre = SendAccountPacket.getPhotoUrlPre();
					if (app.getConnection() == null) {
						Intent intent = new Intent();
						intent.setAction("uc.intent.action.ACTION_CONNECTION_ERROR");
						sendBroadcast(intent);
						return;
					}
					IQ photoUrlPreIQ = XmppUtils
							.queryIQwithPacketId(app.getConnection(),
									photoUrlPre);
					if(photoUrlPreIQ!=null){
						String queryPhotoUrlPre = photoUrlPreIQ.toXML();
						Logger.i(TAG,
								"得到photo前半段东西:"
										+ queryPhotoUrlPre);
						String personPhotoPre = XmlParserUtils
								.getPersonPhotoPre(queryPhotoUrlPre);
						SharedPreferences selfSp = GlobalEntityCache.getInstance(
								app).getSelfSp();
						// 获得Editor 对象
						Editor edit1 = selfSp.edit();
						// Rewrites the received photo prefix with the host from the server
						// settings before saving it for the user.
						String targetIp = sp.getString(
								"KEY_HOST", "");
						String targetPersonPhotoPre = StringUtils
								.replaceHttpUrl(targetIp, personPhotoPre);
						edit1.putString("KEY_PHOTO_URL",
								targetPersonPhotoPre);
						edit1.commit();
						Logger.i(TAG,
								"targetPersonPhotoPre:" + targetPersonPhotoPre);

						// Only this path reaches the GET_SELF_INFO_SUCCESS branch of the receiver,
						// which opens the home screen.
						Intent intent = new Intent();
						intent.setAction("uc.intent.action.GET_SELF_INFO_SUCCESS");
						sendBroadcast(intent);
					} else {
						Intent intent = new Intent();
						intent.setAction("uc.intent.action.ACTION_CONNECTION_ERROR");
						sendBroadcast(intent);
					}
				}else {
					Intent intent = new Intent();
					intent.setAction("uc.intent.action.ACTION_CONNECTION_ERROR");
					sendBroadcast(intent);
				}
			} else {

				Intent intent = new Intent();
				intent.setAction("uc.intent.action.ACTION_CONNECTION_ERROR");
				sendBroadcast(intent);
			}
		} else {
			Intent intent = new Intent();
			intent.setAction("uc.intent.action.ACTION_CONNECTION_ERROR");
			sendBroadcast(intent);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		((AppContext) getApplication()).exit(LoginActivity.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// The two small buttons clear their fields; despite its id, ib_select_user only empties
		// the username field here.
		switch (v.getId()) {
		case R.id.ib_select_user:
			et_login_username.setText("");
			break;
		case R.id.ib_login_pwdhide:
			et_login_password.setText("");
			break;
		// Clears the cached DAO before the new attempt. The loading dialog is created before the
		// inputs are checked but shown only after both are non-empty, so a validation toast never
		// leaves a spinner up.
		case R.id.bt_login:
			GlobalEntityCache.getInstance(app).clearUCDao();
			isShowDialog = true;
			loading = DialogUtils.createLoading(this, new DialogKeyListenr());
			loading.setOnDismissListener(dismissListener);

			isClickBack = false;
			if (TextUtils.isEmpty(et_login_username.getText().toString())) {
				Toast.makeText(this,
						"请输入用户名", Toast.LENGTH_LONG).show();
				return;
			} else if (TextUtils.isEmpty(et_login_password.getText()
					.toString())) {
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
				Toast.makeText(this,
						"请输入密码", Toast.LENGTH_LONG).show();
				return;
			}
			loading.show();

			// With no network the attempt ends at once: loading is dismissed, the connection-fail
			// toast is shown, and the service is stopped.
			if (isConnected) {
				login();
			} else {
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
				Toast.makeText(this, R.string.Login_error_connect_fail, Toast.LENGTH_LONG)
						.show();
				UCServiceManager.stopService(this);
			}
			break;

		case R.id.tv_server_setting:
			Intent intent = new Intent(LoginActivity.this,
					ServerSettingActivity.class);
			// CLEAR_TOP reuses an existing ServerSettingActivity and removes the activities above
			// it instead of stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		}
	}

	/**
	 * 登陆
	 */
	private void login() {
		// Switches reminders off until GET_SELF_INFO_SUCCESS turns them back on, and resets the
		// per-attempt flags before any broadcast can arrive.
		MyPacketListener.canRemind = false;
		showLoginToast = true;
		isLoginSuccess = false;
		userName = et_login_username.getText().toString();
		passWord = et_login_password.getText().toString();
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(passWord)) {
			return;
		}

		loginUCServer(userName, passWord);
	}

	/**
	 * 登陆UC
	 */
	private void loginUCServer(String userName, String password) {

		// The password is encoded together with the user name. If encoding throws, the exception
		// is only logged and the password is passed on unchanged.
		try {
			NewMessageEncoder encode = new NewMessageEncoder();
			password = encode.encode(userName, password);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Server settings default to an empty host, Constants.Configs.PORT and the service name
		// "localhost" when none are saved.
		String host = sp.getString("KEY_HOST", "");
		int port = sp.getInt("KEY_PORT", Constants.Configs.PORT);
		String serviceName = sp.getString("KEY_SERVICENAME",
				"localhost");

		// Sets the login name before the service starts, because later steps open per-user
		// preferences under that name.
		GlobalEntityCache.getInstance(app).setLoginName(userName);
		UCServiceManager ucServiceManager = new UCServiceManager(this, host,
				port, serviceName, userName, password);
		ucServiceManager.startService();
	}

	/**
	 * 保存用户名密码
	 * 
	 * @param userName
	 * @param passWord
	 */

	private void saveLoginInfo(String userName, String passWord) {

		// Stores the plaintext password in encoded form through DES.authcode with "ENCODE".
		// getAutoLoginInfo and onCreate read it back with "DECODE" and the same key argument, so
		// both sides must change together.
		Editor edit = sp.edit();
		edit.putString("currentUser", userName);
		edit.putBoolean("savepassword", true);
		edit.putString(
				"currentPass",
				new DES().authcode(passWord, "ENCODE", "DES_KEY_PLACEHOLDER"));
		edit.commit();

	}

	/**
	 * 是否自动登陆
	 */
	private boolean isAutoLogin() {
		// Blank values count as missing, so a user name consisting only of spaces does not trigger
		// auto-login.
		String userName = sp.getString("currentUser", "");
		String password = sp.getString("currentPass", "");

		return StringUtils.isNotBlank(userName)
				&& StringUtils.isNotBlank(password);
	}

	/**
	 * Returns the stored user name with the decoded password and sets the login name as a side
	 * effect.
	 */
	private Pair<String, String> getAutoLoginInfo() {
		String userName = sp.getString("currentUser", "");
		GlobalEntityCache.getInstance(app).setLoginName(userName);
		String password = sp.getString("currentPass", "");
		password = new DES().authcode(password, "DECODE",
				"DES_KEY_PLACEHOLDER");
		return Pair.create(userName, password);
	}

	private BroadcastReceiver connectionReceiver;

	@Override
	protected void onDestroy() {
		// Guarded because the receiver field is assigned in onCreate.
		if (connectionReceiver != null) {
			unregisterReceiver(connectionReceiver);
		}

		super.onDestroy();
	}

	class InputHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESIZE:
				// GONE rather than INVISIBLE, so the logo's space goes back to the form while the
				// keyboard is open.
				if (msg.arg1 == BIGGER) {
					login_logoless.setVisibility(View.VISIBLE);
				} else {
					login_logoless.setVisibility(View.GONE);
				}
				break;
			}
			super.handleMessage(msg);
		}

	}

	private class MyDismissListener implements OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {

		}
	}

	/**
	 * Handles only the first back press, with repeat count 0, on the loading dialog. It cancels
	 * the attempt by stopping the service and marking isClickBack. It returns false, so the key
	 * event is not consumed.
	 */
	public class DialogKeyListenr implements OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				showLoginToast = false;
				isClickBack = true;
				UCServiceManager.stopService(LoginActivity.this);
				dialog.dismiss();
			}
			return false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 选择历史用户
		et_login_username.setText(historyUsers.get(position));
		pw.dismiss();
	}

	/**
	 * Callback from BaseActivity that updates the network flag checked before each login.
	 */
	@Override
	protected void onNetworkState(boolean isConnected) {
		System.out.println("Login:" + isConnected);
		this.isConnected = isConnected;
	}

	@Override
	protected void onConnectionState(boolean isConnected) {

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// A clear button is visible only while its field has focus and is non-empty; losing focus
		// always hides it.
		switch (v.getId()) {
		case R.id.et_login_username:
			if (hasFocus) {
				if (!TextUtils.isEmpty(et_login_username.getText().toString())) {
					ib_select_user.setVisibility(View.VISIBLE);
				} else {
					ib_select_user.setVisibility(View.INVISIBLE);
				}
			} else {
				ib_select_user.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.et_login_password:
			if (hasFocus) {
				if (!TextUtils
						.isEmpty(et_login_password.getText().toString())) {

					ib_login_pwdhide.setVisibility(View.VISIBLE);
				} else {
					ib_login_pwdhide.setVisibility(View.INVISIBLE);
				}
			} else {
				ib_login_pwdhide.setVisibility(View.INVISIBLE);
			}
			break;
		}
	}

	private void showSoftKey(final EditText edit) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) edit
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(edit, 0);
			}
		}, 300);
	}

	/**
	 * 防止特殊字符导致用户名验证不通过
	 * 
	 * @param str
	 * @return
	 * @throws PatternSyntaxException
	 */
	public String stringFilter(String str) throws PatternSyntaxException {
		// The character class removes / : * & ? < > | ' " together with newline and tab. In the
		// pattern, "\\:" is an escaped colon. For example, "a*b|c" becomes "abc".
		String regEx = "[/\\:*&?<>|'\"\n\t" + "]"; // 要过滤掉的字符
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("");

	}
	/**
	 * Handles the "update now" button. It stops the login service and closes the dialogs, then
	 * either opens the web page when apkurl is empty or downloads the APK. When external storage
	 * is not mounted, nothing is downloaded.
	 */
	private class UpdateListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			Log.i("HomeActivity","下载："+apkurl+"替换安装");
			if(upDateDialog != null){
				upDateDialog.dismiss();
			}
			UCServiceManager.stopService(LoginActivity.this);
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			if(TextUtils.isEmpty(apkurl)){
				Uri uri = Uri
						.parse("http://app-home.example");
				Intent intent = new Intent(Intent.ACTION_VIEW,
						uri);
				
				startActivity(intent);
			}else {
				if(Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)){// 判断sdcard是否挂载
					 final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);// 进度条，弹窗
					   progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 水平进度条
					   progressDialog.setTitle("提示");
					   progressDialog.setMessage("正在下载更新文件...");
					   progressDialog.setIcon(R.drawable.uc_icon);
					   progressDialog.setProgress(100);
					   progressDialog.setIndeterminate(false);
					   progressDialog.setCancelable(false);//使用户不能取消，如果设true那么我们需要给他警告的监听
					   progressDialog.show();
					   HttpUtils http = new HttpUtils();
					   // Downloads into the UCAPK directory as zx.apk. The callbacks drive the
					   // progress dialog and install the file only after the signature check.
					   http.download(apkurl, FileUtil.getSaveDirPath("UCAPK").getAbsolutePath()+"/zx.apk", new  RequestCallBack<File>() {
						   
						   @Override
						   public void onSuccess(ResponseInfo<File> responseInfo) {//下载成功，自动安装
							   Logger.i("MainActivity", "apk包地址："+responseInfo.result.getAbsolutePath());
							   // A file whose signers differ from this app's is deleted and
							   // reported as a failed download, so no install is started.
							   if (!isSignedLikeThisApp(responseInfo.result)) {
								   responseInfo.result.delete();
								   Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_LONG).show();
								   progressDialog.dismiss();
								   if (loading != null && loading.isShowing()) {
									   loading.dismiss();
								   }
								   return;
							   }
							   
							   // 安装应用
							   Intent intent = new Intent();
							   //执行动作
							   intent.setAction(Intent.ACTION_VIEW);
							   //执行的数据类型
							   intent.addCategory(Intent.CATEGORY_DEFAULT);
							   // Hands the APK to the system installer and then ends the process,
							   // so the new version can replace it.
							   intent.setDataAndType(Uri.fromFile(responseInfo.result), "application/vnd.android.package-archive");//编辑文件路径和文件类型
							   startActivity(intent);
							   // 退出程序
							   android.os.Process
									   .killProcess(android.os.Process
											   .myPid());
							   System.exit(0);
						   }
						   @Override
						   public void onFailure(HttpException error, String msg) {//下载失败，友情提示
							   Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_LONG).show();
							   progressDialog.dismiss();
							   if (loading != null && loading.isShowing()) {
									loading.dismiss();
								}
						   }
						   @Override
						   public void onLoading(long total, long current,
						   		boolean isUploading) {//正在下载
						   	super.onLoading(total, current, isUploading);
						   	// Progress values are cast from long to int for the dialog's maximum
						   	// and current position.
						   	progressDialog.setMax((int) total);
						   	progressDialog.setProgress((int) current);
						   }
					   }); 
				}

			}
		
		}

	}
	

}
