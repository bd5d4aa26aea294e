/*
 * Uploads a chat image in two stages on whatever thread runs it. The thumbnail goes first, and the
 * full image is uploaded only if the thumbnail reply is non-empty and free of "error". After both
 * succeed, the local image is copied into the app's image folder as id.jpg and msg is sent over
 * chatto. The handler then gets what 3 on success or 11 on any failure, with id and type
 * "ImageUploadTask" in the bundle so it can tell this task's reports apart.
 */
package com.rentedex.uc.business.chat.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentedex.uc.bean.ImageMessage;
import com.rentedex.uc.commmon.FileUtil;
import com.rentedex.uc.commmon.StringUtils;
import com.rentedex.uc.commmon.UploadUtil;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;

public class ImageUploadTask implements Runnable{
	
	private String uploadUrl;
	
	private String localImagePath;
	
	private String localSelectImageThumb;
	
	private Chat chatto;
	
	private ImageMessage msg;
	
	private Context context;
	
	private String id;
	
	private String imageThumbId;
	
	private String imageThumbUrl;
	
	private Handler handler;

	public ImageUploadTask(Context context,String localImagePath,String uploadUrl,String id,Chat chatto,ImageMessage msg,String localSelectImageThumb,String imageThumbUrl,String imageThumbId,Handler handler){
		this.context = context;
		this.localImagePath = localImagePath; 
		this.uploadUrl = uploadUrl;
		this.chatto = chatto;
		this.msg = msg;
		this.id = id;
		this.imageThumbId = imageThumbId;
		this.localSelectImageThumb = localSelectImageThumb;
		this.imageThumbUrl = imageThumbUrl;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		
		/**
		 * 首先上传小图，如果小图不成功就不上传大图，直接返回传送失败
		 */
		String thumbResult = UploadUtil.uploadToServer(localSelectImageThumb, imageThumbUrl + imageThumbId);
		
		System.out.println("thumbResult==============================="+thumbResult+"=imageThumbId="+imageThumbId);
		
		Message message = Message.obtain();
		Bundle bundle = message.getData();
		bundle.putString("id", id);
		bundle.putString("type", "ImageUploadTask");
		message.setData(bundle);
		if(!StringUtils.isEmpty(thumbResult) && !thumbResult.contains("error")){
			// Both targets are the base URL with the id appended directly, so each base must
			// already end with whatever separator the server expects.
			String result = UploadUtil.uploadToServer(localImagePath, uploadUrl + id);
			System.out.println("result==============================="+result+"=id="+id);
			if (!StringUtils.isEmpty(result) && !result.contains("error")) {
				FileUtil.copyfile(localImagePath,FileUtil.getImagePath(context) + id+".jpg", true);
				
				// A failed chat send (IllegalStateException once the link is down) reports 11, as a
				// failed upload does.
				try {
					chatto.sendMessage(msg);
					message.what = 3;
				} catch (XMPPException | IllegalStateException e) {
					e.printStackTrace();
					message.what = 11;
				}
			}else{
				message.what = 11;
			}
		}else{
			message.what = 11;
		}
		handler.sendMessage(message);
	}

	public ImageMessage getMsg() {
		return msg;
	}

	/**
	 * Replacing the message only has an effect before run, which reads msg when sending.
	 */
	public void setMsg(ImageMessage msg) {
		this.msg = msg;
	}

}
