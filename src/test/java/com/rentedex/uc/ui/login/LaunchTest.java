/*
 * Checks where the launcher MainActivity leads, driven by the KEY_VERSION and IS_FIRST_LOGIN
 * entries in the global_config preferences. A fresh install shows SplashActivity's guide pager.
 * Pressing its start button stores the current version and opens the server settings, and a
 * relaunch then skips the guide. Each test owns an AppHost with no server configured and closes it
 * in tearDown.
 */
package com.rentedex.uc.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.rentedex.uc.AppHost;
import com.rentedex.uc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: the launch route and the guide pages. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * The same preferences file the launch route reads the stored version and first-login flag
	 * from.
	 */
	private SharedPreferences global() {
		return host.app.getSharedPreferences("global_config", Context.MODE_PRIVATE);
	}

	@Test
	public void newInstallShowsGuideThenServerSettingsAndNextLaunchSkipsIt() {
		host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		SplashActivity splash = host.waitForActivity(SplashActivity.class, 5000);
		assertNotNull(splash);
		ViewPager pager = (ViewPager) splash.findViewById(R.id.vPager);
		// Jumps to the last guide page without animation, because only that page shows a visible
		// start button.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		host.pump();
		View start = null;
		// The pager keeps neighbouring pages as children, each holding a start button. The visible
		// one is taken, and if none is visible, start stays null and the click throws.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View b = pager.getChildAt(i).findViewById(R.id.ib_splash_start);
			if (b.getVisibility() == View.VISIBLE) {
				start = b;
			}
		}
		start.performClick();
		assertNotNull(host.waitForActivity(ServerSettingActivity.class, 5000));
		// The default of "0" makes the assertion fail if start stored nothing.
		assertEquals(SplashActivity.getAppVersion(host.app, host.app.getPackageName()), global().getString("KEY_VERSION", "0"));

		// The relaunch reuses the stored version. IS_FIRST_LOGIN was never set to false, so the
		// route skips the guide and goes to the server settings again.
		host.close();
		host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		assertNotNull(host.waitForActivity(ServerSettingActivity.class, 5000));
	}

	@Test
	public void backBeforeTheDelayOpensNothing() {
		// Back is pressed straight after launch. After 2000 ms no activity may be on top, so the
		// delayed route must not fire.
		host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).onBackPressed();
		host.run(2000);
		assertNull(host.top());
	}

	@Test
	public void knownVersionAfterFirstLoginGoesToLogin() {
		global().edit().putString("KEY_VERSION", SplashActivity.getAppVersion(host.app, host.app.getPackageName()))
				.putBoolean("IS_FIRST_LOGIN", false).commit();
		host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		assertNotNull(host.waitForActivity(LoginActivity.class, 5000));
	}

	@Test
	public void newVersionAfterFirstLoginGuidesToLogin() {
		// A stored version that differs from the current one brings the guide back. Its intent
		// carries TO_LOGINACTIVITY, so the guide ends at login instead of the server settings.
		global().edit().putString("KEY_VERSION", "0.9").putBoolean("IS_FIRST_LOGIN", false).commit();
		host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		SplashActivity splash = host.waitForActivity(SplashActivity.class, 5000);
		assertTrue(splash.getIntent().getIntExtra(MainActivity.INTENT_NAME, 0) == MainActivity.TO_LOGINACTIVITY);
	}
}
