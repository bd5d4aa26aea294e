/*
 * Base class for the app's activities. On creation it installs the crash handler, registers the
 * activity with the application object and registers one receiver, which onDestroy removes. The
 * receiver reduces connectivity changes to a boolean for the subclass's onNetworkState. A
 * login-connection error shows a toast and runs loginOut, which clears the stored password, stops
 * the services, returns to LoginActivity and resets AddressState. A logout notice shows a
 * non-cancelable dialog whose button runs LoginOutHandle, and the static loginOutDialogIsShow flag
 * records it across every instance.
 */
package com.rentedex.uc.ui.base;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.business.addressbook.AddressBookService;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.business.connection.UCServiceManager;
import com.rentedex.uc.ui.AddressState;
import com.rentedex.uc.ui.login.LoginActivity;
import com.rentedex.uc.ui.login.LoginOutHandle;
import com.rentedex.uc.utils.DialogUtils;
import com.rentedex.uc.utils.log.CrashHandler;
import com.rentedex.uc.utils.log.Logger;

public abstract class BaseActivity extends FragmentActivity{
	private static final String TAG = BaseActivity.class.getSimpleName();
	private BroadcastReceiver broadcastReceiver;
	/** 震动时间 */
	private static final int VIBRATE_DURATION = 20; 
	/**
	 * Static, so every activity shares it; it is set true when a logout dialog is shown and set
	 * false only when that dialog's button is pressed.
	 */
	public static boolean loginOutDialogIsShow = false;
	/**
	 * Per-instance, so each live activity that gets a logout notice keeps its own dialog; it is
	 * checked so a repeated notice while it is showing creates no second one.
	 */
	private Dialog loginOutDialog;
	private AppContext app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//注册错误异常日志处理
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(this);

		// The cast requires the manifest's application class to be AppContext; any other class
		// throws ClassCastException here.
		app = (AppContext) getApplication();
		//加入所有的activity
		app.addActivity(this);
		
		System.out.println("Current Acitvity Size :" + app.getCurrentActivitySize());
		
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Logger.d(TAG, "action="+action);
				if ("uc.intent.action.ACTION_LOGIN_CONNECTION_ERROR".equals(action)) {
					// 链接服务器错误
					Toast.makeText(BaseActivity.this, R.string.Login_error_connect_fail, Toast.LENGTH_LONG).show();
					loginOut();
					
				} else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
					// 监控网络状态
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					// Stays false when there is no active network or it is not connected, so
					// networkInfo may be null and is only read in the connected branch.
					boolean isConnected = false;
					NetworkInfo networkInfo = cm.getActiveNetworkInfo();
					if(networkInfo!=null && networkInfo.isConnected()){
						isConnected = true;
					}
					if (isConnected) {
						Log.i(TAG, "Network connected Network Type  = " + networkInfo.getTypeName() + " Network State = " + networkInfo.getState());
					} else {
						// Only the disconnected branch touches GlobalEntityCache.isConnected,
						// setting it false.
						Log.i(TAG, "Network unavailable");
						// 关闭网络
						GlobalEntityCache.isConnected = false;
					}
					
					// Called for both states, whereas BaseFragment forwards only the disconnected
					// state from this action.
					onNetworkState(isConnected);
					
				}else if("uc.intent.action.login.out".equals(action)){
					// 收到注销通知
					if (!BaseActivity.this.getClass().equals(LoginActivity.class)) {
						// Reached only when the exact runtime class is not LoginActivity, so a
						// subclass of LoginActivity would still get the dialog.
						if (loginOutDialog == null || !loginOutDialog.isShowing()) {
							UCServiceManager.stopService(context);
							// The message is a string resource id read from the "uc_error_content"
							// extra, falling back to R.string.uc_error_disable when the extra is
							// absent.
							int errorMessage = intent.getIntExtra("uc_error_content", R.string.uc_error_disable);
							
							loginOutDialog = DialogUtils.createInfo(BaseActivity.this, "提示", errorMessage, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									//退出注销
									LoginOutHandle.getInstance(BaseActivity.this).loginOut(true,true);
									// Dismissed only after loginOut(true,true) has been called,
									// and the shared flag is cleared after that.
									loginOutDialog.dismiss();
									loginOutDialogIsShow = false;
								}
							});
							// Non-cancelable, so the back key cannot close it and the button is
							// the only way out.
							loginOutDialog.setCancelable(false);
							loginOutDialog.show();
							loginOutDialogIsShow = true;
						}
					}
				}
			}
		};
		 // 服务监控网路
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// 登陆链接错误
		filter.addAction("uc.intent.action.ACTION_LOGIN_CONNECTION_ERROR");
		// 链接服务断开
		filter.addAction("uc.intent.action.ACTION_CONNECTION_DISCONNECTION");
		// 链接服务重连
		filter.addAction("uc.intent.action.ACTION_CONNECTION_RECONNECTED");
		// 注销通知
		filter.addAction("uc.intent.action.login.out");
		
		// Only senders holding the com.rentedex.uc.permission.BROADCAST permission can deliver to
		// this receiver. The disconnection and reconnection actions in the filter match no branch
		// in onReceive, so for them only the debug log runs.
		registerReceiver(broadcastReceiver, filter, "com.rentedex.uc.permission.BROADCAST", null);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is created in onCreate, so this is null only if onCreate stopped before
		// assigning it.
		if(broadcastReceiver != null){
			unregisterReceiver(broadcastReceiver);
		}
	}
	
	/**
	 * 发送通知广播
	 * @param sContent 广播内容
	 */
	public void sendNotifacationBroad(String sContent){
		// Only the content extra is set, so NotifacationBroadReciever falls back to the Common
		// type for these broadcasts.
		Intent intent = new Intent();
		intent.setAction(NotifacationBroadReciever.C_sNotifacationBroad_Intent);
		intent.putExtra(NotifacationBroadReciever.C_sNotifacationBroad_Content, sContent);
		this.sendBroadcast(intent);
	}

	/**
	 * Subclasses must implement both hooks; this class calls only onNetworkState.
	 */
	protected abstract void onNetworkState(boolean state);
	protected abstract void onConnectionState(boolean state);
	
	/**
	 * 注销
	 */
	private void loginOut(){
		// The password is removed before the services are stopped and the login screen is started.
		clearPassword();
		Intent tIntent = new Intent(this, AddressBookService.class);
		stopService(tIntent);
		UCServiceManager.stopService(this);
		Intent intent = new Intent(this, LoginActivity.class);
		// With CLEAR_TOP, if a LoginActivity is already in the task, the activities above it are
		// finished and it is brought to the front.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	
		// finish() does not end this method, so the AddressState reset still runs after the
		// activity is marked to finish.
		AddressState.AddressPath = "";
		AddressState.currentAccountPath = "";
		AddressState.currentLevel = 0;
		
	}
	/**
	 * 清除密码
	 */
	private void clearPassword() {
		AppContext appContext = (AppContext) getApplication();
		// Removes only the "currentPass" key from the global preferences; commit writes
		// synchronously.
		SharedPreferences.Editor editor = GlobalEntityCache.getInstance(appContext).getGlobalSp().edit();
		editor.remove("currentPass");
		editor.commit();
	}
}
