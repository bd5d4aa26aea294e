/*
 * Logs in through AppTest's standIn, checks that the search bars of four Home pages open
 * SearchActivity and that its cancel closes it, then types keywords into one open search and reads
 * back the rows it shows. The search helper polls the result list until its label and name texts
 * equal the expected list or 5 s pass, then returns what it last read, so a mismatch shows the
 * real rows. The steps depend on their order: the cache wait comes before any search, the group is
 * saved before it is searched for, and the group tap comes last because opening a group chat
 * closes the search.
 */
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

import com.rentedex.uc.AppTest;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.GroupInfo;
import com.rentedex.uc.bean.UcChatParam;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.chat.UCChatActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 17: searching people and groups. */
public class SearchTest extends AppTest {
	/**
	 * Id of a result row's name view; group rows use it too, so members and groups are read and
	 * tapped by this one id.
	 */
	private static final int NAME = R.id.tv_search_name;

	/** Taps the search bar of a page of Home and closes the search it opened. */
	private void openAndCancel(Fragment page) {
		page.getView().findViewById(R.id.rl_address_search).performClick();
		// Waits up to 5 s for the search screen that the tap opens before pressing its cancel.
		host.waitForActivity(SearchActivity.class, 5000).findViewById(R.id.rl_cancel).performClick();
		host.pump();
	}

	/** Types the words; the rows shown once they are the expected ones (titles and names), or as they are after 5 s. */
	private List<String> search(SearchActivity s, String words, String... expected) {
		((EditText) s.findViewById(R.id.et_search_keywords)).setText(words);
		ListView list = (ListView) s.findViewById(R.id.lv_search_result);
		List<String> rows = new ArrayList<String>();
		// Every poll clears and refills rows, so after a timeout the list returned is the last one
		// read, not a mix of polls.
		host.waitFor(() -> {
			rows.clear();
			for (int i = 0; i < list.getChildCount(); i++) {
				// Label first, then name, within a row; a row lacking either view adds only the
				// other, so labels and names flatten into one list in screen order.
				for (int id : new int[] { R.id.tv_address_label, NAME }) {
					View t = list.getChildAt(i).findViewById(id);
					if (t != null) {
						rows.add(((TextView) t).getText().toString());
					}
				}
			}
			return rows.equals(Arrays.asList(expected));
		}, 5000);
		return rows;
	}

	@Test
	public void peopleByAccountThenGroupsHighlightedAndOpened() throws Exception {
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		// Searches read this dao (a group saved to it below turns up in the next search), so
		// nothing is searched before its state for A2 is reached.
		assertTrue(host.waitFor(() -> GlobalEntityCache.getInstance(home).getUcdao().getUpdateState("A2") == 2, 20000));
		// the search bars of the address list, a department, the A–Z list and the groups open the search
		home.findViewById(R.id.ll_home_address).performClick();
		host.pump();
		openAndCancel(home.getSupportFragmentManager().findFragmentByTag("tag_address"));
		// Opening a department puts its page into rl_child_content, which the next line waits for
		// before its search bar is tapped.
		tap((ListView) home.findViewById(R.id.lv_address), R.id.address_item_name, "研发部");
		assertTrue(host.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.rl_child_content) != null, 5000));
		openAndCancel(home.getSupportFragmentManager().findFragmentById(R.id.rl_child_content));
		home.onBackPressed();
		home.findViewById(R.id.rb_title_az).performClick();
		host.pump();
		openAndCancel(home.getSupportFragmentManager().findFragmentByTag("tag_atoz"));
		home.findViewById(R.id.ll_home_group).performClick();
		host.pump();
		// Not through openAndCancel, because this search stays open for the rest of the test.
		home.getSupportFragmentManager().findFragmentByTag("fragment_tag_grouplist").getView().findViewById(R.id.rl_address_search).performClick();
		SearchActivity s = host.waitForActivity(SearchActivity.class, 5000);
		ListView list = (ListView) s.findViewById(R.id.lv_search_result);

		// people under their account's name, the keyword in blue; groups under their own title
		assertEquals(Arrays.asList("瑞德物流有限公司", "吴九"), search(s, "吴", "瑞德物流有限公司", "吴九"));
		Spanned name = (Spanned) ((TextView) row(list, NAME, "吴九").findViewById(NAME)).getText();
		ForegroundColorSpan[] blue = name.getSpans(0, name.length(), ForegroundColorSpan.class);
		// 吴 is the first character of 吴九, so the first colour span runs from 0 to 1.
		assertEquals("0-1", name.getSpanStart(blue[0]) + "-" + name.getSpanEnd(blue[0]));
		assertEquals(s.getResources().getColor(R.color.keyword_highlight_blue), blue[0].getForegroundColor());
		// 员 sits inside 全体员工, so a match need not start at the first character; the group comes
		// under the 群组 label.
		assertEquals(Arrays.asList("群组", "全体员工"), search(s, "员", "群组", "全体员工"));
		// the group row takes the member row's place, without its post
		assertEquals("", text(row(list, NAME, "全体员工"), R.id.tv_search_post));
		// a bracket is looked for as typed
		GroupInfo bracket = new GroupInfo();
		bracket.setGroupId("g9@group.localhost");
		bracket.setGroupName("项目(一期)");
		bracket.setUpdateStatus("yes");
		// Saved while the search is already open; the next search must find it without the screen
		// being reopened.
		GlobalEntityCache.getInstance(s).getUcdao().saveOrUpdateGroupList(Arrays.asList(bracket));
		assertEquals(Arrays.asList("群组", "项目(一期)"), search(s, "(", "群组", "项目(一期)"));
		// nothing found: the footer says so
		assertEquals(Arrays.asList(), search(s, "无此人"));
		// search ends as soon as the list is empty, so the footer gets its own wait of up to 3 s.
		assertTrue(host.waitFor(() -> s.findViewById(R.id.tv_search_result).isShown()
				&& text(s, R.id.tv_search_result).equals(s.getString(R.string.Search_noresult)), 3000));

		// oneself: no chat; someone else: the chat opens over the search; a group: its chat, and the search closes
		search(s, "张三", "瑞德科技有限公司", "张三");
		tap(list, NAME, "张三");
		assertEquals(s.getString(R.string.uc_canot_talk_to_yourself), ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() == s);
		search(s, "吴", "瑞德物流有限公司", "吴九");
		tap(list, NAME, "吴九");
		UCChatActivity chat = host.waitForActivity(UCChatActivity.class, 5000);
		// The person chat is addressed to the member's account, and the search stays open beneath
		// it.
		assertEquals("wujiu@localhost", ((UcChatParam) chat.getIntent().getParcelableExtra("UC_CHAT")).getChatTo());
		assertFalse(s.isFinishing());
		chat.finish();
		search(s, "研发", "群组", "研发讨论组");
		tap(list, NAME, "研发讨论组");
		UcChatParam group = host.waitForActivity(UCChatActivity.class, 5000).getIntent().getParcelableExtra("UC_CHAT");
		// A group chat carries the group id and the groupchat type, unlike the person chat above.
		assertEquals("g1001@group.localhost groupchat", group.getChatTo() + " " + group.getChatType());
		assertTrue(s.isFinishing() || s.isDestroyed());
	}
}
