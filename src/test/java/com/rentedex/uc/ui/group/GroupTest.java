package com.rentedex.uc.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentedex.uc.AppTest;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.GroupInfo;
import com.rentedex.uc.bean.GroupMemberInfo;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.chat.UCChatActivity;
import com.rentedex.uc.ui.persondetails.PersonDatailsActivity;

import java.util.Arrays;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 12 and 13: the group list and group chat, group details and leaving or destroying a group. */
public class GroupTest extends AppTest {
	/** The group tab, once the stand-in's groups are in. */
	private ExpandableListView groupTab(HomeActivity home) {
		home.findViewById(R.id.ll_home_group).performClick();
		host.pump();
		ExpandableListView elv = (ExpandableListView) home.findViewById(R.id.elv_group);
		// The click alone does not bring the groups; waiting up to 10 s for any child covers the
		// server round trip.
		assertTrue(host.waitFor(() -> count(elv) > 0, 10000));
		return elv;
	}

	private static int count(ExpandableListView elv) {
		ExpandableListAdapter a = elv.getExpandableListAdapter();
		// Reads exactly three sections, indexes 0 to 2, and sums their children.
		return a.getChildrenCount(0) + a.getChildrenCount(1) + a.getChildrenCount(2);
	}

	private UCChatActivity openFirst(ExpandableListView elv, int section) {
		// The section must be expanded and laid out before its first child has a flat position.
		elv.expandGroup(section);
		host.pump();
		// The packed child position becomes a flat list index; subtracting the first visible
		// position gives the child's index among the on-screen views.
		int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(section, 0));
		elv.performItemClick(elv.getChildAt(flat - elv.getFirstVisiblePosition()), flat, 0);
		return host.waitForActivity(UCChatActivity.class, 5000);
	}

	/** The chat's group button, then the details once the stand-in's members are in. */
	private GroupDatailsActivity details(UCChatActivity chat, String title) {
		chat.findViewById(R.id.button_group).performClick();
		GroupDatailsActivity details = host.waitForActivity(GroupDatailsActivity.class, 5000);
		TextView tv = (TextView) details.findViewById(R.id.tv_title_center);
		// The title shows the group name with the member count in parentheses, and it fills in
		// only once the members arrive.
		assertTrue(host.waitFor(() -> title.equals(tv.getText().toString()), 5000));
		return details;
	}

	private void exitButton(GroupDatailsActivity details) {
		details.findViewById(R.id.ib_group_out).performClick();
		// The dialog item pressed here goes ahead with the action; the cancel item only closes the
		// dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.item_popupwindows_localPhoto).performClick();
	}

	@Test
	public void groupListInSectionsAndGroupChatReachesMembers() throws Exception {
		// The other member's collector exists before login, so no group message is missed.
		PacketCollector inbox = standIn.peer("wangwu", "123456").inbox;
		ExpandableListView elv = groupTab(standIn.login(host, "lisi", "lisi2024"));
		ExpandableListAdapter a = elv.getExpandableListAdapter();
		// This user is in one group per section, listed in section order.
		assertTrue(host.waitFor(() -> count(elv) == 3, 5000));
		assertEquals("研发讨论组", ((GroupInfo) a.getChild(0, 0)).getGroupName());
		assertEquals("全体员工", ((GroupInfo) a.getChild(1, 0)).getGroupName());
		assertEquals("物流系统项目", ((GroupInfo) a.getChild(2, 0)).getGroupName());

		UCChatActivity chat = openFirst(elv, 0);
		((EditText) chat.findViewById(R.id.et_input_text)).setText("大家好");
		chat.findViewById(R.id.iv_send).performClick();
		host.pump();
		Message got = (Message) inbox.nextResult(5000);
		assertEquals("大家好", got.getBody());
		assertEquals("g1001@group.localhost", got.getTo());
	}

	@Test
	public void groupDetailsThenMemberLeavesAndMasterDestroys() throws Exception {
		PacketCollector inbox = standIn.peer("lisi", "lisi2024").inbox;
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		ExpandableListView elv = groupTab(home);
		UCChatActivity chat = openFirst(elv, 0);
		GroupDatailsActivity details = details(chat, "研发讨论组(4)");
		GridView gv = (GridView) details.findViewById(R.id.gv_person);
		// Cell 0 is the first member; the person screen shows that member's name once loaded.
		gv.performItemClick(gv.getChildAt(0), 0, 0);
		PersonDatailsActivity person = host.waitForActivity(PersonDatailsActivity.class, 5000);
		assertTrue(host.waitFor(() -> "李四".equals(((TextView) person.findViewById(R.id.tv_person_name)).getText().toString()), 5000));
		person.findViewById(R.id.ll_all_left).performClick();
		// Going back and then pressing send message return to the same activity objects, not new
		// ones.
		assertSame(details, host.waitForActivity(GroupDatailsActivity.class, 3000));
		details.findViewById(R.id.rl_send_message).performClick();
		assertSame(chat, host.waitForActivity(UCChatActivity.class, 3000));
		// the group stays listed after its details were read
		host.app.sendBroadcast(new Intent("uc.intent.action.GROUP_LIST"));
		host.pump();
		assertEquals(1, elv.getExpandableListAdapter().getChildrenCount(0));

		details = details(chat, "研发讨论组(4)");
		details.findViewById(R.id.ib_group_out).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.item_popupwindows_cancel).performClick();
		assertFalse(dialog.isShowing());
		exitButton(details);
		assertSame(home, host.waitForActivity(HomeActivity.class, 5000));
		// Leaving returns to Home and empties section 0.
		assertTrue(host.waitFor(() -> elv.getExpandableListAdapter().getChildrenCount(0) == 0, 5000));

		// zhangsan owns 全体员工: the same button destroys it, for everyone
		exitButton(details(openFirst(elv, 1), "全体员工(8)"));
		assertSame(home, host.waitForActivity(HomeActivity.class, 5000));
		// Destroying as owner removes the group, leaving no group in any section.
		assertTrue(host.waitFor(() -> count(elv) == 0, 5000));
		Message notice = (Message) inbox.nextResult(5000);
		assertEquals(Message.Type.destroy_group, notice.getType());
		// The other member gets a destroy_group message sent from the group's address.
		assertEquals("g1002@group.localhost", notice.getFrom());
	}

	@Test
	public void aReusedMemberCellWithoutPhotoShowsTheDefaultOne() {
		GridView gv = (GridView) details(openFirst(groupTab(standIn.login(host, "zhangsan", "123456")), 0), "研发讨论组(4)")
				.findViewById(R.id.gv_person);
		View cell = gv.getChildAt(0);
		ImageView head = (ImageView) cell.findViewById(R.id.person_icon);
		// Waits until the first cell's loaded photo has replaced the default picture.
		assertTrue(host.waitFor(() -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.ic_defult_photo, 10000));
		((GroupMemberInfo) gv.getAdapter().getItem(1)).setPhoto("");
		// Cell 0 is handed back as the convert view for item 1, whose photo is now empty; the
		// adapter reuses the cell and must reset the image to the default rather than keep the
		// loaded photo.
		assertSame(cell, gv.getAdapter().getView(1, cell, gv));
		assertEquals(R.drawable.ic_defult_photo, shadowOf(head.getDrawable()).getCreatedFromResId());
	}

	private static GroupInfo group(String id, int type, String use) {
		GroupInfo g = new GroupInfo();
		g.setGroupId(id + "@group.localhost");
		g.setGroupName(id);
		g.setGroupType(type);
		g.setUpdateStatus(use);
		return g;
	}

	@Test
	public void sectionsTakeTypesFourTwoThreeAndLeaveOthersOut() {
		HomeActivity home = standIn.login(host, "zhangsan", "123456");
		ExpandableListView elv = groupTab(home);
		// This user has two groups before the extra ones are saved.
		assertTrue(host.waitFor(() -> count(elv) == 2, 5000));
		// the tab's view made again, as on a return from the back stack, keeps one receiver for the list
		Intent refresh = new Intent("uc.intent.action.GROUP_LIST");
		// The receivers for the refresh action are counted before the view is remade.
		int receivers = shadowOf(host.app).getReceiversForIntent(refresh).size();
		FragmentManager fm = home.getSupportFragmentManager();
		Fragment tab = fm.findFragmentByTag("fragment_tag_grouplist");
		// Detach and attach destroy and recreate the fragment's view without removing the
		// fragment.
		fm.beginTransaction().detach(tab).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(tab).commit();
		fm.executePendingTransactions();
		host.pump();
		// An unchanged count means the old view's receiver is gone once the new one registers.
		assertEquals(receivers, shadowOf(host.app).getReceiversForIntent(refresh).size());
		// Of the four saved groups, the type-1 group and the group marked "no" appear nowhere; the
		// third section ends with two children.
		GlobalEntityCache.getInstance(host.app).getUcdao().saveOrUpdateGroupList(
				Arrays.asList(group("g9", 3, "yes"), group("g8", 1, "yes"), group("g7", 4, "no"), group("g6", 3, "yes")));
		host.app.sendBroadcast(refresh);
		host.pump();
		ExpandableListAdapter a = elv.getExpandableListAdapter();
		assertEquals(3, a.getGroupCount());
		// Each section is a pair of its title and its child count as text: 1, 1 and 2 here.
		assertEquals(Pair.create(host.app.getString(R.string.group_type_communication), "1"), a.getGroup(0));
		assertEquals(Pair.create(host.app.getString(R.string.group_type_system), "1"), a.getGroup(1));
		assertEquals(Pair.create(host.app.getString(R.string.group_type_project), "2"), a.getGroup(2));
		assertEquals("研发讨论组", ((GroupInfo) a.getChild(0, 0)).getGroupName());
		assertEquals(2, a.getChildrenCount(2));
	}
}
