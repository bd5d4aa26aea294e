/*
 * Checks the A–Z contact list: the comparator's order by letter tag, and on screen the letter
 * headers, the side bar, the footer count, account switching and opening details. slide sends the
 * side bar one touch event per pixel from top to bottom and records each new letter its overlay
 * shows. headers renders every adapter row and collects the catalog letters that are visible. Both
 * therefore give the letters in list order without scrolling the list.
 */
package com.rentedex.uc.ui.atoz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentedex.uc.AppTest;
import com.rentedex.uc.R;
import com.rentedex.uc.business.atoz.PinyinComparator;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.persondetails.PersonDatailsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 11: the A–Z list of an account's people. */
public class AtoZTest extends AppTest {
	/** A finger slid down the side bar: the letters it shows, in order (the list follows it). */
	private static List<String> slide(View page) {
		View bar = page.findViewById(R.id.sidrbar);
		TextView shown = (TextView) page.findViewById(R.id.dialog);
		List<String> letters = new ArrayList<String>();
		for (int y = 0; y <= bar.getHeight(); y++) {
			// y runs from 0 to the bar's height: DOWN at 0, MOVE in between and UP at the last
			// value, so one complete gesture is sent.
			int action = y == 0 ? MotionEvent.ACTION_DOWN : y < bar.getHeight() ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			// The down time is 0 and the event time is y, with x fixed at 5 inside the bar.
			bar.dispatchTouchEvent(MotionEvent.obtain(0, y, action, 5, y, 0));
			String s = shown.getText().toString();
			// A letter is added only while the overlay shows and when it differs from the last
			// one, so each letter appears once however many pixels it covers.
			if (shown.isShown() && (letters.isEmpty() || !letters.get(letters.size() - 1).equals(s))) {
				letters.add(s);
			}
		}
		return letters;
	}

	/** The letter headers of the list's rows, as seen scrolling through it. */
	private static List<String> headers(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with a null convert view, so the result does not depend on
			// which rows are on screen.
			View c = list.getAdapter().getView(i, null, list).findViewById(R.id.catalog);
			if (c != null && c.getVisibility() == View.VISIBLE) {
				out.add(((TextView) c).getText().toString());
			}
		}
		return out;
	}

	/** The letter sort: '@' first, '#' last, and people under the same tag keep their order. */
	@Test
	public void pinyinSortKeepsTheOrderWithinATag() {
		List<Pair<OrgMemberinfoVo, String>> tagged = new ArrayList<Pair<OrgMemberinfoVo, String>>();
		// Member ids M0 to M5 follow this tag order. The expected string checks the tag order and
		// also that equal tags keep their insertion order: M2 before M5 for '@', M0 before M3 for
		// '#'.
		for (String tag : new String[] { "#", "Z", "@", "#", "A", "@" }) {
			OrgMemberinfoVo member = new OrgMemberinfoVo();
			member.setMemberid("M" + tagged.size());
			tagged.add(Pair.create(member, tag));
		}
		Collections.sort(tagged, new PinyinComparator());
		StringBuilder order = new StringBuilder();
		for (Pair<OrgMemberinfoVo, String> p : tagged) {
			order.append(p.first.getMemberid()).append(p.second).append(' ');
		}
		assertEquals("M2@ M5@ M4A M1Z M0# M3# ", order.toString());
	}

	@Test
	public void lettersCountAccountsAndDetails() throws Exception {
		// the phone is used by touch: lists keep no selected row
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		UCDao dao = GlobalEntityCache.getInstance(home).getUcdao();
		// Waits until A2's update state reads 2, then writes the extra member straight into the
		// DAO.
		assertTrue(host.waitFor(() -> dao.getUpdateState("A2") == 2, 20000));
		// someone whose name has no pinyin initial (the server sends '|' for it)
		dao.setMember(new OrgMemberinfoVo("store@localhost", "M2009", "1号仓库", "A2", "D203", "L202", "P202", "Main", "瑞德物流有限公司",
				"仓储部", "职员", "调度员", "", "", "1", "", "", "", "1", 9, "", "|haocangku", "|hck", "1", ""));
		home.findViewById(R.id.ll_home_address).performClick();
		host.pump();
		home.findViewById(R.id.rb_title_az).performClick();
		host.pump();
		View page = home.getSupportFragmentManager().findFragmentByTag("tag_atoz").getView();
		ListView list = (ListView) page.findViewById(R.id.country_lvcountry);
		// The footer count is waited for first, because the list fills asynchronously; headers and
		// slide read it afterwards.
		assertTrue(host.waitFor(() -> text(page, R.id.tv_footer_count).equals(home.getString(R.string.uc_contact_count_footer, "6")), 10000));
		assertEquals(Arrays.asList("L", "S", "W", "Z"), headers(list));
		assertEquals(Arrays.asList("L", "S", "W", "Z"), slide(page));
		host.pump();
		// the list has moved to the first Z (zhangsan, fifth)
		assertTrue(list.getFirstVisiblePosition() > 0 && list.getLastVisiblePosition() >= 4);

		// another account from the popup; names without a letter come last, under '#'
		page.findViewById(R.id.rl_select_account).performClick();
		tap((ListView) shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_select_account),
				R.id.address_item_name, "瑞德物流有限公司");
		// The second account lists 4 people, the member added above included, who falls under '#'.
		assertTrue(host.waitFor(() -> text(page, R.id.tv_footer_count).equals(home.getString(R.string.uc_contact_count_footer, "4")), 10000));
		assertEquals("瑞德物流有限公司", text(page, R.id.tv_select_account));
		assertEquals(Arrays.asList("W", "Z", "#"), headers(list));
		assertEquals(Arrays.asList("W", "Z", "#"), slide(page));

		// a person opens the details
		list.setSelection(0);
		host.pump();
		tap(list, R.id.title, "吴九");
		PersonDatailsActivity details = host.waitForActivity(PersonDatailsActivity.class, 5000);
		// fromType 1 marks details opened from the A–Z list; the tree passes 0.
		assertEquals(1, details.getIntent().getIntExtra("fromType", -1));
		assertEquals("吴九", text(details, R.id.tv_person_name));
	}
}
