/*
 * Tests contact cards in a chat. The app user picks a phone contact and sends it as a vcardlist
 * extension; the peer sends a VCardMessage back, and its detail screen calls, texts, mails and
 * saves the card. Before each test a ContactsProvider is registered under the contacts authority,
 * so UCContactUtils reads and writes a working provider. The last test checks how VCardInfo joins
 * several numbers or emails into one field and splits them again.
 */
package com.rentedex.uc.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentedex.device.ContactsProvider;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.VCardInfo;
import com.rentedex.uc.bean.VCardMessage;
import com.rentedex.uc.utils.old.UCContactUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 24: contact cards between 张三 (with the phone's contacts) and 李四, and how card fields join and split. */
public class ChatCardTest extends AttachmentChat {

	@Before
	public void contacts() {
		// Both addContact and the save from the card screen go through this provider.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@Test
	public void cardGoesBothWays() throws Exception {
		UCContactUtils.addContact(host.app, "王小明", new String[] { "13912345678" }, new String[] { "wxm@example.com" });
		UCChatActivity chat = chatWithLisi();
		more(chat, R.id.ll_send_card);
		assertEquals(Intent.ACTION_PICK, host.outsideRequest().getAction());
		// Answers the pick with contact id 1. The test relies on that id being the contact just
		// added to the empty provider.
		host.answer(Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
		// The card is sent only after this confirm click.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_enter).performClick();
		DefaultPacketExtension card = received("vcardlist");
		// The name, mobile number and work email from N, MT and WKE are joined only so that one
		// assertion can compare all three.
		assertEquals("王小明 13912345678 wxm@example.com", String.join(" ", card.getValue("N"), card.getValue("MT"), card.getValue("WKE")));

		VCardInfo zhao = new VCardInfo();
		zhao.setCardName("赵六");
		// Holds two comma-joined numbers. The list row shows only the first, and the detail screen
		// below gives each number its own row.
		zhao.setMobilePhone("13700000001,13700000002");
		zhao.setWorkEmail("zhaoliu@example.com");
		VCardMessage m = new VCardMessage();
		m.setTo("zhangsan@localhost");
		m.setName("李四");
		m.setType(Message.Type.vcard);
		m.setInfo(zhao);
		peer.sendPacket(m);
		// Direction 10 is the one this test reads for the card it received.
		assertTrue(host.waitFor(() -> row(chat, 10) != null, 10000));
		View row = row(chat, 10);
		assertEquals("赵六", ((TextView) row.findViewById(R.id.chatting_card_name)).getText().toString());
		assertEquals("13700000001", ((TextView) row.findViewById(R.id.chatting_phone_number)).getText().toString());

		row.findViewById(R.id.uc_chatfile_bg).performClick();
		UCCardActivity details = host.waitForActivity(UCCardActivity.class, 5000);
		LinearLayout rows = (LinearLayout) details.findViewById(R.id.ll_vcard_group);
		assertEquals(3, rows.getChildCount());
		// Registers a handler for each outgoing intent on Robolectric's package manager, so each
		// intent resolves. The SMS and mail intents both use ACTION_SENDTO.
		for (String uri : new String[] { "tel:13700000002", "smsto:13700000001", "mailto:zhaoliu@example.com" }) {
			// the phone has a dialer, a messages app and a mail app
			shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
					new Intent(uri.startsWith("tel") ? Intent.ACTION_CALL : Intent.ACTION_SENDTO, Uri.parse(uri)), new ResolveInfo());
		}
		// Tapping row 1 as a whole calls the second number, row 0's button texts the first number,
		// and row 2's button mails. The set below checks that each intent carried the right
		// address.
		rows.getChildAt(1).performClick();
		rows.getChildAt(0).findViewById(R.id.ib_send_sms).performClick();
		rows.getChildAt(2).findViewById(R.id.ib_send_email).performClick();
		host.pump();
		// Compared as a set because the order in which the three intents leave is not what is
		// being tested.
		assertEquals(new HashSet<>(Arrays.asList("tel:13700000002", "smsto:13700000001", "mailto:zhaoliu@example.com")),
				host.outside.stream().map(Intent::getDataString).collect(Collectors.toSet()));

		details.findViewById(R.id.ib_vcard_details).performClick();
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_save).performClick();
		assertTrue(host.waitFor(() -> details.getString(R.string.uc_save_local_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
		try (Cursor c = host.app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, "display_name = ?", new String[] { "赵六" }, null)) {
			assertTrue(c.moveToFirst());
			// The saved contact keeps both numbers in one comma-joined mobile entry, exactly as
			// the card held them.
			assertEquals("13700000001,13700000002", UCContactUtils.getPhoneNumber(host.app, c.getInt(0)).get(Phone.TYPE_MOBILE));
		}
	}

	@Test
	public void unreadableCardSaysSavingFailed() {
		// cardInfo is cut-off JSON, so the card cannot be parsed. Saving must then end in the
		// failure toast.
		UCCardActivity details = host.launch(UCCardActivity.class, new Intent().putExtra("cardInfo", "{\"cardName\":").putExtra("UC_JID", "zhangsan@localhost"));
		details.findViewById(R.id.ib_vcard_details).performClick();
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_save).performClick();
		assertTrue(host.waitFor(() -> details.getString(R.string.uc_save_local_fail).equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void cardFieldsJoinPerTypeAndSplitPerNumber() {
		// The second number has spaces around it. The join keeps them ("13900000001, 13900000002
		// "), while convertPhoneArray trims them. Emails are joined with a bare comma.
		UCContactUtils.addContact(host.app, "钱七", new String[] { "13900000001", " 13900000002 " }, new String[] { "q@x.cn", "q@y.cn" });
		VCardInfo card = new VCardInfo();
		card.fillInfo("钱七", UCContactUtils.getPhoneNumber(host.app, 1), UCContactUtils.getEmail(host.app, 1));
		assertEquals("13900000001, 13900000002 ", card.getMobilePhone());
		assertEquals("q@x.cn,q@y.cn", card.getWorkEmail());
		assertArrayEquals(new String[] { "13900000001", "13900000002" }, card.convertPhoneArray());
		assertArrayEquals(new String[] { "q@x.cn", "q@y.cn" }, card.convertEmailArray());
	}
}
