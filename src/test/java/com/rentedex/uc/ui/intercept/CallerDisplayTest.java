/*
 * Drives the phone's call state through the Robolectric TelephonyManager shadow and checks what
 * the app shows for numbers in the synced address book. It looks for a caller card added as a
 * window, a missed-call notification, and a save-contact question after a talked call. call()
 * moves between ringing, off-hook and idle and then runs the looper. card() reads the card from
 * the window manager's views. hangUpAfterTalking() ends a talked call and cancels the question, so
 * each step starts with no card, dialog or pending activity.
 */
package com.rentedex.uc.ui.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.rentedex.uc.AppTest;
import com.rentedex.uc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Job 31: the caller display for calls from and to people in the address book. */
public class CallerDisplayTest extends AppTest {
	/**
	 * Ringing with a number starts the caller lookup, off-hook marks the call as answered, and
	 * idle ends it.
	 */
	private static final int RING = TelephonyManager.CALL_STATE_RINGING, TALK = TelephonyManager.CALL_STATE_OFFHOOK,
			IDLE = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Set in setUp. Missed-call notifications are read through its shadow, under an id taken from
	 * the number.
	 */
	private NotificationManager nm;

	/** Logged in, with the address book synced. */
	@Before
	public void setUp() {
		loginSynced();
		nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void call(int state, String number) {
		// The number is passed only with the state change, so a later state with "" keeps the call
		// that is already under way.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
		// Gives the app's phone-state handling and the lookup 300 ms of looper time before the
		// caller checks the screen.
		host.run(300);
	}

	/** The name on the caller card on the screen, or null. */
	private String card() {
		// Every view the window manager shadow holds is scanned, because the card is a window of
		// its own. The first view with a name field is taken as the card.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			TextView name = (TextView) v.findViewById(R.id.tv_contact_callin_name);
			if (name != null) {
				// Every member these tests call belongs to the same company, so the company line
				// is asserted here once.
				assertEquals("瑞德科技有限公司", ((TextView) v.findViewById(R.id.tv_contact_callin_company_name)).getText().toString());
				// Name and post are joined with a slash so that each test compares a single
				// string.
				return name.getText() + "/" + ((TextView) v.findViewById(R.id.tv_contact_callin_post_name)).getText();
			}
		}
		return null;
	}

	/** After the call: the save-contact question, answered with cancel. */
	private void hangUpAfterTalking() {
		// Going off-hook before idle marks the call as talked. At idle the card must be gone, and
		// the save question must open in TelInterceptActivity instead of a notification.
		call(TALK, "");
		call(IDLE, "");
		assertNull(card());
		assertNotNull(host.waitForActivity(TelInterceptActivity.class, 3000));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.intercept_whether_save_contact), ((TextView) d.findViewById(R.id.tv_dialog_content)).getText().toString());
		d.findViewById(R.id.bt_dialog_cancel).performClick();
		// Pumps after cancel so the dialog and activity are finished before the next call state
		// arrives.
		host.pump();
	}

	@Test
	public void callsWithColleaguesShowTheirCard() {
		// The number has a country prefix, yet it still matches the member because only its tail
		// is compared.
		call(RING, "+8613800000002");
		assertEquals("李四/研发经理", card());
		hangUpAfterTalking();
		// missed: a notification under the number's last five digits; calling back clears it
		call(RING, "13800000002");
		call(IDLE, "");
		// The notification id comes from the last five digits. For 13800000002 that is 00002, so
		// the id is 2.
		assertNotNull(shadowOf(nm).getNotification(2));
		// Dialling the same number back must clear the missed-call notification and bring the card
		// up again.
		host.app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "13800000002"));
		host.run(300);
		assertNull(shadowOf(nm).getNotification(2));
		assertEquals("李四/研发经理", card());
		hangUpAfterTalking();
	}

	@Test
	public void numbersMatchOnTheirLastElevenDigitsOnly() {
		// a member's number with a prefix matches; one digit off, or a shorter tail of it, does not
		for (String number : new String[] { "013800000005", "13800000009", "800000005" }) {
			call(RING, number);
			boolean member = card() != null;
			call(IDLE, "");
			// The number is the assertion message, so a failure names the case. Only the number
			// with a leading zero is expected to match.
			assertEquals(number, number.startsWith("0"), member);
			// A missed-call notification appears exactly when the number matched a member.
			assertEquals(number, member, shadowOf(nm).getNotification(5) != null);
			// Clears notification 5 so that the next number's check starts empty.
			nm.cancelAll();
		}
		// dialled codes and an empty number have no five digits to name a notification by
		for (String number : new String[] { "*#06#", "" }) {
			// The outgoing-call broadcast comes before the call states. These numbers must leave
			// no card and must not fail when the digits are taken.
			host.app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
			call(TALK, "");
			call(IDLE, "");
			assertNull(card());
		}
	}

	@Test
	public void callsEndOrAreAnsweredBeforeTheirLookupEnds() {
		TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// answered while the lookup runs: the save question after it, not the missed-call notification
		shadowOf(tm).setCallState(RING, "13800000002");
		call(TALK, "");
		assertEquals("李四/研发经理", card());
		call(IDLE, "");
		// The call was answered while ringing, so idle must not post notification 2.
		assertNull(shadowOf(nm).getNotification(2));
		assertNotNull(host.waitForActivity(TelInterceptActivity.class, 3000));
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_cancel).performClick();
		host.pump();
		// over before its lookup ends: no card comes up late, and no question about the caller before
		shadowOf(tm).setCallState(RING, "13800000003");
		shadowOf(tm).setCallState(TALK, "");
		call(IDLE, "");
		assertNull(card());
		// Waits 1000 ms and expects no save question for a call whose caller was never resolved.
		assertNull(host.waitForActivity(TelInterceptActivity.class, 1000));
	}
}
