/*
 * Renders SearchActivity results. Type 0 rows are section titles. Type 1 rows are contacts with an
 * avatar, a highlighted name and a post. Type 2 rows are groups with a highlighted name and a
 * fixed icon. The keyword comes from the host activity's highlight field at bind time, so the
 * constructor's context must be that activity. Contact and group rows reuse one ViewHolder-tagged
 * layout, while title rows inflate a fresh label with no tag.
 */
package com.rentedex.uc.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentedex.uc.R;
import com.rentedex.uc.bean.GroupInfo;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.ui.search.SearchActivity;
import com.rentedex.uc.ui.search.SearchEntity;
import com.rentedex.uc.widget.roundimage.CircularImage;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *	搜索Adapter
 */
public class SearchAdapter extends BaseAdapter {
	private List<SearchEntity> list;
	private Context context;
	private SearchActivity activity;
	private String photoUrl;

	public SearchAdapter(Context context, List<SearchEntity> list, String photoUrl) {
		this.context = context;
		// The cast throws ClassCastException unless the context is a SearchActivity;
		// getHighlightKeyWord depends on it.
		activity = (SearchActivity) context;
		this.list = list;
		this.photoUrl = photoUrl;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Unlike the address adapter, the id here is the row position.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = list.get(position).getType();// 得到type类型
		ViewHolder holder;

		// Title views carry no tag, so a recycled title row fails this test and a new result
		// layout is inflated rather than casting null.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(context, R.layout.activity_search_item, null);
			holder = new ViewHolder();
			holder.iv_icon = (CircularImage) convertView.findViewById(R.id.iv_search_icon);// 搜索头像
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_search_name);// 搜索姓名
			holder.tv_post = (TextView) convertView.findViewById(R.id.tv_search_post);// 搜索职位
			convertView.setTag(holder);
		}

		if (type == 1) {// 联系人
			OrgMemberinfoVo memberinfoVo = list.get(position).getMemberinfoVo();
			String name = memberinfoVo.getName();
			holder.tv_name.setText(getHighlightKeyWord(name));
			String post = memberinfoVo.getPost_name();
			holder.tv_post.setText(post);

			GlobalEntityCache.getInstance(context).getImageLoader().DisplayImage(photoUrl + memberinfoVo.getPhoto(), holder.iv_icon);
		} else if (type == 0) {// title
			String title = list.get(position).getTitle();
			// The holder prepared above is unused for title rows; the label layout replaces
			// convertView.
			convertView = View.inflate(context, R.layout.fragment_addresslist_label, null);
			TextView tv_address_label = (TextView) convertView.findViewById(R.id.tv_address_label);
			tv_address_label.setText(title);
		} else if (type == 2) {// 群组
			GroupInfo groupInfo = list.get(position).getGroupInfo();
			String name = groupInfo.getGroupName();
			holder.tv_name.setText(getHighlightKeyWord(name));
			// Group rows clear the post text and set the icon explicitly because the holder may
			// last have shown a contact.
			holder.tv_post.setText("");
			holder.iv_icon.setImageResource(R.drawable.ic_group_item_icon);
		}
		return convertView;
	}

	/**
	 * 关键字高亮显示
	 * 
	 * @param target
	 *            需要高亮显示关键字的文本
	 */
	private SpannableString getHighlightKeyWord(String target) {
		SpannableString spanString = new SpannableString(target);
		// highlight is matched as literal text, ignoring case. Every match gets its own colour span.
		Pattern p = Pattern.compile(activity.highlight, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
		Matcher m = p.matcher(target);
		int color = context.getResources().getColor(R.color.keyword_highlight_blue);
		while (m.find()) {
			int start = m.start();
			ForegroundColorSpan span = new ForegroundColorSpan(color);
			spanString.setSpan(span, start, m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spanString;
	}

	/**
	 * 头像
	 * 名字
	 * 职位
	 */
	static class ViewHolder {
		CircularImage iv_icon;
		TextView tv_name;
		TextView tv_post;
	}

}
