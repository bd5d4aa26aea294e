/*
 * Hosts two tabs, an address list and an A-Z contact list, in one container and switches between
 * them with a radio group in the title bar. Each switch runs one transaction. It hides whichever
 * tagged tab fragment already exists, then either adds the chosen one under its tag or shows it
 * again and asks it to refresh (toHome or loadData). Tapping a department in the address list goes
 * through a callback that pushes a FragmentAddressChild into a separate child container on the
 * back stack, so going back removes it. Setup order matters: onActivityCreated installs the radio
 * listener before checking the first button, and that check loads the first tab.
 */
package com.rentedex.uc.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.business.addressbook.AddressBookService;
import com.rentedex.uc.entity.address.OrgUnitVo;
import com.rentedex.uc.ui.address.AddressItemClickCallBack;
import com.rentedex.uc.ui.atoz.AtoZContactListFragment;

/**
 * Fragment switching between the address book and the A-Z contact list.
 */
public class FragmentAddressAndAtoZ extends Fragment {
	/** app class */
	private AppContext app;
	/** view */
	private View mView;
	/** FragmentManager */
	private FragmentManager fragmentManager;
	/**
	 * Reused for every transaction; each method that assigns it also commits it before returning.
	 */
	private FragmentTransaction ft;
	/** tag */
	private final String FRAGMENT_TAG_ADDRESS = "tag_address";
	private final String FRAGMENT_TAG_ATOZ = "tag_atoz";
	
	private AtoZContactListFragment atoZContactListFragment;
	private FragmentAddressList fragmentAddressList;

	/** ui */
	@ViewInject(R.id.rg_titlebar_center_group)
	private RadioGroup rg_titlebar_center_group;
	public AddressBookService addressService; 
	private AddressItemClickCallBack addressItemClickCallBack;
	protected static final String TAG = "FragmentAddressAndAtoZ";

	/************************* method **************************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached across view recreation. It is first detached from its old
		// parent, because a view that still has a parent cannot be added to a new container.
		if (mView != null) {
			ViewGroup viewGroup = (ViewGroup) mView.getParent();
			if (viewGroup != null) {
				viewGroup.removeView(mView);
			}
			return mView;
		}
		mView = inflater.inflate(R.layout.fragment_address_and_atoz, null);
		// Fills the @ViewInject fields from this view, so rg_titlebar_center_group is usable only
		// after this call.
		ViewUtils.inject(this, mView);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		app = (AppContext) getActivity().getApplication();
		fragmentManager = getFragmentManager();
		addressItemClickCallBack=new AddressItemClickCallBack() {
			@Override
			public void onDepartmentClick(String backStr, String centerStr, OrgUnitVo orgUnitVo) {
				// The callback passes itself to the child, so departments nested inside the child
				// push further children in the same way.
				FragmentAddressChild childFragment = FragmentAddressChild.getInstance(backStr, centerStr, orgUnitVo,this);
				ft = fragmentManager.beginTransaction();
				// The first pair animates the add, and the second pair runs when the entry is
				// popped from the back stack.
				ft.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out,
						R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);
				ft.add(R.id.rl_child_content, childFragment);
				// Puts the child on the back stack, so back navigation or popBackStack removes it
				// and uncovers the tabs.
				ft.addToBackStack(null);
				ft.commit();
			}
		};
		// The listener must exist before the first button is checked below; otherwise that initial
		// check would not load the address tab.
		rg_titlebar_center_group
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.rb_title_address:
							toAddress();
							break;
						case R.id.rb_title_az:
							toAtoZ();
							break;
						}
					}
				});
		((RadioButton) rg_titlebar_center_group.getChildAt(0)).setChecked(true);
	}

	/**
	 * On first use this adds a new list fragment; on later switches it shows the existing one
	 * again and resets it with toHome.
	 */
	private void toAddress() {
		ft = fragmentManager.beginTransaction();
		hideFragments(ft);
		fragmentAddressList = (FragmentAddressList) fragmentManager.findFragmentByTag(FRAGMENT_TAG_ADDRESS);
		if (fragmentAddressList == null) {
			fragmentAddressList = new FragmentAddressList();
			// The callback is handed over only when the fragment is created, so it must be set
			// before the add.
			fragmentAddressList.addressItemClickCallBack=addressItemClickCallBack;
			ft.add(R.id.rl_content, fragmentAddressList, FRAGMENT_TAG_ADDRESS);
		} else {
			fragmentAddressList = (FragmentAddressList) fragmentManager.findFragmentByTag(FRAGMENT_TAG_ADDRESS);
			ft.show(fragmentAddressList);
			fragmentAddressList.toHome();
		}
		ft.commit();
		
	}

	/**
	 * Mirrors toAddress, except that an existing A-Z fragment reloads its data each time it is
	 * shown again.
	 */
	private void toAtoZ() {
		ft = fragmentManager.beginTransaction();
		hideFragments(ft);
		atoZContactListFragment = (AtoZContactListFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_ATOZ);
		if (atoZContactListFragment == null) {
			atoZContactListFragment = new AtoZContactListFragment();
			ft.add(R.id.rl_content, atoZContactListFragment, FRAGMENT_TAG_ATOZ);
		} else {
			atoZContactListFragment = (AtoZContactListFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_ATOZ);
			ft.show(atoZContactListFragment);
			atoZContactListFragment.loadData();
		}
		ft.commit();

	}

	/**
	 * Hides a tab only if it has already been added under its tag. If its field is still null, the
	 * field is filled from the manager first, so hide never receives null.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (null != fragmentManager.findFragmentByTag(FRAGMENT_TAG_ADDRESS)) {
			if(fragmentAddressList==null){
				fragmentAddressList = (FragmentAddressList) fragmentManager.findFragmentByTag(FRAGMENT_TAG_ADDRESS);
			}
			transaction.hide(fragmentAddressList);
		}
		if (null != fragmentManager.findFragmentByTag(FRAGMENT_TAG_ATOZ)) {
			if(atoZContactListFragment==null){
				atoZContactListFragment = (AtoZContactListFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_ATOZ);
			}
			transaction.hide(atoZContactListFragment);
		}
	}
}
