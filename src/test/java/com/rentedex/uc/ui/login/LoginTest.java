package com.rentedex.uc.ui.login;

import static org.junit.Assert.assertNotNull;

import com.rentedex.uc.AppHost;
import com.rentedex.uc.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: logging in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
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

	@Test
	public void loginOpensHome() {
		assertNotNull(standIn.login(host, "zhangsan", "123456"));
	}
}
