/*
 * Checks that when the server link breaks, Home shows the disconnect banner, and that reconnection
 * restores the link once the server is back. setUp logs in with the address book synced. banner
 * reads the header's visibility. syncedSince looks only at broadcasts sent after a recorded count,
 * so the account-list request made at login cannot be mistaken for one made after reconnecting.
 */
package com.rentedex.uc.business.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rentedex.uc.AppTest;
import com.rentedex.uc.R;
import com.rentedex.uc.ui.HomeActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** Job 32: the broken-link banner and the reconnection thread. */
public class ReconnectionTest extends AppTest {
	private HomeActivity home;

	@Before
	public void setUp() {
		home = loginSynced();
	}

	private boolean banner() {
		return home.findViewById(R.id.rl_connect_header).getVisibility() == View.VISIBLE;
	}

	/** Whether the app asked for the address book's accounts again after the first `from` broadcasts. */
	private boolean syncedSince(int from) {
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		for (Intent i : sent.subList(from, sent.size())) {
			if ("address_book_get_all_account_list".equals(i.getStringExtra("packetId"))) {
				return true;
			}
		}
		return false;
	}

	/** The link drops and the server is down for the first attempt (after 10 s); the second (10 s later) succeeds. */
	@Test
	public void droppedLinkIsRestoredOnceTheServerIsBack() throws Exception {
		assertFalse(shadowOf(host.app).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).isEmpty());
		standIn.server.drop("zhangsan");
		// Stopping the server as well as dropping the link makes the first retry fail, so the
		// banner must still show after the 11 s advance below.
		standIn.server.stop();
		assertTrue(host.waitFor(this::banner, 3000));
		assertEquals(host.app.getString(R.string.uc_connect_break), ((TextView) home.findViewById(R.id.tv_center)).getText().toString());
		host.run(11000);
		assertTrue(banner());
		// Broadcasts are counted before the restart, and syncedSince skips that many, so only
		// requests sent after reconnecting can pass the last check.
		int sent = shadowOf(host.app).getBroadcastIntents().size();
		standIn.server.start();
		// The 12 s limit covers the second retry, which comes 10 s after the failed one.
		assertTrue(host.waitFor(() -> !banner(), 12000));
		assertTrue(host.waitFor(() -> syncedSince(sent), 5000));
	}
}
