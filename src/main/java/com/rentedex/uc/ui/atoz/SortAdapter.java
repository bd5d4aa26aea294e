/*
 * Adapts a list of members to list rows and indexes them by section, where a section is the
 * character code of the uppercased first character of the member's pyj, with '|' counted as '#'.
 * getView shows the letter header only on the first row of its section, found through
 * getPositionForSection, and loads each photo through the shared image loader with urlPre put
 * before the member's photo path. The list is held by reference, so its owner can change it and
 * call notifyDataSetChanged.
 */
package com.rentedex.uc.ui.atoz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rentedex.uc.R;
import com.rentedex.uc.business.bitmaputils.BitmapUtil;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.widget.roundimage.CircularImage;

import java.util.List;

public class SortAdapter extends BaseAdapter implements SectionIndexer {
	private List<OrgMemberinfoVo> list = null;
	private Context mContext;
	private BitmapUtil bitmapUtil;
	private String urlPre;

	public SortAdapter(Context mContext, List<OrgMemberinfoVo> list,
			String urlPre) {
		this.mContext = mContext;
		this.list = list;
		this.urlPre = urlPre;
		bitmapUtil = BitmapUtil.getInstance(mContext);
	}

	/**
	 * Swaps in another list object and redraws; after this the adapter no longer follows the list
	 * passed to the constructor.
	 */
	public void updateListView(List<OrgMemberinfoVo> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Ids are positions, so they do not stay with a member when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		OrgMemberinfoVo member = list.get(position);
		// Row views are reused; the holder keeps their child views so findViewById runs once per
		// inflated row.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(
					R.layout.uc_atoz_list_view_item, null);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			viewHolder.tvPost = (TextView) view.findViewById(R.id.tv_post);
			viewHolder.ivIcon = (CircularImage) view
					.findViewById(R.id.iv_person_icon);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		int section = getSectionForPosition(position);
		member.getPyj();
		// Example: if members at positions 6 and 7 both start with 'Z', only row 6 shows the "Z"
		// header.
		if (position == getPositionForSection(section)) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(String.valueOf((char) section));
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		viewHolder.tvTitle.setText(this.list.get(position).getName());
		viewHolder.tvPost.setText(this.list.get(position).getPost_name());
		GlobalEntityCache
				.getInstance(mContext)
				.getImageLoader()
				.DisplayImage(
						urlPre + this.list.get(position).getPhoto(),
						viewHolder.ivIcon);
		return view;

	}

	static final class ViewHolder {
		CircularImage ivIcon;
		TextView tvLetter;
		TextView tvTitle;
		TextView tvPost;
	}

	/**
	 * Returns a char widened to int, e.g. 'Z' as 90, which the fragment casts back to char for
	 * display.
	 */
	public int getSectionForPosition(int position) {
		char firstChar = list.get(position).getPyj().toUpperCase().charAt(0);
		// 字符为 |（竖线，属于特殊字符，定义为# ）符号时，设置为#显示
		if (firstChar == '|') {
			firstChar = '#';
		}
		return firstChar;
	}

	/**
	 * Scans from the start and returns the first index whose section matches, or -1 if none does;
	 * that index is the section's start only when members sharing a letter are adjacent.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getPyj();
			char firstChar = sortStr.toUpperCase().charAt(0);
			// 字符为 |（竖线，属于特殊字符，定义为# ）符号时，设置为#显示
			if (firstChar == '|') {
				firstChar = '#';
			}
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	private String getAlpha(String str) {
		String sortStr = str.trim().substring(0, 1).toUpperCase();
		if (sortStr.matches("[A-Z]")) {
			return sortStr;
		} else {
			return "#";
		}
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
