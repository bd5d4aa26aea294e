package com.rentedex.uc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.rentedex.uc.AppHost;
import com.rentedex.uc.R;
import com.rentedex.uc.StandIn;
import com.rentedex.uc.business.addressbook.AddressBookService;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.ui.about.AboutActivity;
import com.rentedex.uc.ui.intercept.TelInterceptService;
import com.rentedex.uc.ui.login.LoginActivity;
import com.rentedex.uc.ui.login.SplashActivity;
import com.rentedex.uc.ui.persondetails.PersonDatailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 29: the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final AppHost host = new AppHost();
	private StandIn standIn;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn();
	}

	@After
	public void tearDown() {
		host.close();
		standIn.stop();
	}

	/** Logs in, waits for the address-book sync (see LogoutTest.login) and opens the settings tab. */
	private HomeActivity settings(String user) {
		AddressBookService.isFinish = false;
		return settings(standIn.login(host, user, "123456"));
	}

	private HomeActivity settings(HomeActivity home) {
		assertTrue(host.waitFor(() -> AddressBookService.isFinish, 10000));
		home.findViewById(R.id.ll_home_setting).performClick();
		host.pump();
		return home;
	}

	/** Logs out from the settings tab and logs in again on the login screen it returns to. */
	private HomeActivity logoutAndLogin(HomeActivity home, String user) {
		home.findViewById(R.id.bt_login_out).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_enter).performClick();
		LoginActivity login = host.waitForActivity(LoginActivity.class, 3000);
		((EditText) login.findViewById(R.id.et_login_username)).setText(user);
		((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
		login.findViewById(R.id.bt_login).performClick();
		return settings(host.waitForActivity(HomeActivity.class, 20000));
	}

	private boolean checked(HomeActivity home, int box) {
		return ((CheckBox) home.findViewById(box)).isChecked();
	}

	@Test
	public void switchesAreStoredPerUserAndPagesOpen() {
		HomeActivity home = settings("zhangsan");
		int[] boxes = { R.id.cb_msg, R.id.cb_voice, R.id.cb_remind, R.id.cb_intercept };
		String[] keys = { "ispushmessage", "isVoice", "isVibration", "isIntercept" };
		for (int i = 0; i < boxes.length; i++) {
			CheckBox box = (CheckBox) home.findViewById(boxes[i]);
			assertTrue(keys[i], box.isChecked());
			box.performClick();
			assertFalse(host.app.getSharedPreferences("zhangsan", Context.MODE_PRIVATE).getBoolean(keys[i], true));
		}
		host.pump();
		assertNull(host.service(TelInterceptService.class));
		home.findViewById(R.id.cb_intercept).performClick();
		host.pump();
		assertNotNull(host.service(TelInterceptService.class));

		home.findViewById(R.id.rl_my_detail).performClick();
		PersonDatailsActivity me = host.waitForActivity(PersonDatailsActivity.class, 3000);
		assertEquals("张三", ((OrgMemberinfoVo) me.getIntent().getSerializableExtra("OrgMemberinfoVo")).getName());
		me.finish();
		host.pump();
		home.findViewById(R.id.rl_show_loading).performClick();
		ViewPager pager = (ViewPager) host.waitForActivity(SplashActivity.class, 3000).findViewById(R.id.vPager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		host.pump();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View start = pager.getChildAt(i).findViewById(R.id.ib_splash_start);
			if (start.getVisibility() == View.VISIBLE) {
				start.performClick();
			}
		}
		assertTrue(host.waitFor(() -> host.top() == home, 3000));
		home.findViewById(R.id.rl_about).performClick();
		AboutActivity about = host.waitForActivity(AboutActivity.class, 3000);
		String version = SplashActivity.getAppVersion(host.app, host.app.getPackageName());
		assertTrue(((TextView) about.findViewById(R.id.tv_version)).getText().toString().contains(version));
	}

	/** A switch turned off stays off for that user only, and caller display is not started at that user's next login. */
	@Test
	public void switchesAreKeptPerUserAcrossLogins() {
		HomeActivity home = settings("zhangsan");
		home.findViewById(R.id.cb_intercept).performClick();
		home = logoutAndLogin(home, "wangwu");
		assertTrue(checked(home, R.id.cb_intercept));
		assertNotNull(host.service(TelInterceptService.class));
		home = logoutAndLogin(home, "zhangsan");
		assertFalse(checked(home, R.id.cb_intercept));
		assertTrue(checked(home, R.id.cb_msg) && checked(home, R.id.cb_voice) && checked(home, R.id.cb_remind));
		assertNull(host.service(TelInterceptService.class));
	}
}
