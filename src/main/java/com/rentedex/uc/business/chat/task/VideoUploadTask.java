package com.rentedex.uc.business.chat.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentedex.uc.bean.VideoMessage;
import com.rentedex.uc.commmon.FileUtil;
import com.rentedex.uc.commmon.StringUtils;
import com.rentedex.uc.commmon.UploadUtil;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;

/**
 * Copies and uploads a video, then reports to the handler: what 4 on success, 11 when the upload
 * or the chat send fails. The bundle carries the id and the type "VideoUploadTask".
 */
public class VideoUploadTask implements Runnable {

	private String localVideoPath;
	private Chat chatto;
	private String uploadUrl;
	private Context context;
	private VideoMessage msg;
	private String id;
	private Handler handler;

	public VideoUploadTask(Context context, String videoPath,
			String uploadUrl, String id, Chat chatto, VideoMessage msg,Handler handler) {
		localVideoPath = videoPath;
		this.uploadUrl = uploadUrl;
		this.chatto = chatto;
		this.context = context;
		this.msg = msg;
		this.id = id;
		this.handler = handler;
	}

	public void run() {
		// Saves a copy as <videoPath>/<id>.mp4, while the upload reads the original path.
		FileUtil.copyfile(localVideoPath, FileUtil.getVideoPath(context)
				+ id + ".mp4", true);
		String res = UploadUtil.uploadToServer(localVideoPath, uploadUrl + id);
		
		Message mess = Message.obtain();
		Bundle bundle=mess.getData();
		bundle.putString("id", id);
		bundle.putString("type", "VideoUploadTask");
		mess.setData(bundle);
		// Success means a non-empty response without the substring "error".
		if (!StringUtils.isEmpty(res) && !res.contains("error")) {
			localVideoPath = FileUtil.getVideoPath(context) + id
					+ ".mp4";
			
			try {
				chatto.sendMessage(msg);
				mess.what = 4;
			} catch (XMPPException | IllegalStateException e) {
				// A failed chat send (IllegalStateException once the link is down) reports 11, as
				// a failed upload does.
				e.printStackTrace();
				mess.what = 11;
			}
			
		}else{
			mess.what = 11;
		}
		handler.sendMessage(mess);

	}
}
