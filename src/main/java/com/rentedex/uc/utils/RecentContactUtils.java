/*
 * Turns a chat message into a RecentContacts row through a lazily created singleton.
 * parseMessageToContact copies the message fields and uses getBare to pick the conversation key:
 * the group address or the other party's bare JID. From that key and the direction code it sets
 * the chat type and the message-type string. It sets the unread count from whether the user sent
 * the message or is viewing that conversation.
 */
package com.rentedex.uc.utils;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.bean.RecentContacts;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.commmon.StringUtils;
import com.rentedex.uc.utils.log.Logger;

import org.jivesoftware.smack.packet.Message;

public class RecentContactUtils {

	private RecentContactUtils() {

	}

	private static class SingletonHolder {
		/**
		 * Holder idiom: the instance is created on the first getInstance call, and class
		 * initialisation makes that creation thread-safe.
		 */
		private static RecentContactUtils instance = new RecentContactUtils();
	}

	public static RecentContactUtils getInstance() {
		return SingletonHolder.instance;
	}

	public RecentContacts parseMessageToContact(ChatMessage message, AppContext app) {
		RecentContacts contact = null;
		if (message != null) {
			contact = new RecentContacts();
			contact.setFrom(message.getFrom());
			contact.setTo(message.getTo());
			contact.setName(message.getName());
			contact.setToname(message.getToname());
			contact.setGroupname(message.getGroupname());
			contact.setBody(message.getBody());
			String myJid = GlobalEntityCache.getInstance(app).getMyJid();
			String bare = getBare(myJid, message.getFrom(), message.getTo());
			contact.setBare(bare);
			// Any key containing "@group" is typed as a group chat; every other key is typed as
			// chat.
			contact.setType(bare.contains("@group") ? Message.Type.groupchat.name() : Message.Type.chat.name());
			contact.setMsgType(getMessageType(message.getDirection()));
			String nowChatTo = app.getNowChatTo();
			String sender = message.getJid();
			boolean fromisMe=false;
			if(!StringUtils.isBlank(sender)){
				fromisMe=sender.equals(myJid);		
			}
			
			// Each message counts as one unread unless its conversation is the app's current chat
			// target or its sender JID equals the user's own JID. Example: with nowChatTo "b@x"
			// and bare "b@x", the count is 0.
			contact.setUnreadcount((bare.equals(nowChatTo) || fromisMe) ? 0 : 1);
			contact.setLongTime(message.getLongTime());
			contact.setTimestamp(message.getTimestamp());
			
			contact.setMemberid("");
			contact.setCount("");
			contact.setDelete(0);
			contact.setTotalnum(0);
		}
		return contact;
	}

	/**
	 * Maps each pair of incoming and outgoing direction codes to one type string. File and video
	 * share "filetrans", and unknown codes fall back to "chat".
	 */
	private String getMessageType(int direction) {
		String messageType = "chat";
		switch (direction) {
		case ChatMessage.MESSAGE_FROM_VCARD:
		case ChatMessage.MESSAGE_TO_VCARD:
			messageType = "vcard";
			break;
		case ChatMessage.MESSAGE_FROM_VOICE:
		case ChatMessage.MESSAGE_TO_VOICE:
			messageType = "microtalk";
			break;
		case ChatMessage.MESSAGE_FROM_PIC:
		case ChatMessage.MESSAGE_TO_PIC:
			messageType = "image";
			break;
		case ChatMessage.MESSAGE_FROM_FILE:
		case ChatMessage.MESSAGE_TO_FILE:
		case ChatMessage.MESSAGE_FROM_VIDEO:
		case ChatMessage.MESSAGE_TO_VIDEO:
			messageType = "filetrans";
			break;
		default:
			messageType = "chat";
			break;
		}
		return messageType;

	}
	
	/**
	 * 将消息报文转成一个bare值
	 */
	public String getBare(String myJid, String from, String to) {
		// A group address in from wins first, then one in to; otherwise the side that is not the
		// user is chosen. Example: myJid a@x/r, from a@x/p, to b@x/q gives b@x. If both sides or
		// neither side is the user, the result stays empty.
		String bare = "";
		String bareFrom=org.jivesoftware.smack.util.StringUtils.parseBareAddress(from);
		String bareTo=org.jivesoftware.smack.util.StringUtils.parseBareAddress(to);
		String myBareJid=org.jivesoftware.smack.util.StringUtils.parseBareAddress(myJid);
		if (bareFrom.contains("@group")) {
			bare = bareFrom;
		} else {
			if (bareTo.contains("@group")) {
				bare = bareTo;
			} else {
				if (myBareJid.equalsIgnoreCase(bareFrom) && !myBareJid.equalsIgnoreCase(bareTo)) {
					bare = bareTo;
				} else if (myBareJid.equalsIgnoreCase(bareTo) && !myBareJid.equalsIgnoreCase(bareFrom)) {
					bare = bareFrom;
				}
			}
		}
		Logger.i("getBare","getBare~~~myjid="+myJid+",from="+from+",to="+to+",bare="+bare);
		return bare;
	}
}
