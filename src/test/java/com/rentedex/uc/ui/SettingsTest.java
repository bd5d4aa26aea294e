/*
 * Tests the four switches on the settings tab, the pages the tab opens, and logout. settings sets
 * the home field each time a Home comes up, so box and logoutAndLogin always act on the current
 * Home. login resets the sync flag before signing in, so settings waits for that login's own sync.
 * Switch states are read from the SharedPreferences file named after the user, which keeps each
 * user's settings apart.
 */
package com.rentedex.uc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.rentedex.uc.AppTest;
import com.rentedex.uc.R;
import com.rentedex.uc.business.addressbook.AddressBookService;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.ui.about.AboutActivity;
import com.rentedex.uc.ui.intercept.TelInterceptService;
import com.rentedex.uc.ui.login.LoginActivity;
import com.rentedex.uc.ui.login.SplashActivity;
import com.rentedex.uc.ui.persondetails.PersonDatailsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 29: the settings tab. */
public class SettingsTest extends AppTest {
	/**
	 * The order matches the preference keys in the first test: push, voice, vibration, intercept.
	 * box(i) indexes this array.
	 */
	private static final int[] BOXES = { R.id.cb_msg, R.id.cb_voice, R.id.cb_remind, R.id.cb_intercept };
	private HomeActivity home;

	/** Waits for the address-book sync (see AppTest.loginSynced) and opens the settings tab. */
	private void settings(HomeActivity h) {
		home = h;
		assertTrue(host.waitFor(() -> AddressBookService.isFinish, 10000));
		home.findViewById(R.id.ll_home_setting).performClick();
		host.pump();
	}

	private void login(String user) {
		AddressBookService.isFinish = false;
		settings(standIn.login(host, user, "123456"));
	}

	/** Logs out from the settings tab and logs in again on the login screen it returns to. */
	private void logoutAndLogin(String user) {
		home.findViewById(R.id.bt_login_out).performClick();
		// This is the confirm button of the dialog that the logout button opens.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_enter).performClick();
		LoginActivity login = host.waitForActivity(LoginActivity.class, 3000);
		((EditText) login.findViewById(R.id.et_login_username)).setText(user);
		((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
		login.findViewById(R.id.bt_login).performClick();
		settings(host.waitForActivity(HomeActivity.class, 20000));
	}

	private CheckBox box(int i) {
		return (CheckBox) home.findViewById(BOXES[i]);
	}

	@Test
	public void switchesAreStoredAndPagesOpen() throws Exception {
		login("zhangsan");
		String[] keys = { "ispushmessage", "isVoice", "isVibration", "isIntercept" };
		for (int i = 0; i < keys.length; i++) {
			box(i).performClick();
			// true is passed as the default, so reading false proves the click wrote the switch
			// off.
			assertFalse(keys[i], host.app.getSharedPreferences("zhangsan", 0).getBoolean(keys[i], true));
		}
		host.pump();
		// With intercept off no caller-display service is running; clicking the box again starts
		// one.
		assertNull(host.service(TelInterceptService.class));
		box(3).performClick();
		host.pump();
		assertNotNull(host.service(TelInterceptService.class));

		home.findViewById(R.id.rl_my_detail).performClick();
		PersonDatailsActivity me = host.waitForActivity(PersonDatailsActivity.class, 3000);
		assertEquals("张三", ((OrgMemberinfoVo) me.getIntent().getSerializableExtra("OrgMemberinfoVo")).getName());
		me.finish();
		home.findViewById(R.id.rl_show_loading).performClick();
		// The splash screen is finished at once so that Home is on top for the next click.
		host.waitForActivity(SplashActivity.class, 3000).finish();
		home.findViewById(R.id.rl_about).performClick();
		TextView version = (TextView) host.waitForActivity(AboutActivity.class, 3000).findViewById(R.id.tv_version);
		// The About page's version text contains the version SplashActivity reads for the app's
		// package.
		assertTrue(version.getText().toString().contains(SplashActivity.getAppVersion(host.app, host.app.getPackageName())));
	}

	/** Switches start on for each user; one turned off stays off for its user, whose next login starts no caller display. */
	@Test
	public void switchesDefaultOnAndAreKeptPerUser() throws Exception {
		login("zhangsan");
		// Only the intercept switch is turned off for the first user before logging out.
		box(3).performClick();
		logoutAndLogin("wangwu");
		for (int i = 0; i < BOXES.length; i++) {
			assertTrue(box(i).isChecked());
		}
		// The second user's intercept switch starts on, so the service is running.
		assertNotNull(host.service(TelInterceptService.class));
		logoutAndLogin("zhangsan");
		assertFalse(box(3).isChecked());
		assertTrue(box(0).isChecked());
		// Back with the first user, only intercept is off, and no service is running.
		assertNull(host.service(TelInterceptService.class));
	}
}
