/*
 * Tests whether an XMPP server is reachable by opening a short-lived connection on an AsyncTask
 * and reporting the result to a listener. preConnected is called on the UI thread before the
 * attempt and isConnected on the UI thread after it, with true only when connect returned
 * normally.
 */
package com.rentedex.uc.business.login.impl;

import android.os.AsyncTask;

import com.rentedex.uc.business.login.LoginManager;
import com.rentedex.uc.business.login.UCConnectionListener;
import com.rentedex.uc.utils.log.Logger;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 登录管理器
 */
public class LoginManagerImpl implements LoginManager {

    private static final String TAG = LoginManagerImpl.class.getSimpleName();

    @Override
    public void checkUCConnection(String host, String port, String serviceName, final UCConnectionListener listener) {
        AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.preConnected();
            }

            @SuppressWarnings("deprecation")
            @Override
            protected Boolean doInBackground(String... params) {
                // 判断 连接
                String host = params[0];
                // The port travels as a string through execute and is converted only here, on the
                // background thread.
                int port = Integer.parseInt(params[1]);
                String serviceName = params[2];
                Boolean flag = false;
                ConnectionConfiguration config = new ConnectionConfiguration(host, port, serviceName);
                config.setSASLAuthenticationEnabled(true);
                XMPPConnection connection = new XMPPConnection(config);
                try {

                    connection.connect();
                    // Success means only that connect returned; the connection is closed right
                    // away, so the check leaves no open session.
                    flag = true;
                    Logger.i(TAG, "检测 XMPP connected successfully");

                    // 断开连接
                    if (connection.isConnected()) {
                        connection.disconnect();
                    }

                } catch (XMPPException e) {
                    // A failed connect is logged and leaves the result false.
                    Logger.e(TAG, "检测 XMPP connection failed", e);
                }
                return flag;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                listener.isConnected(result.booleanValue());
            }

        };
        // The order host, port, serviceName must match the param indexes 0, 1 and 2 read in
        // doInBackground.
        task.execute(host, port, serviceName);

    }
}
