/*
 * Feeds an expandable list from two parallel lists: groupData holds one pair per header, with
 * first shown as the type name and second as the count text, and childData holds the GroupInfo
 * rows listed under the header at the same index. Header and child rows are recycled through
 * convertView, with a holder stored in the view's tag so findViewById runs only when a row is
 * first inflated. The header icon is chosen again on every bind from the expanded state the list
 * passes in.
 */
package com.rentedex.uc.ui.group;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentedex.uc.R;
import com.rentedex.uc.bean.GroupInfo;

import java.util.List;

public class GroupListExpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * Kept as the caller's own list references, not copies; childData.get(i) must belong to
	 * groupData.get(i), or counts and children come out under the wrong header or the lookup
	 * throws.
	 */
	private List<Pair<String, String>> groupData;
	private List<List<GroupInfo>> childData;
	private Context mContext;

	public GroupListExpandableListAdapter(Context context,
			List<Pair<String, String>> groupData, List<List<GroupInfo>> childData) {
		super();
		this.mContext = context;
		this.childData = childData;
		this.groupData = groupData;
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// An empty inner list gives a header with no children to expand.
		return childData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so a child id is unique only inside its group.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// False tells the list not to rely on these position ids across data changes.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A null convertView means no row is there to recycle, so one is inflated and its views
		// are cached in a new holder; otherwise the holder put in the tag earlier is reused.
		ExpandableGroupHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_group_type, null);
			holder = new ExpandableGroupHolder();
			holder.group_icon = (ImageView) convertView
					.findViewById(R.id.iv_grouptype_icon);
			holder.group_type = (TextView) convertView
					.findViewById(R.id.tv_grouptype_name);
			holder.group_num=(TextView)convertView.findViewById(R.id.tv_child_num);
			convertView.setTag(holder);
		} else {
			holder = (ExpandableGroupHolder) convertView.getTag();
		}
		// getGroup returns Object, and groupData only ever holds String pairs, so the cast holds.
		@SuppressWarnings("unchecked")
		Pair<String,String> pair=(Pair<String,String>)getGroup(groupPosition);
		holder.group_type.setText(pair.first);
		holder.group_num.setText(pair.second);
		// isExpanded comes from the list on each bind, so the adapter keeps no expansion state of
		// its own.
		if (isExpanded) {
			holder.group_icon
					.setBackgroundResource(R.drawable.ic_group_expanded);
		} else {
			holder.group_icon.setBackgroundResource(R.drawable.ic_group_close);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ExpandableListHolder listHolder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_group_child,
					null);
			listHolder = new ExpandableListHolder();
			listHolder.group_icon = (ImageView) convertView
					.findViewById(R.id.iv_group_icon);
			listHolder.group_name = (TextView) convertView
					.findViewById(R.id.tv_group_name);
			convertView.setTag(listHolder);
		} else {
			listHolder = (ExpandableListHolder) convertView.getTag();
		}
		GroupInfo info = (GroupInfo) getChild(groupPosition, childPosition);
		listHolder.group_name.setText(info.getGroupName());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// True lets child rows take clicks, so a child click listener on the list receives them.
		return true;
	}

	static class ExpandableGroupHolder {
		ImageView group_icon;
		TextView group_type,group_num;
	}

	static class ExpandableListHolder {
		ImageView group_icon;
		TextView group_name;
	}
}
