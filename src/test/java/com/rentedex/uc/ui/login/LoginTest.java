/*
 * Logs in against the StandIn server and checks what the app keeps afterwards: the remembered
 * user, the encoded password, own info, privileges, server type and photo address. Other tests
 * cover the automatic login on the next launch, a remembered user without a password staying on
 * the login screen, and the login screen's error toasts. fail() is the shared error step: it
 * clears earlier toasts, types, and returns the toast the attempt produced.
 */
package com.rentedex.uc.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.rentedex.uc.AppTest;
import com.rentedex.uc.R;
import com.rentedex.uc.StandIn;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.utils.DES;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 6: logging in against the stand-in, the remembered user, and what is fetched after login. */
public class LoginTest extends AppTest {

	private SharedPreferences global() {
		return host.app.getSharedPreferences("global_config", Context.MODE_PRIVATE);
	}

	@Test
	public void loginOpensHome() {
		// standIn.login gives back the HomeActivity it reached, or null.
		assertNotNull(standIn.login(host, "zhangsan", "123456"));
		// job 6: own info, server type, privileges and photo address fetched before Home
		UCDao dao = GlobalEntityCache.getInstance(host.app).getUcdao();
		assertEquals("张三", dao.getMyInfos().get(0).getName());
		// A non-empty update time under privilege shows that the privilege fetch has finished.
		assertFalse(dao.getUpdateTime("privilege", "privilege").isEmpty());
		// The server type is kept in a preferences file named after the user, not in
		// global_config.
		assertEquals("group", host.app.getSharedPreferences("zhangsan", Context.MODE_PRIVATE).getString("servertype", ""));
		String photoUrl = GlobalEntityCache.getInstance(host.app).getSelfSp().getString("KEY_PHOTO_URL", "");
		// The photo address is built from the HTTP port the server got at run time.
		assertEquals("http://127.0.0.1:" + standIn.server.httpPort() + "/uc/photo", photoUrl);
	}

	@Test
	public void nextStartLogsInByItself() {
		assertNotNull(standIn.login(host, "zhangsan", "123456"));
		assertEquals("zhangsan", global().getString("currentUser", ""));
		// The password is stored encoded, and decoding it with the same key must give back what
		// was typed.
		assertEquals("123456", new DES().authcode(global().getString("currentPass", ""), "DECODE", "DES_KEY_PLACEHOLDER"));
		// Closing and relaunching with the stored user and password must reach Home without
		// typing. The 20000 ms allows for the login round trip.
		host.close();
		host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		assertNotNull(host.waitForActivity(HomeActivity.class, 20000));
	}

	@Test
	public void rememberedUserWithoutPasswordIsFilledIn() {
		global().edit().putString("currentUser", "lisi").commit();
		standIn.configure(host);
		host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		LoginActivity login = host.waitForActivity(LoginActivity.class, 5000);
		assertEquals("lisi", ((EditText) login.findViewById(R.id.et_login_username)).getText().toString());
		// Waits 1000 ms to show that nothing moves the app past the login screen without a
		// password.
		host.run(1000);
		assertSame(login, host.top());
		// An empty ucandroid file means no login step ran.
		assertTrue(host.app.getSharedPreferences("ucandroid", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void logoutNoticeShowsNoDialogOnTheLoginScreen() {
		standIn.configure(host);
		host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		assertNotNull(host.waitForActivity(LoginActivity.class, 5000));
		// The logout broadcast arriving while the login screen is shown must not raise a dialog.
		host.app.sendBroadcast(new Intent("uc.intent.action.login.out"));
		host.pump();
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Types and presses login on the open login screen; the toast it ends with. */
	private String fail(LoginActivity login, String user, String password) {
		// Clears earlier toasts so the wait below sees only this attempt's toast.
		ShadowToast.reset();
		StandIn.type(login, user, password);
		// The server checks finish asynchronously, so this polls for up to 10 s.
		host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertSame(login, host.top());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void loginErrorsShowToasts() {
		// An empty user name is rejected before any request, so the toast is already there.
		LoginActivity login = standIn.typeLogin(host, "", "123456");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		assertEquals("请输入密码", fail(login, "zhangsan", ""));
		String wrong = host.app.getString(R.string.Login_error_user_pwd_error);
		assertEquals(wrong, fail(login, "nobody", "123456"));
		assertEquals(wrong, fail(login, "zhangsan", "654321"));
		// The zhengshi account must get the disabled-account message, not the wrong-password one.
		assertEquals(host.app.getString(R.string.uc_error_current_disable_2), fail(login, "zhengshi", "123456"));
		// Once stopped, a correct user and password must yield the connect-failure toast.
		standIn.stop();
		assertEquals(host.app.getString(R.string.Login_error_connect_fail), fail(login, "zhangsan", "123456"));
		// No failed attempt may leave a remembered user behind.
		assertFalse(global().contains("currentUser"));
	}
}
