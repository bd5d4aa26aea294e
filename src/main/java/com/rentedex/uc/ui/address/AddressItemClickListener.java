/*
 * Routes taps on the address-book list: a member row opens the person details screen, a department
 * row may open that department, and label rows do nothing. Positions index directly into list, so
 * it must hold the same items in the same order as the adapter.
 */
package com.rentedex.uc.ui.address;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.rentedex.uc.R;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.entity.address.AddressItemInfo;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.entity.address.OrgUnitVo;
import com.rentedex.uc.ui.AddressState;
import com.rentedex.uc.ui.persondetails.PersonDatailsActivity;

import java.util.List;

/**
 * listview点击的监听
 * 
 * 
 */
public class AddressItemClickListener implements AdapterView.OnItemClickListener {

	/**
	 * This is cast to Activity when a member is opened, so it must be an Activity.
	 */
	private Context mContext;
	/**
	 * 点击后应该是要调整到的UI上边显示信息,应该跟随UI的调整而变化
	 */
	private String backStr;

	private List<AddressItemInfo> list;

	private AddressItemClickCallBack itemClickCallBack; 

	public AddressItemClickListener(Context context, String backStr,
			List<AddressItemInfo> list, AddressItemClickCallBack itemClickCallBack) {
		super();
		this.mContext = context;
		this.backStr = backStr;
		this.list = list;
		this.itemClickCallBack = itemClickCallBack;
	}

	/**
	 * Update this as the view moves between levels, since every later department tap passes the
	 * current value to the callback.
	 */
	public void setBackStr(String backStr) {
		this.backStr = backStr;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if (list.get(position).getType() == AddressItemInfo.TYPE_PERS) {
			// 是列表中的人员
			OrgMemberinfoVo member = list.get(position).getMemberinfoVo();
			// 跳转到个人详情的界面
			Intent intent = new Intent(mContext, PersonDatailsActivity.class);
			intent.putExtra("OrgMemberinfoVo", member);
			intent.putExtra(PersonDatailsActivity.FROM_TYPE, PersonDatailsActivity.FROM_ADDRESS);
			mContext.startActivity(intent);
			((Activity) mContext).overridePendingTransition(R.anim.tran_next_in,
					R.anim.tran_next_out);
		} else if (list.get(position).getType() == AddressItemInfo.TYPE_DEPT) {
			// 点击了部门
			OrgUnitVo orgUnitVo = list.get(position).getOrgUnitVo();
			String centerStr = orgUnitVo.getName();
			
			int memberCount = orgUnitVo.getMembercount();
			// A department opens only when it has a nonzero member count or child departments. A
			// tap on an empty leaf unit is ignored.
			if (memberCount != 0
					|| GlobalEntityCache.getInstance(mContext).getUcdao().getHasChildDept(
							orgUnitVo.getPath())) {
				
				// 需要更新该部门
				GlobalEntityCache cache = GlobalEntityCache.getInstance(mContext);
				// The department is registered for updating under the current account before the
				// UI callback runs. A null callback still leaves it registered.
				cache.getAddressBookService().addUpdateDept(
						AddressState.currentAccountId, orgUnitVo.getId(), true);
				if (itemClickCallBack != null) {
					itemClickCallBack.onDepartmentClick(backStr, centerStr, orgUnitVo);
				}
			}
		}
	}
}
