/*
 * Lets the user enter a server host and port, checks that the server answers, and stores both
 * before opening the login screen. onCreate injects the views, loads the host history and the
 * saved port, and wires the text, focus and click listeners that toggle the clear buttons. Next
 * validates the host format, the port range and the network state, then calls
 * LoginManager.checkUCConnection; on success the callback saves the pair and starts LoginActivity.
 * History entries are "host----port" strings, newest first, shared by the pre-filled field, the
 * drop-down list and saveServerIp.
 */
package com.rentedex.uc.ui.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rentedex.uc.R;
import com.rentedex.uc.adapter.HistoryUsersAdapter;
import com.rentedex.uc.business.login.LoginManager;
import com.rentedex.uc.business.login.UCConnectionListener;
import com.rentedex.uc.business.login.impl.LoginManagerImpl;
import com.rentedex.uc.commmon.StringUtils;
import com.rentedex.uc.config.Constants;
import com.rentedex.uc.ui.base.BaseActivity;
import com.rentedex.uc.utils.DialogUtils;
import com.rentedex.uc.utils.HistoryUserUtils;
import com.rentedex.uc.utils.log.Logger;
import com.rentedex.uc.widget.loginResize.ResizeLayout;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 服务器地址设置页面
 */
public class ServerSettingActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener {

	public static final String TAG = "ServerSettingActivity";
	/** 设置页面 */
	@ViewInject(R.id.ll_parent)
	private ResizeLayout ll_parent;
	
	
	/** 判断是否是第一次登陆 */
	private boolean firstLogin;
	private boolean isEdited;
	@ViewInject(R.id.et_login_server)
	private EditText et_login_server;
	@ViewInject(R.id.ib_select_server)
	private ImageButton ib_select_server;
	@ViewInject(R.id.et_port)
	private EditText et_port;
	@ViewInject(R.id.rl_login_host)
	private RelativeLayout rl_login_host;
	@ViewInject(R.id.bt_next)
	private Button bt_next;
	/**
	 * Each entry has the form "host----port". Index 0 is the most recent entry, and saveServerIp
	 * keeps that order.
	 */
	private List<String> historyIp;
	private LoginManager loginManager;
	/** 清除服务器地址 */
	@ViewInject(R.id.ib_delete_server)
	private ImageButton ib_delete_server;
	/** 下拉时重新编辑清除按钮 */
	@ViewInject(R.id.ib_delete_select_server)
	private ImageButton ib_delete_select_server;
	/** 清除端口号 */
	@ViewInject(R.id.ib_delete_port)
	private ImageButton ib_delete_port;
	/** 历史登录用户弹窗 */
	private PopupWindow pw;

	/**
	 * A MSG_RESIZE message carries BIGGER or SMALLER in arg1 to InputHandler.
	 */
	private static final int MSG_RESIZE = 1;
	private static final int BIGGER = 1;
	private static final int SMALLER = 2;
	
	//添加软键盘弹出监听
	private InputHandler mHandler = new InputHandler();
	private SharedPreferences sp;
	/**
	 * Starts as true so that Next works before the first onNetworkState report arrives.
	 */
	private boolean isConnected=true;
	private Dialog infoDialog;
	@ViewInject(R.id.login_logoless)
	private ImageView login_logoless;
	/**
	 * Expects an EditText in msg.obj and moves focus to it; the SoftKeyCallBack instances in
	 * onClick send their target field here.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			EditText edit = (EditText) msg.obj;
			/* 在这里你需要做的是获取焦点并请求焦点 */
			edit.setFocusable(true);
			edit.setFocusableInTouchMode(true);
			edit.requestFocus();
		};
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 实例化sp
		sp = getSharedPreferences("global_config", MODE_PRIVATE);
		setContentView(R.layout.activity_setting);
		ViewUtils.inject(this);

		bt_next.setOnClickListener(this);

		ib_select_server.setOnClickListener(this);

		// 初始化历史登录IP对象
		historyIp = HistoryUserUtils.getHistoryUsers(this);
		ib_delete_select_server.setOnClickListener(this);
		ib_delete_port.setOnClickListener(this);
		ib_delete_server.setOnClickListener(this);
		if (historyIp.size() > 0) {
			String ip = historyIp.get(0).split("----")[0];
			et_login_server.setText(ip);

		} else {
			// 历史记录里没有记录，将下拉框按钮隐藏
			ib_select_server.setVisibility(View.INVISIBLE);
		}
		
		firstLogin = sp.getBoolean("IS_FIRST_LOGIN", true);
		// Once a server has been saved, the button shows the save label instead of the first-setup
		// text.
		if (!firstLogin) {
			bt_next.setText(R.string.Login_Save);
		}
		loginManager = new LoginManagerImpl();
		// Uses the saved port, or Constants.Configs.PORT when none has been stored.
		int port = sp.getInt("KEY_PORT", Constants.Configs.PORT);
		et_port.setText(String.valueOf(port));
		ll_parent.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// A drop in height is reported as SMALLER (keyboard shown). A rise larger than
				// softkey_valve is reported as BIGGER (keyboard hidden). For example, with a valve
				// of 100, a change from 1200 to 700 sends SMALLER, 700 to 1200 sends BIGGER, and a
				// rise of 50 sends nothing.
				int change = BIGGER;
				if (h < oldh) {
					change = SMALLER;
					Message msg = new Message();
					msg.what = MSG_RESIZE;
					msg.arg1 = change;
					mHandler.sendMessage(msg);
				}
				if (h - oldh > getResources().getDimension(R.dimen.softkey_valve)) {
					Message msg = new Message();
					msg.what = MSG_RESIZE;
					msg.arg1 = change;
					mHandler.sendMessage(msg);
				}
			}
		});
		et_login_server.setOnFocusChangeListener(this);
		
		et_login_server.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// At most one host clear button shows: ib_delete_select_server when there is no
				// history, since the drop-down button is hidden then, and ib_delete_server
				// otherwise. Both hide when the field becomes empty.
				if (!TextUtils.isEmpty(et_login_server.getText().toString())) {
					if (historyIp.size()==0) {
						ib_delete_select_server.setVisibility(View.VISIBLE);
						ib_delete_server.setVisibility(View.INVISIBLE);
					}else {
					ib_delete_server.setVisibility(View.VISIBLE);
					ib_delete_select_server.setVisibility(View.INVISIBLE);
					}
				}else {
					ib_delete_select_server.setVisibility(View.INVISIBLE);
					ib_delete_server.setVisibility(View.INVISIBLE);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		et_port.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A non-empty port shows the port's clear button and hides both host clear
				// buttons.
				if (TextUtils.isEmpty(et_port.getText().toString())) {
					// 端口为空，将清除按钮隐藏
					ib_delete_port.setVisibility(View.INVISIBLE);
				} else {
					ib_delete_port.setVisibility(View.VISIBLE);
					ib_delete_select_server.setVisibility(View.INVISIBLE);
					ib_delete_server.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		et_port.setOnFocusChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (et_login_server != null) {
			// Falls back to KEY_HOST only when the field is still empty, i.e. no history entry
			// filled it, so a typed or chosen host is kept across resumes.
			if (TextUtils.isEmpty(et_login_server.getText().toString()) && sp != null) {
				String serverAddress = sp.getString("KEY_HOST",
						"");
					et_login_server.setText(serverAddress);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_delete_server:
		// Both host clear buttons empty the port as well as the host.
		case R.id.ib_delete_select_server:
			et_login_server.setText("");
			et_port.setText("");
			break;
		case R.id.ib_select_server:
			showSelectServerDialog();
			break;
		case R.id.ib_delete_port:
			et_port.setText("");
			break;
		case R.id.bt_next:
			/**
			 * 下一步:
			 * 1.检查服务器地址是否为空、格式是否正确,否提示
			 * 2.检查端口是否为空、是否在有效范围内,否提示
			 * 3.检查网络连接是否可用。否提示
			 * 4.尝试连接UC服务器。连接失败提示
			 * 5.保存用户的服务器地址
			 * 6.跳转至用户登录界面
			 */
			String host = et_login_server.getText().toString().trim();
			 String port = et_port.getText().toString().trim();
				 SoftKeyCallBack	callBack = new SoftKeyCallBack() {
				 @Override
				public void callback() {
					Message message = handler.obtainMessage();
					message.obj=et_login_server;
					handler.sendMessage(message);
					showSoftKey(et_login_server);
				}
				};
			if (StringUtils.isBlank(host)) {
				Toast.makeText(
						this,
						"请设置服务器地址", Toast.LENGTH_LONG)
						.show();
				return;
			}else {
				boolean isIp = Patterns.IP_ADDRESS.matcher(host).matches();
				boolean isNetAdr = Patterns.WEB_URL.matcher(host).matches();
				if (!( isIp|| isNetAdr )) {
					//填写的非IP地址且非网络地址
					Toast.makeText(this,
					"服务器地址或端口错误",Toast.LENGTH_LONG).show();
					return;
				}
			}
			if (StringUtils.isBlank(port)) {
				 callBack = new SoftKeyCallBack() {
					
					@Override
					public void callback() {
						Message message = handler.obtainMessage();
						message.obj=et_port;
						handler.sendMessage(message);
						showSoftKey(et_port);
					}
				};
				Toast.makeText(
						this,
						"请设置端口", Toast.LENGTH_LONG)
						.show();
				return;
			}else {
				// Valid ports are 1 to 65535. For example, 0, 70000 and a port that is no number or
				// too long for an int are all rejected.
				int result = 0;
				try {
					// A NumberFormatException leaves result at 0, which the range check below then
					// rejects.
					result = Integer.parseInt(port);
				} catch (NumberFormatException e) {
				}
				if (result<1 || result>65535) {
					 callBack = new SoftKeyCallBack() {
						
						@Override
						public void callback() {
							Message message = handler.obtainMessage();
							message.obj=et_port;
							handler.sendMessage(message);
							showSoftKey(et_port);
						}
					};
					Toast.makeText(this,
					"服务器地址或端口错误",Toast.LENGTH_LONG).show();
					return;
				}
			}
			// Kept up to date by onNetworkState.
			if (!isConnected) {
				Toast.makeText(
						this,
						"当前网络不可用，请检查网络设置", Toast.LENGTH_LONG)
						.show();
				return;
			}
			
			//测试UC连接
			String serviceName = "localhost";
			// The dialog is shown from preConnected only if it is not already showing, and it is
			// dismissed in isConnected whatever the result.
			final Dialog loadingDialog = DialogUtils.createLoading(this);
			loginManager.checkUCConnection(host, port, serviceName, new UCConnectionListener() {
				@Override
				public void preConnected() {
					if(!loadingDialog.isShowing()){
						loadingDialog.show();
					}
					
				}
				@Override
				public void isConnected(boolean isSuccess) {
					loadingDialog.dismiss();
					if (isSuccess) {
						
						// Saving happens only after a successful check, so a failed connection
						// leaves the stored host, the port and the history unchanged.
						saveServerIp(host, port);
						/* 跳转到LoginActivity */
						Intent intent = new Intent(ServerSettingActivity.this,
								LoginActivity.class);
						// CLEAR_TOP together with finish leaves LoginActivity without this setup
						// screen behind it.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}else {
						Toast.makeText(ServerSettingActivity.this, "连接服务器地址失败", Toast.LENGTH_LONG).show();
					}
					
				}
			});
			break;
		}
	}
	 private void showSoftKey(final EditText edit) {
		// 获取焦点并弹出软键盘
		
		 Timer timer=new Timer();
		// A new Timer is created on each call; after 300 ms its own thread asks the input method
		// to show the keyboard for the field.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {  /* 弹出软键盘必须加延时 */
				InputMethodManager inputManager = (InputMethodManager) edit.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                   inputManager.showSoftInput(edit, 0);
			}
		}, 300);
		
	}

	/**
	 * 显示可选择的历史服务器地址
	 */
	private void showSelectServerDialog() {
		ListView mListView = initListView();

		// 实例化PopupWindow(布局文件，宽度，高度)
		pw = new PopupWindow(mListView, rl_login_host.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置当点击窗体外部时可以隐藏窗体
		pw.setOutsideTouchable(true);
		// 设置背景颜色。（透明色）
		pw.setBackgroundDrawable(new BitmapDrawable());
		// 设置可以获取到焦点
		pw.setFocusable(true);
		// 设置窗体的显示位置
		pw.showAsDropDown(rl_login_host, 0, 0);
	}

	/**
	 * 初始化公共的ListView对象
	 */
	private ListView initListView() {
		ListView lv = new ListView(this);
		// 设置背景图片
		lv.setBackgroundResource(R.drawable.listview_background);
		// 去掉分隔线
		lv.setDivider(null);
		// 同时设置高度为0
		lv.setDividerHeight(0);
		// 设置监听
		lv.setOnItemClickListener(this);
		// 设置数据适配器
		lv.setAdapter(new HistoryUsersAdapter(this, historyIp,
				ib_select_server, et_login_server, et_port));
		return lv;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String ip = historyIp.get(position).split("----")[0];
		String port = historyIp.get(position).split("----")[1];
		
		et_login_server.setText(ip);
		et_port.setText(port);
		// Setting the port text fires the port watcher, which shows this button, so it is hidden
		// again afterwards.
		ib_delete_port.setVisibility(View.INVISIBLE);
		// 关掉弹窗
		pw.dismiss();
	}

	/**
	 * 服务器地址保存到本地
	 * 
	 */
	private void saveServerIp(String host, String sPort) {
		String port;
		// onClick rejects blank and out-of-range ports before saving, so on that path sPort
		// already parses to 1 to 65535.
		if (TextUtils.isEmpty(sPort)) {
			port = Constants.Configs.S_PORT;
		} else {
			port = sPort;
		}
		
		String serviceName = "localhost";
		
		SharedPreferences.Editor edit = sp.edit();

		// After this write, MainActivity routes to the login screen and onBackPressed takes the
		// non-first-login branch.
		edit.putBoolean("IS_FIRST_LOGIN", false);

		edit.putString("KEY_HOST", host);
		// The int is parsed from the text, so "080" is stored as 80 in KEY_PORT while the history
		// keeps "080".
		int iPort = Integer.parseInt(port);
		edit.putInt("KEY_PORT", iPort);
		edit.putString("KEY_SERVICENAME", serviceName);

		edit.commit();
		// 保存服务器地址
		if (historyIp.size() == 0) {
			historyIp.add(0, host + "----" + port);
			HistoryUserUtils.setHistoryUsers(this, historyIp);
		} else {
			// 判断服务器地址和端口是否相等
			if (!(host + "----" + port).equals(historyIp.get(0))) {
				// 判断历史记录里是否已有此记录
				if (historyIp.contains(host + "----" + port)) {
					// 如果有,删除已有记录
					historyIp.remove(host + "----" + port);
				}
				// 将当前记录添加
				historyIp.add(0, host + "----" + port);

				HistoryUserUtils.setHistoryUsers(this, historyIp);
			}
		}
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.et_login_server:
			//根据服务器地址输入框的焦点和内容切换清除按钮
			if (hasFocus && !TextUtils.isEmpty(et_login_server.getText().toString())) {
				if (historyIp.size()==0) {
					// Without history the drop-down button stays hidden and the other clear button
					// takes its place.
					ib_select_server.setVisibility(View.INVISIBLE);
					ib_delete_select_server.setVisibility(View.VISIBLE);
				}else {
					ib_delete_server.setVisibility(View.VISIBLE);
					ib_delete_select_server.setVisibility(View.INVISIBLE);
				}
			}else {
				ib_delete_server.setVisibility(View.INVISIBLE);
				ib_delete_select_server.setVisibility(View.INVISIBLE);
			}
			
			
			break;
		case R.id.et_port:
			//根据端口输入框的焦点和内容切换清除按钮
			if (hasFocus && !TextUtils.isEmpty(et_port.getText().toString())) {
				ib_delete_port.setVisibility(View.VISIBLE);
				ib_delete_select_server.setVisibility(View.INVISIBLE);
				ib_delete_server.setVisibility(View.INVISIBLE);
			}else {
				ib_delete_port.setVisibility(View.INVISIBLE);
			}
			
			break;

		default:
			break;
		}
		
	}
	@Override
	protected void onNetworkState(boolean isConnected) {
		this.isConnected=isConnected;
	}
	@Override
	protected void onConnectionState(boolean isConnected) {
	}
	@Override
	public void onBackPressed() {
		// 判断是否是第一次登陆
		firstLogin = sp.getBoolean("IS_FIRST_LOGIN", true);
		
		// 非首次登陆且未填写服务器地址时提示，不允许返回
		if (firstLogin) {
			 super.onBackPressed();
		}else {
			if(TextUtils.isEmpty(et_login_server.getText().toString())){
				infoDialog = DialogUtils.createInfo(this, "提示", "请设置服务器地址");
				infoDialog.show();
			}else {
				super.onBackPressed();	
			}
		}
		
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed so that a dialog opened from onBackPressed does not outlive this activity.
		if (infoDialog!=null) {
			infoDialog.dismiss();
		}
	}

	/**
	 * Reacts to the resize messages: BIGGER shows the logo again and closes any open history
	 * popup, while SMALLER hides the logo.
	 */
	class InputHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESIZE:
				if (msg.arg1 == BIGGER) {
					// 键盘隐藏
					login_logoless.setVisibility(View.VISIBLE);

					Logger.i(TAG, "键盘隐藏");
					if (pw != null) {
						pw.dismiss();
					}
				} else {
					// 键盘弹出
					login_logoless.setVisibility(View.GONE);
					Logger.i(TAG, "键盘弹出");
				}
				break;

			}
			super.handleMessage(msg);
		}

	}


}
