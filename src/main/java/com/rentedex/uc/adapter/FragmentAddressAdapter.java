/*
 * Binds a mixed list of AddressItemInfo rows: department rows with a member count and a drill-down
 * arrow, contact rows with an avatar and post name, and two kinds of section label. Department and
 * contact rows share one inflated layout whose views are cached in a ViewHolder tag, while label
 * rows are inflated fresh each time. Avatars load through the global image loader from photoUrl
 * plus each member's photo, and UCDao reports whether a department has child departments.
 */
package com.rentedex.uc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentedex.uc.R;
import com.rentedex.uc.business.bitmaputils.BitmapUtil;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.AddressItemInfo;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.entity.address.OrgUnitVo;
import com.rentedex.uc.widget.roundimage.CircularImage;

import java.util.List;

public class FragmentAddressAdapter extends BaseAdapter {
	private final String TAG = "FragmentAddressAdapter";
	private Context context;
	private List<AddressItemInfo> list;
	private UCDao dao;
	private String photoUrl;
	private BitmapUtil bitmapUtil=null;
	public FragmentAddressAdapter(Context context, List<AddressItemInfo> list, UCDao ucDao, String photoUrl) {
		this.context = context;
		this.list = list;
		this.dao=ucDao;
		this.photoUrl=photoUrl;
		bitmapUtil = BitmapUtil.getInstance(context);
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
		// Every row reports id 0, so ids carry no identity.
		return 0;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type=list.get(position).getType();
		ViewHolder holder;
		// Label rows returned below carry no tag, so a recycled label view fails this check and a
		// fresh item layout is inflated instead of casting a null tag.
		if(convertView!=null&&convertView.getTag()!=null){
			holder=(ViewHolder) convertView.getTag();
		}else{
			convertView=View.inflate(context, R.layout.fragment_addresslist_dept_item, null);
			holder=new ViewHolder();
			holder.depticon=(ImageView) convertView.findViewById(R.id.address_item_dept_icon);
			holder.personsicon=(ImageView) convertView.findViewById(R.id.address_item_person_icon);
			holder.personsicon_circle=(CircularImage) convertView.findViewById(R.id.address_item_person_icon_circle);
			holder.name=(TextView) convertView.findViewById(R.id.address_item_name);
			holder.right=(ImageView) convertView.findViewById(R.id.tv_address_right);
			holder.number=(TextView) convertView.findViewById(R.id.tv_address_number);
			convertView.setTag(holder);
		}
		
		if (type == 2) { // 部门
			OrgUnitVo orgUnitVo=list.get(position).getOrgUnitVo();
			int is_internal=orgUnitVo.getIs_internal();
			// is_internal 0 marks an external unit; any other value shows the ordinary department
			// icon.
			if(is_internal==0){//外部单位
				holder.depticon.setBackgroundResource(R.drawable.ic_address_account_wb);
			}else{
				holder.depticon.setBackgroundResource(R.drawable.ic_address_dept);
			}
			String deptname=orgUnitVo.getName();
			holder.name.setText(deptname);
			String count=String.valueOf(orgUnitVo.getMembercount());
			holder.number.setText(count);
			// The arrow is hidden only when the count is "0" and the dao reports no child
			// department under the path. Because of &&, the dao is queried only for empty
			// departments; an empty department that has a child still shows the arrow.
			if("0".equals(count)&&!dao.getHasChildDept(orgUnitVo.getPath())){
				holder.right.setVisibility(View.INVISIBLE);
			}else{
				holder.right.setVisibility(View.VISIBLE);
			}
			// Visibility is set both ways because a recycled view may last have shown a contact
			// row.
			holder.personsicon_circle.setVisibility(View.GONE);
			holder.depticon.setVisibility(View.VISIBLE);
		}else if(type == 3){//联系人
			OrgMemberinfoVo memberinfoVo=list.get(position).getMemberinfoVo();
			// The avatar address is plain concatenation of photoUrl and the member's photo value.
			GlobalEntityCache.getInstance(context).getImageLoader().DisplayImage(photoUrl + memberinfoVo.getPhoto(), holder.personsicon_circle);
			holder.name.setText(memberinfoVo.getName());
			holder.number.setText(memberinfoVo.getPost_name());
			holder.right.setVisibility(View.INVISIBLE);
			holder.personsicon_circle.setVisibility(View.VISIBLE);
			holder.depticon.setVisibility(View.GONE);
		}else if (type == 4) { // 人员分组标题
			// For label rows the holder prepared above goes unused; the returned view is a new
			// label layout with no tag.
			convertView=View.inflate(context, R.layout.fragment_addresslist_label, null);
			TextView tv_address_label=(TextView) convertView.findViewById(R.id.tv_address_label);
			tv_address_label.setText(R.string.Address_account_person);
		}else if(type == 5){//部门分组标题
			convertView=View.inflate(context, R.layout.fragment_addresslist_label, null);
			TextView tv_address_label=(TextView) convertView.findViewById(R.id.tv_address_label);
			tv_address_label.setText(R.string.Address_account_department);
		}
		
		return convertView;
	}
	
	static class ViewHolder {
		ImageView depticon;
		ImageView personsicon;
		TextView name;
		TextView number;
		ImageView right;
		CircularImage personsicon_circle;
	}
}
