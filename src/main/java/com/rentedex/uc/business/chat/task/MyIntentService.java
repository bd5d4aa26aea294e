/*
 * Uploads the file named in the intent extras on the IntentService worker thread. When the reply
 * is non-null and lacks "error", it posts what 5 to UCChatActivity's static handler; failures post
 * nothing.
 */
package com.rentedex.uc.business.chat.task;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.rentedex.uc.commmon.UploadUtil;
import com.rentedex.uc.ui.chat.UCChatActivity;

public class MyIntentService extends IntentService {

	public MyIntentService() {
		super("yyy");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String localFilePath = intent.getStringExtra("localFilePath"); 
		String uploadUrl = intent.getStringExtra("uploadUrl");
		
		String result = UploadUtil.uploadToServer(localFilePath, uploadUrl);
		
		if(result != null && !result.contains("error")){
			Message mess = Message.obtain();
			Bundle bundle = mess.getData();
			// The id keeps its leading slash: an uploadUrl ending in "/up/abc" gives "/abc".
			bundle.putString("id", uploadUrl.substring(uploadUrl.lastIndexOf("/")));
			mess.setData(bundle);
			mess.what = 5;
			
			if (UCChatActivity.handler != null) {
				UCChatActivity.handler.sendMessage(mess);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
