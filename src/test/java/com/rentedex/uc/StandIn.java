/*
 * Runs an in-process UcServer for one test and gives tests two kinds of client: the app itself,
 * driven through AppHost from the launcher to Home, and Peer connections that log in as other
 * devices. Server settings are written straight into the app's preferences before launch, so the
 * settings and guide screens are passed over. Every Peer made here is tracked so stop() can end it
 * after the server.
 */
package com.rentedex.uc;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.login.LoginActivity;
import com.rentedex.uc.ui.login.MainActivity;
import com.rentedex.uc.ui.login.SplashActivity;
import com.rentedex.uc.utils.NewMessageEncoder;
import com.rentedex.ucserver.UcServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The in-process stand-in server for a test, and the user's way from the launcher to a logged-in Home. */
public class StandIn {
	public final UcServer server;
	/**
	 * Every Peer made by peer(), kept so stop() can disconnect them all.
	 */
	private final List<Peer> peers = new ArrayList<Peer>();

	public StandIn() throws Exception {
		this(new File(UcServer.DEFAULT_DATA));
	}

	/** A stand-in serving another data file (e.g. a copy with other settings). */
	public StandIn(File data) throws Exception {
		// The port in use is never fixed here; configure() and peer() always read it back through
		// xmppPort().
		server = new UcServer(data, "127.0.0.1", 0, 0);
		server.start();
	}

	/** The server first: a link it ends cannot leave Smack's disconnect waiting on its reader; then the peers. */
	public void stop() {
		server.stop();
		for (Peer p : peers) {
			p.disconnect();
		}
	}

	/** A user's second device: a plain Smack client, logged in with the password encoded as the app does. */
	public static class Peer extends XMPPConnection {
		/** The messages it gets, collected from before its login on. */
		public PacketCollector inbox;

		/**
		 * Package-private, so tests get a Peer only through peer(), which registers it for stop().
		 */
		Peer(ConnectionConfiguration config) {
			super(config);
		}
	}

	/** The user logged in on a Peer as resource "peer" (the app's own is "ucandroid"); disconnected at stop(). */
	public Peer peer(String user, String password) throws Exception {
		return peer(user, password, "peer");
	}

	public Peer peer(String user, String password, String resource) throws Exception {
		// Uses the same host and service name that configure() writes for the app, so peers and
		// the app reach the same server domain.
		Peer p = new Peer(new ConnectionConfiguration("127.0.0.1", server.xmppPort(), "localhost"));
		peers.add(p);
		p.connect();
		// The collector exists before login, so no message that arrives during or right after
		// login is missed.
		p.inbox = p.createPacketCollector(new PacketTypeFilter(Message.class));
		// The password is encoded together with the user name before it is sent.
		p.login(user, new NewMessageEncoder().encode(user, password), resource);
		return p;
	}

	/** Server settings as ServerSettingActivity saves them after a successful test, and the guide seen. */
	public void configure(AppHost host) {
		// commit() writes synchronously, so the values are stored before the launch that reads
		// them.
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
		// The launch passes through whatever screens come first; the login screen must be on top
		// within 5 s to be typed into.
		return type(host.waitForActivity(LoginActivity.class, 5000), user, password);
	}

	/** Types the user name and password on the open login screen and presses login. */
	public static LoginActivity type(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.et_login_username)).setText(user);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		// The click only starts the login; callers wait for its outcome.
		login.findViewById(R.id.bt_login).performClick();
		return login;
	}

	/** Logs in from the launcher and waits for Home. */
	public HomeActivity login(AppHost host, String user, String password) {
		typeLogin(host, user, password);
		// Null if Home is not on top within 20 s.
		return host.waitForActivity(HomeActivity.class, 20000);
	}
}
