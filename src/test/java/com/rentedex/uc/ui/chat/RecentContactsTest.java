package com.rentedex.uc.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rentedex.uc.AppTest;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.RecentContacts;
import com.rentedex.uc.bean.UcChatParam;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.search.SearchActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

/** Job 8: the recent conversations on Home's first tab. */
public class RecentContactsTest extends AppTest {
	@Test
	public void conversationsComeInOpenAndGo() throws Exception {
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		HistoryContactListFragment f = (HistoryContactListFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_tag_history");
		ListView list = (ListView) home.findViewById(R.id.lv_all_user);
		// the list's clip animation steps a drawable up to full and back down, 500 a step
		ClipDrawable clip = new ClipDrawable(new ColorDrawable(0xFF3A7BD5), Gravity.LEFT, ClipDrawable.HORIZONTAL);
		// The handler is static and shared; the drawable travels as the message object, and 10000
		// is ClipDrawable's full level, reached after 20 steps of 500.
		HistoryContactListFragment.handler.obtainMessage(HistoryContactListFragment.UPDATA_MSG_INCREASE, clip).sendToTarget();
		assertTrue(host.waitFor(() -> clip.getLevel() == 10000, 3000));
		HistoryContactListFragment.handler.obtainMessage(HistoryContactListFragment.UPDATA_MSG_DECREASE, clip).sendToTarget();
		assertTrue(host.waitFor(() -> clip.getLevel() == 0, 3000));
		XMPPConnection lisi = standIn.peer("lisi", "lisi2024");
		say(lisi, "zhangsan@localhost", "在吗");
		assertTrue(host.waitFor(() -> f.contacts.size() == 1, 5000));
		say(standIn.peer("wangwu", "123456"), "zhangsan@localhost", "开会");
		// A newer sender goes to the top.
		assertTrue(host.waitFor(() -> f.contacts.size() == 2 && "王五".equals(f.contacts.getFirst().getName()), 5000));
		say(lisi, "zhangsan@localhost", "回个话");
		// A second message from the first sender moves that row back to the top and raises its
		// unread count to 2.
		assertTrue(host.waitFor(() -> "李四".equals(f.contacts.getFirst().getName()) && f.contacts.getFirst().getUnreadcount() == 2, 5000));
		assertTrue(host.waitFor(() -> row(list, R.id.tv_recent_name, "王五") != null, 3000));

		// older conversations stored before: a pull down reloads the first page, a pull up at the end loads the rest
		UCDao dao = GlobalEntityCache.getInstance(home).getUcdao();
		// The 24 stored conversations have times far older than the live ones and rising with i,
		// so 旧23 is the newest of them and 旧0 the oldest.
		for (int i = 0; i < 24; i++) {
			RecentContacts c = new RecentContacts();
			c.setBare("old" + i + "@localhost");
			c.setFrom(c.getBare());
			c.setName("旧" + i);
			c.setLongTime(1600000000000L + i);
			dao.insertOrUpdateRectCt(c);
		}
		drag(list, 200, 10, 200, 600);
		// A pull down reloads only the first page: 20 rows out of the 26 stored.
		assertTrue(host.waitFor(() -> f.contacts.size() == 20, 5000));
		list.setSelection(list.getCount() - 1);
		host.run(300);
		// An upward drag of 390 pixels from near the bottom is the pull up; the rest come in, 26
		// in all, ending with the oldest, 旧0.
		drag(list, 200, list.getHeight() - 10, 200, list.getHeight() - 400);
		assertTrue(host.waitFor(() -> f.contacts.size() == 26 && "旧0".equals(f.contacts.getLast().getName()), 5000));

		// a row swiped left and its delete tapped is gone from the list, the badge and the stored list
		list.setSelection(0);
		host.run(300);
		View wang = row(list, R.id.tv_recent_name, "王五");
		float y = wang.getTop() + wang.getHeight() / 2f;
		// A right-to-left drag across the row's vertical middle opens its hidden delete part.
		drag(list, list.getWidth() - 10, y, 10, y);
		host.run(300);
		((ViewGroup) ((ViewGroup) wang).getChildAt(1)).getChildAt(0).performClick();
		assertTrue(host.waitFor(() -> row(list, R.id.tv_recent_name, "王五") == null, 3000));
		// 26 less the deleted row leaves 25; the page of 50 is larger than the table, so every
		// stored row is read.
		assertEquals(25, dao.getRectCtList(0, 50).size());
		// The badge drops from 3 to 2: only the first sender's two unread messages remain.
		assertEquals("2", text(home, R.id.tv_unread_count));

		// the search bar opens the search; a tap opens the conversation and clears its unread count
		home.findViewById(R.id.rl_address_search).performClick();
		host.waitForActivity(SearchActivity.class, 3000).finish();
		View li = row(list, R.id.tv_recent_name, "李四");
		// performItemClick needs the row's adapter position, taken from the view found by name.
		list.performItemClick(li, list.getPositionForView(li), 0);
		UCChatActivity chat = host.waitForActivity(UCChatActivity.class, 5000);
		assertEquals("lisi@localhost", ((UcChatParam) chat.getIntent().getParcelableExtra("UC_CHAT")).getChatTo());
		// Opening the chat clears its unread count, and with no other unread left the total is 0.
		assertEquals(0, dao.getTotalUnRead());
		chat.finish();

		// the server goes away: the banner tells so
		standIn.stop();
		// isShown needs the banner and all its parents to be visible.
		assertTrue(host.waitFor(() -> home.findViewById(R.id.rl_connect_header).isShown(), 5000));
		assertEquals(home.getString(R.string.uc_connect_break), text(home, R.id.tv_center));
	}

	@Test
	public void recentMessageRowKeepsItsUnreadCount() {
		UCDao dao = new UCDao(host.app, "zhangsan_localhost");
		// The recent row's time is passed as milliseconds in a string.
		assertTrue(dao.setRecentMsg("m1", "zhangsan@localhost", "lisi@localhost", "1700000000000"));
		assertTrue(dao.updateUnReadMsg("zhangsan@localhost", "lisi@localhost", 3));
		assertEquals(3, dao.selectUnReadMsg("zhangsan@localhost", "lisi@localhost"));
		// The recent-message row is not a stored chat message, so the pair still has none.
		assertEquals(0, dao.getMsgSize("zhangsan@localhost", "lisi@localhost"));
	}
}
