package com.rentedex.uc.business.chat.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentedex.uc.bean.VideoMessage;
import com.rentedex.uc.commmon.StringUtils;
import com.rentedex.uc.commmon.UploadUtil;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;

/**
 * Uploads one file to uploadUrl + id on the calling thread, then sends the chat message and
 * reports the outcome to handler with the id and type in the bundle.
 */
public class FileUploadTask implements Runnable {

	private String uploadUrl;

	private String localFilePath;

	private Chat chatto;

	private VideoMessage msg;

	private Context context;

	private String id;

	private Handler handler;

	public FileUploadTask(Context context, String localFilePath,
			String uploadUrl, String id, Chat chatto, VideoMessage msg,Handler handler) {
		this.localFilePath = localFilePath;
		this.uploadUrl = uploadUrl;
		this.chatto = chatto;
		this.msg = msg;
		this.context = context;
		this.id = id;
		this.handler = handler;
	}

	@Override
	public void run() {
		String result = UploadUtil.uploadToServer(localFilePath, uploadUrl
				+ id);

		Message mess = Message.obtain();
		Bundle bundle = mess.getData();
		bundle.putString("id", id);
		bundle.putString("type", "FileUploadTask");
		mess.setData(bundle);
		
		// A reply counts as success only when it is non-empty and does not contain "error". A failed
		// chat send (IllegalStateException once the link is down) reports 11, as a failed upload does.
		if (!StringUtils.isEmpty(result) && !result.contains("error")) {
			try {
				chatto.sendMessage(msg);
				mess.what = 5;
			} catch (XMPPException | IllegalStateException e) {
				e.printStackTrace();
				mess.what = 11;
			}
		}else{
			mess.what = 11;
		}
		handler.sendMessage(mess);
	}
}
