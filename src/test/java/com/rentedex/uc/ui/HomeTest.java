package com.rentedex.uc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.rentedex.uc.AppHost;
import com.rentedex.uc.R;
import com.rentedex.uc.StandIn;
import com.rentedex.uc.TestUser;
import com.rentedex.uc.bean.RecentContacts;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.dao.UCDao;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: Home's four tabs, the unread badge and Back. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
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

	/** The tab's page is shown and its label is red. */
	private boolean shown(HomeActivity home, String tag, int label) {
		Fragment f = home.getSupportFragmentManager().findFragmentByTag("fragment_tag_" + tag);
		return f != null && f.isVisible()
				&& ((TextView) home.findViewById(label)).getCurrentTextColor() == home.getResources().getColor(R.color.homered);
	}

	@Test
	public void tabsBadgeAndBack() throws Exception {
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		assertTrue(shown(home, "history", R.id.tv_home_msg));
		home.findViewById(R.id.ll_home_address).performClick();
		host.pump();
		assertTrue(shown(home, "address_and_atoz", R.id.tv_home_address));
		assertFalse(shown(home, "history", R.id.tv_home_msg));
		home.findViewById(R.id.ll_home_group).performClick();
		host.pump();
		assertTrue(shown(home, "grouplist", R.id.tv_home_group));
		home.findViewById(R.id.ll_home_setting).performClick();
		host.pump();
		assertTrue(shown(home, "setting", R.id.tv_home_setting));
		home.findViewById(R.id.ll_home_msg).performClick();
		host.pump();
		assertTrue(shown(home, "history", R.id.tv_home_msg));

		// the badge counts unread messages, and shows 99+ past 99
		View badge = home.findViewById(R.id.ll_unread_count);
		TextView count = (TextView) home.findViewById(R.id.tv_unread_count);
		assertEquals(View.INVISIBLE, badge.getVisibility());
		XMPPConnection lisi = TestUser.peer(standIn, "lisi", "lisi2024");
		TestUser.say(lisi, "zhangsan@localhost", "在吗");
		assertTrue(host.waitFor(() -> "1".equals(count.getText().toString()), 5000));
		assertEquals(View.VISIBLE, badge.getVisibility());
		UCDao dao = GlobalEntityCache.getInstance(home).getUcdao();
		RecentContacts row = dao.getRectCtList(0, 20).get(0);
		row.setUnreadcount(99);
		dao.updateRectCt(row);
		TestUser.say(lisi, "zhangsan@localhost", "回个话");
		assertTrue(host.waitFor(() -> "99+".equals(count.getText().toString()), 5000));
		lisi.disconnect();

		// Back puts the app behind, it does not close Home
		home.onBackPressed();
		host.pump();
		assertFalse(home.isFinishing());
	}
}
