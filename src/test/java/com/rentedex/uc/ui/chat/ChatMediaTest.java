/*
 * Tests voice and picture messages between the app user and a second Smack connection on standIn's
 * server. The peer's side is written out by hand: ask gets upload and download addresses, post
 * uploads over HTTP, and the message beans are sent directly. The app's side is driven by touches
 * on the record button, clicks and answers to outside requests. The tests then check what the peer
 * downloads and which rows, toasts and saved files the app produces. PhoneRecorder shadows
 * MediaRecorder so it fails the way a device recorder does. The last tests call ImageDownloadTask,
 * UploadVoiceTask and ImageUploadTask directly. setUp logs in and creates `peer`, which every
 * helper needs.
 */
package com.rentedex.uc.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.AppTest;
import com.rentedex.uc.R;
import com.rentedex.uc.StandIn;
import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.bean.FeedIQ;
import com.rentedex.uc.bean.FeedIQProvider;
import com.rentedex.uc.bean.Filetrans;
import com.rentedex.uc.bean.ImageMessage;
import com.rentedex.uc.bean.Microtalk;
import com.rentedex.uc.bean.MicrotalkMessage;
import com.rentedex.uc.business.chat.task.ImageDownloadTask;
import com.rentedex.uc.business.chat.task.ImageUploadTask;
import com.rentedex.uc.business.chat.task.UploadVoiceTask;
import com.rentedex.uc.commmon.DateUtil;
import com.rentedex.uc.commmon.DomXMLReader;
import com.rentedex.uc.commmon.FileUtil;
import com.rentedex.uc.utils.XmppUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Jobs 20 (voice) and 21 (pictures) between 张三 (the app) and 李四 (a second Smack connection), through the stand-in. */
public class ChatMediaTest extends AppTest {
	/** One second of AMR-NB: the magic line, then 50 silent 12.2 kbit/s frames. */
	private static final byte[] AMR = new byte[6 + 50 * 32];
	static {
		// Puts the six header bytes at the start. The loop then sets the first byte of each
		// following 32-byte block and leaves the rest zero: 50 blocks, 6 + 1600 = 1606 bytes in
		// all.
		System.arraycopy("#!AMR\n".getBytes(), 0, AMR, 0, 6);
		for (int i = 6; i < AMR.length; i += 32) {
			AMR[i] = 0x3C;
		}
	}
	/**
	 * Created in setUp for every test, and used by every peer-side helper.
	 */
	private StandIn.Peer peer;

	@Before
	public void setUp() throws Exception {
		// a phone with its SD card in and a player that knows AMR
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source reports a 1000 ms duration and no preparation delay, so any voice
		// file can start playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Logging in must produce an activity before the peer connects.
		assertTrue(standIn.login(host, "zhangsan", "123456") != null);
		peer = standIn.peer("lisi", "lisi2024", "ucandroid");
	}

	@Test
	public void voiceBothWays() throws Exception {
		// The voice arrives before the chat opens, which is why the recent list shows 1 unread.
		peerSendsVoice();
		UCChatActivity chat = openChatFromRecent(1);
		View row = lastRow(chat, R.id.voice_unread);
		assertEquals(View.VISIBLE, row.findViewById(R.id.voice_unread).getVisibility());
		row.findViewById(R.id.chatting_voice).performClick();
		// Waiting for playback to start comes first, so the unread check runs after the tap has
		// taken effect.
		assertTrue(host.waitFor(() -> chat.mMediaPlayer.isPlaying(), 5000));
		assertEquals(View.GONE, row.findViewById(R.id.voice_unread).getVisibility());

		// 张三 holds the button 1.5 s and speaks (the test puts a recording where the recorder writes)
		View press = voicePanel(chat);
		touch(press, MotionEvent.ACTION_DOWN, centreY(press));
		// The recorder is read from the activity's private field to get the output path the app
		// chose. The shadow recorder writes no file of its own.
		MediaRecorder recorder = ReflectionHelpers.getField(chat, "mMediaRecorder");
		Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), AMR);
		// 1.5 s is long enough that the recording is not rejected as too short, as it is in
		// recordingRules.
		host.run(1500);
		touch(press, MotionEvent.ACTION_UP, centreY(press));
		String talk = peerGets("microtalk");
		// The size in the sent extension must match the size of the app's newest message.
		assertTrue(talk.contains("<size>" + chat.messages.get(chat.messages.size() - 1).getSize() + "</size>"));
		assertArrayEquals(AMR, download("microtalk", idIn(talk, "id")));
		View sent = lastRow(chat, R.id.pb_uploading);
		assertEquals(View.GONE, sent.findViewById(R.id.pb_uploading).getVisibility());
		assertEquals(View.GONE, sent.findViewById(R.id.iv_chatting_sendfail).getVisibility());
	}

	@Test
	public void recordingRules() throws Exception {
		peerSendsVoice();
		UCChatActivity chat = openChatFromRecent(1);
		View press = voicePanel(chat);
		TextView hint = chat.findViewById(R.id.tv_recording_cancel);
		// Message count before the gestures. Cancelled or refused recordings must not change it.
		int rows = chat.messages.size();

		touch(press, MotionEvent.ACTION_DOWN, centreY(press));
		// Pressing and releasing at once is too short to send.
		touch(press, MotionEvent.ACTION_UP, centreY(press));
		assertEquals(chat.getString(R.string.uc_voice_too_short), ShadowToast.getTextOfLatestToast());

		// slid up onto the chat and let go there
		int above = centreY(chat.chatHistoryLv);
		touch(press, MotionEvent.ACTION_DOWN, centreY(press));
		host.run(1200);
		touch(press, MotionEvent.ACTION_MOVE, above);
		assertEquals(chat.getString(R.string.uc_voice_relax_cancel), hint.getText().toString());
		touch(press, MotionEvent.ACTION_UP, above);
		assertEquals(chat.getString(R.string.uc_voice_cancel), ShadowToast.getTextOfLatestToast());
		host.run(500);
		// Even after 500 ms more, the cancelled recording has added no message.
		assertEquals(rows, chat.messages.size());

		// the limit: the recording clock (a thread adding 0.2 s steps) is moved on to 58.4 s rather than waited
		// for; the countdown shows, and at 60 s the voice goes while the finger is still down
		touch(press, MotionEvent.ACTION_DOWN, centreY(press));
		touch(press, MotionEvent.ACTION_MOVE, centreY(press));
		host.run(300);
		// Setting the private clock to 58.4 s, instead of waiting about a minute, leaves 1.6 s.
		// The countdown hint must show within 2 s, and the automatic send must follow within 3 s.
		ReflectionHelpers.setField(chat, "recodeTime", 58.4f);
		assertTrue(host.waitFor(() -> chat.getString(R.string.uc_have_time).equals(hint.getText().toString()), 2000));
		assertTrue(host.waitFor(() -> chat.messages.size() == rows + 1, 3000));
		// The auto-sent voice is the first message after the snapshot, so its index is `rows`. Its
		// size reads 60.
		assertEquals("60", chat.messages.get(rows).getSize());
		// Lifting the finger after the automatic send is expected to add nothing.
		touch(press, MotionEvent.ACTION_UP, centreY(press));

		// speaker to earpiece, kept when the chat closes
		chat.findViewById(R.id.button_shoplistforarea_map).performClick();
		chat.findViewById(R.id.tv_back_button).performClick();
		host.pump();
		// The -1 default means a missing key fails the assertion. The earpiece choice must have
		// been stored as MODE_IN_CALL by the time the chat closes.
		assertEquals(AudioManager.MODE_IN_CALL, host.app.getSharedPreferences("global_config", 0).getInt("voice_mode_key", -1));
	}

	/** A phone's recorder: stop() fails with no data recorded, prepare() while the microphone is busy. */
	@Implements(MediaRecorder.class)
	public static class PhoneRecorder extends ShadowMediaRecorder {
		/**
		 * Static, so a test can switch it on around one recording. The test sets it back itself,
		 * because it would otherwise stay on for later tests.
		 */
		static boolean busy;

		@Implementation
		protected void prepare() {
			if (busy) {
				// sneakyThrow lets this shadow method, which declares no checked exception, still
				// throw IOException to whoever calls prepare().
				throw Util.sneakyThrow(new IOException("microphone busy"));
			}
			super.prepare();
		}

		@Implementation
		protected void stop() {
			// Fails unless a recording is under way and its output file exists. A quick tap leaves
			// no file, so stop() throws.
			if (getState() != STATE_RECORDING || !new File(getOutputPath()).exists()) {
				throw new RuntimeException("stop failed.");
			}
			super.stop();
		}
	}

	@Test
	@Config(shadows = PhoneRecorder.class)
	public void recordingSurvivesShortTapScreenOffAndBusyMicrophone() throws Exception {
		peerSendsVoice();
		UCChatActivity chat = openChatFromRecent(1);
		View press = voicePanel(chat);
		int rows = chat.messages.size();
		touch(press, MotionEvent.ACTION_DOWN, centreY(press));
		touch(press, MotionEvent.ACTION_UP, centreY(press));
		// Even though stop() threw on the short tap, the too-short toast still appears.
		assertEquals(chat.getString(R.string.uc_voice_too_short), ShadowToast.getTextOfLatestToast());

		// the screen goes off while 张三 speaks: the voice goes, and lifting the finger after is harmless
		touch(press, MotionEvent.ACTION_DOWN, centreY(press));
		Files.write(new File(shadowOf((MediaRecorder) ReflectionHelpers.getField(chat, "mMediaRecorder")).getOutputPath()).toPath(), AMR);
		host.run(1500);
		// The screen-off broadcast sends the voice that is being recorded. The finger lifted
		// afterwards must not add a second row.
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		host.pump();
		touch(press, MotionEvent.ACTION_UP, centreY(press));
		assertEquals(rows + 1, chat.messages.size());

		// another app holds the microphone: nothing is recorded, sent or said
		int toasts = ShadowToast.shownToastCount();
		PhoneRecorder.busy = true;
		touch(press, MotionEvent.ACTION_DOWN, centreY(press));
		host.run(1500);
		touch(press, MotionEvent.ACTION_UP, centreY(press));
		// Reset before the assertions, so a failing assertion cannot leave the microphone busy.
		PhoneRecorder.busy = false;
		assertEquals(rows + 1, chat.messages.size());
		// Equal toast counts show the busy microphone produced no message to the user.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void pictureBothWays() throws Exception {
		byte[] picture = jpeg(800, 600);
		byte[] thumb = jpeg(120, 90);
		String id = peerSendsPicture(picture, thumb);
		UCChatActivity chat = openChatFromRecent(1);
		View row = lastRow(chat, R.id.chatting_content_iv);
		assertTrue(host.waitFor(() -> row.findViewById(R.id.uploading_pb).getVisibility() == View.GONE, 5000));
		// The thumbnail is stored as id_1.jpg in the thumbnail folder, with exactly the bytes that
		// were uploaded.
		assertArrayEquals(thumb, Files.readAllBytes(new File(FileUtil.getThumbImagePath(chat), id + "_1.jpg").toPath()));

		// the viewer goes on with a download broken off earlier
		File full = new File(FileUtil.getImagePath(chat), id + ".jpg");
		// Leaves the first half of the picture as id.jpg.temp. The viewer must end up with the
		// whole picture at id.jpg.
		Files.write(new File(full + ".temp").toPath(), Arrays.copyOf(picture, picture.length / 2));
		row.findViewById(R.id.chatting_content_iv).performClick();
		UCTouchActivity viewer = host.waitForActivity(UCTouchActivity.class, 5000);
		View more = viewer.findViewById(R.id.ib_pic_details);
		// The details button becomes visible only once the viewer has the picture.
		assertTrue(host.waitFor(() -> more.getVisibility() == View.VISIBLE, 5000));
		assertArrayEquals(picture, Files.readAllBytes(full.toPath()));
		// Wider than 120 means the full picture, not the 120-wide thumbnail, is on screen.
		assertTrue(((ImageView) ((ViewGroup) viewer.findViewById(R.id.ll_show_image)).getChildAt(0)).getDrawable().getIntrinsicWidth() > 120);
		more.performClick();
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_save).performClick();
		assertEquals(viewer.getString(R.string.uc_save_success), ShadowToast.getTextOfLatestToast());
		File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + id + ".jpg");
		assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		// The app's most recent broadcast carries the URI of the saved copy in DCIM/Camera.
		assertEquals(Uri.fromFile(saved), sent.get(sent.size() - 1).getData());
		viewer.findViewById(R.id.tv_back).performClick();

		// 张三 picks one in the gallery and crops it
		File gallery = new File(Environment.getExternalStorageDirectory(), "DCIM/g.jpg");
		Files.write(gallery.toPath(), picture);
		chat.findViewById(R.id.iv_add).performClick();
		chat.findViewById(R.id.ll_send_picture).performClick();
		// Item 1 picks from the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.pump();
		assertEquals(Intent.ACTION_PICK, host.outsideRequest().getAction());
		host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
		Intent crop = host.outsideRequest();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// After the pick the app asks for a crop. The test writes a 400×300 JPEG at the crop's
		// output path and answers with an empty intent.
		Files.write(new File(crop.<Uri>getParcelableExtra("output").getPath()).toPath(), jpeg(400, 300));
		host.answer(Activity.RESULT_OK, new Intent());
		// on the stand-in: the cropped picture, and a thumbnail 120 dp on its long side
		String image = peerGets("image");
		// The uploaded picture is the 400-wide crop. Its thumbnail is 120 px wide, which is the
		// long side here.
		assertEquals(400, width(download("filetrans", idIn(image, "id"))));
		assertEquals(120, width(download("filetrans", idIn(image, "id_thumbnail"))));
		View mine = lastRow(chat, R.id.iv_pic_sendfail);
		assertEquals(View.GONE, mine.findViewById(R.id.uploading_pb).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.iv_pic_sendfail).getVisibility());
	}

	@Test
	public void expiredAndMissingFiles() throws Exception {
		peerSendsVoice();
		peerSendsPicture(jpeg(80, 60), jpeg(40, 30));
		// Expiry is set only after the voice and picture were sent. The third message names an id
		// the server never received.
		standIn.server.setting("fileexpiry", "0");
		peer.sendPacket(new ImageMessage(peer.getUser(), "zhangsan@localhost", "nosuchpicture", null, "李四", "张三", "100", "x.jpg", DateUtil.getUTCDate()));
		UCChatActivity chat = openChatFromRecent(3);
		// the rows as the list builds them (the short screen shows only the last)
		View[] rows = new View[3];
		for (int i = 0; i < 3; i++) {
			// Each of the three rows is built through getView, in send order: 0 voice, 1 expired
			// picture, 2 missing picture.
			rows[i] = chat.chatHistoryAdapter.getView(i, null, chat.chatHistoryLv);
		}
		// Gives the rows' background loads time to finish, so both pictures show the failure
		// drawable.
		host.run(1000);
		rows[0].findViewById(R.id.chatting_voice).performClick();
		host.run(300);
		assertEquals(chat.getString(R.string.uc_voice_overdue), ShadowToast.getTextOfLatestToast());
		// Entry 0 is never read. The loop starts at 1, so each index matches its row.
		int[] said = { 0, R.string.uc_picture_overdue, R.string.uc_picture_not_found };
		for (int i = 1; i < 3; i++) {
			ImageView picture = rows[i].findViewById(R.id.chatting_content_iv);
			assertEquals(R.drawable.ic_read_preview_pic_fail, shadowOf(picture.getDrawable()).getCreatedFromResId());
			picture.performClick();
			assertEquals(chat.getString(said[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	/** The download task saves the picture whole on a phone writing decimal commas, and saves no error page as a picture. */
	@Test
	public void pictureDownloadTask() throws Exception {
		byte[] picture = jpeg(800, 600);
		String id = peerSendsPicture(picture, jpeg(40, 30));
		String base = "http://127.0.0.1:" + standIn.server.httpPort() + "/uc/download/";
		File saved = new File(Environment.getExternalStorageDirectory(), "got/p.jpg");
		Locale locale = Locale.getDefault();
		// A German default locale formats decimals with a comma. The old locale is put back in
		// finally, so other tests keep their own.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(saved.getPath(), fetch(saved, base + id));
		} finally {
			Locale.setDefault(locale);
		}
		assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
		File missing = new File(Environment.getExternalStorageDirectory(), "got/q.jpg");
		// For an id the server lacks, the task reports ERROR and leaves no file at the target
		// path.
		assertEquals(ImageDownloadTask.ERROR, fetch(missing, base + "nosuchpicture"));
		assertFalse(missing.exists());
	}

	/** The upload went through but the link is gone when the message is to go: a resent voice and a picture count as failed. */
	@Test
	public void uploadedButNotSentIsAFailure() throws Exception {
		// 张三's link drops as the voice upload address comes in
		XMPPConnection link = ((AppContext) host.app).getConnection();
		// Drops the app user on the server when a packet whose id starts with getVoiceUplaodUrl
		// passes through the connection. The upload address is therefore known, but the link is
		// gone by the time the message is sent.
		link.addPacketListener(p -> standIn.server.drop("zhangsan"), p -> String.valueOf(p.getPacketID()).startsWith("getVoiceUplaodUrl"));
		File amr = new File(Environment.getExternalStorageDirectory(), "v.amr");
		Files.write(amr.toPath(), AMR);
		ChatMessage voice = new ChatMessage("chat", 9, null, "1", DateUtil.getUTCDate(), 0, "zhangsan@localhost", "张三", "", "李四",
				AppContext.JID, "lisi@localhost");
		voice.setFilePath(amr.getPath());
		// The voice is uploaded for the peer's JID.
		new UploadVoiceTask((AppContext) host.app, voice, "127.0.0.1").execute("lisi@localhost");
		// the upload's answer comes on the main thread, which runs only from here on
		for (long end = System.currentTimeMillis() + 10000; link.isConnected() && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		// An upload-state broadcast with flag true is the failure mark this test expects for the
		// voice.
		assertTrue(host.waitFor(() -> shadowOf(host.app).getBroadcastIntents().stream()
				.anyMatch(i -> "uc.intent.action.voice.uploadstate".equals(i.getAction()) && i.getBooleanExtra("flag", false)), 10000));

		// 李四's link drops as his picture message is to go out after both uploads
		Filetrans up = DomXMLReader.getNewFiletrans(ask("filetrans.localhost",
				"<query xmlns=\"filetrans\" to=\"zhangsan@localhost\" type=\"get_picture_upload_url\"><name>p.jpg</name><size>9</size></query>"));
		File picture = Files.write(new File(amr.getParent(), "p.jpg").toPath(), jpeg(80, 60)).toFile();
		File thumb = Files.write(new File(amr.getParent(), "t.jpg").toPath(), jpeg(40, 30)).toFile();
		// This time the peer's own connection is set up to drop before its picture message goes
		// out.
		dropBeforeTheMessage(peer, "lisi");
		int[] what = new int[1];
		new ImageUploadTask(host.app, picture.getPath(), up.getUploadUrl(), up.getId(), peer.getChatManager().createChat("zhangsan@localhost", null),
				new ImageMessage(peer.getUser(), "zhangsan@localhost", up.getId(), up.getThumbnailID(), "李四", "张三", "9", "p.jpg", DateUtil.getUTCDate()),
				thumb.getPath(), up.getThumbnailUploadUrl(), up.getThumbnailID(), new Handler(Looper.getMainLooper(), m -> (what[0] = m.what) > 0)).run();
		host.pump();
		// After pump, the last recorded code must be 11.
		assertEquals(11, what[0]);
	}

	/** What ImageDownloadTask hands back for that address, saving to that file. */
	private String fetch(File to, String url) {
		String[] result = new String[1];
		new ImageDownloadTask(new ImageDownloadTask.ImageCallback() {
			@Override
			public void onProgressUpdate(int updSize) {
			}

			@Override
			public void onSuccess(String fileName) {
				// onSuccess receives either the saved path or ImageDownloadTask.ERROR. The other
				// callback is ignored.
				result[0] = fileName;
			}
		}).execute(to.getPath(), url);
		assertTrue(host.waitFor(() -> result[0] != null, 10000));
		return result[0];
	}

	private void peerSendsVoice() throws Exception {
		// Voice addresses come from the plain localhost domain, not from the filetrans component.
		Microtalk up = DomXMLReader.getNewMicrotalk(ask("localhost", "<query xmlns=\"microtalk\" to=\"zhangsan@localhost\" type=\"get_upload_url\"/>"));
		// The upload URL serves as a base, with the id appended to it.
		post(up.getUploadUrl() + up.getId(), AMR);
		peer.sendPacket(new MicrotalkMessage(peer.getUser(), "zhangsan@localhost", up.getId(), "李四", "张三", "3"));
	}

	private String peerSendsPicture(byte[] picture, byte[] thumb) throws Exception {
		Filetrans up = DomXMLReader.getNewFiletrans(ask("filetrans.localhost",
				"<query xmlns=\"filetrans\" to=\"zhangsan@localhost\" type=\"get_picture_upload_url\"><name>p.jpg</name><size>9</size></query>"));
		// Both the thumbnail and the picture are uploaded before the message, so the app can fetch
		// them as soon as the message arrives.
		post(up.getThumbnailUploadUrl() + up.getThumbnailID(), thumb);
		post(up.getUploadUrl() + up.getId(), picture);
		peer.sendPacket(new ImageMessage(peer.getUser(), "zhangsan@localhost", up.getId(), up.getThumbnailID(), "李四", "张三",
				String.valueOf(picture.length), "p.jpg", DateUtil.getUTCDate()));
		return up.getId();
	}

	/** What 李四 downloads for a voice (microtalk) or picture (filetrans) id. */
	private byte[] download(String ns, String id) throws Exception {
		boolean voice = ns.equals("microtalk");
		// A voice asks localhost with get_download_url, and a picture asks filetrans.localhost
		// with get_picture_download_url.
		String url = DomXMLReader.getNewMicrotalk(ask(voice ? "localhost" : "filetrans.localhost", "<query xmlns=\"" + ns + "\" type=\""
				+ (voice ? "get_download_url" : "get_picture_download_url") + "\"><id>" + id + "</id></query>")).getDownloadUrl();
		File f = File.createTempFile("download", null);
		// createTempFile has already created the file, so the copy needs REPLACE_EXISTING or it
		// would throw FileAlreadyExistsException.
		Files.copy(new URL(url).openStream(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return Files.readAllBytes(f.toPath());
	}

	private IQ ask(String to, String query) {
		ProviderManager.getInstance().addIQProvider("query", "microtalk", new FeedIQProvider());
		// Registered on every call so the replies to both namespaces are parsed into IQs that
		// DomXMLReader can read.
		ProviderManager.getInstance().addIQProvider("query", "filetrans", new FeedIQProvider());
		FeedIQ iq = new FeedIQ(query);
		iq.setTo(to);
		return XmppUtils.queryIQwithPacketId(peer, iq);
	}

	private static void post(String url, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		// getResponseCode completes the exchange, and the server must answer 200.
		assertEquals(200, c.getResponseCode());
	}

	/** The extension of the next message 李四 receives, of that kind. */
	private String peerGets(String kind) {
		Message[] got = new Message[1];
		// Takes the very next message, whatever it is, and returns the XML of its extension for
		// idIn to search.
		assertTrue(host.waitFor(() -> (got[0] = (Message) peer.inbox.pollResult()) != null, 10000));
		return got[0].getExtension(kind, kind).toXML();
	}

	private static String idIn(String xml, String element) {
		// The greedy leading .* makes the last matching element win. Matching through the closing
		// ">" keeps id apart from id_thumbnail. If the element is absent, the whole input comes
		// back unchanged.
		return xml.replaceAll(".*<" + element + ">([^<]*)</" + element + ">.*", "$1");
	}

	/** Taps 李四's row in the recent conversations once it shows that many unread. */
	private UCChatActivity openChatFromRecent(int unread) {
		ListView list = host.top().findViewById(R.id.lv_all_user);
		// Header views are skipped, so `first` is the first conversation row.
		int first = list.getHeaderViewsCount();
		// Waits until that row's unread badge shows exactly the expected count.
		assertTrue(host.waitFor(() -> list.getChildCount() > first && list.getChildAt(first).findViewById(R.id.iv_unread) != null
				&& String.valueOf(unread).equals(((TextView) list.getChildAt(first).findViewById(R.id.iv_unread)).getText().toString()), 10000));
		list.performItemClick(null, first, 0);
		return host.waitForActivity(UCChatActivity.class, 5000);
	}

	/** The last chat row on screen holding that view. */
	private View lastRow(UCChatActivity chat, int id) {
		ListView lv = chat.chatHistoryLv;
		View[] row = new View[1];
		assertTrue(host.waitFor(() -> {
			// Walks the laid-out children from the bottom, so only rows currently on screen are
			// found.
			for (int i = lv.getChildCount() - 1; i >= 0 && row[0] == null; i--) {
				row[0] = lv.getChildAt(i).findViewById(id) != null ? lv.getChildAt(i) : null;
			}
			return row[0] != null;
		}, 5000));
		return row[0];
	}

	private View voicePanel(UCChatActivity chat) {
		chat.findViewById(R.id.iv_voice).performClick();
		// Gives the voice panel 100 ms to appear before the button is looked up.
		host.run(100);
		return chat.findViewById(R.id.iv_record_press);
	}

	private void touch(View v, int action, int y) {
		long t = SystemClock.uptimeMillis();
		// x is fixed at 10, because only the vertical position matters for the slide-to-cancel
		// checks. pump delivers the app's reaction before the next step.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
		host.pump();
	}

	private static int centreY(View v) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// The y coordinate, in screen terms, of the middle of the view.
		return at[1] + v.getHeight() / 2;
	}

	private static int width(byte[] jpeg) {
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
	}

	private static byte[] jpeg(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3A7BD5);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Every pixel is the same colour, so only the size varies between pictures. Quality 90
		// gives a valid JPEG that BitmapFactory can decode back to the same width.
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
