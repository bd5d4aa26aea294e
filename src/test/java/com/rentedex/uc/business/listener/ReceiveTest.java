/*
 * Sends incoming messages both through a real login and straight into the packet listener, and
 * checks how they are stored, keyed and counted. The first test follows two messages from the peer
 * to the unread badge, the recent list and an open chat. In that chat only messages for other
 * conversations raise the back button's count. The second test builds packets by hand. It covers
 * own messages sent from elsewhere, group messages, packets without a sender and file transfers
 * with fractional sizes.
 */
package com.rentedex.uc.business.listener;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.bean.RecentContacts;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.commmon.DomXMLReader;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.chat.*;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Job 27: messages from others are stored, counted as unread and shown on the open screens. */
public class ReceiveTest extends TwoUsers {

	@Test
	public void receiveOneToOneAndGroup() throws Exception {
		HomeActivity home = login();
		UCDao dao = GlobalEntityCache.getInstance(host.app).getUcdao();
		TextView badge = (TextView) home.findViewById(R.id.tv_unread_count);
		say("zhangsan@localhost", Message.Type.chat, "你好张三", null);
		say("g1001@group.localhost", Message.Type.groupchat, "大家好", null);
		// One chat message plus one group message gives a badge of 2. Direction 0 marks the stored
		// chat row as received.
		assertTrue(host.waitFor(() -> "2".equals(badge.getText().toString()), 8000));
		// The peer's message is stored under the peer's bare address, not under the address it was
		// sent to.
		assertEquals(0, dao.selectChatMsg("lisi@localhost", null).get(0).getDirection());
		assertEquals("大家好", dao.selectChatMsg("g1001@group.localhost", null).get(0).getBody());

		HistoryContactListFragment recent = (HistoryContactListFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_tag_history");
		assertTrue(host.waitFor(() -> recent.contacts.size() == 2, 2000));
		// The group conversation, sent second, sits first in the recent list and holds one unread
		// message.
		RecentContacts group = recent.contacts.get(0);
		assertEquals("g1001@group.localhost", group.getBare());
		assertEquals("groupchat", group.getType());
		assertEquals(1, group.getUnreadcount());

		// the one-to-one row opens the chat; what arrives while it is open is shown there, not counted
		((ListView) recent.getView().findViewById(R.id.lv_all_user)).performItemClick(null, 2, 2);
		UCChatActivity chat = host.waitForActivity(UCChatActivity.class, 2000);
		assertTrue(host.waitFor(() -> chat.messages.size() == 1, 2000));
		TextView back = (TextView) chat.findViewById(R.id.tv_back_button);
		// The back label counts unread messages in other conversations, and the group's one
		// remains.
		assertEquals("消息(1)", back.getText().toString());
		say("zhangsan@localhost", Message.Type.chat, "在吗", null);
		assertTrue(host.waitFor(() -> chat.messages.size() == 2, 5000));
		// The extra 200 ms gives any late count update time to show, so an unchanged label proves
		// the open chat's message was not counted.
		host.run(200);
		assertEquals("消息(1)", back.getText().toString());
		say("g1001@group.localhost", Message.Type.groupchat, "开会", null);
		assertTrue(host.waitFor(() -> "消息(2)".equals(back.getText().toString()), 5000));
		// The group message changes only the label; the open chat still holds its two messages.
		assertEquals(2, chat.messages.size());
	}

	/** A message as the connection hands it to the listener. */
	private static Message packet(String from, String to, Message.Type type, String user) {
		// The recipient goes into the constructor and the full sender address is set afterwards.
		Message m = new Message(to, type);
		m.setFrom(from);
		m.setBody("x");
		// The extension's user value names the real sender, which for a group message differs from
		// the group address in from.
		DefaultPacketExtension ext = new DefaultPacketExtension("extension", "");
		ext.setValue("user", user);
		m.addExtension(ext);
		return m;
	}

	@Test
	public void keysAndCounts() throws Exception {
		standIn.login(host, "zhangsan", "123456");
		AppContext app = (AppContext) host.app;
		MyPacketListener listener = app.getPacketListener();
		UCDao dao = GlobalEntityCache.getInstance(app).getUcdao();

		// what I sent from another device: kept under the peer, as sent, not unread
		listener.processPacket(packet("zhangsan@localhost/pc", "lisi@localhost", Message.Type.chat, "zhangsan@localhost"));
		assertEquals(1, dao.selectChatMsg("lisi@localhost", null).get(0).getDirection());
		assertEquals(0, dao.getTotalUnRead());

		// a group message from the group's address: kept under the group, from its sender
		listener.processPacket(packet("g1001@group.localhost", "zhangsan@localhost", Message.Type.groupchat, "lisi@localhost"));
		ChatMessage group = dao.selectChatMsg("g1001@group.localhost", null).get(0);
		assertEquals(0, group.getDirection());
		// The stored jid is the extension's user, not the group address the packet came from.
		assertEquals("lisi@localhost", group.getJid());
		assertEquals(1, dao.getTotalUnRead());

		// a packet without a sender is read and left aside
		Message anonymous = new Message("zhangsan@localhost", Message.Type.chat);
		anonymous.setBody("x");
		listener.processPacket(anonymous);
		// The unread total staying at 1 shows the packet without a sender was not stored as
		// unread, and processPacket did not throw.
		assertEquals(1, dao.getTotalUnRead());

		// a file whose size in KB has decimals, as other clients send it, goes on to the open screens
		List<Object> shown = new ArrayList<Object>();
		// The observer records every object the listener passes on, which is how the test sees
		// what the open screens would receive.
		listener.addObserver((o, p) -> shown.add(p));
		Message file = packet("lisi@localhost/pc", "zhangsan@localhost", Message.Type.chat, null);
		DefaultPacketExtension filetrans = new DefaultPacketExtension("filetrans", "filetrans");
		filetrans.setValue("name", "plan.txt");
		// The size is a decimal string in KB. readNewOneMessage shows it with two decimals and a
		// K, so 1.5 becomes 1.50K.
		filetrans.setValue("size", "1.5");
		file.addExtension(filetrans);
		listener.processPacket(file);
		assertEquals(1, shown.size());
		assertEquals("1.50K", DomXMLReader.readNewOneMessage((Message) shown.get(0)).getFileSize());
	}
}
