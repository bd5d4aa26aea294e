/*
 * Launch screen that waits 1.5 seconds, then routes using two values from the "global_config"
 * preferences: the stored version compared with the app's current version, and the first-login
 * flag. A version mismatch goes through SplashActivity with the next target in an extra. Otherwise
 * first launch opens server setup and later launches open the login screen; the activity finishes
 * itself after routing.
 */
package com.rentedex.uc.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.rentedex.uc.R;

/**
 * <br>
 * 启动页面<br>
 * <p>
 */
public class MainActivity extends Activity {
	private SharedPreferences sp;
	
	private boolean firstLogin;

	/**
	 * Posts to the main thread. onDestroy removes every pending callback, so routing does not run
	 * after the activity has been destroyed.
	 */
	private Handler handler = new Handler();
	// 跳转目标页面的intent参数名
	protected static final String INTENT_NAME = "intent_name";
	/**
	 * These values go into the INTENT_NAME extra to tell SplashActivity which screen should follow
	 * it.
	 */
	protected static final int TO_SERVERSETTING = 1;
	protected static final int TO_LOGINACTIVITY = 2;
	
	private String apkurl;
	
	/** 当前app版本号 */
	private String thisVersion;
	/** sp存储的版本号 */
	private String spVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		//初始化Sp
		sp = getSharedPreferences("global_config", MODE_PRIVATE);

		thisVersion = SplashActivity.getAppVersion(this,getPackageName());
		// "0" is the default when no version has been saved, so the SplashActivity path is taken
		// unless the app version also reads "0".
		spVersion = sp.getString("KEY_VERSION", "0");
		System.out.println("thisVersion="+thisVersion+";spVersion"+spVersion);
		// 延迟1.5秒钟
		// 判断当前版本号和存储在sp里版本号，如果不一样就进入SplashActivity，如果一样就跳过
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
					loadMainUI();
			}
		}, 1500);
	}

	/**
	 * 界面跳转
	 */
	private void loadMainUI() {
		// 1.从sp获取数据 判断是否是第一次登陆。
		firstLogin = sp.getBoolean("IS_FIRST_LOGIN", true);

		// If the version differs, SplashActivity receives the next target in INTENT_NAME:
		// TO_SERVERSETTING on first login, TO_LOGINACTIVITY otherwise.
		if (!thisVersion.equals(spVersion)) {
			Intent intent = new Intent(this, SplashActivity.class);
			if (!firstLogin) {
				//进行前往登录页面的操作
				intent.putExtra(INTENT_NAME, TO_LOGINACTIVITY);
			}else{
				//进行前往连接服务器请求页面的操作
				intent.putExtra(INTENT_NAME, TO_SERVERSETTING);
			}
			startActivity(intent);
		//当前版本号与sp内存放的版本号一致
		}else if (firstLogin) {
			if (!thisVersion.equals(spVersion)) {
				Intent intent = new Intent(this, SplashActivity.class);
				intent.putExtra(INTENT_NAME, TO_SERVERSETTING);
				startActivity(intent);
			} else {
				// 2.若为true.进入设置页面
				Intent intent = new Intent(this, ServerSettingActivity.class);
				startActivity(intent);
			}
			
		} else {
			// 进入登录页面
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			// 设置切换动画
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			// finish掉当前页面
			finish();
		}
		
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

}
