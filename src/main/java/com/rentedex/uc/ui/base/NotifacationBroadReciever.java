/*
 * Receives the shared notification broadcast and passes its content text and source type to one
 * listener supplied at construction. Senders build an intent with the action
 * C_sNotifacationBroad_Intent, put the text under the content key and may put an int under the
 * type key. The receiver reads both and calls recievedBroad on the listener's thread. Registration
 * and unregistration are left to the owner, as NotificationOnFragment does around its view's
 * lifetime. The interface at the end is what owners implement to get these notices.
 */
package com.rentedex.uc.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 *	摘要:	提供公共广播的接收
 *  <p>
 *	详述: 用于接收公共的广播通知如：界面基本操作信息的广播接信。
 *	使用方法：
 *		1、定义一个NotifacationBroadReciever变量为成员变量，例如：
 *			private NotifacationBroadReciever reciever=null;
 *		2、实现NotifacationBroadLisener接口,并作为参数送入NotifacationBroadReciever构造函数
 *			reciever = new NotifacationBroadReciever(this);
 *		3、创建IntentFilter变量并加入广播说明
 *			filter.addAction(C_sNotifacationBroad_Intent);
 *		4、启动完成后使用registerReceiver方法进行注册
 *			getActivity().registerReceiver(reciever, filter);
 *		5、使用C_sNotifacationBroad_Intent常量发送广播，格式要求参见
 *			Fragment	: BaseFragment.sendNotifacationBroad(String)
 *			Activity	: BaseActivity.sendNotifacationBroad(String)
 *  <p>
 *
 */
public class NotifacationBroadReciever extends BroadcastReceiver {
	/*-----------------------------------------------------------------------
	*		Constructor
	*-----------------------------------------------------------------------*/
	public NotifacationBroadReciever(NotifacationBroadLisener lisener) {
		// onReceive calls this listener without a null check, so passing null makes the first
		// delivered broadcast throw NullPointerException.
		notifacationLisener = lisener;
	}
	/*-----------------------------------------------------------------------
	*		Constant
	*-----------------------------------------------------------------------*/
	public static final String C_sNotifacationBroad_Intent="com.rentedex.mobile.notifacation";
	/**
	 * Extra key for the source type; its int value is expected to be one of the three constants
	 * below.
	 */
	public static final String C_iNotifacationBroad_Type="notifacation_type";
	/**
	 * Also the default when the type extra is missing, as with intents from sendNotifacationBroad,
	 * which set no type.
	 */
	public static final int C_iNotifacationBroad_Type_Common=1;
	/**
	 * The App and UC types are declared for senders but are not handled by NotificationOnFragment,
	 * which acts only on Common.
	 */
	public static final int C_iNotifacationBroad_Type_App=2;
	public static final int C_iNotifacationBroad_Type_UC=3;
	/*-----------------------------------------------------------------------
	*		Static Field
	*-----------------------------------------------------------------------*/
	public static String C_sNotifacationBroad_Content="content";
	/*-----------------------------------------------------------------------
	*		Variable
	*-----------------------------------------------------------------------*/
	//广播接收事件
	private NotifacationBroadLisener notifacationLisener;
	/*-----------------------------------------------------------------------
	*		Function
	*-----------------------------------------------------------------------*/
	/**
	 * 接收广播并交给监听接口处理
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Null when the sender put no content extra; the null is passed on to the listener as is.
		String content = intent.getStringExtra(C_sNotifacationBroad_Content);
		// A missing type extra yields Common (1), so a broadcast with only content is still shown
		// by NotificationOnFragment.
		int type = intent.getIntExtra(C_iNotifacationBroad_Type, C_iNotifacationBroad_Type_Common);
		//执行业务实现
	    notifacationLisener.recievedBroad(content, type);
	}
	/*-----------------------------------------------------------------------
	*		Interface
	*-----------------------------------------------------------------------*/
	/**
	 * 接收到广播后的事件处理接口
	 */
	public interface NotifacationBroadLisener{
		/**
		 * 接收公共通知广播
		 * @param sContent 广播内容
		 * @param iSource 广播来源类型
		 * 
		 * @see NotifacationBroadReciever#C_iNotifacationBroad_Type_Common
		 * @see NotifacationBroadReciever#C_iNotifacationBroad_Type_App
		 * @see NotifacationBroadReciever#C_iNotifacationBroad_Type_UC
		 */
		public abstract void recievedBroad(String sContent,int iSource);
	}
}
