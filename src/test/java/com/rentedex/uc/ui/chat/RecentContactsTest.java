package com.rentedex.uc.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rentedex.uc.AppHost;
import com.rentedex.uc.R;
import com.rentedex.uc.StandIn;
import com.rentedex.uc.TestUser;
import com.rentedex.uc.bean.RecentContacts;
import com.rentedex.uc.bean.UcChatParam;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.search.SearchActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the recent conversations on Home's first tab. */
@RunWith(RobolectricTestRunner.class)
public class RecentContactsTest {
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
		return TestUser.row(list, R.id.tv_recent_name, name);
	}

	private static String top(HistoryContactListFragment f) {
		return f.contacts.isEmpty() ? null : f.contacts.getFirst().getName();
	}

	@Test
	public void conversationsComeInOpenAndGo() throws Exception {
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		HistoryContactListFragment f = (HistoryContactListFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_tag_history");
		ListView list = (ListView) home.findViewById(R.id.lv_all_user);
		XMPPConnection lisi = TestUser.peer(standIn, "lisi", "lisi2024");
		XMPPConnection wangwu = TestUser.peer(standIn, "wangwu", "123456");
		TestUser.say(lisi, "zhangsan@localhost", "在吗");
		assertTrue(host.waitFor(() -> "李四".equals(top(f)), 5000));
		TestUser.say(wangwu, "zhangsan@localhost", "开会");
		assertTrue(host.waitFor(() -> "王五".equals(top(f)) && f.contacts.size() == 2, 5000));
		TestUser.say(lisi, "zhangsan@localhost", "回个话");
		assertTrue(host.waitFor(() -> "李四".equals(top(f)) && f.contacts.getFirst().getUnreadcount() == 2, 5000));
		assertTrue(host.waitFor(() -> row(list, "王五") != null, 3000));
		assertEquals(View.GONE, home.findViewById(R.id.iv_nothing).getVisibility());

		// older conversations in the database: a pull down reloads the first page, a pull up loads the rest
		UCDao dao = GlobalEntityCache.getInstance(home).getUcdao();
		for (int i = 0; i < 24; i++) {
			RecentContacts c = new RecentContacts();
			c.setBare("old" + i + "@localhost");
			c.setFrom(c.getBare());
			c.setTo("zhangsan@localhost");
			c.setName("旧" + i);
			c.setType("chat");
			c.setMsgType("chat");
			c.setBody("以前的消息");
			c.setLongTime(1600000000000L + i);
			dao.insertOrUpdateRectCt(c);
		}
		TestUser.drag(list, 200, 10, 200, 600);
		assertTrue(host.waitFor(() -> f.contacts.size() == 20, 5000));
		list.setSelection(list.getCount() - 1);
		host.run(300);
		TestUser.drag(list, 200, list.getHeight() - 10, 200, list.getHeight() - 400);
		assertTrue(host.waitFor(() -> f.contacts.size() == 26, 5000));
		assertEquals("旧0", f.contacts.getLast().getName());

		// swipe a row left and tap delete: gone from the list, the badge and the stored list
		list.setSelection(0);
		host.run(300);
		View wang = row(list, "王五");
		float y = wang.getTop() + wang.getHeight() / 2f;
		TestUser.drag(list, list.getWidth() - 10, y, 10, y);
		host.run(300);
		ViewGroup menu = (ViewGroup) ((ViewGroup) wang).getChildAt(1);
		menu.getChildAt(0).performClick();
		host.pump();
		assertTrue(host.waitFor(() -> row(list, "王五") == null, 3000));
		assertEquals(25, f.contacts.size());
		assertEquals(25, dao.getRectCtList(0, 50).size());
		TextView badge = (TextView) home.findViewById(R.id.tv_unread_count);
		assertEquals("2", badge.getText().toString());

		// the search bar opens the search
		home.findViewById(R.id.rl_address_search).performClick();
		assertTrue(host.waitForActivity(SearchActivity.class, 3000) != null);
		host.top().findViewById(R.id.rl_cancel).performClick();
		host.pump();

		// a tap opens the conversation and clears its unread count
		View li = row(list, "李四");
		list.performItemClick(li, list.getPositionForView(li), 0);
		UCChatActivity chat = host.waitForActivity(UCChatActivity.class, 5000);
		UcChatParam param = chat.getIntent().getParcelableExtra("UC_CHAT");
		assertEquals("lisi@localhost", param.getChatTo());
		assertEquals(0, dao.getTotalUnRead());
		chat.finish();
		host.pump();

		// the server goes away: the banner tells so
		standIn.stop();
		View banner = home.findViewById(R.id.rl_connect_header);
		assertTrue(host.waitFor(() -> banner.getVisibility() == View.VISIBLE, 5000));
		assertEquals(home.getString(R.string.uc_connect_break), ((TextView) home.findViewById(R.id.tv_center)).getText().toString());
		lisi.disconnect();
		wangwu.disconnect();
	}
}
