/*
 * Base for app tests: each test instance gets a fresh AppHost and, before each test, a new
 * in-process server from StandIn, and both are torn down after it. Subclasses use the helpers to
 * log in and wait for the address-book sync, cut a link from the server side just before a message
 * goes out, send chat messages from another client, drag on views, and find, read and tap list
 * rows.
 */
package com.rentedex.uc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.rentedex.uc.business.addressbook.AddressBookService;
import com.rentedex.uc.ui.HomeActivity;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app against the stand-in: the host, the server, and what people do besides tapping views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected final AppHost host = new AppHost();
	protected StandIn standIn;
	/** Held here: the chat manager keeps its interceptors only weakly. */
	private PacketInterceptor dropper;

	@Before
	public void startStandIn() throws Exception {
		standIn = new StandIn();
	}

	/** The server goes first: the app's own disconnect can hang in Smack 3.2.1 while the server still holds the link. */
	@After
	public void stopAll() {
		standIn.stop();
		host.close();
	}

	/** zhangsan logged in from the launcher, sync ended. */
	protected HomeActivity loginSynced() {
		// Cleared first so the wait below can only be ended by the sync this login starts.
		AddressBookService.isFinish = false;
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		assertNotNull(home);
		// Up to 10 s of real time for the background sync once Home is shown.
		assertTrue(host.waitFor(() -> AddressBookService.isFinish, 10000));
		return home;
	}

	/** The user's link is dropped by the server as the next chat message on it is to go out. */
	protected void dropBeforeTheMessage(XMPPConnection link, String user) {
		// Runs on the thread sending the message: it asks the server to drop the user, then spins
		// for up to 5 s until this client sees the link closed, so the message goes out on a
		// closed link if the close arrives in time.
		dropper = m -> {
			standIn.server.drop(user);
			for (long end = System.currentTimeMillis() + 5000; link.isConnected() && System.currentTimeMillis() < end;) {
				Thread.yield();
			}
		};
		// The filter accepts every message and the interceptor stays registered, so the first
		// outgoing chat message and every later one trigger a drop.
		link.getChatManager().addOutgoingMessageInterceptor(dropper, m -> true);
	}

	protected static void say(XMPPConnection peer, String toJid, String body) {
		// Sent straight on the connection rather than through a Chat, so no thread id is set.
		Message m = new Message(toJid, Message.Type.chat);
		m.setBody(body);
		peer.sendPacket(m);
	}

	/** A finger put down at (x0, y0), moved in ten steps to (x1, y1) within 100 ms, and lifted. */
	protected static void drag(View v, float x0, float y0, float x1, float y1) {
		// All events share this down time and count their event times from it, so they read as one
		// gesture.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			// Step i lies i tenths of the way along; e.g. from (0,0) to (100,50), step 3 is at
			// (30,15) at t+30 ms.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The shown row of the list whose text view (by id) reads the given text, or null. */
	protected static View row(AbsListView list, int textId, String text) {
		// Only rows attached to the list are scanned, so a row scrolled out of view is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			View t = list.getChildAt(i).findViewById(textId);
			// isShown needs the view and all its ancestors visible, so a hidden text in a recycled
			// row does not match.
			if (t instanceof TextView && t.isShown() && text.equals(((TextView) t).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Waits until the list shows that row, and taps it. */
	protected void tap(AbsListView list, int textId, String text) {
		if (!host.waitFor(() -> row(list, textId, text) != null, 10000)) {
			throw new AssertionError("no row " + text);
		}
		View v = row(list, textId, text);
		// The position comes from the view, since a recycled row's child index is not its adapter
		// position.
		list.performItemClick(v, list.getPositionForView(v), 0);
		// Pumped so the activity or work the click starts is handled before returning.
		host.pump();
	}
}
