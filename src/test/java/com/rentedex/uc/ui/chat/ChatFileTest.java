/*
 * Tests files and videos in both directions. The app user picks a file in the app's browser, or
 * records or chooses a video; the peer then receives the filetrans extension and downloads the
 * same bytes. Files sent by the peer open in an outside viewer with the MIME type that matches
 * their name. The remaining tests cover failures and the rules behind them: a connection dropped
 * after upload marks the row failed, expiry 0 turns taps into overdue notices, a file one byte
 * over 50 MB is refused, and FileUtil copies and builds paths as tested below. Each test sets
 * `chat` before calling the helpers that read it.
 */
package com.rentedex.uc.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.commmon.FileUtil;
import com.rentedex.uc.ui.chat.selectfile.FileSelectActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 22 and 23: files and videos between 张三 and 李四, and the rules they rest on. */
public class ChatFileTest extends AttachmentChat {
	/**
	 * Read once when the test instance is built, so changing the shadowed storage directory later
	 * does not move it.
	 */
	private final File sd = Environment.getExternalStorageDirectory();
	private UCChatActivity chat;

	private static void pick(ListView list, String name) {
		for (int p = 0; p < list.getCount(); p++) {
			// Matches by file name only. If no name matches it does nothing, and the test then
			// fails on a later wait.
			if (((File) list.getItemAtPosition(p)).getName().equals(name)) {
				list.performItemClick(null, p, p);
				return;
			}
		}
	}

	private static int image(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.chatting_content_iv)).getDrawable();
		// Gives 0 when the row shows no picture. Otherwise it gives the resource id Robolectric
		// recorded, which can be compared with R.drawable constants.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	/** The file 李四 sends is opened for 张三 with the bytes uploaded. */
	private void opens(File sent, int direction, int tapped, String type) throws Exception {
		assertTrue(host.waitFor(() -> row(chat, direction) != null, 10000));
		row(chat, direction).findViewById(tapped).performClick();
		// The first outside intent is taken as the one that opens the file. Its data path is the
		// app's local copy, which is compared byte for byte with what the peer uploaded.
		assertTrue(host.waitFor(() -> !host.outside.isEmpty(), 10000));
		assertEquals(type, host.outside.get(0).getType());
		assertArrayEquals(bytes(sent), bytes(new File(host.outside.get(0).getData().getPath())));
	}

	private static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void fileGoesBothWays() throws Exception {
		File report = write(new File(sd, "docs/report.txt"), "季度报告");
		chat = chatWithLisi();
		more(chat, R.id.ll_send_file);
		FileSelectActivity picker = host.waitForActivity(FileSelectActivity.class, 5000);
		ListView files = (ListView) picker.findViewById(R.id.lv_selectfile_list);
		pick(files, "docs");
		// Going back and entering docs a second time checks that the back button returns to the
		// list the picker started on.
		picker.findViewById(R.id.img_selectfile_back).performClick();
		pick(files, "docs");
		pick(files, "report.txt");

		DefaultPacketExtension file = received("filetrans");
		assertEquals("report.txt", file.getValue("name"));
		// The peer downloads by the extension's id. Equal bytes show the upload carried the whole
		// file.
		assertArrayEquals(bytes(report), download(file.getValue("id"), new File(sd, "copy")));
		// Direction 5 is the row for the file the app sent. Its progress bar is hidden once the
		// upload has finished.
		assertTrue(host.waitFor(() -> row(chat, 5).findViewById(R.id.uploading_pb).getVisibility() == View.GONE, 5000));

		peerSends(write(new File(sd, "minutes.pdf"), "会议纪要"));
		// Direction 4 holds the peer's file. Tapping the row opens it as application/pdf, which
		// follows from its .pdf name.
		opens(new File(sd, "minutes.pdf"), 4, R.id.uc_chatfile_bg, "application/pdf");
	}

	@Test
	public void copyKeepsTargetUnlessRewriteAndNoFolderWithoutStorage() throws Exception {
		File from = write(new File(sd, "new.txt"), "新");
		File to = write(new File(sd, "old.txt"), "旧");
		// With rewrite false, an existing target is left as it was and false is returned. With
		// rewrite true, the target is replaced.
		assertFalse(FileUtil.copyfile(from.getPath(), to.getPath(), false));
		assertEquals("旧", new String(bytes(to), "UTF-8"));
		assertTrue(FileUtil.copyfile(from.getPath(), to.getPath(), true));
		assertEquals("新", new String(bytes(to), "UTF-8"));

		// Points storage at a folder that was never created. The app's download path for the user
		// then comes back null.
		ShadowEnvironment.setExternalStorageDirectory(new File(sd, "removed").toPath());
		assertNull(FileUtil.getUCDownloadPath("zhangsan@localhost"));
	}

	@Test
	public void videoGoesBothWays() throws Exception {
		File clip = write(new File(sd, "DCIM/VID_1.mp4"), "录下的视频");
		chat = chatWithLisi();
		more(chat, R.id.ll_send_video);
		// Item 0 of the video dialog asks the camera to record. Item 1, further down, picks a
		// video from the gallery.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		host.pump();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, host.outsideRequest().getAction());
		host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));

		DefaultPacketExtension video = received("filetrans");
		assertEquals("VID_1.mp4", video.getValue("name"));
		assertArrayEquals(bytes(clip), download(video.getValue("id"), new File(sd, "copy")));
		// Direction 7 is the app's own video row. Once the video is sent, its picture becomes
		// uc_video_start.
		assertTrue(host.waitFor(() -> image(row(chat, 7)) == R.drawable.uc_video_start, 5000));

		// or one picked among the gallery's videos
		more(chat, R.id.ll_send_video);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		host.pump();
		// The gallery pick is recognised by the request's data URI, which is the external video
		// collection.
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, host.outsideRequest().getData());
		host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write(new File(sd, "DCIM/VID_2.mp4"), "相册里的视频"))));
		assertEquals("VID_2.mp4", received("filetrans").getValue("name"));

		peerSends(write(new File(sd, "visit.mp4"), "拜访记录"));
		// Direction 6 holds the peer's video. Its play button opens it as video/mp4.
		opens(new File(sd, "visit.mp4"), 6, R.id.chatting_content_play, "video/mp4");
	}

	/** Whether the newest row of that direction is done uploading and marked failed. */
	private boolean failed(int direction) {
		// Reads the activity's message list rather than views, so rows that were never built still
		// count. Only the newest message of that direction decides the result.
		for (int i = chat.messages.size() - 1; i >= 0; i--) {
			ChatMessage m = chat.messages.get(i);
			if (m.getDirection() == direction) {
				return !m.isUpload() && m.flag;
			}
		}
		return false;
	}

	@Test
	public void fileUploadedButNotSentIsMarkedFailed() throws Exception {
		write(new File(sd, "plan.txt"), "计划");
		chat = chatWithLisi();
		// Set up before the file is picked, so it is already in place when this upload's message
		// is due to go out.
		dropBeforeTheMessage(((AppContext) host.app).getConnection(), "zhangsan");
		more(chat, R.id.ll_send_file);
		pick((ListView) host.waitForActivity(FileSelectActivity.class, 5000).findViewById(R.id.lv_selectfile_list), "plan.txt");
		assertTrue(host.waitFor(() -> failed(5), 10000));
	}

	@Test
	public void videoUploadedButNotSentIsMarkedFailed() throws Exception {
		File clip = write(new File(sd, "DCIM/VID_2.mp4"), "视频");
		chat = chatWithLisi();
		dropBeforeTheMessage(((AppContext) host.app).getConnection(), "zhangsan");
		more(chat, R.id.ll_send_video);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		host.pump();
		host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		assertTrue(host.waitFor(() -> failed(7), 10000));
	}

	@Test
	public void expiredFileAndVideoSaySo() throws Exception {
		// An expiry of 0 makes both files count as expired by the time they are tapped.
		standIn.server.setting("fileexpiry", "0");
		chat = chatWithLisi();
		peerSends(write(new File(sd, "old.doc"), "旧文件"));
		peerSends(write(new File(sd, "old.mp4"), "旧视频"));
		// Waits for the video row because it was sent after the file.
		assertTrue(host.waitFor(() -> row(chat, 6) != null, 10000));

		row(chat, 4).findViewById(R.id.uc_chatfile_bg).performClick();
		assertTrue(host.waitFor(() -> chat.getString(R.string.uc_file_overdue).equals(ShadowToast.getTextOfLatestToast()), 5000));
		row(chat, 6).findViewById(R.id.chatting_content_play).performClick();
		// The expired video switches to uc_ic_video_no, and no outside intent may be sent, meaning
		// nothing was opened.
		assertTrue(host.waitFor(() -> image(row(chat, 6)) == R.drawable.uc_ic_video_no, 5000));
		assertEquals(chat.getString(R.string.uc_video_overdue), ShadowToast.getTextOfLatestToast());
		assertTrue(host.outside.isEmpty());
	}

	@Test
	public void fileOverFiftyMegabytesIsRefused() throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(new File(sd, "big.zip"), "rw")) {
			// One byte over 50 MiB, which is 52,428,801 bytes. setLength creates a file that size
			// without writing any data.
			f.setLength(50L * 1024 * 1024 + 1);
		}
		chat = chatWithLisi();
		more(chat, R.id.ll_send_file);
		pick((ListView) host.waitForActivity(FileSelectActivity.class, 5000).findViewById(R.id.lv_selectfile_list), "big.zip");
		// Lets the app run 1 s, enough for an upload to start if one had been begun. Afterwards no
		// own-file row (direction 5) may exist.
		host.run(1000);
		assertEquals(chat.getString(R.string.uc_file_too_large), ShadowToast.getTextOfLatestToast());
		assertNull(row(chat, 5));
	}
}
