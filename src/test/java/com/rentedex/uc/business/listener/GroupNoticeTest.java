/*
 * Covers group notices. A destroy request sent by the group's master over another connection must
 * remove the group from the group tab and the recent list. Each removal notice type, fed straight
 * to the packet listener, must delete the stored group, while add notices must make the app query
 * the group list again. Notices are parsed from raw XML by Smack, so the listener gets them as it
 * would from the stream. dao reads the shared DAO from the global cache on every call.
 */
package com.rentedex.uc.business.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.GroupInfo;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.commmon.SendPacket;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.chat.HistoryContactListFragment;
import com.rentedex.uc.ui.chat.TwoUsers;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** Job 15: group notices from the server, and which of them delete a group. */
public class GroupNoticeTest extends TwoUsers {
	private static final String G1001 = "g1001@group.localhost";

	private UCDao dao() {
		return GlobalEntityCache.getInstance(host.app).getUcdao();
	}

	@Test
	public void destroyNoticeFromTheServerRemovesTheGroupFromTheListAndTheRecentConversations() throws Exception {
		HomeActivity home = login();
		HistoryContactListFragment recent = (HistoryContactListFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_tag_history");
		say(G1001, Message.Type.groupchat, "大家好", null);
		// The group message first puts one row in the recent list, so the later empty check proves
		// a removal and not a list that was never filled.
		assertTrue(host.waitFor(() -> recent.contacts.size() == 1, 5000));
		home.findViewById(R.id.ll_home_group).performClick();
		host.pump();
		ExpandableListView elv = (ExpandableListView) home.findViewById(R.id.elv_group);
		// The first section of the group list must reach one child before the destroy request, so
		// that its drop to zero is caused by the notice.
		assertTrue(host.waitFor(() -> elv.getExpandableListAdapter().getChildrenCount(0) == 1, 10000));

		// lisi, the group's master, destroys it from another device
		SendPacket.destroyGroupInfo(lisi, "lisi@localhost", G1001);
		assertTrue(host.waitFor(() -> elv.getExpandableListAdapter().getChildrenCount(0) == 0, 5000));
		assertTrue(host.waitFor(() -> recent.contacts.isEmpty(), 5000));
	}

	/** A notice as Smack reads it off the stream. */
	private static Message notice(String type) throws Exception {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		// Namespaces are processed, and next() moves the parser onto the message start tag, where
		// parseMessage expects to begin.
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(new StringReader("<message from=\"" + G1001 + "\" to=\"zhangsan@localhost\" type=\"" + type + "\" id=\"n1\"><body>x</body></message>"));
		p.next();
		return (Message) PacketParserUtils.parseMessage(p);
	}

	@Test
	public void removalNoticesDeleteTheGroupAndAddNoticesQueryTheListAgain() throws Exception {
		assertNotNull(standIn.login(host, "zhangsan", "123456"));
		MyPacketListener listener = ((AppContext) host.app).getPacketListener();
		assertTrue(host.waitFor(() -> dao().getGroupByGroupId(G1001) != null, 10000));
		// The one stored row is wrapped in a list so that saveOrUpdateGroupList can write it back
		// after each deletion.
		List<GroupInfo> saved = Arrays.asList(dao().getGroupByGroupId(G1001));
		saved.get(0).setUpdateStatus("yes");
		for (String type : new String[] { "exit_group", "kitout_group", "no_tip_kitout_group", "destroy_group", "no_tip_destroy_group" }) {
			// The row is saved again before each type because the previous notice deleted it, so
			// every type is tested on a group that exists.
			dao().saveOrUpdateGroupList(saved);
			listener.processPacket(notice(type));
			assertNull(type, dao().getGroupByGroupId(G1001));
		}
		// The group is restored once more so that the add notices find it stored.
		dao().saveOrUpdateGroupList(saved);
		for (String type : new String[] { "add_group", "no_tip_add_group" }) {
			// Broadcasts are cleared first, so the group-list broadcast must come from this notice
			// and not from the previous type or from login.
			shadowOf(host.app).clearBroadcastIntents();
			listener.processPacket(notice(type));
			assertTrue(type, host.waitFor(() -> shadowOf(host.app).getBroadcastIntents().stream()
					.anyMatch(i -> "uc.intent.action.GROUP_LIST".equals(i.getAction())), 5000));
			// After each add notice the group is still stored and carries the name the server
			// holds.
			assertEquals(type, "研发讨论组", dao().getGroupByGroupId(G1001).getGroupName());
		}
	}
}
