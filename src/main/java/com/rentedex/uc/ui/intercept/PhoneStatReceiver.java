/*
 * Listens for the outgoing-call broadcast and hands the dialed number to the MyPhoneListener given
 * at construction; other actions are ignored. Because the constructor takes an argument, it can
 * only be registered from code, not from the manifest.
 */
package com.rentedex.uc.ui.intercept;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rentedex.uc.utils.log.Logger;

/**
 * 拨出电话广播接收者：把拨出的号码交给监听者
 */
public class PhoneStatReceiver extends BroadcastReceiver {
	private static final String TAG = PhoneStatReceiver.class.getSimpleName();

	private MyPhoneListener listener;

	public PhoneStatReceiver(MyPhoneListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			// The number is passed on as read, even if the extra is missing and it is null.
			String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			Logger.i(TAG, "拨出电话：" + phoneNumber);
			listener.onOutgoingCall(phoneNumber);
		}
	}

	/**
	 * 拨出电话监听
	 */
	public interface MyPhoneListener {
		void onOutgoingCall(String phoneNumber);
	}
}
