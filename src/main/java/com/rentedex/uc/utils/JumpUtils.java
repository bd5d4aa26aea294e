/*
 * Starts two activities: the system wireless settings screen, and the one-to-one chat screen for a
 * chosen organisation member. For the chat jump, both parties' JIDs and names are packed into a
 * UcChatParam, passed as a parcelable extra under "UC_CHAT". The member's unread count is cleared
 * before the activity starts.
 */
package com.rentedex.uc.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.bean.UcChatParam;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.ui.chat.UCChatActivity;

/**
 * 界面跳转工具类
 *
 */
public class JumpUtils {

	// 直接跳转到网络设置
	public static void startNetworkSettingActivity(Context context) {
		Intent intent;
		// Above API level 10 the public wireless-settings action is used. Older versions name the
		// settings app's wireless screen through an explicit component with a VIEW action.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		} else {
			intent = new Intent();
			ComponentName component = new ComponentName("com.android.settings",
					"com.android.settings.WirelessSettings");
			intent.setComponent(component);
			intent.setAction("android.intent.action.VIEW");
		}
		context.startActivity(intent);
	}

	// 直接跳转到到会话界面
	public static void jumpToUCChatActivity(Context context, AppContext app, OrgMemberinfoVo item) {

		String fromid = item.getMemberid();
		String toName = item.getName();
		String toJid = item.getJid();
		// The user's own JID and name come from the cached own-details record, which must already
		// be loaded for this call to succeed.
		String myJid = GlobalEntityCache.getInstance(app).getMyDetails().getJid();
		String myName = GlobalEntityCache.getInstance(app).getMyDetails().getName();

		UcChatParam mUcParam = new UcChatParam(myJid, toJid, myName, toName, "", "chat", fromid);
		Bundle bd = new Bundle();
		bd.putParcelable("UC_CHAT", mUcParam);
		Intent intent = new Intent(context, UCChatActivity.class);
		intent.putExtras(bd);
		// Unread messages are cleared by the member's JID, not the member id, before the chat
		// opens.
		GlobalEntityCache.getInstance(app).getUcdao().clearUnReadMSG(item.getJid());
		context.startActivity(intent);
	}

}
