/*
 * Binds a list of chat messages to rows of the chat screen of UCChatActivity, one layout per
 * message kind, chosen by the message's direction code (0–11 for text, picture, file, video, voice
 * and card, each received or sent). getView builds or reuses a cached row per position, fills in
 * the avatar, time and content, and wires taps that resend failed messages, open viewers, or
 * request download URLs over the app's XMPP connection. Row widgets are also published into static
 * maps on AppContext, keyed by picture, thumbnail or file id. Taps that need the activity, such as
 * opening a file or playing voice, are posted to the activity's Handler as Messages with what 13
 * or 9.
 */
package com.rentedex.uc.ui.chat.adapter;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.bean.VCardInfo;
import com.rentedex.uc.business.base.JumpManager;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.business.cache.ImageViewCache;
import com.rentedex.uc.commmon.Common;
import com.rentedex.uc.commmon.CommonUtil;
import com.rentedex.uc.commmon.DateUtil;
import com.rentedex.uc.commmon.ExpressionUtil;
import com.rentedex.uc.commmon.FileUtil;
import com.rentedex.uc.commmon.SendPacket;
import com.rentedex.uc.commmon.StringUtils;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.ui.chat.UCCardActivity;
import com.rentedex.uc.ui.chat.UCChatActivity;
import com.rentedex.uc.ui.chat.UCTouchActivity;
import com.rentedex.uc.ui.login.SoftKeyCallBack;
import com.rentedex.uc.ui.persondetails.PersonDatailsActivity;
import com.rentedex.uc.utils.DialogUtils;
import com.rentedex.uc.utils.ImageUtile;
import com.rentedex.uc.utils.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 聊天适配类
 */
public class ChattingAdapter extends BaseAdapter {
	/**
	 * Log tag shared by the Logger calls in getView.
	 */
	protected static final String TAG = "ChattingAdapter";
	// 定义时间间隔：5分钟
	protected static final long timeSpace = 1000 * 60 * 5l;
	/**
	 * Created on the first showNotifyAsDrop call and reused by every later call.
	 */
	private PopupWindow popupWindow;
	/**
	 * The adapter reads this list directly, so getCount and getView always reflect the caller's
	 * list as it currently stands.
	 */
	private List<ChatMessage> chatMessages;// 聊天信息
	private LayoutInflater inflater;
	private HashMap<String, String[]> memberMap;
	private HashMap<String, ImageView> imageMap;
	private long lastTime;
	/**
	 * Server prefix read once from the self preferences under KEY_PHOTO_URL (default ""), and
	 * prepended to each message's head image path.
	 */
	private String preUrl;
	/**
	 * Compared with the start of a message's sender to tell own group messages from others', and
	 * passed on to the card screen.
	 */
	private String myJid;
	/**
	 * Only the value "groupchat" changes behaviour: sender names are shown on others' rows.
	 */
	private String chatType;
	/**
	 * The chat activity is kept as its concrete type because resend calls go to its
	 * reSentTextMessage and reSendVcardMessage.
	 */
	private UCChatActivity context;
	private AppContext app;

	/**
	 * Receives what 13 (open a local file) and what 9 (play a voice clip) from row taps.
	 */
	private Handler handler;
	/**
	 * One inflated row per list position, used in place of ListView's convertView so each position
	 * keeps its own widgets and listeners between redraws.
	 */
	private SparseArray<View> rowViews;

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param chatMessages
	 * @param chatType
	 * @param myJid
	 *            我的jid
	 * @param imageMap
	 * @param memberMap
	 */
	public ChattingAdapter(UCChatActivity context, List<ChatMessage> chatMessages, String chatType, String myJid, HashMap<String, ImageView> imageMap, HashMap<String, String[]> memberMap,
			Handler handler) {
		// The context must be an activity whose Application is AppContext, or this cast throws
		// ClassCastException.
		this.context = context;
		this.app = (AppContext) context.getApplication();
		this.chatMessages = chatMessages;
		this.chatType = chatType;
		this.inflater = LayoutInflater.from(context);
		this.myJid = myJid;
		this.memberMap = memberMap;
		this.imageMap = imageMap;
		this.handler = handler;
		// Read at construction only; a photo prefix changed later is not seen by this adapter.
		preUrl = GlobalEntityCache.getInstance(context).getSelfSp().getString("KEY_PHOTO_URL", "");
		rowViews = new SparseArray<View>();
	}

	@Override
	public int getCount() {
		return chatMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return chatMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever messages are inserted before a row.
		return position;
	}

	/**
	 * flag records the direction code the row was inflated for, so getView can tell when a cached
	 * row no longer fits its message.
	 */
	static class ViewHolder {
		int flag;
		ImageView head;
		TextView text;
		ImageView image;
	}

	/**
	 * Marks the start of the sender part in a packet id; because it is a prefix of
	 * POSITION_SEPARATE_FLAG, indexOf finds the first run of at least three @.
	 */
	private static final String SEPARATE_FLAG = "@@@";
	private static final String POSITION_SEPARATE_FLAG = "@@@@";
	public static final String CHAT_MEMBER_IMAGEURL_FLAG = "chat_member_imageurl_flag@@@";

	/**
	 * 从packetId里面解析发送者jid
	 * 
	 * @param packetId
	 * @return
	 */
	public static String getJidFromPacketId(String packetId) {
		// Returns the text between the first "@@@" and the last "@@@@"; e.g. "abc@@@user@@@@3"
		// gives start 3+3=6, end 10, so "user". An id that holds "@@@" must also hold a later
		// "@@@@", otherwise lastIndexOf gives -1 and substring throws. Empty ids or ids without
		// "@@@" give "".
		StringBuilder jid = new StringBuilder();
		if (!StringUtils.isEmpty(packetId) && packetId.contains(SEPARATE_FLAG)) {
			jid.append(packetId.substring(packetId.indexOf(SEPARATE_FLAG) + SEPARATE_FLAG.length(), packetId.lastIndexOf(POSITION_SEPARATE_FLAG)));
		}
		return jid.toString();
	}

	/**
	 * 由packetId或者key返回真正的packetId
	 * 
	 * @param packetId
	 * @return
	 */
	public static String getKeyFromPacketId(String packetId) {
		// Returns everything after the first "@@@"; e.g. "abc@@@user@@@@3" gives "user@@@@3".
		// Empty ids or ids without "@@@" give "".
		StringBuilder key = new StringBuilder();
		if (!StringUtils.isEmpty(packetId) && packetId.contains(SEPARATE_FLAG)) {
			key.append(packetId.substring(packetId.indexOf(SEPARATE_FLAG) + SEPARATE_FLAG.length()));
		}
		return key.toString();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final ChatMessage message = chatMessages.get(position);
		// Rows come from rowViews, not convertView; a row is rebuilt when none is cached for this
		// position or when it was inflated for a different direction, as happens after the list
		// shifts.
		View rowView = rowViews.get(position);
		if (rowView == null || ((ViewHolder) rowView.getTag()).flag != message.getDirection()) {

			holder = new ViewHolder();
			holder.flag = message.getDirection();
			// Direction codes: 0/1 text, 2/3 picture, 4/5 file, 6/7 video (reusing the picture
			// layouts), 8/9 voice, 10/11 card, even received and odd sent. A code outside 0–11
			// leaves rowView null.
			if (message.getDirection() == 0) {// 接收的消息
				rowView = this.inflater.inflate(R.layout.uc_chatting_item_from, null);
			} else if (message.getDirection() == 1) {// 发送的消息
				rowView = this.inflater.inflate(R.layout.uc_chatting_item_to, null);
			} else if (message.getDirection() == 3) {// 发送的图片消息
				rowView = this.inflater.inflate(R.layout.uc_chatting_item_to_picture, null);
			} else if (message.getDirection() == 2) {// 接收的图片消息
				rowView = this.inflater.inflate(R.layout.uc_chatting_item_from_picture, null);
			} else if (message.getDirection() == 4) {// 接收的文件消息
				rowView = this.inflater.inflate(R.layout.uc_chatting_item_from_file, null);
			} else if (message.getDirection() == 5) {// 发送的文件消息
				rowView = this.inflater.inflate(R.layout.uc_chatting_item_to_file, null);
			} else if (message.getDirection() == 6) {// 接收的视频消息
				rowView = this.inflater.inflate(R.layout.uc_chatting_item_from_picture, null);
			} else if (message.getDirection() == 7) {// 发送的视频消息
				rowView = this.inflater.inflate(R.layout.uc_chatting_item_to_picture, null);
			} else if (message.getDirection() == 8) {// 收到的语音
				rowView = this.inflater.inflate(R.layout.uc_chatting_item_from_voice, null);
			} else if (message.getDirection() == 9) {// 发出的语音
				rowView = this.inflater.inflate(R.layout.uc_chatting_item_to_voice, null);
			} else if (message.getDirection() == 10) {// 收到的名片
				rowView = this.inflater.inflate(R.layout.uc_chatting_item_from_card, null);
			} else if (message.getDirection() == 11) {// 发出的名片
				rowView = this.inflater.inflate(R.layout.uc_chatting_item_to_card, null);
			}

			// These ids are looked up in every layout; where a layout lacks one the holder field
			// is null, and only branches that use it touch it.
			holder.text = (TextView) rowView.findViewById(R.id.chatting_content_itv);
			holder.image = (ImageView) rowView.findViewById(R.id.chatting_content_iv);
			rowView.setTag(holder);
			// 添加View
			rowViews.put(position, rowView);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		// Looked up on every bind, even for cached rows, because every layout shares this id.
		holder.head = (ImageView) rowView.findViewById(R.id.head_chatting_state_iv);
		if ("groupchat".equals(chatType)) {// 群聊中别人发送的消息显示用户名称
			// In group chats the sender is matched by prefix, so a from value such as
			// "me@host/phone" still counts as one's own when myJid is "me@host".
			if (!message.getFrom().startsWith(myJid)) {
				TextView tv_username = (TextView) rowView.findViewById(R.id.tv_username);
				tv_username.setVisibility(View.VISIBLE);
				tv_username.setText(message.getName());
			}
		}
		Log.i("message", "jid=" + message.getJid());

		// The default photo is set as background first so something shows while the image loader
		// fetches the URL; with an empty head path the layout's own avatar stays.
		if (!TextUtils.isEmpty(message.getHeadImageUrl())) {
			String url = preUrl + message.getHeadImageUrl();
			System.out.println("聊天界面头像url：" + url);
			holder.head.setBackgroundResource(R.drawable.ic_defult_photo);
			GlobalEntityCache.getInstance(context).getImageLoader().DisplayImage(url, holder.head);
		}
		TextView chatting_time_tv = (TextView) rowView.findViewById(R.id.chatting_time_tv);
		String date = message.getDateString();
		// A null date string hides the time row; otherwise the date is rewritten with the
		// uc_date_day labels and shown in gray.
		if (null != date) {
			chatting_time_tv.setVisibility(View.VISIBLE);
			final String[] arrayDay = context.getResources().getStringArray(R.array.uc_date_day);
			final String newDate = DateUtil.replacDateForSample(message.getDateString(), arrayDay);
			chatting_time_tv.setText(newDate);
			chatting_time_tv.setTextColor(context.getResources().getColor(R.color.gray));
		} else {
			chatting_time_tv.setVisibility(View.GONE);
		}

		// 添加头像点击事件
		holder.head.setOnClickListener(new HeadOnClickListener(message));

		// Text messages: the body loses trailing whitespace, then goes through
		// ExpressionUtil.getSpannable; an empty body leaves the previous text on a reused row.
		if (message.getDirection() == 0 || message.getDirection() == 1) {// 纯文本消息
			String text = convertBody(message.getBody());
			if (!TextUtils.isEmpty(text)) {
				holder.text.setText(ExpressionUtil.getSpannable(this.context, text, 1, 25));
			}
			if (message.getDirection() == 1) {
				final ImageView ivSendFail = (ImageView) rowView.findViewById(R.id.iv_message_sendfail);
				final ProgressBar pbSending = (ProgressBar) rowView.findViewById(R.id.pb_message_sending);
				// flag set means the send failed (red icon); isUpload means it is still sending
				// (spinner).
				ivSendFail.setVisibility(message.flag ? View.VISIBLE : View.GONE);
				pbSending.setVisibility(message.isUpload() ? View.VISIBLE : View.GONE);
				ivSendFail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String title = "提示";
						String content = "确定重发这条消息";
						// Confirm dialog before resending; the callback updates the message and
						// both indicators first, so a redraw during the resend shows it as
						// sending.
						Dialog dialog = DialogUtils.createExit(context, title, content, new SoftKeyCallBack() {

							@Override
							public void callback() {
								// 重发文本消息
								message.flag = false;
								message.setUpload(true);
								pbSending.setVisibility(View.VISIBLE);
								ivSendFail.setVisibility(View.GONE);
								context.reSentTextMessage(message);// 重发
							}
						});
						dialog.show();
					}
				});
			}

		} else if (message.getDirection() == 3 || message.getDirection() == 2) {// 图片消息

			// 根据direction设置相应的占位图片
			int resId = R.drawable.ic_read_preview_pic;
			if (message.getDirection() == 3) {// 发送的图片消息
				resId = R.drawable.ic_send_preview_pic;
			}
			holder.image.setImageResource(resId);

			final ProgressBar uploading_pb = (ProgressBar) rowView.findViewById(R.id.uploading_pb);
			// Default cache paths built from the ids; both may be replaced by the message's own
			// local paths further down.
			String thumbPath = FileUtil.getThumbImagePath(context) + message.getPicThumbid() + ".jpg";// 缩略图路径
			String path = FileUtil.getImagePath(context) + message.getPicId() + ".jpg";// 原图路径
			String localThumPic = message.getThumPicPath();// 缩略图本地路径
			File file;
			// 本地缩略图
			if (!TextUtils.isEmpty(localThumPic)) {
				file = new File(localThumPic);
			} else {
				file = new File(thumbPath);
			}
			// The thumbnail view and spinner are registered under both the thumbnail id and the
			// picture id, so anything holding either id can reach this row's widgets.
			AppContext.imageThumb.put(message.getPicThumbid(), holder.image);
			AppContext.imageProgress.put(message.getPicThumbid(), uploading_pb);
			AppContext.imageThumb.put(message.getPicId(), holder.image);
			AppContext.imageProgress.put(message.getPicId(), uploading_pb);
			// A thumbnail file that exists but cannot be decoded leaves the placeholder in place.
			if (file.exists()) {// 本地有缩略图，直接显示
				Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bm != null) {
					// Corners are rounded with a radius of 10 pixels before display.
					Bitmap bitmap = ImageUtile.getRoundedCornerBitmap(bm, 10f);
					holder.image.setImageBitmap(bitmap);
				}
			} else {// 本地没有缩略图，请求缩略图下载地址
				// No local thumbnail: the spinner shows and a download URL is requested; with no
				// XMPP connection nothing is sent and the spinner stays.
				uploading_pb.setVisibility(View.VISIBLE);
				XMPPConnection conn = app.getConnection();
				if (conn != null) {
					SendPacket.getThumbImageDownloadUrl(conn, AppContext.JID, message.getPicThumbid());
				}
			}

			if (message.getDirection() == 3) {
				final ImageView ivSendFail = (ImageView) rowView.findViewById(R.id.iv_pic_sendfail);

				// Runs after the thumbnail step, so for sent pictures the upload state alone
				// decides the spinner, overriding the download spinner set above.
				uploading_pb.setVisibility(message.isUpload() ? View.VISIBLE : View.GONE);
				ivSendFail.setVisibility(message.flag ? View.VISIBLE : View.GONE);
				ivSendFail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String title = "提示";
						String content = "确定重发这条消息";
						Dialog dialog = DialogUtils.createExit(context, title, content, new SoftKeyCallBack() {

							@Override
							public void callback() {
								message.flag = false;
								message.setUpload(true);
								uploading_pb.setVisibility(View.VISIBLE);
								ivSendFail.setVisibility(View.GONE);
								// 重发图片
								JumpManager.getInstance().startUploadPicService(context, message, message.getBare());
							}
						});
						dialog.show();
					}
				});
			}

			// The viewer gets local paths when the message has them, otherwise the cache paths
			// built above.
			if (!TextUtils.isEmpty(message.getThumPicPath())) {
				thumbPath = message.getThumPicPath();
			}
			if (!TextUtils.isEmpty(message.getFilePath())) {
				path = message.getFilePath();
			}
			Logger.i(TAG, thumbPath);
			Logger.i(TAG, path);
			// Built on every bind so the listener always holds the current message and spinner.
			holder.image.setOnClickListener(new BigOnClickListner(message, message.getPicId(), path, thumbPath, uploading_pb));
		} else if (message.getDirection() == 4 || message.getDirection() == 5) {// 文件
			// File rows: the spinner follows only the upload state.
			final ProgressBar uploading_pb = (ProgressBar) rowView.findViewById(R.id.uploading_pb);
			if (message.isUpload()) {
				uploading_pb.setVisibility(View.VISIBLE);
			} else {
				uploading_pb.setVisibility(View.GONE);
			}
			// Message, spinner and file name are registered under the file id in AppContext's
			// shared maps.
			AppContext.chatMessageMap.put(message.getFileId(), message);
			AppContext.imageProgress.put(message.getFileId(), uploading_pb);
			AppContext.fileNameMap.put(message.getFileId(), message.getFileName());
			String fileName = message.getFileName();// 文件名称
			LinearLayout uc_chatfile_bg = (LinearLayout) rowView.findViewById(R.id.uc_chatfile_bg);
			TextView chatting_file_desc = (TextView) rowView.findViewById(R.id.chatting_file_desc);
			TextView chatting_file_name = (TextView) rowView.findViewById(R.id.chatting_file_name);
			TextView chatting_file_size = (TextView) rowView.findViewById(R.id.chatting_file_size);
			ImageView chatting_file_iv = (ImageView) rowView.findViewById(R.id.chatting_file_iv);
			String body = message.getBody();
			// The body, if any, is shown as a description above the file name.
			if (!StringUtils.isEmpty(body)) {
				chatting_file_desc.setVisibility(View.VISIBLE);
				chatting_file_desc.setText(body);
			} else {
				chatting_file_desc.setVisibility(View.GONE);
			}
			chatting_file_name.setText(fileName);
			chatting_file_size.setText(message.getFileSize());
			// 文件打开路径

			final String path = fileName != null && fileName.indexOf(".") > 0 ? FileUtil.getFilePath(context) + message.getFileId() + fileName.substring(fileName.lastIndexOf(".")) : FileUtil.getFilePath(context)
					+ message.getFileId();
			if (fileName != null) {
				// Icon chosen by case-insensitive suffix without the dot, so "Report.DOCX" gets
				// the doc icon; unknown suffixes get a generic icon, and a null name leaves the
				// icon unchanged.
				if (fileName.toLowerCase().endsWith("doc") || fileName.toLowerCase().endsWith("docx")) {
					chatting_file_iv.setBackgroundResource(R.drawable.ic_doc_48);
				} else if (fileName.toLowerCase().endsWith("xls") || fileName.toLowerCase().endsWith("xlsx")) {
					chatting_file_iv.setBackgroundResource(R.drawable.ic_xls_48);
				} else if (fileName.toLowerCase().endsWith("ppt") || fileName.toLowerCase().endsWith("pptx")) {
					chatting_file_iv.setBackgroundResource(R.drawable.ic_ppt_48);
				} else if (fileName.toLowerCase().endsWith("txt")) {
					chatting_file_iv.setBackgroundResource(R.drawable.ic_txt_48);
				} else if (fileName.toLowerCase().endsWith("html") || fileName.toLowerCase().endsWith("htm")) {
					chatting_file_iv.setBackgroundResource(R.drawable.ic_html_48);
				} else if (fileName.toLowerCase().endsWith("pdf")) {
					chatting_file_iv.setBackgroundResource(R.drawable.ic_pdf_48);
				} else if (fileName.toLowerCase().endsWith("mp3")) {
					chatting_file_iv.setBackgroundResource(R.drawable.ic_mp3_48);
				} else {
					chatting_file_iv.setBackgroundResource(R.drawable.ic_unkown_48);
				}
			}

			uc_chatfile_bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps are ignored while uploading; a local copy is handed to the activity
					// with what 13, otherwise the shared progress dialog shows and a download URL
					// is requested.
					if (!message.isUpload()) {
						File file = new File(path);
						if (file.exists()) {// 本地有文件，打开文件
							Message msg = handler.obtainMessage();
							Bundle bundle = msg.getData();
							bundle.putSerializable("filePath", path);
							msg.setData(bundle);
							msg.what = 13;
							handler.sendMessage(msg);
						} else {
							// The dialog is shown even when there is no connection and nothing is
							// requested.
							UCChatActivity.dialog.show();
							XMPPConnection conn = app.getConnection();
							if (conn != null) {
								SendPacket.getFileDownloadUrl(conn, AppContext.JID, message.getFileId());
							}
						}
					}
				}
			});
			// Returning true consumes the long press so it goes no further.
			uc_chatfile_bg.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// 长按不做处理，只消费事件
					return true;

				}
			});
		}

		else if (message.getDirection() == 6 || message.getDirection() == 7) {
			// Video rows hide the spinner by default and always show the play button.
			final ProgressBar uploading_pb = (ProgressBar) rowView.findViewById(R.id.uploading_pb);
			uploading_pb.setVisibility(View.GONE);
			ImageView chatting_content_play = (ImageView) rowView.findViewById(R.id.chatting_content_play);
			chatting_content_play.setVisibility(View.VISIBLE);

			ImageView chatting_content_iv = (ImageView) rowView.findViewById(R.id.chatting_content_iv);

			// Videos are stored as the file id plus ".mp4" in the video directory.
			final String path = FileUtil.getVideoPath(context) + message.getFileId() + ".mp4";
			final File file = new File(path);
			AppContext.chatMessageMap.put(message.getFileId(), message);
			AppContext.imageProgress.put(message.getFileId(), uploading_pb);
			AppContext.imageThumb.put(message.getFileId(), chatting_content_iv);
			// Only once the video exists locally does the spinner follow the upload state and the
			// start image replace the thumbnail.
			if (file.exists()) {
				uploading_pb.setVisibility(message.isUpload() ? View.VISIBLE : View.GONE);
				chatting_content_iv.setImageResource(R.drawable.uc_video_start);
			}
			chatting_content_play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!message.isUpload()) {
						// file.exists() is checked again at tap time, so a download that finished
						// after binding is played.
						if (file.exists()) {
							Intent it = new Intent();
							// NEW_TASK is added so the external player opens in its own task; if
							// no app handles the MIME type the failure becomes a toast.
							it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							it.setAction("android.intent.action.VIEW");
							String type = Common.getMIMEType(path);
							it.setDataAndType(Uri.fromFile(new File(path)), type);
							try {
								context.startActivity(it);
							} catch (Exception e) {
								Toast.makeText(context, context.getString(R.string.uc_video_not_found), Toast.LENGTH_SHORT).show();
							}
						} else {
							XMPPConnection conn = app.getConnection();
							if (conn != null) {
								SendPacket.getVideoDownloadUrl(conn, AppContext.JID, message.getFileId());
							}
						}
					}
				}
			});
		} else if (message.getDirection() == 9 || message.getDirection() == 8) {
			// Voice layouts have their own text view, so holder.text is pointed at it for this
			// bind.
			holder.text = (TextView) rowView.findViewById(R.id.chatting_voice_tv);

			final ImageView voice_unread = (ImageView) rowView.findViewById(R.id.voice_unread);
			final ImageView chatting_state_ivv = (ImageView) rowView.findViewById(R.id.chatting_state_ivv);
			final RelativeLayout chatting_voice = (RelativeLayout) rowView.findViewById(R.id.chatting_voice);
			final String path = FileUtil.getVoiceFilePathByTalkId(context, message.getTalkid());
			final File file = new File(path);
			// A received clip with no local file is marked unread.
			if (!file.exists() && message.getDirection() == 8) {
				voice_unread.setVisibility(View.VISIBLE);
			}
			if (message.getDirection() == 9) {
				final ImageView ivSendFail = (ImageView) rowView.findViewById(R.id.iv_chatting_sendfail);
				final ProgressBar pbSending = (ProgressBar) rowView.findViewById(R.id.pb_uploading);

				ivSendFail.setVisibility(message.flag ? View.VISIBLE : View.GONE);
				pbSending.setVisibility(message.isUpload() ? View.VISIBLE : View.GONE);
				ivSendFail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String title = "提示";
						String content = "确定重发这条消息";
						Dialog dialog = DialogUtils.createExit(context, title, content, new SoftKeyCallBack() {

							@Override
							public void callback() {
								// 重发语音
								message.flag = false;
								message.setUpload(true);
								pbSending.setVisibility(View.VISIBLE);
								ivSendFail.setVisibility(View.GONE);
								// Resending a voice clip restarts the voice upload service with
								// the message and its bare address.
								JumpManager.getInstance().startUploadVoiceService(context, message, message.getBare());
							}
						});
						dialog.show();
					}
				});
			}
			RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) chatting_voice.getLayoutParams();
			// The size string is the duration in seconds and must parse as an int. Widths: 1–5
			// gives 80dp, 6–10 gives 110dp, 11–20 gives 140dp, 21–40 gives 170dp, anything else
			// (0, negatives, over 40) gives 200dp; e.g. "12" gives 140dp.
			int size = Integer.parseInt(message.getSize());
			if (size >= 1 && size <= 5) {
				para.width = CommonUtil.dip2px(this.context, 80);
			} else if (size > 5 && size <= 10) {
				para.width = CommonUtil.dip2px(this.context, 110);
			} else if (size > 10 && size <= 20) {
				para.width = CommonUtil.dip2px(this.context, 140);
			} else if (size > 20 && size <= 40) {
				para.width = CommonUtil.dip2px(this.context, 170);
			} else {
				para.width = CommonUtil.dip2px(this.context, 200);
			}
			chatting_voice.setLayoutParams(para);
			// The label is the duration followed by a double prime, e.g. 12″.
			holder.text.setText(String.valueOf(message.getSize()) + "″");
			chatting_voice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The state icon is registered under talk id and direction before playback so
					// it can be found while the clip plays.
					ImageViewCache.getInstance().addVoiceView(message.getTalkid(), message.getDirection(), chatting_state_ivv);
					// The local cached file is preferred over the message's own path; either is
					// sent to the activity with what 9 together with the talk id.
					if (file.exists() || !TextUtils.isEmpty(message.getFilePath())) {
						Message msg = handler.obtainMessage();
						Bundle bundle = msg.getData();
						String voiceUrl = "";
						if (file.exists()) {
							voiceUrl = path;
						} else {
							voiceUrl = message.getFilePath();
						}
						bundle.putString("voiceUrl", voiceUrl);
						bundle.putString("talkid", message.getTalkid());
						msg.setData(bundle);
						msg.what = 9;
						handler.sendMessage(msg);
					} else {// 收到语音先直接请求下载
						// With neither source available, the unread mark is cleared and a download
						// URL is requested.
						voice_unread.setVisibility(View.GONE);
						XMPPConnection conn = app.getConnection();
						if (conn != null) {
							SendPacket.getVoiceDownloadUrl(conn, AppContext.JID, message.getTalkid());
						}

					}
				}
			});
		} else if (message.getDirection() == 10 || message.getDirection() == 11) {
			TextView tvCardName = (TextView) rowView.findViewById(R.id.chatting_card_name);
			TextView tvNumber = (TextView) rowView.findViewById(R.id.chatting_phone_number);
			LinearLayout llCardDetail = (LinearLayout) rowView.findViewById(R.id.uc_chatfile_bg);
			FrameLayout layout = (FrameLayout) rowView.findViewById(R.id.uc_chatto_bg);
			VCardInfo vCardInfo = null;
			// A card body that fails to parse as VCardInfo JSON is logged; the row then shows no
			// name or number and has no tap action.
			try {
				vCardInfo = JSON.parseObject(message.getVcardInfo(), VCardInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (vCardInfo != null) {
				tvCardName.setText(vCardInfo.getCardName());
				// convertSinglePhoneNumber gives the single number shown on the card row.
				String phoneNumber = vCardInfo.convertSinglePhoneNumber();
				tvNumber.setText(phoneNumber);
				llCardDetail.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The card screen receives the raw card JSON and our own JID, not the
						// parsed object.
						Intent intent = new Intent();
						intent.setClass(context, UCCardActivity.class);
						Bundle extras = new Bundle();
						extras.putString("cardInfo", message.getVcardInfo());
						extras.putString("UC_JID", myJid);
						intent.putExtras(extras);
						context.startActivity(intent);

					}
				});
			}
			if (message.getDirection() == 11) {
				final ImageView ivSendFail = (ImageView) rowView.findViewById(R.id.iv_vcard_sendfail);
				final ProgressBar pbSending = (ProgressBar) rowView.findViewById(R.id.pb_vcard_uploading);

				ivSendFail.setVisibility(message.flag ? View.VISIBLE : View.GONE);
				pbSending.setVisibility(message.isUpload() ? View.VISIBLE : View.GONE);
				ivSendFail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String title = "提示";
						String content = "确定重发这条消息";
						Dialog dialog = DialogUtils.createExit(context, title, content, new SoftKeyCallBack() {

							@Override
							public void callback() {
								// 重发名片
								message.flag = false;
								message.setUpload(true);
								pbSending.setVisibility(View.VISIBLE);
								ivSendFail.setVisibility(View.GONE);
								// Resending a card goes back through the chat activity.
								context.reSendVcardMessage(message);
							}
						});
						dialog.show();
					}
				});
			}
		}

		// The same cached View is returned on every call for this position until its direction
		// changes.
		return rowView;
	}

	/**
	 * 在anchor上方居中弹出popwindow
	 * 
	 * @param inflater
	 * @param anchor
	 * @return
	 */
	private PopupWindow showNotifyAsDrop(LayoutInflater inflater, View anchor, final ChatMessage message) {
		// A new content view is inflated on every call, but the window is only built with the
		// first one.
		View contentView = inflater.inflate(R.layout.uc_card_transmit_popup, null);
		int width = ViewGroup.LayoutParams.WRAP_CONTENT;
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (popupWindow == null) {
			popupWindow = new PopupWindow(contentView, width, height);
		}
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		// The background drawable is set with focus and outside-touch so a tap outside closes the
		// popup; older PopupWindow versions need a background for this.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 先measure，getMeasuredWidth()/getMeasuredHeight()才返回实际值
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		contentView.measure(w, h);
		// showAsDropDown places the popup below the anchor's bottom-left, so shifting up by anchor
		// height plus popup height puts it above. E.g. anchor 100x60, popup 80x40: offsetX =
		// (100-80)/2 = 10, offsetY = -60-40 = -100.
		int offsetY = -anchor.getHeight() - contentView.getMeasuredHeight();
		int offsetX = (anchor.getWidth() - contentView.getMeasuredWidth()) / 2;

		popupWindow.showAsDropDown(anchor, offsetX, offsetY);

		// An empty listener consumes taps on the popup body.
		contentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		return popupWindow;
	}

	/**
	 * Avatar tap: opens the person details screen for the message's sender.
	 */
	private class HeadOnClickListener implements View.OnClickListener {

		private ChatMessage message;

		public HeadOnClickListener(ChatMessage message) {
			super();
			this.message = message;
		}

		@Override
		public void onClick(View v) {

			// Only JID and name are filled in; the details screen is told it was opened from chat.
			OrgMemberinfoVo member = new OrgMemberinfoVo();
			member.setJid(message.getJid());
			member.setName(message.getName());
			Intent intent = new Intent(context, PersonDatailsActivity.class);
			intent.putExtra("OrgMemberinfoVo", member);
			intent.putExtra(PersonDatailsActivity.FROM_TYPE, PersonDatailsActivity.FROM_CHAT);
			context.startActivity(intent);
			// Slide transition applied right after starting the activity.
			context.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
		}
	}

	/**
	 * Picture tap: opens the full-size viewer with the picture id, full image path and thumbnail
	 * path chosen in getView.
	 */
	class BigOnClickListner implements View.OnClickListener {

		private ChatMessage message;
		private String imageUrl;
		private String thumbImage;
		private String picID;
		private ProgressBar uploading_pb;

		public BigOnClickListner(ChatMessage message, String picID, String imageUrl, String thumbImage, ProgressBar uploading_pb) {
			super();
			this.message = message;
			this.picID = picID;
			this.imageUrl = imageUrl;
			this.thumbImage = thumbImage;
			this.uploading_pb = uploading_pb;
		}

		@Override
		public void onClick(View v) {

			// Without external storage the viewer is not opened and a toast explains why.
			if (!FileUtil.checkSDCard()) {
				Toast.makeText(context, context.getString(R.string.uc_no_sdcard), Toast.LENGTH_SHORT).show();
				return;
			}

			// The viewer opens only when the message is not uploading and the spinner is hidden,
			// so taps while a thumbnail downloads are ignored.
			if (!message.isUpload() && uploading_pb.getVisibility() != View.VISIBLE) {
				Intent intent = new Intent(context, UCTouchActivity.class);
				intent.putExtra("picID", picID);
				intent.putExtra("imageUrl", imageUrl);
				intent.putExtra("thumbImage", thumbImage);
				context.startActivity(intent);

			}

		}
	}

	/**
	 * Strips trailing whitespace; e.g. "hi \r\n" becomes "hi". Empty or null bodies are returned
	 * unchanged.
	 */
	private String convertBody(String body) {
		if (!TextUtils.isEmpty(body)) {
			// 去掉末尾的空白字符
			Pattern pattern = Pattern.compile("(\\s*|\t*|\r*|\n*)$");
			body = pattern.matcher(body).replaceAll("");
		}
		return body;
	}

	/**
	 * 
	 * 复制文件到固定文件夹
	 * 
	 * @param fromPath
	 *            原始文件路径
	 * @param toParentPath
	 *            本地存放路径
	 * @param fileName
	 *            文件名称
	 */
	private void copyfileTolocalDir(String fromPath, String toParentPath, String fileName) {

		// Copies fromPath to toParentPath/fileName off the main thread, then reports the result in
		// a toast on the main thread.
		AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {

			// 执行异步复制任务
			@Override
			protected Boolean doInBackground(String... params) {
				String fromPath = params[0];
				String toParentPath = params[1];
				String fileName = params[2];

				File toFile = new File(toParentPath, fileName);
				String toPath = toFile.getAbsolutePath();

				// The boolean result of FileUtil.copyfile decides which toast appears.
				return FileUtil.copyfile(fromPath, toPath, true);
			}

			/**
			 * 显示复制结果
			 * 
			 */
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				showDownloadMessage(result);
			}

		};
		// Arguments are passed in the order doInBackground reads them: source, target directory,
		// file name.
		task.execute(fromPath, toParentPath, fileName);
	}

	/**
	 * 
	 * 显示消息
	 * 
	 * @param isSuccess
	 */
	private void showDownloadMessage(boolean isSuccess) {
		// Shows the save-success or save-failure string as a short toast.
		String showMessage = "";
		if (isSuccess) {
			showMessage = context.getResources().getString(R.string.uc_save_success);
		} else {
			showMessage = context.getResources().getString(R.string.uc_save_fail);
		}

		Toast.makeText(this.context, showMessage, Toast.LENGTH_SHORT).show();
	}

}
