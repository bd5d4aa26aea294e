package com.rentedex.uc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rentedex.uc.AppHost;
import com.rentedex.uc.R;
import com.rentedex.uc.StandIn;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.ui.about.AboutActivity;
import com.rentedex.uc.ui.intercept.TelInterceptService;
import com.rentedex.uc.ui.login.SplashActivity;
import com.rentedex.uc.ui.persondetails.PersonDatailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	private HomeActivity settings(String user) {
		HomeActivity home = standIn.login(host, user, "123456");
		home.findViewById(R.id.ll_home_setting).performClick();
		host.pump();
		return home;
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
		host.waitForActivity(SplashActivity.class, 3000).finish();
		host.pump();
		home.findViewById(R.id.rl_about).performClick();
		AboutActivity about = host.waitForActivity(AboutActivity.class, 3000);
		String version = SplashActivity.getAppVersion(host.app, host.app.getPackageName());
		assertTrue(((TextView) about.findViewById(R.id.tv_version)).getText().toString().contains(version));
	}
}
