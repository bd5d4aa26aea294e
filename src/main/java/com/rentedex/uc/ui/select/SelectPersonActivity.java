/*
 * Hosts a person-selection screen whose middle container holds fragments found by tag. onCreate
 * opens one transaction and hides every tagged fragment already attached, such as ones the
 * fragment manager restored. It then adds the address-list fragment under its tag, or shows the
 * one it already has, and commits. The two fragment fields cache these references so that later
 * transactions can hide or show them without another lookup.
 */
package com.rentedex.uc.ui.select;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.rentedex.uc.R;
import com.rentedex.uc.ui.FragmentAddressList;
import com.rentedex.uc.ui.atoz.AtoZContactListFragment;
import com.rentedex.uc.ui.base.BaseActivity;

public class SelectPersonActivity extends BaseActivity {

	private final static String FRAGMENT_TAG_ADDRESS = "fragment_tag_address_select";
	private final static String FRAGMENT_TAG_ATOZLIST = "fragment_tag_atozlist_select";
	private AtoZContactListFragment atozFragment;// 字母排序
	private FragmentAddressList addressList;// 按部门分组
	private FragmentTransaction ft;
	private FragmentManager fragmentManager;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_person);
		fragmentManager = getSupportFragmentManager();
		ft = fragmentManager.beginTransaction();
		hideFragments(ft);
		// addressList is non-null here only when hideFragments has just recovered it by tag. In
		// that case the same fragment is hidden and then shown again in this transaction, not
		// added a second time.
		if (addressList == null)  {
			addressList = new FragmentAddressList();
			ft.add(R.id.rl_middle, addressList,FRAGMENT_TAG_ADDRESS);
		} else {
			ft.show(addressList);
		}
		// The hide, add and show steps are applied together by this single commit.
		ft.commit();
		
	};
	
	/**
	 * Hides whichever tagged fragments are attached, and first fills a cached field from the
	 * manager if it is still null. Every tagged fragment is therefore hidden before onCreate shows
	 * one.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (fragmentManager.findFragmentByTag(FRAGMENT_TAG_ADDRESS) != null) {
			if (addressList == null)
				addressList = (FragmentAddressList) fragmentManager.findFragmentByTag(FRAGMENT_TAG_ADDRESS);
			transaction.hide(addressList);
		}
		
		if (fragmentManager.findFragmentByTag(FRAGMENT_TAG_ATOZLIST) != null) {
			if (atozFragment == null)
				atozFragment = (AtoZContactListFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_ATOZLIST);
			transaction.hide(atozFragment);	
		}
	
	}
	
	
	@Override
	protected void onConnectionState(boolean isConnected) {

	}

	@Override
	protected void onNetworkState(boolean isConnected) {

	}

}
