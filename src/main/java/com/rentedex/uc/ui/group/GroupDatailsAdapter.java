/*
 * Adapts a list of group members to grid cells that show a round photo, a name and a description.
 * The adapter keeps the caller's list reference, so the caller refills that list and calls
 * notifyDataSetChanged. A delete button on each cell is shown only after setDelete(true), and it
 * removes that member from the same list.
 */
package com.rentedex.uc.ui.group;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentedex.uc.R;
import com.rentedex.uc.bean.GroupMemberInfo;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.utils.image.ImageLoader;
import com.rentedex.uc.widget.roundimage.CircularImage;

import java.util.List;

public class GroupDatailsAdapter extends BaseAdapter {
	private Context mContext;
	private List<GroupMemberInfo> list;
	private boolean isDelete;

	public GroupDatailsAdapter(Context mContext, List<GroupMemberInfo> list) {
		this.mContext = mContext;
		this.list = list;
	}

	/**
	 * Takes effect on the next bind; call notifyDataSetChanged to redraw the visible cells.
	 */
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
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
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder vh = null;

		// Cells are recycled. A new cell is inflated and its views are cached in a ViewHolder tag,
		// while a reused cell takes its holder from the tag, so every view below is set again on
		// each bind.
		if (convertView == null) {

			vh = new ViewHolder();

			convertView = View.inflate(mContext, R.layout.item_group_person, null);
			vh.tvPersonName = (TextView) convertView.findViewById(R.id.tv_person_name);
			vh.tvPersonDesc = (TextView) convertView.findViewById(R.id.tv_person_desc);
			vh.tvDelete = (TextView) convertView.findViewById(R.id.tv_delete);
			vh.ivHeadIcon = (CircularImage) convertView.findViewById(R.id.person_icon);

			convertView.setTag(vh);

		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final GroupMemberInfo item = list.get(position);

		// 控制删除按钮显示
		if (isDelete) {
			vh.tvDelete.setVisibility(View.VISIBLE);
		} else {
			vh.tvDelete.setVisibility(View.GONE);
		}

		// 删除
		vh.tvDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				list.remove(position);
				notifyDataSetChanged();
			}
		});

        GlobalEntityCache entityCache = GlobalEntityCache.getInstance(mContext);
		
		ImageLoader imageLoader = entityCache.getImageLoader();
		// The loading image is set on the shared loader on every bind. The photo URL is the
		// cache's photo prefix followed by the member's photo value, and no request is made when
		// the photo is empty: a reused row then shows the default photo again.
		imageLoader.setLoadingImage(R.drawable.ic_defult_photo);
		
		if(!TextUtils.isEmpty(item.getPhoto())){
			imageLoader.DisplayImage(entityCache.getPhotoPre() + item.getPhoto(),vh.ivHeadIcon);
		}else{
			vh.ivHeadIcon.setImageResource(R.drawable.ic_defult_photo);
		}
		
		vh.tvPersonName.setText(item.getName());
		vh.tvPersonDesc.setText(item.getDesc());

		return convertView;
	}

	static class ViewHolder {

		CircularImage ivHeadIcon; // 圆形头像
		TextView tvPersonName; // 姓名
		TextView tvPersonDesc; // 描述
		TextView tvDelete; // 删除

	}

}
