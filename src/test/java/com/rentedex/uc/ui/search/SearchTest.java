package com.rentedex.uc.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rentedex.uc.AppHost;
import com.rentedex.uc.R;
import com.rentedex.uc.StandIn;
import com.rentedex.uc.TestUser;
import com.rentedex.uc.bean.UcChatParam;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.chat.UCChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 17: searching people and groups. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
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

	/** Taps the search bar of a page of Home and returns the search opened by it. */
	private SearchActivity open(Fragment page) {
		page.getView().findViewById(R.id.rl_address_search).performClick();
		return host.waitForActivity(SearchActivity.class, 5000);
	}

	private Fragment page(HomeActivity home, String tag) {
		return home.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The rows' texts: account and group titles, then names. */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			for (int id : new int[] { R.id.tv_address_label, R.id.tv_search_name }) {
				View t = list.getChildAt(i).findViewById(id);
				if (t != null) {
					out.add(((TextView) t).getText().toString());
				}
			}
		}
		return out;
	}

	private List<String> search(SearchActivity s, String words, List<String> expected) {
		((EditText) s.findViewById(R.id.et_search_keywords)).setText(words);
		ListView list = (ListView) s.findViewById(R.id.lv_search_result);
		host.waitFor(() -> rows(list).equals(expected), 5000);
		return rows(list);
	}

	@Test
	public void peopleByAccountThenGroupsHighlightedAndOpened() throws Exception {
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		assertTrue(host.waitFor(() -> GlobalEntityCache.getInstance(home).getUcdao().getUpdateState("A2") == 2, 20000));
		// the search bars of the address list, a department, the A–Z list and the groups open the search
		home.findViewById(R.id.ll_home_address).performClick();
		host.pump();
		open(page(home, "tag_address")).findViewById(R.id.rl_cancel).performClick();
		TestUser.tap(host, (ListView) page(home, "tag_address").getView().findViewById(R.id.lv_address), R.id.address_item_name, "研发部");
		assertTrue(host.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.rl_child_content) != null, 5000));
		open(home.getSupportFragmentManager().findFragmentById(R.id.rl_child_content)).findViewById(R.id.rl_cancel).performClick();
		home.onBackPressed();
		home.findViewById(R.id.rb_title_az).performClick();
		host.pump();
		open(page(home, "tag_atoz")).findViewById(R.id.rl_cancel).performClick();
		home.findViewById(R.id.ll_home_group).performClick();
		host.pump();
		SearchActivity s = open(page(home, "fragment_tag_grouplist"));

		// people under their account's name, the keyword in blue; groups after them
		assertEquals(Arrays.asList("瑞德物流有限公司", "吴九"), search(s, "吴", Arrays.asList("瑞德物流有限公司", "吴九")));
		ListView list = (ListView) s.findViewById(R.id.lv_search_result);
		Spanned name = (Spanned) ((TextView) TestUser.row(list, R.id.tv_search_name, "吴九").findViewById(R.id.tv_search_name)).getText();
		ForegroundColorSpan[] blue = name.getSpans(0, name.length(), ForegroundColorSpan.class);
		assertEquals(1, blue.length);
		assertEquals(0, name.getSpanStart(blue[0]));
		assertEquals(1, name.getSpanEnd(blue[0]));
		assertEquals(s.getResources().getColor(R.color.keyword_highlight_blue), blue[0].getForegroundColor());
		assertEquals(Arrays.asList("群组", "全体员工"), search(s, "员", Arrays.asList("群组", "全体员工")));
		// nothing found: the footer says so
		assertEquals(Arrays.asList(), search(s, "无此人", Arrays.asList()));
		TextView footer = (TextView) s.findViewById(R.id.tv_search_result);
		assertTrue(host.waitFor(() -> footer.isShown() && footer.getText().toString().equals(s.getString(R.string.Search_noresult)), 3000));

		// oneself: no chat; someone else: the chat opens over the search; a group: its chat, and the search closes
		search(s, "张三", Arrays.asList("瑞德科技有限公司", "张三"));
		TestUser.tap(host, list, R.id.tv_search_name, "张三");
		assertEquals(s.getString(R.string.uc_canot_talk_to_yourself), ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() == s);
		search(s, "吴", Arrays.asList("瑞德物流有限公司", "吴九"));
		TestUser.tap(host, list, R.id.tv_search_name, "吴九");
		UCChatActivity chat = host.waitForActivity(UCChatActivity.class, 5000);
		assertEquals("wujiu@localhost", ((UcChatParam) chat.getIntent().getParcelableExtra("UC_CHAT")).getChatTo());
		assertFalse(s.isFinishing());
		chat.finish();
		host.pump();
		search(s, "研发", Arrays.asList("群组", "研发讨论组"));
		TestUser.tap(host, list, R.id.tv_search_name, "研发讨论组");
		chat = host.waitForActivity(UCChatActivity.class, 5000);
		UcChatParam group = chat.getIntent().getParcelableExtra("UC_CHAT");
		assertEquals("g1001@group.localhost", group.getChatTo());
		assertEquals("groupchat", group.getChatType());
		assertTrue(s.isFinishing() || s.isDestroyed());
	}
}
