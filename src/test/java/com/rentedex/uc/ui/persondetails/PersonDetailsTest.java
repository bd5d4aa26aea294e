/*
 * Opens a person's details from a group's details, from a chat and from the settings. It checks
 * what each entry point shows and what the buttons hand to other apps. handedOut() clicks a view
 * on the top screen and returns the newest intent recorded in host.outside, so each assertion sees
 * only that click's intent. The fromType extra records the entry point: 4 from a group's details
 * and 2 from a chat.
 */
package com.rentedex.uc.ui.persondetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.rentedex.uc.AppTest;
import com.rentedex.uc.R;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.chat.UCChatActivity;
import com.rentedex.uc.ui.group.GroupDatailsActivity;
import com.rentedex.uc.ui.login.LoginActivity;
import com.rentedex.uc.ui.search.SearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 16: a person's details, from a group's details, a chat and the settings, and what can be done there. */
public class PersonDetailsTest extends AppTest {
	/** Taps a view of the screen on top; the intent handed to another app. */
	private Intent handedOut(int id) {
		// Pumps after the click so the intent is recorded before the last entry is read.
		host.top().findViewById(id).performClick();
		host.pump();
		return host.outside.get(host.outside.size() - 1);
	}

	@Test
	public void fromGroupChatAndSettingsWithCallsMessagesAndLogout() throws Exception {
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		// a group's details (reached through the search and the group chat) open a member's
		home.findViewById(R.id.rl_address_search).performClick();
		SearchActivity search = host.waitForActivity(SearchActivity.class, 5000);
		((EditText) search.findViewById(R.id.et_search_keywords)).setText("研发讨论");
		// Taps the search result whose name field reads the group's name, which opens the group
		// chat.
		tap((ListView) search.findViewById(R.id.lv_search_result), R.id.tv_search_name, "研发讨论组");
		host.waitForActivity(UCChatActivity.class, 5000).findViewById(R.id.button_group).performClick();
		GroupDatailsActivity group = host.waitForActivity(GroupDatailsActivity.class, 5000);
		tap((GridView) group.findViewById(R.id.gv_person), R.id.tv_person_name, "李四");
		PersonDatailsActivity details = host.waitForActivity(PersonDatailsActivity.class, 5000);
		assertEquals(4, details.getIntent().getIntExtra("fromType", -1));
		// The post field fills after the screen opens, so this polls for up to 5 s.
		assertTrue(host.waitFor(() -> "研发经理".equals(text(details, R.id.tv_person_post_content)), 5000));

		// calls, a text message and mail go to the phone's apps; with no mail app, a hint and the screen to add an account
		assertEquals(Uri.parse("tel:010-88880002"), handedOut(R.id.ib_person_work_tel).getData());
		Intent call = handedOut(R.id.ib_person_phone_call);
		assertEquals(Intent.ACTION_CALL + " tel:13800000002", call.getAction() + " " + call.getData());
		assertEquals(Uri.parse("smsto:13800000002"), handedOut(R.id.ib_person_phone_msg).getData());
		// With no mail app, the email button opens the add-account settings and shows a hint
		// toast.
		assertEquals("android.settings.ADD_ACCOUNT_SETTINGS", handedOut(R.id.ib_person_email).getAction());
		assertEquals(details.getString(R.string.uc_set_email_account), ShadowToast.getTextOfLatestToast());

		// send message opens the chat in place of the details; the chat's person button opens them again
		details.findViewById(R.id.rl_send_message).performClick();
		UCChatActivity chat = host.waitForActivity(UCChatActivity.class, 5000);
		// Send message opens the chat and finishes the details screen.
		assertTrue(details.isFinishing());
		chat.findViewById(R.id.button_group).performClick();
		PersonDatailsActivity again = host.waitForActivity(PersonDatailsActivity.class, 5000);
		assertEquals(2, again.getIntent().getIntExtra("fromType", -1));
		assertEquals("李四", text(again, R.id.tv_person_name));
		// The logout button is hidden on someone else's details.
		assertEquals(View.GONE, again.findViewById(R.id.bt_loginout).getVisibility());
		again.findViewById(R.id.ll_all_left).performClick();
		// Finishes the chat and the group screens so Home is on top for the settings step.
		chat.finish();
		group.finish();
		host.pump();

		// one's own details from the settings: logout in place of send message
		home.findViewById(R.id.ll_home_setting).performClick();
		host.pump();
		home.findViewById(R.id.rl_my_detail).performClick();
		PersonDatailsActivity mine = host.waitForActivity(PersonDatailsActivity.class, 5000);
		assertEquals("张三", text(mine, R.id.tv_person_name));
		// On one's own details, send message is hidden and the logout button is shown. Confirming
		// the logout leads to the login screen.
		assertEquals(View.GONE, mine.findViewById(R.id.rl_send_message).getVisibility());
		mine.findViewById(R.id.bt_loginout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_enter).performClick();
		assertNotNull(host.waitForActivity(LoginActivity.class, 5000));
	}
}
