/*
 * Checks how the app reacts to an arriving message, depending on whether it is in front and on the
 * user's sound and vibration switches. Robolectric shadows stand in for the notification manager,
 * the vibrator and the media players. onTop sets the task list the system reports, which makes the
 * app seem in front or behind. notifyAsSettingsSay depends on its order: before each step that
 * expects a new alert, it waits for the previous sound to end and lets time pass. The other two
 * tests cover the in-chat banner fragment: its message when a gallery pick fails, and its receiver
 * registration across the back stack and destruction.
 */
package com.rentedex.uc.business.nodification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.rentedex.uc.R;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.base.NotifacationBroadReciever;
import com.rentedex.uc.ui.base.NotificationOnFragment;
import com.rentedex.uc.ui.chat.TwoUsers;
import com.rentedex.uc.ui.chat.UCChatActivity;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.*;

/** Job 28: the status-bar notification, sound and vibration for messages that arrive; the in-app banner. */
public class NotifierTest extends TwoUsers {

	/** Which task the system reports on top: the app's or the launcher's. */
	private void onTop(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Top");
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	@Test
	public void notifyAsSettingsSay() throws Exception {
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		// The create listener is set before login, so every media player the app makes is
		// collected and the first one's state can be followed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		HomeActivity home = login();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowVibrator vibrator = shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE));

		// in front: the reminder, no notification
		onTop(host.app.getPackageName());
		say("zhangsan@localhost", Message.Type.chat, "在吗", null);
		assertTrue(host.waitFor(() -> vibrator.isVibrating(), 5000));
		// In front, vibration is the sign of the reminder, and no status-bar notification may
		// appear.
		assertNull(shadowOf(nm).getNotification(84354));

		// in the background, once the first sound has ended: notification, sound and vibration
		host.run(1000);
		assertTrue(host.waitFor(() -> sounds.get(0).getState() == State.PLAYBACK_COMPLETED, 3000));
		onTop("com.android.launcher");
		say("zhangsan@localhost", Message.Type.chat, "你好", null);
		assertTrue(host.waitFor(() -> shadowOf(nm).getNotification(84354) != null, 5000));
		Notification n = shadowOf(nm).getNotification(84354);
		assertEquals("李四:你好", n.tickerText.toString());
		assertTrue(vibrator.isVibrating());
		// The first player is back in STARTED, so the same player was started again for this
		// sound.
		assertEquals(State.STARTED, sounds.get(0).getState());

		// within 3 seconds: stored and counted, but no new notification
		say("zhangsan@localhost", Message.Type.chat, "再见", null);
		TextView badge = (TextView) home.findViewById(R.id.tv_unread_count);
		// A badge of 3 counts all three messages, so the third was stored while the ticker still
		// shows the second.
		assertTrue(host.waitFor(() -> "3".equals(badge.getText().toString()), 3000));
		assertEquals("李四:你好", shadowOf(nm).getNotification(84354).tickerText.toString());

		// the notification opens Home, and the recent list there clears it
		n.contentIntent.send();
		// A Home instance other than the one logged in must come to the top, showing that the
		// pending intent started a new one.
		assertTrue(host.waitFor(() -> host.top() instanceof HomeActivity && host.top() != home, 2000));
		assertNull(shadowOf(nm).getNotification(84354));

		// sound and vibration off in the settings: the notification only
		Activity home2 = host.top();
		home2.findViewById(R.id.ll_home_setting).performClick();
		host.pump();
		// Both boxes start checked, so one click each turns voice and vibration off.
		home2.findViewById(R.id.cb_voice).performClick();
		home2.findViewById(R.id.cb_remind).performClick();
		// The 3 s advance puts the next message outside the window in which no new notification is
		// raised.
		host.run(3000);
		say("zhangsan@localhost", Message.Type.chat, "还在吗", null);
		assertTrue(host.waitFor(() -> shadowOf(nm).getNotification(84354) != null, 5000));
		assertFalse(vibrator.isVibrating());
		// The first player is not STARTED, so no sound was played for this message.
		assertNotEquals(State.STARTED, sounds.get(0).getState());
	}

	@Test
	public void bannerOnChatScreen() throws Exception {
		login();
		UCChatActivity chat = open("lisi@localhost", "李四", "M1002", "chat");
		// The banner is the parent of the content text in the fragment tagged notification, and it
		// starts hidden.
		View banner = (View) chat.getSupportFragmentManager().findFragmentByTag("notification").getView()
				.findViewById(R.id.tv_notification_content).getParent();
		assertEquals(View.GONE, banner.getVisibility());

		// a picture from the gallery, which hands back none: the banner tells so, and goes by itself
		chat.findViewById(R.id.iv_add).performClick();
		chat.findViewById(R.id.ll_send_picture).performClick();
		// Item 1 of the picture dialog chooses the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(host.app).getNextStartedActivityForResult().intent;
		// The request for a result is taken off the queue and the next started activity is
		// discarded. Then an OK result with an empty intent is delivered, which is what a gallery
		// that returns no picture looks like.
		shadowOf(host.app).getNextStartedActivity();
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent());
		assertTrue(host.waitFor(() -> banner.getVisibility() == View.VISIBLE, 2000));
		assertEquals(chat.getString(R.string.uc_select_file_fail), ((TextView) banner.findViewById(R.id.tv_notification_content)).getText().toString());
		// The banner then hides within 5 s with no further input.
		assertTrue(host.waitFor(() -> banner.getVisibility() == View.GONE, 5000));
	}

	/** A banner whose view goes to the back stack and comes back listens once, and not after its screen is gone. */
	@Test
	public void bannerBackFromTheBackStackListensOnce() {
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentManager fm = c.get().getSupportFragmentManager();
		// The banner fragment is added, replaced by an empty fragment on the back stack, then
		// popped, so its view is made twice.
		fm.beginTransaction().add(android.R.id.content, new NotificationOnFragment()).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().replace(android.R.id.content, new android.support.v4.app.Fragment()).addToBackStack(null).commit();
		fm.executePendingTransactions();
		fm.popBackStackImmediate();
		Intent notice = new Intent(NotifacationBroadReciever.C_sNotifacationBroad_Intent);
		// After the view is made twice, exactly one receiver answers the notice action.
		assertEquals(1, shadowOf(host.app).getReceiversForIntent(notice).size());
		c.destroy();
		// Destroying the activity leaves no receiver for the action.
		assertEquals(0, shadowOf(host.app).getReceiversForIntent(notice).size());
	}
}
