package com.rentedex.uc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rentedex.uc.AppHost;
import com.rentedex.uc.R;
import com.rentedex.uc.StandIn;
import com.rentedex.uc.TestUser;
import com.rentedex.uc.ui.persondetails.PersonDatailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the organisation tree on the address-book tab. */
@RunWith(RobolectricTestRunner.class)
public class AddressListTest {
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

	private static View row(ListView list, String name) {
		return TestUser.row(list, R.id.address_item_name, name);
	}

	private static void tap(AppHost host, ListView list, String name) {
		TestUser.tap(host, list, R.id.address_item_name, name);
	}

	private ListView childList(HomeActivity home) {
		Fragment child = home.getSupportFragmentManager().findFragmentById(R.id.rl_child_content);
		return child == null ? null : (ListView) child.getView().findViewById(R.id.lv_address);
	}

	@Test
	public void departmentsPeopleAndAccounts() throws Exception {
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		home.findViewById(R.id.ll_home_address).performClick();
		host.pump();
		ListView list = (ListView) home.findViewById(R.id.lv_address);
		assertTrue(host.waitFor(() -> row(list, "研发部") != null && row(list, "市场部") != null, 20000));
		assertNull(row(list, "测试组"));

		// the account popup of a group server switches to another account and back
		home.findViewById(R.id.rl_select_account).performClick();
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(View.VISIBLE, home.findViewById(R.id.view_pop_back).getVisibility());
		tap(host, (ListView) popup.getContentView().findViewById(R.id.lv_select_account), "瑞德物流有限公司");
		assertTrue(host.waitFor(() -> row(list, "运输部") != null, 10000));
		assertEquals("瑞德物流有限公司", ((TextView) home.findViewById(R.id.tv_select_account)).getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.view_pop_back).getVisibility());
		home.findViewById(R.id.rl_select_account).performClick();
		tap(host, (ListView) shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_select_account), "瑞德科技有限公司");

		// a department opens its people and sub-departments; back, a right fling and Back close levels
		tap(host, list, "研发部");
		assertTrue(host.waitFor(() -> childList(home) != null && row(childList(home), "王五") != null, 10000));
		ListView dept = childList(home);
		assertNotNull(row(dept, "测试组"));
		tap(host, dept, "测试组");
		assertTrue(host.waitFor(() -> childList(home) != dept && row(childList(home), "李四") != null, 10000));
		home.getSupportFragmentManager().findFragmentById(R.id.rl_child_content).getView().findViewById(R.id.ll_all_left).performClick();
		host.pump();
		assertTrue(childList(home) == dept);
		TestUser.drag(dept, 10, 100, 300, 110);
		host.pump();
		assertNull(childList(home));
		tap(host, list, "研发部");
		assertTrue(host.waitFor(() -> childList(home) != null, 5000));
		home.onBackPressed();
		host.pump();
		assertNull(childList(home));

		// a person opens the details; one's own, from here, offers no logout
		tap(host, list, "总经理办公室");
		assertTrue(host.waitFor(() -> childList(home) != null, 5000));
		tap(host, childList(home), "张三");
		PersonDatailsActivity details = host.waitForActivity(PersonDatailsActivity.class, 5000);
		assertEquals(0, details.getIntent().getIntExtra("fromType", -1));
		assertTrue(host.waitFor(() -> "总经理".equals(((TextView) details.findViewById(R.id.tv_person_post_content)).getText().toString()), 5000));
		assertEquals(View.GONE, details.findViewById(R.id.bt_loginout).getVisibility());
	}
}
