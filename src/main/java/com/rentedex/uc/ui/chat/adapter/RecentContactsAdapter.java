/*
 * Binds the recent-conversation list. Each row shows a name and avatar, a preview of the last
 * message, a relative time label and an unread badge. getView reuses rows through ViewHolder,
 * chooses group or one-to-one display from the contact type, and hands text rendering to DateUtil
 * and ExpressionUtil. Resource arrays and the avatar URL prefix are read once in the constructor,
 * so a changed prefix needs a new adapter. The list is shared with its owner, which must call
 * notifyDataSetChanged after changing it.
 */
package com.rentedex.uc.ui.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentedex.uc.R;
import com.rentedex.uc.bean.RecentContacts;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.commmon.DateUtil;
import com.rentedex.uc.commmon.ExpressionUtil;
import com.rentedex.uc.config.Constants;

import org.jivesoftware.smack.util.StringUtils;

import java.util.Date;
import java.util.List;

/**
 * 最近联系人列表：名称、头像、最后一条消息、时间、未读数
 */
public class RecentContactsAdapter extends BaseAdapter {
	private Context context;
	/** 由 HistoryContactListFragment 持有并修改的列表，不复制 */
	private List<RecentContacts> contacts;
	/** 图片、文件等消息在列表里显示的文字 */
	private String[] showContent;
	private String[] dayWords;
	/** 头像地址前缀 */
	private String photoPre;

	public RecentContactsAdapter(Context context, List<RecentContacts> contacts) {
		this.context = context;
		this.contacts = contacts;
		// Read once here. getBody reads indexes 1 to 4, so the array needs at least five entries.
		showContent = context.getResources().getStringArray(R.array.uc_show_content);
		// Passed to replacDateForSample, which depends on this array's order matching DAY_TOKENS.
		dayWords = context.getResources().getStringArray(R.array.uc_date_day);
		// With the empty default, the URL is just the stored file path.
		photoPre = GlobalEntityCache.getInstance(context).getSelfSp()
				.getString(Constants.GlobalKey.KEY_PHOTO_URL, "");
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up only for a freshly inflated row. Recycled rows get their
		// holder back from the view tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.recent_contacts_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_recent_icon);
			holder.unread = (TextView) convertView.findViewById(R.id.iv_unread);
			holder.name = (TextView) convertView.findViewById(R.id.tv_recent_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_recent_time);
			holder.body = (TextView) convertView.findViewById(R.id.tv_recent_body);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RecentContacts contact = contacts.get(position);

		if ("groupchat".equals(contact.getType())) {
			holder.name.setText(contact.getGroupname());
			holder.icon.setImageResource(R.drawable.ic_group_item_icon);
		} else {
			holder.name.setText(getPeerName(contact));
			// The default photo is set first so a recycled row never keeps the previous contact's
			// avatar, whether a new image is loading or there is no file path at all.
			holder.icon.setImageResource(R.drawable.ic_defult_photo);
			if (!TextUtils.isEmpty(contact.getFilePath())) {
				GlobalEntityCache.getInstance(context).getImageLoader()
						.DisplayImage(photoPre + contact.getFilePath(), holder.icon);
			}
		}

		holder.body.setText(getBody(contact));

		// A time of zero or less means no timestamp. The text is cleared explicitly because the
		// row may be recycled.
		if (contact.getLongTime() > 0) {
			// now is taken for each row, so labels update whenever the list redraws.
			String label = DateUtil.getDateFotSample(new Date(), new Date(contact.getLongTime()));
			holder.time.setText(DateUtil.replacDateForSample(label, dayWords));
		} else {
			holder.time.setText("");
		}

		int unread = contact.getUnreadcount();
		if (unread > 0) {
			holder.unread.setVisibility(View.VISIBLE);
			// The badge background widens with the digit count: 5 uses the small one, 42 the
			// middle one, and 150 shows "99+" on the large one.
			if (unread < 10) {
				holder.unread.setText(String.valueOf(unread));
				holder.unread.setBackgroundResource(R.drawable.ic_msg_unread);
			} else if (unread < 100) {
				holder.unread.setText(String.valueOf(unread));
				holder.unread.setBackgroundResource(R.drawable.ic_msg_unread_middle);
			} else {
				holder.unread.setText("99+");
				holder.unread.setBackgroundResource(R.drawable.ic_msg_unread_large);
			}
		} else {
			// GONE rather than INVISIBLE, so the hidden badge takes up no space.
			holder.unread.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * 单聊对方名称：会话对象是收信人取 toname，是发信人取 name（与点击打开聊天时一致）
	 */
	private String getPeerName(RecentContacts contact) {
		// getBare() must not be null here, because equals is called on it.
		String bare = contact.getBare();
		if (bare.equals(bareAddress(contact.getTo()))) {
			return contact.getToname();
		} else if (bare.equals(bareAddress(contact.getFrom()))) {
			return contact.getName();
		}
		// When neither side matches, the name view receives null and shows no name.
		return null;
	}

	private String bareAddress(String jid) {
		// Strips the resource part, so "a@host/phone" becomes "a@host". null maps to "" so the
		// comparison fails instead of throwing.
		return jid == null ? "" : StringUtils.parseBareAddress(jid);
	}

	/**
	 * 最后一条消息：图片、语音、文件、名片显示固定文字，文字消息显示表情
	 */
	private CharSequence getBody(RecentContacts contact) {
		String msgType = contact.getMsgType();
		// Non-text message types show a fixed label, and index 0 of the array is not used here.
		if ("filetrans".equals(msgType)) {
			return showContent[1];
		} else if ("image".equals(msgType)) {
			return showContent[2];
		} else if ("microtalk".equals(msgType)) {
			return showContent[3];
		} else if ("vcard".equals(msgType)) {
			return showContent[4];
		}
		String body = contact.getBody() == null ? "" : contact.getBody();
		// The images here are 22dp, a little smaller than the 25dp used in the input box.
		return ExpressionUtil.getSpannable(context, body, 0, 22);
	}

	static class ViewHolder {
		ImageView icon;
		TextView unread;
		TextView name;
		TextView time;
		TextView body;
	}
}
