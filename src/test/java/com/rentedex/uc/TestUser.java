package com.rentedex.uc;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.rentedex.uc.utils.NewMessageEncoder;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/** What people do in a test besides tapping: a colleague's own client (plain Smack), and a finger dragged over a view. */
public final class TestUser {
	private TestUser() {
	}

	/** A second user logged in to the stand-in with a plain Smack client, password encoded as the app does. */
	public static XMPPConnection peer(StandIn standIn, String user, String password) throws Exception {
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", standIn.server.xmppPort(), "localhost"));
		c.connect();
		c.login(user, new NewMessageEncoder().encode(user, password), "peer");
		return c;
	}

	public static void say(XMPPConnection peer, String toJid, String body) {
		Message m = new Message(toJid, Message.Type.chat);
		m.setBody(body);
		peer.sendPacket(m);
	}

	/** A finger put down at (x0, y0), moved in ten steps to (x1, y1) within 100 ms, and lifted. */
	public static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** The shown row of the list whose text view (by id) reads the given text, or null. */
	public static View row(AbsListView list, int textId, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View t = list.getChildAt(i).findViewById(textId);
			if (t instanceof TextView && t.isShown() && text.equals(((TextView) t).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Waits until the list shows that row, and taps it. */
	public static void tap(AppHost host, AbsListView list, int textId, String text) {
		if (!host.waitFor(() -> row(list, textId, text) != null, 10000)) {
			throw new AssertionError("no row " + text);
		}
		View v = row(list, textId, text);
		list.performItemClick(v, list.getPositionForView(v), 0);
		host.pump();
	}
}
