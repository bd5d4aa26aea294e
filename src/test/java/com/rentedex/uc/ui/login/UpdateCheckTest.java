/*
 * Logs in while the server reports a newer version and a given upgrade mode, then checks the
 * update dialog. The app's HTTP requests go through the server's HTTP port by way of the standard
 * http.proxyHost and http.proxyPort properties. An optional update can be declined to reach Home.
 * A forced one starts a download, which fails and leaves the login screen on top.
 */
package com.rentedex.uc.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import com.rentedex.uc.AppHost;
import com.rentedex.uc.R;
import com.rentedex.uc.StandIn;
import com.rentedex.uc.ui.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 6: the update check after login. update.example resolves to this machine (src/test/resources/hosts); for
 * these tests the request goes through the stand-in's HTTP port as a proxy, so the stand-in answers it from
 * its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private final AppHost host = new AppHost();
	/**
	 * Created in loginWithUpdate so each test sets its own version settings before logging in.
	 */
	private StandIn standIn;

	@After
	public void tearDown() {
		// System properties outlive the test, so the proxy is cleared here. Otherwise later tests
		// would send HTTP to a stopped port.
		standIn.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		host.close();
	}

	/** Logs in against a stand-in whose latest version is 1.2 (the app is 1.0); the update dialog shown. */
	private Dialog loginWithUpdate(String upgrade) throws Exception {
		standIn = new StandIn();
		standIn.server.setting("lastversion", "1.2");
		standIn.server.setting("upgrade", upgrade);
		// The proxy must be set before login, because the update check runs after login.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.server.httpPort()));
		standIn.typeLogin(host, "zhangsan", "123456");
		// Polls up to 20 s and takes the first dialog with a cancel button as the update question.
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_cancel) != null, 20000));
		return ShadowDialog.getLatestDialog();
	}

	private static String content(Dialog d) {
		return ((TextView) d.findViewById(R.id.tv_dialog_content)).getText().toString();
	}

	@Test
	public void optionalUpdateCanBeDeclined() throws Exception {
		Dialog dialog = loginWithUpdate("optional");
		// The optional text names the new version, 1.2.
		assertEquals("致信最新版本为V1.2支持群组功能，是否立刻升级？", content(dialog));
		dialog.findViewById(R.id.bt_dialog_cancel).performClick();
		assertNotNull(host.waitForActivity(HomeActivity.class, 20000));
	}

	@Test
	public void forcedUpdateDownloadsThePackage() throws Exception {
		Dialog dialog = loginWithUpdate("force");
		// The forced text names both the current version, 1.0, and the required one, 1.2.
		assertEquals("您当前客户端版本是V1.0，需要升级到V1.2", content(dialog));
		// Marks external storage as mounted so the app goes on to the download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dialog.findViewById(R.id.bt_dialog_enter).performClick();
		// the stand-in has no package to hand out (apkfile empty): the download fails and the app stays on login
		assertTrue(host.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The failed download does not let the app move past the login screen.
		assertTrue(host.top() instanceof LoginActivity);
	}
}
