package com.rentedex.uc.ui.chat;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.ui.HomeActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Jobs 18, 19, 25, 26: text and faces in a chat, resending, older pages. */
public class ChatTextTest extends TwoUsers {

	/** A row of the chat list as it is drawn. */
	private static View row(UCChatActivity chat, int position) {
		// A null convert view makes the adapter build a fresh row on each call; a view kept from
		// one call is the one its click handlers act on.
		return chat.chatHistoryAdapter.getView(position, null, chat.chatHistoryLv);
	}

	private static CharSequence text(UCChatActivity chat, int position) {
		return ((TextView) row(chat, position).findViewById(R.id.chatting_content_itv)).getText();
	}

	@Test
	public void sendTextKeepDraftAndBackHome() throws Exception {
		login();
		UCDao dao = GlobalEntityCache.getInstance(host.app).getUcdao();

		// a disabled user: the server refuses, the toast shows and the row goes
		UCChatActivity chat = open("zhengshi@localhost", "郑十", "M2003", "chat");
		send(chat, "在吗");
		// waitFor polls until the latest toast carries the disabled-user text, or gives up after 5
		// seconds.
		assertTrue(host.waitFor(() -> chat.getString(R.string.uc_error_chatto_disable).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(chat.messages.isEmpty() && dao.selectChatMsg("zhengshi@localhost", null).isEmpty());
		chat.findViewById(R.id.tv_back_button).performClick();
		assertNotNull(host.waitForActivity(HomeActivity.class, 2000));

		// opened without a member id: sent once the server has told it
		UCChatActivity chat2 = open("lisi@localhost", "李四", "", "chat");
		// The send is repeated inside the poll because, with an empty member id, a press only
		// yields a row once the server has supplied the id; earlier presses add nothing.
		assertTrue(host.waitFor(() -> {
			send(chat2, "你好");
			return !chat2.messages.isEmpty();
		}, 3000));
		assertEquals("你好", text(chat2, 0).toString());
		// flag is the failed mark: false here, true after the dropped socket in resendFailed.
		assertFalse(chat2.messages.get(0).flag);
		assertEquals("你好", dao.selectChatMsg("lisi@localhost", null).get(0).getBody());
		Message got = received();
		assertEquals("你好", got.getBody());
		// The sender carries the app's resource after the bare address, so the full address is
		// compared.
		assertEquals("zhangsan@localhost/ucandroid", got.getFrom());
		// Input of only spaces and a line break is refused with a toast, and the list stays at one
		// row.
		send(chat2, " \n ");
		assertEquals(chat2.getString(R.string.uc_input_not_null), ShadowToast.getTextOfLatestToast());
		assertEquals(1, chat2.messages.size());

		// the draft stays when leaving; Back leads Home, where the conversation is on top
		input(chat2).setText("草稿[5_3]");
		chat2.findViewById(R.id.tv_back_button).performClick();
		HomeActivity home = host.waitForActivity(HomeActivity.class, 2000);
		// The draft is kept under the chat's display name plus "_temp", not under its address.
		assertEquals("草稿[5_3]", host.app.getSharedPreferences("UC_CACHE", Context.MODE_PRIVATE).getString("李四_temp", null));
		HistoryContactListFragment recent = (HistoryContactListFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_tag_history");
		assertTrue(host.waitFor(() -> recent.contacts.size() == 2, 2000));
		assertEquals("lisi@localhost", recent.contacts.get(0).getBare());
		// Reopening the chat loads the draft back, with its face code drawn as one image span.
		Editable draft = input(open("lisi@localhost", "李四", "M1002", "chat")).getText();
		assertEquals("草稿[5_3]", draft.toString());
		assertEquals(1, draft.getSpans(0, draft.length(), ImageSpan.class).length);

		// in a group the text goes to the group's other members
		send(open("g1001@group.localhost", "研发讨论组", "g1001", "groupchat"), "开会了");
		got = received();
		assertEquals("开会了", got.getBody());
		assertEquals("g1001@group.localhost", got.getTo());
	}

	@Test
	public void faces() throws Exception {
		login();
		UCChatActivity chat = open("lisi@localhost", "李四", "M1002", "chat");
		// The face button shows the panel; its grid has 35 cells, the last being the delete key.
		chat.findViewById(R.id.iv_face).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_face).getVisibility());
		GridView grid = (GridView) chat.findViewById(R.id.chatting_gridView1);
		assertEquals(35, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, grid.getAdapter().getView(34, null, grid).findViewById(R.id.chat_grid_imageview_delete).getVisibility());

		// a face goes in at the cursor, drawn as an image; the delete key takes the whole face out
		Editable text = input(chat).getText();
		text.replace(0, text.length(), "ab");
		input(chat).setSelection(1);
		// Cell 9 inserts "[5_10]" at cursor 1, so "ab" becomes "a[5_10]b" with the span starting
		// at 1.
		grid.performItemClick(null, 9, 9);
		assertEquals("a[5_10]b", text.toString());
		assertEquals(1, text.getSpanStart(text.getSpans(0, text.length(), ImageSpan.class)[0]));
		// Cursor 7 sits just after the six-character face (1 + 6); the delete key then removes all
		// six characters at once.
		input(chat).setSelection(7);
		grid.performItemClick(null, 34, 34);
		assertEquals("ab", text.toString());

		// at most 300 characters
		text.replace(0, text.length(), new String(new char[295]).replace('\0', 'x'));
		input(chat).setSelection(295);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 0, 0);
		assertEquals(300, text.length());

		// faces that arrive are drawn as images
		say("zhangsan@localhost", Message.Type.chat, "[wx]好[5_2]", null);
		assertTrue(host.waitFor(() -> chat.messages.size() == 1, 5000));
		Spanned shown = (Spanned) text(chat, 0);
		assertEquals(2, shown.getSpans(0, shown.length(), ImageSpan.class).length);
	}

	@Test
	public void resendFailed() throws Exception {
		login();
		AppContext app = (AppContext) host.app;
		UCChatActivity chat = open("lisi@localhost", "李四", "M1002", "chat");
		UCDao dao = GlobalEntityCache.getInstance(app).getUcdao();

		// the network goes: the text cannot go out and is marked failed
		Field socket = XMPPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((Socket) socket.get(app.getConnection())).close();
		assertTrue(host.waitFor(() -> app.getConnection() == null, 3000));
		send(chat, "重发我");
		View failMark = row(chat, 0).findViewById(R.id.iv_message_sendfail);
		assertEquals(View.VISIBLE, failMark.getVisibility());
		assertTrue(dao.selectChatMsg("lisi@localhost", null).get(0).flag);

		// once the app has reconnected, the confirm dialog sends it again and clears the mark
		assertTrue(host.waitFor(() -> app.getConnection() != null, 15000));
		// This is the same view fetched before the outage; its visibility is read afterwards, so
		// the handler must hide the mark on this very view.
		failMark.performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定重发这条消息", ((TextView) confirm.findViewById(R.id.tv_dialog_content)).getText().toString());
		confirm.findViewById(R.id.bt_dialog_enter).performClick();
		// pump runs the queued work so the resend's result reaches the row and the database before
		// the checks.
		host.pump();
		assertEquals(View.GONE, failMark.getVisibility());
		assertFalse(dao.selectChatMsg("lisi@localhost", null).get(0).flag);
		assertEquals("重发我", received().getBody());
	}

	@Test
	public void pullLoadsOlderPage() throws Exception {
		login();
		// 25 messages written 40 seconds apart
		SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		// Message i gets first + i × 40000 ms, so message 1 lands 960 seconds ago and message 25
		// at about now, in order.
		long first = System.currentTimeMillis() - 25 * 40000L;
		for (int i = 1; i <= 25; i++) {
			say("zhangsan@localhost", Message.Type.chat, "第" + i + "条", stamp.format(new Date(first + i * 40000L)));
		}
		UCDao dao = GlobalEntityCache.getInstance(host.app).getUcdao();
		// All 25 being unread shows the writes have landed before the chat opens.
		assertTrue(host.waitFor(() -> dao.getTotalUnRead() == 25, 8000));
		UCChatActivity chat = open("lisi@localhost", "李四", "M1002", "chat");
		// The first page holds the 20 newest, numbers 6 to 25, with the oldest at index 0.
		assertEquals(20, chat.messages.size());
		assertEquals("第6条", chat.messages.get(0).getBody());
		// a time label over a row only when more than a minute has passed since the last label
		for (int i = 0; i < 3; i++) {
			// Row 0 shows its label; row 1 is 40 s later, under a minute, so its label is hidden;
			// row 2 is 80 s after row 0's label, so it shows one again.
			assertEquals(i == 1 ? View.GONE : View.VISIBLE, row(chat, i).findViewById(R.id.chatting_time_tv).getVisibility());
		}

		// at the top of the list, a pull down loads the older ones from the database
		chat.chatHistoryLv.setSelection(0);
		host.pump();
		long t = SystemClock.uptimeMillis();
		// A down at y 10, moves to 60 and 400, and an up at 400 make a downward drag of 390
		// pixels, all stamped with one time.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_UP, 400 } }) {
			chat.chatHistoryLv.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
		// The five older messages go in before the first page, keeping oldest-first order across
		// all 25.
		assertTrue(host.waitFor(() -> chat.messages.size() == 25, 3000));
		assertEquals("第1条", chat.messages.get(0).getBody());
		assertEquals("第25条", chat.messages.get(24).getBody());
	}
}
