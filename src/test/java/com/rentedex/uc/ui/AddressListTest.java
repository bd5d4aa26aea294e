package com.rentedex.uc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.rentedex.uc.AppTest;
import com.rentedex.uc.R;
import com.rentedex.uc.StandIn;
import com.rentedex.uc.business.addressbook.AddressBookService;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.ui.persondetails.PersonDatailsActivity;
import com.rentedex.ucserver.UcServer;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 10: the organisation tree on the address-book tab. */
public class AddressListTest extends AppTest {
	private static final int NAME = R.id.address_item_name;

	/** The department page on top, or null. */
	private View page(HomeActivity home) {
		Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.rl_child_content);
		return f == null ? null : f.getView();
	}

	private ListView child(HomeActivity home) {
		// page is called twice, and each call looks up the fragment on top again.
		return page(home) == null ? null : (ListView) page(home).findViewById(R.id.lv_address);
	}

	/** Taps an account in the popup of the account name. */
	private void account(HomeActivity home, String name) {
		home.findViewById(R.id.rl_select_account).performClick();
		// The dimming view shows while the popup is open; once an account is tapped it goes again,
		// as checked after the switch.
		assertEquals(View.VISIBLE, home.findViewById(R.id.view_pop_back).getVisibility());
		tap((ListView) shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_select_account), NAME, name);
	}

	@Test
	public void departmentsPeopleAndAccounts() throws Exception {
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		home.findViewById(R.id.ll_home_address).performClick();
		host.pump();
		ListView list = (ListView) home.findViewById(R.id.lv_address);
		assertTrue(host.waitFor(() -> row(list, NAME, "研发部") != null && row(list, NAME, "市场部") != null, 20000));
		// A sub-department is not listed at the top level.
		assertNull(row(list, NAME, "测试组"));
		// a group server's account popup switches to another account
		account(home, "瑞德物流有限公司");
		assertTrue(host.waitFor(() -> row(list, NAME, "运输部") != null, 10000));
		assertEquals("瑞德物流有限公司", text(home, R.id.tv_select_account));
		assertEquals(View.GONE, home.findViewById(R.id.view_pop_back).getVisibility());
		// Switching back to the first account makes the departments tapped below belong to it.
		account(home, "瑞德科技有限公司");

		// a department opens its people and sub-departments; its back, a right fling and Back close levels
		tap(list, NAME, "研发部");
		assertTrue(host.waitFor(() -> child(home) != null && row(child(home), NAME, "王五") != null, 10000));
		ListView dept = child(home);
		tap(dept, NAME, "测试组");
		assertTrue(host.waitFor(() -> child(home) != dept && row(child(home), NAME, "李四") != null, 10000));
		// The page's back control closes one level, leaving the parent department's list on top.
		page(home).findViewById(R.id.ll_all_left).performClick();
		assertTrue(child(home) == dept);
		// A rightward drag across the list is the fling that closes the open department.
		drag(dept, 10, 100, 300, 110);
		host.pump();
		assertNull(child(home));
		tap(list, NAME, "研发部");
		home.onBackPressed();
		host.pump();
		assertNull(child(home));

		// a person opens the details; one's own, from here, offers no logout
		tap(list, NAME, "总经理办公室");
		assertTrue(host.waitFor(() -> child(home) != null, 5000));
		tap(child(home), NAME, "张三");
		PersonDatailsActivity details = host.waitForActivity(PersonDatailsActivity.class, 5000);
		// fromType 0 marks details opened from the tree, where one's own entry hides logout; the
		// A–Z list passes 1.
		assertEquals(0, details.getIntent().getIntExtra("fromType", -1));
		assertTrue(host.waitFor(() -> "总经理".equals(text(details, R.id.tv_person_post_content)), 5000));
		assertEquals(View.GONE, details.findViewById(R.id.bt_loginout).getVisibility());
	}

	@Test
	public void listMadeAgainKeepsOneReceiverAndLeavesADeletedDepartment() {
		HomeActivity home = loginSynced();
		home.findViewById(R.id.ll_home_address).performClick();
		host.pump();
		// its view made again, as on a return from the back stack
		Intent update = new Intent("uc.intent.action.address.update");
		int receivers = shadowOf(host.app).getReceiversForIntent(update).size();
		FragmentManager fm = home.getSupportFragmentManager();
		FragmentAddressList f = (FragmentAddressList) fm.findFragmentByTag("tag_address");
		// isFinish is reset so that the wait below sees the end of the sync started by the remade
		// view, not the sync from login.
		AddressBookService.isFinish = false;
		fm.beginTransaction().detach(f).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(f).commit();
		fm.executePendingTransactions();
		// the view made again starts another sync: the list is tapped once it has ended
		assertTrue(host.waitFor(() -> AddressBookService.isFinish, 10000));
		host.pump();
		// Receivers for the update action number the same as before the detach, so making the view
		// again added none.
		assertEquals(receivers, shadowOf(host.app).getReceiversForIntent(update).size());
		ListView list = (ListView) f.getView().findViewById(R.id.lv_address);
		assertTrue(host.waitFor(() -> row(list, NAME, "研发部") != null, 20000));

		// the department it shows is deleted: back to the account's top level
		View dept = row(list, NAME, "研发部");
		// onItemClick is called directly with the row's position. The department then opens inside
		// the same list, which now shows its sub-department.
		f.onItemClick(list, dept, list.getPositionForView(dept), 0);
		// the department is open: its sub-department shows
		assertTrue(host.waitFor(() -> row(list, NAME, "测试组") != null, 10000));
		// The delete broadcast names D102, the department that is open on screen.
		host.app.sendBroadcast(new Intent(update).putExtra("receiver_type", "receiver_delete").putExtra("receiver_account_id", "D102"));
		assertTrue(host.waitFor(() -> row(list, NAME, "市场部") != null, 10000));
		// Another top-level department showing and currentLevel back at 0 show that the list
		// returned to the account's top.
		assertEquals(0, f.currentLevel);
	}

	@Test
	public void departmentCountIsTheSameBeforeAndAfterTheSyncEnds() throws Exception {
		// a person whose only post is in 测试组, below 研发部
		String data = new String(Files.readAllBytes(new File(UcServer.DEFAULT_DATA).toPath()), StandardCharsets.UTF_8)
				.replace("<group id=\"g1001\"", "<user login=\"qianshi\" password=\"123456\" node=\"qianshi\" memberid=\"M1006\" name=\"钱十\""
						+ " pyq=\"qianshi\" pyj=\"qs\" gender=\"1\" photo=\"\" mood=\"\" sort=\"6\" status=\"active\">"
						+ "<job dept=\"D104\" level=\"L103\" post=\"P103\" type=\"Main\"/></user><group id=\"g1001\"");
		File file = new File("target/company-count.xml");
		Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
		standIn.stop();
		standIn = new StandIn(file);
		UCDao dao = GlobalEntityCache.getInstance(loginSynced()).getUcdao();
		String path = dao.getUnitInfo("D102").getPath();
		// Both the department's count and its not-yet-updated count must be 5, so the figure shown
		// does not change when the sync ends.
		assertEquals(5, dao.getDeptPersonCount(path));
		assertEquals(5, dao.getUnUpdatedDeptPersonCount(path));
	}
}
