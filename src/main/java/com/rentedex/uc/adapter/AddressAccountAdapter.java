/*
 * Shows a flat list of units in a ListView as a tree, one text row per item, with the indent
 * growing with the item's level. The list is kept by reference, not copied, so the caller owns it.
 */
package com.rentedex.uc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentedex.uc.R;
import com.rentedex.uc.commmon.CommonUtil;
import com.rentedex.uc.entity.address.AddressAccountItemInfo;

import java.util.List;

/**
 * 单位选择列表：每行一个单位，按层级缩进
 */
public class AddressAccountAdapter extends BaseAdapter {
	/** 第0级的左边距，dp */
	private static final int BASE_PADDING = 10;
	/** 每级缩进，dp */
	private static final int LEVEL_PADDING = 20;

	private Context context;
	private List<AddressAccountItemInfo> list;

	public AddressAccountAdapter(Context context, List<AddressAccountItemInfo> list) {
		this.context = context;
		this.list = list;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView name;
		// Rows are recycled: a new row stores its TextView as the tag, so later binds skip
		// findViewById.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.fragment_addresslist_account_item, null);
			name = (TextView) convertView.findViewById(R.id.address_item_name);
			convertView.setTag(name);
		} else {
			name = (TextView) convertView.getTag();
		}
		AddressAccountItemInfo item = list.get(position);
		name.setText(item.getName());
		// 按层级缩进
		int left = CommonUtil.dip2px(context, BASE_PADDING + item.getLevel() * LEVEL_PADDING);
		convertView.setPadding(left, convertView.getPaddingTop(),
				convertView.getPaddingRight(), convertView.getPaddingBottom());
		return convertView;
	}
}
