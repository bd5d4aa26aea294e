/*
 * Registers a voice recording with the chat server and uploads it. In the background, two XMPP
 * queries go out over the current connection: a check for the target, then a request for an upload
 * URL. When the URL reply is a RESULT, the task copies the recorded file to the path for the new
 * talk id and returns the id and the upload URL. Back on the UI thread, the file goes to the
 * server over HTTP. A successful upload sends a talk message, stores the talk id on the chat row
 * and broadcasts success. Every failure path instead goes through doWithFail, which marks the row
 * failed and broadcasts that.
 */
package com.rentedex.uc.business.chat.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.bean.FeedIQ;
import com.rentedex.uc.bean.FeedIQProvider;
import com.rentedex.uc.bean.Microtalk;
import com.rentedex.uc.bean.MicrotalkMessage;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.commmon.DomXMLReader;
import com.rentedex.uc.commmon.FileUtil;
import com.rentedex.uc.commmon.StringUtils;
import com.rentedex.uc.commmon.UploadUtil;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.utils.XmppUtils;

import java.io.File;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * The first parameter is the chat target. A null result means the upload could not be prepared.
 */
public class UploadVoiceTask extends AsyncTask<String, Integer, Pair<String, String>> {
	
	private AppContext app;
	private ChatMessage chatMessage;
	/**
	 * Passed to StringUtils.replaceHttpUrl together with the upload URL to build the final HTTP
	 * address.
	 */
	private String targetIp;
	
	

	public UploadVoiceTask(AppContext app, ChatMessage chatMessage,String targetIp) {
		super();
		this.app = app;
		this.chatMessage = chatMessage;
		this.targetIp=targetIp;
	}


	/**
	 * Registers a FeedIQProvider for the "query" element in the "microtalk" namespace, then builds
	 * a GET query addressed to "localhost" whose packet id is "checkVoice" followed by the target.
	 */
	private FeedIQ prepareFeedIQ(String chatTo) {
		FeedIQProvider fp = new FeedIQProvider();
		ProviderManager.getInstance().addIQProvider("query", "microtalk", fp);
		
		FeedIQ myIQ = new FeedIQ("<query xmlns=\"microtalk\" to=\""+chatTo +"\"></query>");
		myIQ.setPacketID("checkVoice"+chatTo);
		myIQ.setType(IQ.Type.GET);
		myIQ.setFrom(AppContext.JID);
		myIQ.setTo("localhost");
		Log.i("talk_send", "checkVoice="+ myIQ.toXML());
		return myIQ;
	}
	
	/**
	 * Same as the check query, but it adds type="get_upload_url" and uses its own packet id
	 * prefix.
	 */
	private FeedIQ getVoiceUploadUrl(String chatto) {
		FeedIQProvider fp = new FeedIQProvider();
		ProviderManager.getInstance().addIQProvider("query", "microtalk", fp);
		
		FeedIQ myIQ = new FeedIQ("<query xmlns=\"microtalk\" to=\""+chatto +"\" type=\"get_upload_url\"></query>");
		myIQ.setPacketID("getVoiceUplaodUrl"+chatto);
		myIQ.setType(IQ.Type.GET);
		myIQ.setFrom(AppContext.JID);
		myIQ.setTo("localhost");
		Log.i("talk_send", "getVoiceUplaodUrl="+ myIQ.toXML());
		return myIQ;
	}

	/**
	 * Builds the talk message from the stored chat message, with the size field carried as the
	 * record time.
	 */
	private void sendTalkMessage(String talkId,ChatMessage chatMessage,XMPPConnection conn) {
		String recordTime=chatMessage.getSize();
		String myName=chatMessage.getName();
		String toName= chatMessage.getToname();
		String chatto = chatMessage.getBare();
		MicrotalkMessage message = new MicrotalkMessage(AppContext.JID,chatto, talkId,myName, toName, recordTime);
		Log.i("uploadVoiceTask", "sendTalkMessage="+ message.toXML());
        conn.sendPacket(message);
	}

	@Override
	protected Pair<String, String> doInBackground(String... params) {
		Pair<String, String> result = null;
		String chatTo = params[0];
		Packet iq = prepareFeedIQ(chatTo);
		XMPPConnection connection = app.getConnection();
		if (connection != null) {
			IQ checkReply = XmppUtils.queryIQwithPacketId(connection,iq);
			// The check passes on any reply that is not an ERROR, while the URL reply below must
			// be exactly a RESULT.
			if (checkReply!=null&&checkReply.getType() != IQ.Type.ERROR) {

					Packet voiceIq = getVoiceUploadUrl(chatTo);
					// The connection is read again, so the second query uses whatever connection
					// the app holds now and stops if it is gone.
					connection = app.getConnection();
					if (connection != null) {
						IQ urlReply = XmppUtils.queryIQwithPacketId(connection,voiceIq);
						if (urlReply!=null&&urlReply.getType() == IQ.Type.RESULT) {
							Microtalk newMicrotalk = DomXMLReader
									.getNewMicrotalk(urlReply);
							String targetFilePath = FileUtil.getVoiceFilePathByTalkId(app,
									newMicrotalk.getId());
							// The copy goes to the talk-id path, but chatMessage keeps its
							// original path, which the upload below reads.
							FileUtil.copyfile(chatMessage.getFilePath(),
									targetFilePath, true);
							// If any step above is skipped, result stays null and onPostExecute
							// treats the upload as failed.
							result = Pair.create(newMicrotalk.getId(),
									newMicrotalk.getUploadUrl());
						}
					}
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(final Pair<String, String> result) {
		super.onPostExecute(result);
		if (result != null) {
			final String id = result.first;
			String uploadUrl = result.second;
			File file = new File(chatMessage.getFilePath());
			if (file.exists()) {
				// The id is appended to the upload URL before rewriting: for example "…/voice/"
				// plus "42" gives "…/voice/42".
				String url =StringUtils.replaceHttpUrl(targetIp,(uploadUrl + id));
				UploadUtil.uploadVoice(file.getAbsolutePath(), url,
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								XMPPConnection connection = app.getConnection();
								// With no connection at this point, the message is marked failed
								// as on the other failure paths.
								if(connection != null){
									sendTalkMessage(id, chatMessage, connection);
									// false marks the message as not failed; doWithFail stores and
									// broadcasts true instead.
									chatMessage.flag = false;
									UCDao ucdao = GlobalEntityCache.getInstance(app).getUcdao();
									
									// The row is found by timestamp and bare JID, and the talk id
									// is stored under "talkid".
									ucdao.updateChatMsgByTimeStamp(chatMessage.getTimestamp(), chatMessage.getBare(), false, chatMessage.flag,Pair.create("talkid", id));
									Intent intent = new Intent("uc.intent.action.voice.uploadstate");
									intent.putExtra("isUpload", false);
									intent.putExtra("flag",false);
									intent.putExtra("time",chatMessage.getTimestamp());
									intent.putExtra("talkId",id);
									app.sendBroadcast(intent);
								}else{
									doWithFail(chatMessage,app);
								}
							}

							@Override
							public void onFailure(HttpException error,
									String message) {
								doWithFail(chatMessage,app);
							}
						});
			}
			else{
				doWithFail(chatMessage,app);
			}
		}else{
			doWithFail(chatMessage,app);
		}
	}
	
	/**
	 * Stores the row as failed and broadcasts the upload-state action with flag true and an empty
	 * talk id.
	 */
	private  void doWithFail(ChatMessage chatMessage,AppContext app){
		UCDao ucdao = GlobalEntityCache.getInstance(app).getUcdao();
		ucdao.updateChatMsgByTimeStamp(chatMessage.getTimestamp(),chatMessage.getBare(), false, true);
		Intent intent = new Intent("uc.intent.action.voice.uploadstate");
		intent.putExtra("isUpload", false);
		intent.putExtra("flag",true);
		intent.putExtra("time",chatMessage.getTimestamp());
		intent.putExtra("talkId","");
		app.sendBroadcast(intent);
	}
}
