/*
 * Ends a logged-in session through a lazily created singleton that keeps the context passed when
 * it is first created. loginOut runs in a fixed order: it optionally removes the stored password,
 * stops the background services, and optionally opens the login screen. It then resets static and
 * cached session state and clears notifications.
 */
package com.rentedex.uc.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.rentedex.uc.business.addressbook.AddressBookService;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.business.chat.UploadService;
import com.rentedex.uc.business.connection.UCServiceManager;
import com.rentedex.uc.business.nodification.Notifier;
import com.rentedex.uc.ui.AddressState;
import com.rentedex.uc.ui.intercept.TelInterceptService;

public class LoginOutHandle {

	private static LoginOutHandle loginOutHandle;
	
	private static Context context;
	
	private LoginOutHandle(Context context) {
		LoginOutHandle.context=context;
	}
	/**
	 * Double-checked creation: the first caller's context is stored in the static field, and the
	 * context argument of every later call is ignored because the constructor never runs again.
	 */
	public static LoginOutHandle getInstance(Context context) {
			if (loginOutHandle == null) {
				synchronized (LoginOutHandle.class) {
					if (loginOutHandle == null) {
						loginOutHandle = new LoginOutHandle(context);
					}
				}
			}
			return loginOutHandle;
	} 
	
	/**
	 * 注销
	 * 1.按需清除用户密码
	 * 2.停止通讯录服务、上传服务、拦截服务和uc服务
	 * 3.按需跳转登录界面
	 * 4.内存中的字段，手动清除
	 * 5.全局通知，手动清除
	 * @param cleanNameAndPwd 是否清除用户的密码
	 * @param startLoginActivity 是否跳转到登录界面
	 */
	public void loginOut(boolean cleanNameAndPwd,boolean startLoginActivity) {
		
		
		AddressBookService.isFinish=false;
		//1.为 true 时清除用户密码
		if (cleanNameAndPwd) {
			clearPassword();
		}
		//2.清除服务 通讯录服务 上传服务 拦截服务 uc服务
		Intent stopService = new Intent(context, AddressBookService.class);
		context.stopService(stopService);
		stopService = new Intent(context, UploadService.class);
		context.stopService(stopService);
		stopService = new Intent(context, TelInterceptService.class);
		context.stopService(stopService);
		// The UC service is stopped through its manager, unlike the three services above, which
		// are stopped with explicit Intents.
		UCServiceManager.stopService(context);
		
		//3.跳转界面
		if (startLoginActivity) {
			Intent intent = new Intent(context,LoginActivity.class);
			// CLEAR_TOP removes activities above an existing LoginActivity in the task instead of
			// stacking a second copy on top of them.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			context.startActivity(intent);
		}
		//4.清除内存中，静态属性，单例属性
		AddressState.AddressPath="";
		AddressState.currentAccountPath="";
		AddressState.currentLevel=0;
		AddressBookService.isFinish=false;
		// Each of these calls empties one field of the shared GlobalEntityCache instance and drops
		// its DAO, so a later login does not see the previous user's cached values.
		GlobalEntityCache.getInstance(context).setLoginName(null);
		GlobalEntityCache.getInstance(context).setMyJid(null);
		GlobalEntityCache.getInstance(context).setMyDetails(null);
		GlobalEntityCache.getInstance(context).clearUCDao();
		GlobalEntityCache.getInstance(context).setSelfSp(null);
		GlobalEntityCache.isReplacedNewConnection = false;
		//5.清除通知
		Notifier.clearNotify(context);
	}
	/**
	 * 清除密码
	 */
	private void clearPassword(){
		// Only the "currentPass" key is removed from the global preferences; commit writes the
		// change synchronously before loginOut moves on to stopping services.
		SharedPreferences globalSp = GlobalEntityCache.getInstance(context).getGlobalSp();
		SharedPreferences.Editor edit = globalSp.edit();
		edit.remove("currentPass");
		edit.commit();
	}
}
