/*
 * Runs as a background service that watches call state and outgoing calls, and for a number not
 * found in the phone's contacts looks it up in the organisation member store through UCDao. A
 * member found is shown on a floating overlay during the call. When the call goes idle, stateFlag
 * picks the follow-up: after an answered or outgoing call (2) TelInterceptActivity offers to save
 * the member, and after a ringing call whose lookup ended before it was answered (3) a missed-call
 * notification with a call-back button is posted. Before either, the member's mobile is checked
 * against the local contacts again. The fields contact, task, isRing and stateFlag carry this
 * state from one callback to the next.
 */
package com.rentedex.uc.ui.intercept;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.rentedex.uc.R;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.commmon.DateUtil;
import com.rentedex.uc.commmon.StringUtils;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;

import java.util.Date;
import java.util.Random;

public class TelInterceptService extends Service implements PhoneStatReceiver.MyPhoneListener{
	private static final String TAG=TelInterceptService.class.getSimpleName();
	/**
	 * 进行拦截的电话来电如果不在本地通讯录中
	 * 1：挂断电话（拒绝电话）
	 * 2：接通电话
	 * 3：未接电话或者拒接电话
	 */
	private int stateFlag=1;
	
	/**
	 * 挂断电话后停留系统的网络人员信息(当前主要是挂断电话漏接提醒使用，接通电话后的系统网络联系人信息查询使用)
	 */
	private OrgMemberinfoVo contact;
	
	private Context context;
	
	private TelephonyManager telManager;
	private NotificationManager nm;
	private LayoutInflater mInflater;
	private MyPhoneStateListener listener;
	
	private WindowManager windowManager; 
	/**
	 * Holds the latest lookup; its onPostExecute writes contact, may add the overlay and moves
	 * stateFlag.
	 */
	private AsyncTask<String, Integer, OrgMemberinfoVo> task;
	private UCDao dao;
	/**
	 * One overlay inflated in onCreate and reused for every call; isRing records whether it is
	 * currently added, so removeView is only called on a view that is in the window manager.
	 */
	private View view;
	private TextView tv_name,tv_number,tv_company,tv_post;
	
	/**
	 * 拨出电话
	 */
	private PhoneStatReceiver receiver;
	private IntentFilter intentFilter;
	
	/**
	 * 是否电话来电中？
	 */
	private boolean isRing=false;
	
	/**
	 *申请设备电源锁 
	 */
	private PowerManager.WakeLock mWakeLock;
	@Override
	public void onCreate() {
		super.onCreate();
		context=this;
		dao=GlobalEntityCache.getInstance(this).getUcdao();
		telManager=(TelephonyManager)context.getSystemService(TELEPHONY_SERVICE);
		nm=(NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		
		//电话拨出广播接受者
		receiver=new PhoneStatReceiver(this);
		intentFilter=new IntentFilter();
		// This string is the action of Intent.ACTION_NEW_OUTGOING_CALL; the receiver is given this
		// service as its MyPhoneListener.
		intentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		context.registerReceiver(receiver, intentFilter);
		
		//电话来去相关监听
		listener=new MyPhoneStateListener();
		telManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		
		mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		
		// No parent is given because the view is attached straight to the window manager, not to a
		// layout.
		view=mInflater.inflate(R.layout.view_call_in, null);
		tv_name=(TextView)view.findViewById(R.id.tv_contact_callin_name);
		tv_number=(TextView)view.findViewById(R.id.tv_contact_callin_telenumber);
		tv_company=(TextView)view.findViewById(R.id.tv_contact_callin_company_name);
		tv_post=(TextView)view.findViewById(R.id.tv_contact_callin_post_name);
			
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * Called for outgoing calls through the NEW_OUTGOING_CALL receiver. It first clears this
	 * number's missed-call notification, drops any lookup still running and the earlier call's
	 * member.
	 */
	@Override
	public void onOutgoingCall(String phoneNumber) {
		//1:移除之前的漏接电话提醒消息
		nm.cancel(getNotificationCode(phoneNumber));
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the earlier lookup
		// can no longer set contact or add the overlay.
		cancelTask(task);
		contact=null;
		//2：在网络库中搜索当前注册成人员联系人信息
		//3:如果查询到系统网络通讯录中存在，钩防止底部&&悬浮窗中提醒
		task=new AsyncTask<String, Integer, OrgMemberinfoVo>(){

			@Override
			protected OrgMemberinfoVo doInBackground(String... params) {
				String phoneNumber=params[0];
				//是否本地通讯录中存在,不存在->网络库中查询
				Log.i(TAG, "phoneNumber="+phoneNumber);
			OrgMemberinfoVo result=null;
				if(!TextUtils.isEmpty(phoneNumber)){
					String name=getContactNameByPhoneNumber(context, phoneNumber);
					// An empty name means no local contact matched; a name equal to the number is
					// also treated as unsaved, and only then is the member store queried.
					if(TextUtils.isEmpty(name)||phoneNumber.equals(name)){
						result=dao.getMemberInfoByPhoneNumber(convertPhoneNumber(phoneNumber));
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(OrgMemberinfoVo result) {
				super.onPostExecute(result);
				//只是在挂机时后重试悬浮窗,不需要Activity 中的对话框
				contact=result;
				if(result!=null){
					//要显示的电话图标改变
					view.setBackgroundResource(R.drawable.bg_call_green);
					tv_name.setText(result.getName());
					tv_number.setText(result.getMobile());
					tv_company.setText(result.getOrg_account_name());
					tv_post.setText(result.getPost_name());
					
					windowManager.addView(view, getMyViewParams());
					isRing=true;
				}
				// Set whether or not a member was found, so the coming IDLE handles an outgoing
				// call like an answered one.
				stateFlag=2;
			}};
			task.execute(phoneNumber);
	}
	
	/**
	 * 由于电话号码不带-分隔符的(如果存在)
	 * @param source
	 * @return
	 */
	private String convertPhoneNumber(String source)
	{
		// Numbers of 11 or more characters go through StringUtils.right with 11; shorter or empty
		// ones are returned unchanged.
		String result=source;
		if(!TextUtils.isEmpty(source)&&source.length()>=11){
			result=StringUtils.right(source, 11);
		}
		return result;
	}
	/**
	 * Builds a new object holding only these eight fields, so the follow-up works on its own copy
	 * rather than on the shared contact field.
	 */
	private OrgMemberinfoVo copyContact(OrgMemberinfoVo source){
		OrgMemberinfoVo temp=new OrgMemberinfoVo();
		temp.setMemberid(source.getMemberid());
		temp.setName(source.getName());
		temp.setMobile(source.getMobile());
		temp.setOrg_account_name(source.getOrg_account_name());
		temp.setLevel_name(source.getLevel_name());
		temp.setPost_name(source.getPost_name());
		temp.setTelephone(source.getTelephone());
		temp.setEmail(source.getEmail());
		
		return temp;
	}
	
	/**
	 * The notification id comes from the last 5 digits, e.g. "13912345678" gives 45678; other
	 * characters are skipped, and a number without digits gives 0.
	 * success() cancels with the same id, so a new call clears that number's earlier reminder.
	 * Numbers sharing their last 5 digits share one id.
	 */
	private int getNotificationCode(String phoneNumber){
		// Formatting is stripped first, e.g. "139-1234-5678" becomes "13912345678"; five digits or
		// fewer are used whole, e.g. "110" gives 110, and at most five digits cannot overflow an
		// int.
		phoneNumber=phoneNumber.replaceAll("[^0-9]", "");
		String code="";
		if(phoneNumber.length()>5){
			code=phoneNumber.substring(phoneNumber.length()-5, phoneNumber.length());
		}else{
			code=phoneNumber;
		}
		
		return TextUtils.isEmpty(code)?0:Integer.parseInt(code);
	}
	
	/**
	 * 得到自定义的View显示位置
	 */
	private WindowManager.LayoutParams getMyViewParams(){
		
		// Not focusable and not touchable, so the overlay never takes key or touch input from the
		// call screen; it keeps the screen on while shown and uses the toast window type with a
		// translucent format.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width  = WindowManager.LayoutParams.WRAP_CONTENT;
        params.flags  = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;

        int screenWidth  = 0; 
        int screenHeight = 0;

        params.x += screenWidth;
        params.y += screenHeight;

        return params;
	}
	

	/**
	 * Only a RUNNING task is cancelled; null, pending and finished tasks are left alone.
	 * cancel(true) also interrupts the worker thread.
	 */
	private void cancelTask(AsyncTask<String, Integer, OrgMemberinfoVo> task){
		if(task!=null){
			if(task.getStatus()==AsyncTask.Status.RUNNING){
				task.cancel(true);
			}
		}
		
	}
	
    /**
     * 通过号码查询联系人名称
     * @param context
     * @param phoneNumber
     * @return
     */
    public String getContactNameByPhoneNumber(Context context, String phoneNumber) {
        // Stays empty when the query returns no cursor or no matching row; the cursor is closed
        // before returning.
        String name = "";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));
        Cursor cursor = getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            cursor.close();
        }
        
        Log.i(TAG, "name="+name+",phoneNum="+phoneNumber);
        return name;
    }
	
	/**
	 * An inner class, so it reads and writes the service's state fields directly.
	 */
	private final class MyPhoneStateListener extends PhoneStateListener{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// RINGING starts a lookup that ends with flag 3 unless the call was answered first,
			// OFFHOOK sets flag 2, and IDLE stops the lookup, acts on the flag and resets it to 1.
			switch(state){
				//停留中
				case TelephonyManager.CALL_STATE_IDLE:
					// Whatever the call state was, a lookup still running stops here.
					cancelTask(task);
					if(stateFlag==2){
						//挂断电话分为当前通讯录存储中有，无两种状态
						//1：有提示框
						//2：无做谁状态
						if(view!=null&&isRing){
							// The overlay from the ringing or outgoing lookup is taken down before
							// any follow-up is shown.
							windowManager.removeView(view);
							isRing=false;
						}
						stateFlag=1;
						Log.i(TAG, "主动接听后挂断？？？");
						
						//因为可能中途user通过联系人列表更新信息
						if(contact!=null){
							// Checked by the member's mobile, not by the number that called, and a
							// number the user has since saved gets no prompt.
							String number = contact.getMobile();
							String	name = getContactNameByPhoneNumber(context, number);
							if(TextUtils.isEmpty(name)||number.equals(name)) {
								alertWindow(copyContact(contact));
							}
						}
					}
					else  if(stateFlag==3){
						// Reached when the ringing lookup finished and no OFFHOOK came, i.e. the
						// call was not answered.
						Log.i(TAG, "未接电话或主动挂断？？？");
						
						if(view!=null&&isRing){
							windowManager.removeView(view);
							isRing=false;
						}
						
						//主要处理挂断后重新手动修改本地通讯录的悬浮窗口一致
						//因为此状态，代表电话进未接,因此这里只需要判断
						stateFlag=1;
						
						//因为可能中途user通过联系人列表更新信息
						if(contact!=null){
							// Checked against the local contacts again, so a number saved
							// meanwhile gets no missed-call reminder.
							String number = contact.getMobile();
							String	name = getContactNameByPhoneNumber(context, number);
							Log.e(TAG, "bendi number="+number+",name="+name);
							if(TextUtils.isEmpty(name)||number.equals(name)) {
								alertNotification(copyContact(contact));
							}
						}
					}else{
						// IDLE with no pending call state has nothing more to do.
						Log.i(TAG, "电话闲置？？？");
					}
					break;
				//响铃中
				case TelephonyManager.CALL_STATE_RINGING:
					Log.i(TAG, "响铃？？？？？？");
					cancelTask(task);
					// Cleared so a member from an earlier call cannot carry over into this call's
					// IDLE handling when the new lookup finds nothing.
					contact=null;
					
					task=new AsyncTask<String, Integer, OrgMemberinfoVo>(){

						@Override
						protected OrgMemberinfoVo doInBackground(String... params) {
							String phoneNumber=params[0];
							//是否本地通讯录中存在
							//体验优化：如果存在当前user的通讯录中，那么就电话响铃中不进行提醒？？？
							Log.i(TAG, "phoneNumber="+phoneNumber);
							OrgMemberinfoVo result=null;
							if(!TextUtils.isEmpty(phoneNumber)){
									String name=getContactNameByPhoneNumber(context, phoneNumber);
								if(TextUtils.isEmpty(name)||phoneNumber.equals(name)){
									result=dao.getMemberInfoByPhoneNumber(convertPhoneNumber(phoneNumber));
									
								}
							}
							return result;
						}

						@Override
						protected void onPostExecute(OrgMemberinfoVo result) {
							super.onPostExecute(result);
							//只是在挂机时后重新显示悬浮框,不需要Activity 中的对话框
							contact=result;
							if(result!=null){
								//要显示的电话图标改变
								view.setBackgroundResource(R.drawable.bg_call_green);
								tv_name.setText(result.getName());
								tv_number.setText(result.getMobile());
								tv_company.setText(result.getOrg_account_name());
								tv_post.setText(result.getPost_name());
								
								windowManager.addView(view, getMyViewParams());
								isRing=true;
							}
							// Flag 3 means the ringing lookup has finished; an IDLE that arrives
							// while it is 3 is treated as missed or declined. A call answered
							// before the lookup finished keeps its flag 2.
							if(stateFlag!=2){
								stateFlag=3;
							}
						}
					};
					// An empty incoming number, as with a withheld caller id, makes doInBackground
					// return null without querying.
					task.execute(incomingNumber);
					break;
					
				//接通电话
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// OFFHOOK also follows dialling out; since onPostExecute only sets 3 when the
					// flag is not 2, an answer that comes before the lookup finishes still leads
					// to the save prompt.
					stateFlag=2;
					Log.i(TAG, "电话接听？？？");
					break;
			}
		}
		
		/**
		 * 挂断电话发现本地通讯录中无联系人，那么使用alertdialog 对话框弹出确认存储联系人
		 * @param content
		 */
		private void alertWindow(OrgMemberinfoVo content){
			// The activity is passed a copy of the member's fields and does the saving itself.
			startActivity(alertIntent(content));
		}
		/**
		 * 当前TelInterceptActivity使用参数
		 * @return
		 */
		private Intent alertIntent(OrgMemberinfoVo content){
			
			// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a service context, not
			// an activity; the extra keys are the ones TelInterceptActivity reads.
			Intent intent=new Intent(context,TelInterceptActivity.class);
			intent.putExtra("name", 	content.getName());
			intent.putExtra("phone", 	 content.getMobile());
			intent.putExtra("email", 	 content.getEmail());
			intent.putExtra("job_title",	 content.getPost_name());
			intent.putExtra("company", content.getOrg_account_name());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return intent;
		}
		
		/**
		 * 漏接提醒通知
		 * 
		 * 存储通讯录的情况
		 *  有提示挂断
		 *  无做无反应
		 */
		@SuppressWarnings("deprecation")
		private void alertNotification(OrgMemberinfoVo content){
			//消息通知栏  
			 int icon =  android.R.drawable.sym_action_call; 
			 String number=content.getMobile();
			 String name=content.getName();
			 String post=content.getPost_name();
			 String company=content.getOrg_account_name();												  
			 long when = System.currentTimeMillis();  
			 String  tickText=getString(R.string.intercept_miss_call);
			 Notification notification = new Notification(icon, tickText, when);
			 Intent intent=alertIntent(content);
			 // A random request code in 0 to 99999 makes it unlikely that two reminders share one
			 // PendingIntent; with FLAG_UPDATE_CURRENT a shared one would take the newer extras.
			 int requestCode=new Random().nextInt(100000);
			 PendingIntent pi = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			 
			 //设置通知的自定义View显示  
			 RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.view_call_in_miss);  
			 contentView.setTextViewText(R.id.tv_contact_callin_notification_name, name); 
			 contentView.setTextViewText(R.id.tv_contact_callin_notification_number, number); 
			 contentView.setTextViewText(R.id.tv_contact_callin_notification_post, post); 
			 contentView.setTextViewText(R.id.tv_contact_callin_notification_company, company); 
			 
			 contentView.setImageViewResource(R.id.iv_contact_callin_call, android.R.drawable.sym_action_call);
			 // The call button on the notification starts its own PendingIntent, separate from the
			 // one fired by tapping the notification body.
			 contentView.setOnClickPendingIntent(R.id.ll_contact_callin_call, callIntent(number));
			 
			 // The time is taken when the notification is built, after the call has ended.
			 String showTime=DateUtil.getDateFormat(new Date(), "HH:mm");
			 contentView.setTextViewText(R.id.tv_contact_callin_time, showTime); 
			 notification.contentView = contentView;   
			 notification.contentIntent = pi;
			 // Auto-cancel removes the reminder once it is tapped.
			 notification.flags |= Notification.FLAG_AUTO_CANCEL;
			 
			//注意：方法notify的第一个参数是通知ID，
		  //如果新的notification与已经显示的notification有相同的ID，
		  //并且之前的notification没有被清除，则新的notification不会显示。
			 //如果你的application需要产生不同种类的notification
			 //，则应该对每种类型使用不同的ID。
			 nm.notify(getNotificationCode(number), notification); 
		}
		
		private int getNotificationIcon() {  
		    return R.drawable.uc_icon;  
		} 
		
		/**
		 * ACTION_CALL places the call at once instead of opening the dialer, which needs the
		 * CALL_PHONE permission; the random request code here is in 0 to 9999.
		 */
		private PendingIntent callIntent(String number){
			Intent intent = new Intent();    
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:"+number));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			int requestCode=new Random().nextInt(10000);
			return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes what onCreate registered; listening with LISTEN_NONE stops all call-state callbacks. A
		// lookup still running is dropped and an overlay still shown is removed.
		cancelTask(task);
		if(view!=null&&isRing){
			windowManager.removeView(view);
			isRing=false;
		}
		if(receiver!=null){
			context.unregisterReceiver(receiver);
		}
		if(listener!=null){
			telManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	/**
	 * Creates and acquires a partial wake lock only when none is held, so repeated calls do not
	 * stack locks.
	 */
	private void acquireWakeLock(){
		if(mWakeLock==null){
			 PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			 mWakeLock = pm.newWakeLock(
					 PowerManager.PARTIAL_WAKE_LOCK | 
					 PowerManager.ON_AFTER_RELEASE, TAG);
			 if(mWakeLock!=null){
				 mWakeLock.acquire();
			 }
		}
	}
	
	/**
	 * Clearing the field after release lets acquireWakeLock take a new lock later.
	 */
	private void releaseWakeLock(){
		if(mWakeLock!=null){
			mWakeLock.release();
			mWakeLock=null;
		}
	}
	
	
}
