/*
 * Shared setup for chat tests. The app logs in as one user, while a second user on a plain Smack
 * connection sends and collects messages. login() must run first, because it sets the peer that
 * received() and say() use.
 */
package com.rentedex.uc.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.EditText;

import com.rentedex.uc.*;
import com.rentedex.uc.bean.UcChatParam;
import com.rentedex.uc.ui.HomeActivity;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;

/** Two users on the stand-in: the app, logged in as zhangsan, and lisi on a second (plain Smack) connection. */
public abstract class TwoUsers extends AppTest {
	/**
	 * Null until login() runs.
	 */
	protected StandIn.Peer lisi;

	/** A phone whose notification sound is heard. */
	@Before
	public void ringVolume() {
		((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	/** zhangsan logs in from the launcher; lisi logs in on his own connection. */
	protected HomeActivity login() throws Exception {
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		lisi = standIn.peer("lisi", "lisi2024");
		return home;
	}

	/** The next message lisi gets, or null after 5 seconds. */
	protected Message received() {
		// nextResult waits up to 5000 ms on the peer's collector, and the packet is cast to
		// Message.
		return (Message) lisi.inbox.nextResult(5000);
	}

	/** lisi writes to a person or a group; with a timestamp (yyyy-MM-dd'T'HH:mm:ss.SSS) as a delayed message has. */
	protected void say(String to, Message.Type type, String body, String timestamp) {
		Message m = new Message(to, type);
		m.setBody(body);
		if (timestamp != null) {
			// The extension element is named "extension" with an empty namespace and holds one
			// "timestamp" value.
			DefaultPacketExtension ext = new DefaultPacketExtension("extension", "");
			ext.setValue("timestamp", timestamp);
			m.addExtension(ext);
		}
		lisi.sendPacket(m);
	}

	/** Opens a chat as person details (send message) or the group list does. */
	protected UCChatActivity open(String jid, String name, String memberId, String chatType) {
		// The group name is filled only for "groupchat" and left empty otherwise.
		host.launch(UCChatActivity.class, new Intent().putExtra("UC_CHAT", new UcChatParam("zhangsan@localhost", jid, "张三", name,
				"groupchat".equals(chatType) ? name : "", chatType, memberId)));
		// Returns the chat activity once it is in front, waiting at most 2 seconds.
		return host.waitForActivity(UCChatActivity.class, 2000);
	}

	protected static EditText input(UCChatActivity chat) {
		return (EditText) chat.findViewById(R.id.et_input_text);
	}

	/** Types the text and presses send. */
	protected void send(UCChatActivity chat, String text) {
		input(chat).setText(text);
		chat.findViewById(R.id.iv_send).performClick();
		// pump runs the main looper's queued work so the send's effects are in place when this
		// returns.
		host.pump();
	}
}
