/*
 * Tests the background address-book sync against the in-process server. The first test cuts the
 * link as the second account's first department is requested, checks that the first account is
 * already stored, then waits for the app to reconnect and sync the rest before checking stored
 * departments, staff and update times. The second test holds the sync at that same request until a
 * department is queued through addUpdateDept, and checks that no further account-list request was
 * sent. Both hook outgoing packets with interceptors on the app's connection, which run on the
 * sending thread.
 */
package com.rentedex.uc.business.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.AppTest;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.UpdateObserverInfo;
import com.rentedex.uc.ui.HomeActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 9: the address book synced from the server into the database, in the background. */
public class AddressBookServiceTest extends AppTest {
	@Test
	public void syncStoresTheOrganisationAndCarriesOnAfterTheLinkDrops() throws Exception {
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		// The started service must be the same object the app's cache holds, so observing it sees
		// the real sync.
		AddressBookService service = host.service(AddressBookService.class);
		assertSame(service, GlobalEntityCache.getInstance(home).getAddressBookService());
		List<String> told = Collections.synchronizedList(new ArrayList<String>());
		// Each notice is recorded as state:id, e.g. 1:A1; the list is synchronized because notices
		// come from the sync thread.
		service.getAddressObserver().addObserver((o, d) -> told.add(((UpdateObserverInfo) d).state + ":" + ((UpdateObserverInfo) d).UpdateId));
		// the link drops just as the second account's first department is to be asked for
		AtomicBoolean dropped = new AtomicBoolean();
		((AppContext) host.app).getConnection().addPacketInterceptor(p -> {
			// getAndSet makes the drop happen only once, on the first request for that department,
			// so the request repeated after reconnect goes through.
			if (p.toXML().contains("<department_id>D201</department_id>") && !dropped.getAndSet(true)) {
				standIn.server.drop("zhangsan");
			}
		}, null);
		UCDao dao = GlobalEntityCache.getInstance(home).getUcdao();
		// Once the drop has happened, A1 must already have update state 2 and have been announced
		// with state 1.
		assertTrue(host.waitFor(dropped::get, 10000));
		assertEquals(2, dao.getUpdateState("A1"));
		assertTrue(told.contains("1:A1"));
		// Cleared so the checks after reconnect see only what the resumed sync announces.
		told.clear();
		// the app reconnects by itself and syncs the account it had not finished, and only that one
		assertTrue(host.waitFor(() -> dao.getUpdateState("A2") == 2, 30000));
		// The list is the failure message, so a failed run shows every notice received.
		assertTrue(told.toString(), told.contains("1:D201") && told.contains("1:A2") && !told.contains("1:A1"));

		// departments at every depth, staff lists of more than one page (two people a page)
		assertEquals(2, dao.getAllUnit("account").size());
		assertEquals("0000000100020001", dao.getUnitInfo("D104").getPath());
		assertEquals(3, dao.getDepartmentMember("D102").size());
		assertEquals(2, dao.getDepartmentMember("D202").size());
		assertEquals("1", dao.getDepartmentMember("D102").get(0).getIs_internal());
		// the lowest level of each account, from its own levels
		assertEquals(1, dao.getUnitInfo("A1").getMin_level());
		// each list's update time is stored, to be sent with the next request
		for (String[] key : new String[][] { { "level", "A1" }, { "dept", "A2" }, { "users", "D102" }, { "users", "D201" } }) {
			assertEquals("1704067200000", dao.getUpdateTime(key[0], key[1]));
		}
	}

	/** A department tapped while the sync runs is fetched within that sync: no second account list starts a chain beside it. */
	@Test
	public void departmentTappedDuringTheSyncJoinsIt() throws Exception {
		// Cleared before login so the final wait sees only this sync's end.
		AddressBookService.isFinish = false;
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		AddressBookService service = host.service(AddressBookService.class);
		// the sync waits as it asks for the second account's first department, until the tap is made
		CountDownLatch tapped = new CountDownLatch(1);
		AtomicBoolean waiting = new AtomicBoolean();
		AtomicInteger accountLists = new AtomicInteger();
		((AppContext) host.app).getConnection().addPacketInterceptor(p -> {
			// Account-list requests are counted by packet id to show the tap adds none.
			if ("address_book_get_all_account_list".equals(p.getPacketID())) {
				accountLists.incrementAndGet();
			} else if (p.toXML().contains("<department_id>D201</department_id>") && !waiting.getAndSet(true)) {
				try {
					// Blocks the app's sending thread, holding the sync at this request until the
					// test counts down, for at most 10 s.
					tapped.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}, null);
		// waiting is set just before the block, so the sync is now parked in the interceptor.
		assertTrue(host.waitFor(waiting::get, 10000));
		// Counted while the sync is held, so any account list sent from here on would come from
		// the tap.
		int before = accountLists.get();
		// Called on the test thread while the sync thread is blocked.
		service.addUpdateDept("A2", "D203", true);
		tapped.countDown();
		assertTrue(host.waitFor(() -> AddressBookService.isFinish, 10000));
		// Equal counts mean the tapped department joined the running sync.
		assertEquals(before, accountLists.get());
		UCDao dao = GlobalEntityCache.getInstance(home).getUcdao();
		assertEquals(2, dao.getUpdateState("A2"));
		// Read after isFinish is set, so these are the states the finished sync left.
		assertEquals(1, dao.getUpdateState("D203"));
	}
}
