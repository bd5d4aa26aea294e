/*
 * Covers ServerSettingActivity: checking the host and port, the connection test, and saving the
 * server to global_config and to history.txt. It also covers the history popup, the clear buttons,
 * and the route back from the login screen. open() reaches the screen through the launcher on a
 * first login, and next() fills both fields and presses the button. network() swaps the active
 * network through the ConnectivityManager shadow and broadcasts the change, so the screen sees it.
 */
package com.rentedex.uc.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rentedex.uc.AppTest;
import com.rentedex.uc.R;
import com.rentedex.uc.StandIn;
import com.rentedex.uc.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 3: server settings. */
public class ServerSettingTest extends AppTest {
	/**
	 * Set by open() and replaced each time the screen is reopened.
	 */
	private ServerSettingActivity screen;

	private SharedPreferences global() {
		return host.app.getSharedPreferences("global_config", Context.MODE_PRIVATE);
	}

	/**
	 * Each line holds an entry as host, four dashes, port. The first line fills the fields when
	 * the screen opens.
	 */
	private File history() {
		return new File(host.app.getFilesDir(), "history.txt");
	}

	/** First login with the guide seen: the launcher opens the server settings. */
	private void open() {
		// Storing the current version skips the guide. IS_FIRST_LOGIN is left unset, so the
		// launcher opens the server settings.
		global().edit().putString("KEY_VERSION", SplashActivity.getAppVersion(host.app, host.app.getPackageName())).commit();
		host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		screen = host.waitForActivity(ServerSettingActivity.class, 5000);
	}

	private EditText field(int id) {
		return (EditText) screen.findViewById(id);
	}

	private String text(int id) {
		return field(id).getText().toString();
	}

	/**
	 * Passing null means there is no active network. The broadcast and pump let the screen's
	 * connectivity handling run before the next step.
	 */
	private void network(NetworkInfo info) {
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.pump();
	}

	private PopupWindow popup() {
		return shadowOf(host.app).getLatestPopupWindow();
	}

	private void next(String server, String port) {
		field(R.id.et_login_server).setText(server);
		field(R.id.et_port).setText(port);
		screen.findViewById(R.id.bt_next).performClick();
		host.pump();
	}

	@Test
	public void connectionTestSavesServerAndOpensLoginAndTheLinkBackLeavesOneLoginScreen() throws Exception {
		open();
		// Reached on a first login, the button reads Login_next. Reached from the login screen, it
		// reads Login_Save.
		assertEquals(host.app.getString(R.string.Login_next), text(screen, R.id.bt_next));
		next("127.0.0.1", String.valueOf(standIn.server.xmppPort()));
		// A progress dialog is showing while the connection test runs.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		LoginActivity login = host.waitForActivity(LoginActivity.class, 10000);
		assertNotNull(login);
		// A successful test clears the first-login flag and stores host, port and service name.
		// The service name comes from the server, not from the fields.
		assertFalse(global().getBoolean("IS_FIRST_LOGIN", true));
		assertEquals("127.0.0.1", global().getString("KEY_HOST", ""));
		assertEquals(standIn.server.xmppPort(), global().getInt("KEY_PORT", 0));
		assertEquals("localhost", global().getString("KEY_SERVICENAME", ""));
		// The new entry is written as host----port on the first line of the history.
		assertEquals("127.0.0.1----" + standIn.server.xmppPort(), Files.readAllLines(history().toPath()).get(0));

		// the login screen's link, the same address saved again: the first login screen is gone, the new one logs in
		login.findViewById(R.id.tv_server_setting).performClick();
		screen = host.waitForActivity(ServerSettingActivity.class, 5000);
		assertEquals(host.app.getString(R.string.Login_Save), text(screen, R.id.bt_next));
		next("127.0.0.1", String.valueOf(standIn.server.xmppPort()));
		// Waits until a different LoginActivity is on top. The old one must then be destroyed,
		// leaving one login screen that can still log in.
		assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity && host.top() != login, 10000));
		assertTrue(login.isDestroyed());
		StandIn.type((LoginActivity) host.top(), "zhangsan", "123456");
		assertNotNull(host.waitForActivity(HomeActivity.class, 20000));
	}

	@Test
	public void hostAndPortChecksAndFailedConnection() throws Exception {
		open();
		// A host made of a single space counts as missing.
		next(" ", "5222");
		assertEquals("请设置服务器地址", ShadowToast.getTextOfLatestToast());
		// A host containing spaces is rejected with the same message as a bad port.
		next("no such host", "5222");
		assertEquals("服务器地址或端口错误", ShadowToast.getTextOfLatestToast());
		next("im.rentedex.example", "");
		assertEquals("请设置端口", ShadowToast.getTextOfLatestToast());
		// Port 0 and a port containing a letter both fail the port check.
		next("127.0.0.1", "0");
		assertEquals("服务器地址或端口错误", ShadowToast.getTextOfLatestToast());
		next("127.0.0.1", "52a2");
		assertEquals("服务器地址或端口错误", ShadowToast.getTextOfLatestToast());

		// Keeps the current network info so it can be restored after the offline check.
		NetworkInfo connected = ((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		network(null);
		next("127.0.0.1", "5222");
		assertEquals("当前网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		network(connected);
		int unused;
		// A ServerSocket on port 0 gets a free port. Closing it leaves a port with no listener, so
		// the connection test must fail.
		try (ServerSocket s = new ServerSocket(0)) {
			unused = s.getLocalPort();
		}
		next("127.0.0.1", String.valueOf(unused));
		assertTrue(host.waitFor(() -> "连接服务器地址失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// After a failed test the progress dialog is gone, the screen stays, and neither the
		// preferences nor the history file are written.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertSame(screen, host.top());
		assertFalse(global().contains("KEY_HOST"));
		assertFalse(history().exists());
	}

	@Test
	public void historyPopupPicksAndDeletesAndClearButtonsEmptyFields() throws Exception {
		// Writes two entries with CRLF line ends before the screen opens.
		Files.write(history().toPath(), "10.0.0.1----5223\r\n192.168.1.9----15222\r\n".getBytes(StandardCharsets.UTF_8));
		open();
		assertEquals("10.0.0.1", text(R.id.et_login_server));

		screen.findViewById(R.id.ib_select_server).performClick();
		ListView list = (ListView) popup().getContentView();
		assertEquals(2, list.getAdapter().getCount());
		// Item 1 is the second entry, so its host and port fill the fields and the popup closes.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		assertEquals("192.168.1.9", text(R.id.et_login_server));
		assertEquals("15222", text(R.id.et_port));
		assertFalse(popup().isShowing());

		// deleting the entry in the fields empties them and shortens the stored history
		screen.findViewById(R.id.ib_select_server).performClick();
		list = (ListView) popup().getContentView();
		// Deletes the entry that is in the fields, which also clears them. The list and the file
		// drop to one entry.
		list.getAdapter().getView(1, null, list).findViewById(R.id.iv_history_delete).performClick();
		// Both fields are joined with a colon, so ":" alone shows that both are empty.
		assertEquals(":", text(R.id.et_login_server) + ":" + text(R.id.et_port));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("[10.0.0.1----5223]", Files.readAllLines(history().toPath()).toString());

		// the clear buttons: the port alone, or host and port
		field(R.id.et_login_server).setText("10.0.0.2");
		field(R.id.et_port).setText("5222");
		// The port clear button leaves the host. The server clear button empties both fields.
		screen.findViewById(R.id.ib_delete_port).performClick();
		assertEquals("10.0.0.2:", text(R.id.et_login_server) + ":" + text(R.id.et_port));
		field(R.id.et_port).setText("5222");
		screen.findViewById(R.id.ib_delete_server).performClick();
		assertEquals(":", text(R.id.et_login_server) + ":" + text(R.id.et_port));
	}

	@Test
	public void loginScreenLinkReopensSettingsAndBackNeedsAServer() {
		// configure stores the server settings, so the launcher opens the login screen and the
		// fields come prefilled.
		standIn.configure(host);
		host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		host.waitForActivity(LoginActivity.class, 5000).findViewById(R.id.tv_server_setting).performClick();
		screen = host.waitForActivity(ServerSettingActivity.class, 5000);
		assertEquals("127.0.0.1", text(R.id.et_login_server));
		assertEquals(String.valueOf(standIn.server.xmppPort()), text(R.id.et_port));
		field(R.id.et_login_server).setText("");
		// Back with an empty host keeps the screen and shows a dialog asking for the server.
		screen.onBackPressed();
		host.pump();
		assertSame(screen, host.top());
		assertEquals("请设置服务器地址", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content)).getText().toString());
	}
}
