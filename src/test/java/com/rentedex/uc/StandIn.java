package com.rentedex.uc;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.login.LoginActivity;
import com.rentedex.uc.ui.login.MainActivity;
import com.rentedex.uc.ui.login.SplashActivity;
import com.rentedex.ucserver.UcServer;

import java.io.File;

/** The in-process stand-in server for a test, and the user's way from the launcher to a logged-in Home. */
public class StandIn {
	public final UcServer server;

	public StandIn() throws Exception {
		this(new File(UcServer.DEFAULT_DATA));
	}

	/** A stand-in started from another data file, e.g. a copy of the company data with other settings. */
	public StandIn(File data) throws Exception {
		server = new UcServer(data, "127.0.0.1", 0, 0);
		server.start();
	}

	public void stop() {
		server.stop();
	}

	/** Server settings as ServerSettingActivity saves them after a successful test, and the guide seen. */
	public void configure(AppHost host) {
		host.app.getSharedPreferences("global_config", Context.MODE_PRIVATE).edit()
				.putString("KEY_VERSION", SplashActivity.getAppVersion(host.app, host.app.getPackageName()))
				.putBoolean("IS_FIRST_LOGIN", false)
				.putString("KEY_HOST", "127.0.0.1")
				.putInt("KEY_PORT", server.xmppPort())
				.putString("KEY_SERVICENAME", "localhost").commit();
	}

	/** Launches the app, types the user name and password on the login screen and presses login. */
	public LoginActivity typeLogin(AppHost host, String user, String password) {
		configure(host);
		host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		LoginActivity login = host.waitForActivity(LoginActivity.class, 5000);
		((EditText) login.findViewById(R.id.et_login_username)).setText(user);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		login.findViewById(R.id.bt_login).performClick();
		return login;
	}

	/** Logs in from the launcher and waits for Home. */
	public HomeActivity login(AppHost host, String user, String password) {
		typeLogin(host, user, password);
		return host.waitForActivity(HomeActivity.class, 20000);
	}
}
