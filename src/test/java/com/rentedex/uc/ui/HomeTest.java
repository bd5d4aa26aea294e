package com.rentedex.uc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.rentedex.uc.AppTest;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.RecentContacts;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.dao.UCDao;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

/** Job 7: Home's four tabs, the unread badge and Back. */
public class HomeTest extends AppTest {
	/** Taps a tab; true when its page alone is shown and its label alone is red. */
	private boolean open(HomeActivity home, int tab, int label, String page) {
		home.findViewById(tab).performClick();
		host.pump();
		int red = home.getResources().getColor(R.color.homered), shown = 0;
		for (int l : new int[] { R.id.tv_home_msg, R.id.tv_home_address, R.id.tv_home_group, R.id.tv_home_setting }) {
			// The ids of red labels are added up. The sum equals the tapped label's id when it
			// alone is red, and it stays 0 when none is.
			shown += ((TextView) home.findViewById(l)).getCurrentTextColor() == red ? l : 0;
		}
		Fragment f = home.getSupportFragmentManager().findFragmentByTag("fragment_tag_" + page);
		// The fragment must exist under that tag; if it is missing, the call throws instead of
		// returning false.
		return shown == label && f.isVisible();
	}

	@Test
	public void tabsBadgeAndBack() throws Exception {
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		assertTrue(open(home, R.id.ll_home_address, R.id.tv_home_address, "address_and_atoz"));
		assertFalse(home.getSupportFragmentManager().findFragmentByTag("fragment_tag_history").isVisible());
		assertTrue(open(home, R.id.ll_home_group, R.id.tv_home_group, "grouplist"));
		assertTrue(open(home, R.id.ll_home_setting, R.id.tv_home_setting, "setting"));
		assertTrue(open(home, R.id.ll_home_msg, R.id.tv_home_msg, "history"));

		// the badge counts unread messages, and shows 99+ past 99
		View badge = home.findViewById(R.id.ll_unread_count);
		// The badge is INVISIBLE, not GONE, while nothing is unread.
		assertEquals(View.INVISIBLE, badge.getVisibility());
		XMPPConnection lisi = standIn.peer("lisi", "lisi2024");
		say(lisi, "zhangsan@localhost", "在吗");
		assertTrue(host.waitFor(() -> "1".equals(text(home, R.id.tv_unread_count)) && badge.isShown(), 5000));
		UCDao dao = GlobalEntityCache.getInstance(home).getUcdao();
		RecentContacts row = dao.getRectCtList(0, 20).get(0);
		// The stored count is set to 99, so the next message takes it to 100, the first total
		// shown as 99+.
		row.setUnreadcount(99);
		dao.updateRectCt(row);
		say(lisi, "zhangsan@localhost", "回个话");
		assertTrue(host.waitFor(() -> "99+".equals(text(home, R.id.tv_unread_count)), 5000));
		lisi.disconnect();

		// Back puts the app behind, it does not close Home
		home.onBackPressed();
		host.pump();
		assertFalse(home.isFinishing());
	}
}
