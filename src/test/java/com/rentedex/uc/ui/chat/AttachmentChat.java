/*
 * Shared base for the attachment and card chat tests. Before each test it mounts external storage;
 * chatWithLisi then logs the app user in, registers the filetrans reply parser, creates `peer` and
 * opens the chat from the search screen. The helpers act on both ends: row reads the app's chat
 * list, received drains the peer's inbox, and peerSends and download go through query. query sends
 * a filetrans IQ and parses the reply with the app's own DomXMLReader, so the peer talks to the
 * server the way the app does. received, peerSends, download and query all use `peer`, so
 * chatWithLisi must run first.
 */
package com.rentedex.uc.ui.chat;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.rentedex.uc.AppTest;
import com.rentedex.uc.R;
import com.rentedex.uc.StandIn;
import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.bean.FeedIQ;
import com.rentedex.uc.bean.FeedIQProvider;
import com.rentedex.uc.bean.Filetrans;
import com.rentedex.uc.bean.VideoMessage;
import com.rentedex.uc.business.chat.task.FileUploadTask;
import com.rentedex.uc.commmon.DomXMLReader;
import com.rentedex.uc.commmon.UploadUtil;
import com.rentedex.uc.ui.search.SearchActivity;
import com.rentedex.uc.ui.search.SearchEntity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

/** 张三 in the app on a phone with an SD card and a notification sound; 李四 a plain Smack client that sends as the app does. */
public abstract class AttachmentChat extends AppTest {
	/**
	 * The second XMPP connection, for the other party. chatWithLisi sets it, and every peer-side
	 * helper uses it.
	 */
	protected StandIn.Peer peer;

	@Before
	public void sdCard() {
		// JUnit runs a base class's @Before methods before a subclass's, so every subclass test
		// starts with storage already mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Logs both in; 张三 opens the chat from Home's search (typing again until the address book has 李四). */
	protected UCChatActivity chatWithLisi() throws Exception {
		standIn.login(host, "zhangsan", "123456").findViewById(R.id.rl_address_search).performClick();
		// Lets query() read the upload and download addresses out of filetrans IQ replies. It has
		// to be registered before the peer sends any such IQ.
		ProviderManager.getInstance().addIQProvider("query", "filetrans", new FeedIQProvider());
		peer = standIn.peer("lisi", "lisi2024");
		SearchActivity search = host.waitForActivity(SearchActivity.class, 5000);
		ListView list = (ListView) search.findViewById(R.id.lv_search_result);
		// A count of 1 or less counts as no result yet. Each try retypes the keyword and waits 2
		// s, and at most 10 tries are made, so the wait is capped at about 20 s.
		for (int i = 0; i < 10 && list.getCount() <= 1; i++) {
			((EditText) search.findViewById(R.id.et_search_keywords)).setText("李四");
			host.waitFor(() -> list.getCount() > 1, 2000);
		}
		int p = 0;
		// Finds the first SearchEntity of type 1, which is the row clicked to open the chat.
		while (!(list.getItemAtPosition(p) instanceof SearchEntity) || ((SearchEntity) list.getItemAtPosition(p)).getType() != 1) {
			p++;
		}
		list.performItemClick(null, p, 0);
		return host.waitForActivity(UCChatActivity.class, 5000);
	}

	/** The "+" button, then one of its items. */
	protected void more(UCChatActivity chat, int item) {
		chat.findViewById(R.id.iv_add).performClick();
		// The item is looked up only after the "+" click. pump runs the queued work so the chosen
		// action has started before the caller goes on.
		chat.findViewById(item).performClick();
		host.pump();
	}

	/** The newest row of that direction in the chat, as the list shows it. */
	protected static View row(UCChatActivity chat, int direction) {
		ListView list = (ListView) chat.findViewById(R.id.chatting_history_lv);
		// Walks from the end, so the newest message of that direction wins. getView builds a fresh
		// view from the adapter, so the row need not be on screen. Returns null when nothing
		// matches.
		for (int p = list.getCount() - 1; p >= 0; p--) {
			Object m = list.getItemAtPosition(p);
			if (m instanceof ChatMessage && ((ChatMessage) m).getDirection() == direction) {
				return list.getAdapter().getView(p, null, list);
			}
		}
		return null;
	}

	protected static File write(File f, String text) throws Exception {
		// Creates missing parent folders first, so tests can use nested paths such as docs/ or
		// DCIM/. The same path comes back as a File for chaining.
		f.getParentFile().mkdirs();
		return Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	/** The extension (filetrans, vcardlist) of the next such message 李四 gets, while the app runs. */
	protected DefaultPacketExtension received(String extension) {
		// A one-element array lets the lambda keep the found extension across polls.
		DefaultPacketExtension[] got = new DefaultPacketExtension[1];
		host.waitFor(() -> {
			// Drains the inbox until a message carries the extension and throws away the messages
			// that lack it. The extension's element name and namespace are both the given string.
			// If nothing arrives within 15 s, the result is null.
			for (Message m; got[0] == null && (m = (Message) peer.inbox.pollResult()) != null;) {
				got[0] = (DefaultPacketExtension) m.getExtension(extension, extension);
			}
			return got[0] != null;
		}, 15000);
		return got[0];
	}

	/** 李四 asks for an upload address, then uploads and sends to 张三 with the app's FileUploadTask and VideoMessage. */
	protected void peerSends(File file) throws Exception {
		// The reply gives both the upload URL and the file id, and the VideoMessage below names
		// that id.
		Filetrans f = query("<query xmlns=\"filetrans\" to=\"zhangsan@localhost\" type=\"get_upload_url\"><name>" + file.getName() + "</name></query>");
		// run() is called directly, so the upload and the chat message are finished on this thread
		// before peerSends returns. The size field is the file's byte length as a string.
		new FileUploadTask(null, file.getPath(), f.getUploadUrl(), f.getId(), peer.getChatManager().createChat("zhangsan@localhost", null),
				new VideoMessage(peer.getUser(), "zhangsan@localhost", f.getId(), "李四", "张三", String.valueOf(file.length()), file.getName()),
				new Handler(Looper.getMainLooper())).run();
	}

	/** What the stand-in serves for a file id, fetched as 李四. */
	protected byte[] download(String id, File to) throws Exception {
		// Asks for the download URL of the id, then fetches it into `to` with the app's
		// UploadUtil. The returned path is read back so callers can compare bytes.
		Filetrans f = query("<query xmlns=\"filetrans\" type=\"get_download_url\"><id>" + id + "</id></query>");
		return Files.readAllBytes(new File(UploadUtil.downloadUCAttachmentFile(f.getDownloadUrl(), to.getPath())).toPath());
	}

	private Filetrans query(String xml) {
		FeedIQ iq = new FeedIQ(xml);
		iq.setType(IQ.Type.GET);
		iq.setTo("filetrans.localhost");
		// The collector is created before sending and keyed on the packet id, so a reply that
		// comes back at once is not missed. nextResult waits up to 10 s.
		PacketCollector reply = peer.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		peer.sendPacket(iq);
		return DomXMLReader.getNewFiletrans((IQ) reply.nextResult(10000));
	}
}
