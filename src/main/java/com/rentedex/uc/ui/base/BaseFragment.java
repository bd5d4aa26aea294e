/*
 * Base class for fragments that need to hear about network changes. In onCreate it registers a
 * receiver on the host activity for connectivity changes and for the two connection-service
 * actions, and onDestroy removes it. The receiver passes state to the subclass's onNetworkState: a
 * lost network or a disconnection gives false and a reconnection gives true. onResume also reports
 * false whenever the application holds no connection.
 */
package com.rentedex.uc.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.utils.log.Logger;

public abstract class BaseFragment extends Fragment {
	private static final String TAG = BaseFragment.class.getSimpleName();
	private BroadcastReceiver broadcastReceiver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reset to false on every broadcast, so a connected state is never carried over
				// from an earlier one.
				boolean isConnected = false;
				String action = intent.getAction();
				Logger.d(TAG, "action="+action);
				if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
					// 监控网络状态
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = cm.getActiveNetworkInfo();
					if(networkInfo!=null && networkInfo.isConnected()){
						isConnected = true;
					}
					if (isConnected) {
						Log.i(TAG, "Network connected Network Type  = " + networkInfo.getTypeName() + " Network State = " + networkInfo.getState());
					} else {
						Log.i(TAG, "Network unavailable");
						// Only the lost state is forwarded here; connected-network changes are
						// logged but not reported, leaving the true value to
						// ACTION_CONNECTION_RECONNECTED.
						onNetworkState(isConnected);
					}
					
				} else if("uc.intent.action.ACTION_CONNECTION_DISCONNECTION".equals(action)){
					onNetworkState(false);
				}else if("uc.intent.action.ACTION_CONNECTION_RECONNECTED".equals(action)){
					onNetworkState(true);
				}
			}
		};
		// 服务监控网路
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// 链接服务断开
		filter.addAction("uc.intent.action.ACTION_CONNECTION_DISCONNECTION");
		// 链接服务重连
		filter.addAction("uc.intent.action.ACTION_CONNECTION_RECONNECTED");
		
		// Registered on the host activity with no permission, so getActivity() must be non-null in
		// onCreate, and unregistration must use the same activity.
		getActivity().registerReceiver(broadcastReceiver, filter);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(broadcastReceiver != null){
			// Uses getActivity() again; this matches the registration only while the fragment is
			// still attached to the activity it was created in.
			getActivity().unregisterReceiver(broadcastReceiver);
		}
	}
	protected abstract void onNetworkState(boolean state);
	protected abstract void onConnectionState(boolean state);
	
	@Override
	public void onResume() {
		super.onResume();
		AppContext app = (AppContext) getActivity().getApplication();
		// Checked on every resume, so a fragment coming back while the application has no
		// connection reports false even if no broadcast arrived; a non-null connection reports
		// nothing.
		if(app.getConnection() == null){
			System.out.println("connection==null");
			onNetworkState(false);
		}else{
			System.out.println("connection\u4e0d\u4e3anull");
		}
	}
	
	/**
	 * 发送通知广播
	 * @param sContent 广播内容
	 */
	public void sendNotifacationBroad(String sContent){
		// Sent through the host activity, so getActivity() must be non-null; no type extra is
		// added, so receivers treat it as the Common type.
		Intent intent = new Intent();
		intent.setAction(NotifacationBroadReciever.C_sNotifacationBroad_Intent);
		intent.putExtra(NotifacationBroadReciever.C_sNotifacationBroad_Content, sContent);
		getActivity().sendBroadcast(intent);
	}
}
