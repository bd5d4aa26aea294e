package com.rentedex.uc.ui.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.rentedex.uc.AppHost;
import com.rentedex.uc.R;
import com.rentedex.uc.StandIn;
import com.rentedex.uc.business.addressbook.AddressBookService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Job 31: the caller display for calls from and to people in the address book. */
@RunWith(RobolectricTestRunner.class)
public class CallerDisplayTest {
	private final AppHost host = new AppHost();
	private StandIn standIn;
	private NotificationManager nm;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn();
		AddressBookService.isFinish = false;
		assertNotNull(standIn.login(host, "zhangsan", "123456"));
		assertTrue(host.waitFor(() -> AddressBookService.isFinish, 10000));
		assertNotNull(host.service(TelInterceptService.class));
		nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(nm);
	}

	@After
	public void tearDown() {
		host.close();
		standIn.stop();
	}

	private void call(int state, String number) {
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
		host.run(300);
	}

	/** The caller card on the screen, or null. */
	private View card() {
		WindowManager wm = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v.findViewById(R.id.tv_contact_callin_name) != null) {
				return v;
			}
		}
		return null;
	}

	private String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	/** After the call: the save-contact question, answered with cancel. */
	private void askedToSave() {
		assertNotNull(host.waitForActivity(TelInterceptActivity.class, 3000));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.intercept_whether_save_contact),
				((TextView) d.findViewById(R.id.tv_dialog_content)).getText().toString());
		d.findViewById(R.id.bt_dialog_cancel).performClick();
		host.pump();
		assertFalse(host.top() instanceof TelInterceptActivity);
	}

	@Test
	public void callsWithColleaguesShowTheirCard() {
		call(TelephonyManager.CALL_STATE_RINGING, "+8613800000002");
		View card = card();
		assertNotNull(card);
		assertEquals("李四", text(card, R.id.tv_contact_callin_name));
		assertEquals("研发经理", text(card, R.id.tv_contact_callin_post_name));
		assertEquals("瑞德科技有限公司", text(card, R.id.tv_contact_callin_company_name));
		call(TelephonyManager.CALL_STATE_OFFHOOK, "");
		call(TelephonyManager.CALL_STATE_IDLE, "");
		assertNull(card());
		askedToSave();

		// missed: a notification under the number's last five digits
		call(TelephonyManager.CALL_STATE_RINGING, "13800000002");
		call(TelephonyManager.CALL_STATE_IDLE, "");
		assertNull(card());
		assertNotNull(notifications.getNotification(2));

		// calling back clears it and shows the card again
		host.app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "13800000002"));
		host.run(300);
		assertNull(notifications.getNotification(2));
		assertEquals("李四", text(card(), R.id.tv_contact_callin_name));
		call(TelephonyManager.CALL_STATE_OFFHOOK, "");
		call(TelephonyManager.CALL_STATE_IDLE, "");
		askedToSave();
	}

	@Test
	public void numbersMatchOnTheirLastElevenDigitsOnly() {
		// a member's number with a short prefix matches, one digit off or a shorter tail does not
		for (String number : new String[] { "013900000001", "13900000009", "900000001" }) {
			call(TelephonyManager.CALL_STATE_RINGING, number);
			boolean member = card() != null;
			call(TelephonyManager.CALL_STATE_IDLE, "");
			assertEquals(number, number.startsWith("0"), member);
			assertEquals(number, member, notifications.getNotification(1) != null);
			nm.cancelAll();
		}
	}
}
