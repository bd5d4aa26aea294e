/*
 * Reacts to XMPP connection events by broadcasting a disconnection action. After an error close,
 * it also disconnects a connection that is still open and asks the manager to start reconnecting.
 * The reconnection callbacks only log.
 */
package com.rentedex.uc.business.connection;

import android.content.Intent;
import android.util.Log;

import com.rentedex.uc.business.cache.GlobalEntityCache;

import org.jivesoftware.smack.ConnectionListener;

public class UCPersistentConnectionListener implements ConnectionListener {
	private static final String LOGTAG = UCPersistentConnectionListener.class
			.getSimpleName();

	private final UCXmppManager xmppManager;

	public UCPersistentConnectionListener(UCXmppManager xmppManager) {
		this.xmppManager = xmppManager;
	}

	@Override
	public void connectionClosed() {
		// A normal close is broadcast only when GlobalEntityCache.isReplacedNewConnection is
		// false.
		if(!GlobalEntityCache.isReplacedNewConnection){
			Intent intent = new Intent("uc.intent.action.ACTION_CONNECTION_DISCONNECTION");
			 xmppManager.getContext().sendBroadcast(intent);
			System.out.println("connectionClosed()...");
		}
		Log.d(LOGTAG, "connectionClosed()...");
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		Intent intent = new Intent(
				"uc.intent.action.ACTION_CONNECTION_DISCONNECTION");
		xmppManager.getContext().sendBroadcast(intent);
		Log.d(LOGTAG, "connectionClosedOnError()...");
		System.out.println("connectionClosedOnError()...");
		// A still-open connection is disconnected before the reconnection thread starts.
		if (null!=xmppManager.getConnection() && xmppManager.getConnection().isConnected()) {
		      xmppManager.getConnection().disconnect();
		}

		xmppManager.startReconnectionThread();
	}

	public void reconnectingIn(int seconds) {
		Log.d(LOGTAG, "reconnectingIn()..." + seconds);

	}

	public void reconnectionFailed(Exception e) {
		Log.d(LOGTAG, "reconnectionFailed()..." + e.toString());

	}

	public void reconnectionSuccessful() {
		Log.d(LOGTAG, "reconnectionSuccessful()...");

	}
}
