/*
 * Starts each test logged in with the sync finished, then ends the session in different ways. The
 * user may confirm logout from settings, the server may disable the account, or the server may
 * shut down. Every path must reach the state assertLoggedOut checks: login screen,
 * UCNotificationService and AddressBookService stopped, saved password removed, and no TIME_TICK
 * receiver. A second Smack login as the same user only shows the broken-link banner, and the
 * notification service keeps running.
 */
package com.rentedex.uc.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rentedex.uc.AppTest;
import com.rentedex.uc.R;
import com.rentedex.uc.business.addressbook.AddressBookService;
import com.rentedex.uc.business.connection.UCNotificationService;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.intercept.TelInterceptService;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 30: logging out when asked, and when the server forces it. */
public class LogoutTest extends AppTest {
	/**
	 * The Home screen from setUp. Tests click its views and check that it finishes.
	 */
	private HomeActivity home;

	/** Logged in, sync ended. */
	@Before
	public void setUp() {
		home = loginSynced();
	}

	/** Waits for a dialog showing the text, presses its OK button; then the app must be logged out. */
	private void confirm(String text) {
		// Polls because the dialog follows a server event, and an older dialog may still be the
		// latest one. Matching the text picks the right dialog.
		assertTrue(host.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && text.equals(((TextView) d.findViewById(R.id.tv_dialog_content)).getText().toString());
		}, 5000));
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_enter).performClick();
		assertLoggedOut();
	}

	/** At the login screen, services stopped, password forgotten, no TIME_TICK watchdog. */
	private void assertLoggedOut() {
		assertNotNull(host.waitForActivity(LoginActivity.class, 5000));
		assertNull(host.service(UCNotificationService.class));
		assertNull(host.service(AddressBookService.class));
		assertFalse(host.app.getSharedPreferences("global_config", 0).contains("currentPass"));
		// Requires that no receiver of any kind is left for TIME_TICK.
		assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).isEmpty());
	}

	@Test
	public void askedLogoutFromSettingsReturnsToLogin() {
		// Opens the settings tab. The pump lets its views appear before the logout button is
		// looked up.
		home.findViewById(R.id.ll_home_setting).performClick();
		host.pump();
		home.findViewById(R.id.bt_login_out).performClick();
		confirm("确定要退出当前登录帐户吗？");
		assertTrue(home.isFinishing());
		// An asked logout also stops TelInterceptService.
		assertNull(host.service(TelInterceptService.class));
	}

	@Test
	public void disabledAccountGetsTheDialogThenLogsOut() {
		// Disabling the account on the server must bring up the dialog with the disabled text, and
		// confirming it logs out.
		standIn.server.disable("zhangsan");
		confirm(host.app.getString(R.string.uc_error_disable));
	}

	@Test
	public void serverShutdownToastsAndLogsOut() {
		// No dialog is pressed: the logout happens by itself, and the connect-failure toast is
		// shown.
		standIn.server.shutdown();
		assertLoggedOut();
		assertEquals(host.app.getString(R.string.Login_error_connect_fail), ShadowToast.getTextOfLatestToast());
	}

	/** Stock Smack reports the conflict as a dropped link: the app shows the broken-link banner and will reconnect. */
	@Test
	public void sameUserElsewhereBreaksTheLink() throws Exception {
		// Logs the same user in with the resource "ucandroid" from outside the app.
		XMPPConnection other = standIn.peer("zhangsan", "123456", "ucandroid");
		assertTrue(host.waitFor(() -> home.findViewById(R.id.rl_connect_header).getVisibility() == View.VISIBLE, 5000));
		assertEquals(host.app.getString(R.string.uc_connect_break), ((TextView) home.findViewById(R.id.tv_center)).getText().toString());
		assertNotNull(host.service(UCNotificationService.class));
		// Closes the second connection so it does not outlive the test.
		other.disconnect();
	}
}
