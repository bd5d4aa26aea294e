/*
 * Sends a chat picture in two phases. In the background it asks the server over XMPP whether a
 * transfer is allowed, then requests upload URLs and ids. It parses these into a Filetrans and
 * copies the local thumbnail and image into the cache folders under those ids. Back on the UI
 * thread it uploads the thumbnail and then the full image to URLs rewritten for targetIp. It then
 * sends an ImageMessage packet, passes the ids to the dao keyed by the message timestamp, and
 * broadcasts the upload state. Any failed step goes to doWithFail instead.
 */
package com.rentedex.uc.business.chat.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.bean.FeedIQ;
import com.rentedex.uc.bean.FeedIQProvider;
import com.rentedex.uc.bean.Filetrans;
import com.rentedex.uc.bean.ImageMessage;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.commmon.DateUtil;
import com.rentedex.uc.commmon.DomXMLReader;
import com.rentedex.uc.commmon.FileUtil;
import com.rentedex.uc.commmon.StringUtils;
import com.rentedex.uc.commmon.UploadUtil;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.utils.XmppUtils;
import com.rentedex.uc.utils.log.Logger;

import java.io.File;
import java.io.IOException;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

public class UploadPictureTask extends AsyncTask<String, Integer, Filetrans> {

	private AppContext app;
	private ChatMessage chatMessage;
	private String targetIp;

	public UploadPictureTask(AppContext app, ChatMessage chatMessage,
			String targetIp) {
		this.app = app;
		this.chatMessage = chatMessage;
		this.targetIp = targetIp;
	}

	@Override
	protected Filetrans doInBackground(String... params) {
		Filetrans file = null;
		// params[0] is the bare JID of the chat partner, placed in the to attribute of both
		// queries.
		String chatTo = params[0];
		String realImage = chatMessage.getFilePath();

		Packet checkQuery = checkImageUpload(chatTo);

		Packet urlQuery = getSmallImageUploadUrl(chatTo,
				realImage);

		XMPPConnection connection = app.getConnection();
		if (connection != null) {
			IQ checkIq = XmppUtils
					.queryIQwithPacketId(connection, checkQuery);
			// The second query is sent only after the check returns a RESULT IQ; a null reply or
			// any other type leaves file null, which onPostExecute treats as failure.
			if (checkIq != null && IQ.Type.RESULT.equals(checkIq.getType())) {
				// The connection is read again before the second query, and a null one at this
				// point also ends in failure.
				if (app.getConnection() != null) {
					IQ uploadIQ = XmppUtils.queryIQwithPacketId(
							app.getConnection(), urlQuery);
					if (uploadIQ != null && uploadIQ.getType() == IQ.Type.RESULT) {
						file = DomXMLReader.getNewFiletrans(uploadIQ);

						//缩略图和原图的本地保存路径
						String thumbDir = FileUtil.getThumbImagePath(app);
						String imageDir = FileUtil.getImagePath(app);
						String thumbPath = thumbDir
								+ file.getThumbnailID() + ".jpg";
						String path = imageDir
								+ file.getId() + ".jpg";
						
						// The ids come from the server reply, so both target paths are confirmed
						// to lie inside their folders before copying; otherwise file is cleared
						// and the upload is reported failed with empty ids.
						if (isInsideDir(thumbDir, thumbPath)
								&& isInsideDir(imageDir, path)) {
							FileUtil.copyfile(chatMessage.getThumPicPath(),
									thumbPath, true);
							FileUtil.copyfile(chatMessage.getFilePath(),path, true);
						} else {
							file = null;
						}
						
					}
				}
			}
		}

		return file;
	}

	@Override
	protected void onPostExecute(final Filetrans result) {
		super.onPostExecute(result);
		if(result != null){
			//缩略图
			final String thumbImage = chatMessage.getThumPicPath();
			// The id is appended directly to the returned upload URL, and replaceHttpUrl then
			// points the result at targetIp.
			final String uploadThumbUrl = result.getThumbnailUploadUrl()+ result.getThumbnailID();
			
			//原图
			final String realImage = chatMessage.getFilePath();
			final String uploadImageUrl = result.getUploadUrl() + result.getId();
			
			final String targetUploadThumbUrl = StringUtils.replaceHttpUrl(
					targetIp, uploadThumbUrl);
			
			final String targetUploadImageUrl = StringUtils.replaceHttpUrl(
					targetIp, uploadImageUrl);
	
			UploadUtil.uploadVoice(thumbImage, targetUploadThumbUrl, new RequestCallBack<String>() {
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					
					// The full image is uploaded only from inside the thumbnail's success
					// callback, so a failed thumbnail never starts it.
					UploadUtil.uploadVoice(realImage, targetUploadImageUrl, new RequestCallBack<String>() {
						
						@Override
						public void onFailure(HttpException error, String msg) {
							doWithFail(result.getId(), result.getThumbnailID());
						}
						
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							XMPPConnection conn = app.getConnection();
							// If the connection is gone once both uploads finish, the uploaded
							// files are still reported as a failure because no message can be
							// sent.
							if(conn!=null){
								sendImageMessage(chatMessage, conn, result.getThumbnailID(), result.getId());
								chatMessage.flag = false;
								
								UCDao dao = GlobalEntityCache.getInstance(app).getUcdao();
								@SuppressWarnings("unchecked")
								Pair<String, String> picThumbid = Pair.create("picthumbid", result.getThumbnailID());
								@SuppressWarnings("unchecked")
								Pair<String, String> picId = Pair.create("picid", result.getId());
								// On success the dao gets the server ids as the pairs picthumbid
								// and picid, and the broadcast uses those same keys with flag
								// false. doWithFail uses picId and thumbId with flag true, so
								// receivers read different keys for each outcome.
								dao.updateChatMsgByTimeStamp(chatMessage.getTimestamp(),chatMessage.getBare(), 
										false, false, picThumbid, picId);
								
								Intent intent = new Intent("uc.intent.action.pic.uploadstate");
								intent.putExtra("isUpload", false);
								intent.putExtra("flag", false);
								intent.putExtra("time", chatMessage.getTimestamp());
								
								intent.putExtra("picthumbid", result.getThumbnailID());
								intent.putExtra("picid", result.getId());
								
								app.sendBroadcast(intent);
							}else{
								doWithFail(result.getId(), result.getThumbnailID());
							}
						}
							
							
					});
				}
				@Override
				public void onFailure(HttpException error, String msg) {	
					doWithFail(result.getId(), result.getThumbnailID());
				}
			});
		}else{
			doWithFail("","");
		}
	}

	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Calls the dao with the message timestamp and bare JID and broadcasts the same action with
	 * flag true; the ids are empty strings when no Filetrans was obtained.
	 */
	private void doWithFail(String picId, String thumbId) {
		UCDao dao = GlobalEntityCache.getInstance(app).getUcdao();
		dao.updateChatMsgByTimeStamp(chatMessage.getTimestamp(),chatMessage.getBare(), false, true);
		
		Intent intent = new Intent("uc.intent.action.pic.uploadstate");
		intent.putExtra("isUpload", false);
		intent.putExtra("flag", true);
		intent.putExtra("time", chatMessage.getTimestamp());
		
		intent.putExtra("picId", picId);
		intent.putExtra("thumbId", thumbId);
		
		app.sendBroadcast(intent);
	}

	private void sendImageMessage(ChatMessage chatMessage,
			XMPPConnection conn, String imageThumbid, String imageid) {
		String chatto = chatMessage.getBare();
		String myName = chatMessage.getName();
		String toName = chatMessage.getToname();
		String localFileSize = chatMessage.getSize();
		String localFileName = chatMessage.getFileName();
		String sendDate = chatMessage.getTimestamp();

		// The sender is AppContext.JID and the recipient is the message's bare JID; the picture is
		// referenced by the server ids, not by local paths.
		ImageMessage message = new ImageMessage(AppContext.JID, chatto,
				imageid, imageThumbid, myName, toName,
				localFileSize, localFileName, sendDate);

		Logger.i("image", "sendImageMessage=" + message.toXML());
		conn.sendPacket(message);
	}

	private FeedIQ checkImageUpload(String chatTo) {

		FeedIQProvider fp = new FeedIQProvider();
		// Registers FeedIQProvider for query elements in the filetrans namespace so replies with
		// that element are parsed by it; the registration repeats on every call.
		ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);
		String elementText = "<query xmlns=\"filetrans\" to=\""
				+ chatTo + "\" ></query>";
		FeedIQ myIQ = new FeedIQ(elementText);
		myIQ.setPacketID(System.currentTimeMillis() + "");
		myIQ.setType(IQ.Type.GET);
		myIQ.setFrom(AppContext.JID);
		myIQ.setTo("localhost");

		Logger.i("checkImageUplaod", "checkImageUplaod=" + myIQ.toXML());
		return myIQ;
	}

	private FeedIQ getSmallImageUploadUrl(String chatTo,
			String localSelectImage) {
		File file = new File(localSelectImage);

		FeedIQProvider fp = new FeedIQProvider();
		ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);
		// The file name is XML-escaped so characters such as & or < cannot break the query; the
		// hash is File.hashCode, which depends on the path, not on the file contents.
		String elementText = "<query xmlns=\"filetrans\" to=\""
				+ chatTo
				+ "\" type=\"get_picture_upload_url\"><name>"
				+ org.jivesoftware.smack.util.StringUtils.escapeForXML(file.getName())
				+ "</name><size>"
				+ FileUtil.getFileSizek(file.length())
				+ "</size><hash>"
				+ file.hashCode()
				+ "</hash><date>"
				+ DateUtil.getUTCDate()
				+ "</date></query>";

		FeedIQ myIQ = new FeedIQ(elementText);
		myIQ.setPacketID(System.currentTimeMillis() + "");
		myIQ.setType(IQ.Type.GET);
		myIQ.setFrom(AppContext.JID);
		// The URL request goes to the filetrans.localhost component, while the permission check is
		// addressed to localhost itself.
		myIQ.setTo("filetrans." + "localhost");

		Logger.i("xxx", "getSmallImageUplaodUrl=" + myIQ.toXML());
		return myIQ;

	}
}
