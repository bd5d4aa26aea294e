/*
 * Runs as a started, unbound service that uploads chat attachments. Each onStartCommand wraps its
 * Intent in a Message for a Handler made in onCreate, and handleMessage passes it to
 * onHandleIntent. That method picks a task by the "type" extra: "image" goes to UploadPictureTask
 * and "microtalk" to UploadVoiceTask. Each task gets the application, the message and the host
 * from global_config, and is executed with the "chatTo" extra.
 */
package com.rentedex.uc.business.chat;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.business.chat.task.UploadPictureTask;
import com.rentedex.uc.business.chat.task.UploadVoiceTask;
import com.rentedex.uc.utils.log.Logger;

public class UploadService extends Service {

	private SharedPreferences ipSp;
	private Handler mServiceHandler;


	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		ipSp = getSharedPreferences("global_config", MODE_PRIVATE);
		// Built in onCreate on the main thread without a looper argument, so handleMessage runs on
		// the main looper.
		mServiceHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.obj != null){
					onHandleIntent((Intent)msg.obj);
				}
			}
		};
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// what is the time in ms modulo 100000000, e.g. 1234567890123 gives 67890123; arg1 carries
		// startId and arg2 flags, and handleMessage reads only obj.
		int what = (int) (System.currentTimeMillis()%100000000);
		Message msg = mServiceHandler.obtainMessage(what, startId, flags, intent);
		msg.sendToTarget();
		return super.onStartCommand(intent, flags, startId);
	}


	private void onHandleIntent(Intent intent) {
		// 获取服务ip
		String ip = ipSp.getString("KEY_HOST", "");
		if (intent != null) {
			String type = intent.getStringExtra("type");
			String chatTo = intent.getStringExtra("chatTo");
			ChatMessage chatMessage = intent.getParcelableExtra("message");
			AppContext appContext = (AppContext) getApplication();
			if ("image".equals(type)) {
				UploadPictureTask task = new UploadPictureTask(appContext, chatMessage, ip);
				task.execute(chatTo);
			} else if ("microtalk".equals(type)) {
				UploadVoiceTask task = new UploadVoiceTask(appContext, chatMessage, ip);
				task.execute(chatTo);
			}else{
				Logger.i("UploadService", "onHandleIntent intent NOT null ELSE");
			}
			Logger.i("UploadService", "type=" + type + ",chatTo=" + chatTo + ",message=" + chatMessage);
		}else{
			Logger.i("UploadService", "onHandleIntent intent IS null ELSE");
		}
	}
}
