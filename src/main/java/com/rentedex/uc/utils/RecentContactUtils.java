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
			contact.setType(bare.contains("@group") ? Message.Type.groupchat.name() : Message.Type.chat.name());
			contact.setMsgType(getMessageType(message.getDirection()));
			String nowChatTo = app.getNowChatTo();
			String sender = message.getJid();
			boolean fromisMe=false;
			if(!StringUtils.isBlank(sender)){
				fromisMe=sender.equals(myJid);		
			}
			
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

	private String getMessageType(int direction) {
		String messageType = "chat";
		switch (direction) {
		case 10:
		case 11:
			messageType = "vcard";
			break;
		case 8:
		case 9:
			messageType = "microtalk";
			break;
		case 2:
		case 3:
			messageType = "image";
			break;
		case 4:
		case 5:
		case 6:
		case 7:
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
		String bare = "";
		String uto=org.jivesoftware.smack.util.StringUtils.parseBareAddress(from);
		String enro=org.jivesoftware.smack.util.StringUtils.parseBareAddress(to);
		String mmjid=org.jivesoftware.smack.util.StringUtils.parseBareAddress(myJid);
		if (uto.contains("@group")) {
			bare = uto;
		} else {
			if (enro.contains("@group")) {
				bare = enro;
			} else {
				if (mmjid.equalsIgnoreCase(uto) && !mmjid.equalsIgnoreCase(enro)) {
					bare = enro;
				} else if (mmjid.equalsIgnoreCase(enro) && !mmjid.equalsIgnoreCase(uto)) {
					bare = uto;
				}
			}
		}
		Logger.i("getBare","getBare~~~myjid="+myJid+",from="+from+",to="+to+",bare="+bare);
		return bare;
	}
}
