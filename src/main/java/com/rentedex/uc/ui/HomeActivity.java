package com.rentedex.uc.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.business.addressbook.AddressBookService;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.commmon.SendPacket;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.ui.base.BaseActivity;
import com.rentedex.uc.ui.chat.HistoryContactListFragment;
import com.rentedex.uc.ui.chat.UCChatActivity;
import com.rentedex.uc.ui.group.FragmentGroupList;
import com.rentedex.uc.ui.listener.HomeListener;
import com.rentedex.uc.utils.log.Logger;

import java.util.ArrayList;

public class HomeActivity extends BaseActivity implements View.OnClickListener 
												,HomeListener
												{

	protected static final String TAG = "HomeActivity";

	public static final int SELECT_TYPE_TO_HOME = 0;
	public static final int SELECT_TYPE_TO_SELECT = 1;

	public static final int TYPE_MSG = 0;
	public static final int TYPE_CENTER = 1;
	public static final int TYPE_ADD = 2;
	public static final int TYPE_SET = 3;
	public static final int TYPE_ATOZ = 4;

	@ViewInject(R.id.ll_home_msg)
	private LinearLayout ll_home_msg;

	@ViewInject(R.id.ll_home_address)
	private LinearLayout ll_home_address;

	@ViewInject(R.id.ll_home_group)
	private LinearLayout ll_home_group;

	@ViewInject(R.id.ll_home_setting)
	private LinearLayout ll_home_setting;

	@ViewInject(R.id.iv_home_msg)
	private ImageView iv_home_msg;

	@ViewInject(R.id.iv_home_address)
	private ImageView iv_home_address;

	@ViewInject(R.id.iv_home_group)
	private ImageView iv_home_group;

	@ViewInject(R.id.iv_home_setting)
	private ImageView iv_home_setting;

	@ViewInject(R.id.tv_home_msg)
	private TextView tv_home_msg;

	@ViewInject(R.id.tv_home_address)
	private TextView tv_home_address;

	@ViewInject(R.id.tv_home_group)
	private TextView tv_home_group;

	@ViewInject(R.id.tv_home_setting)
	private TextView tv_home_setting;

	@ViewInject(R.id.ll_unread_count)
	private LinearLayout ll_unread_count;
	
	@ViewInject(R.id.tv_unread_count)
	private TextView tv_unread_count;
	
	public GestureDetector mGestureDetector;
	
	private HistoryContactListFragment contactListFragment;
	private FragmentAddressAndAtoZ addressAndAtoZ;
	private FragmentGroupList fragmentGroupList;
	private FragmentSetting settingFragment;

	private final static String FRAGMENT_TAG_HISTORY = "fragment_tag_history";
	private final static String FRAGMENT_TAG_ADDRESS_AND_ATOZ = "fragment_tag_address_and_atoz";
	private final static String FRAGMENT_TAG_GROUPLIST = "fragment_tag_grouplist";
	private final static String FRAGMENT_TAG_SETTING = "fragment_tag_setting";

	public AddressBookService addressBookService;

	private FragmentManager fragmentManager;

	private FragmentTransaction ft;

	private UCDao dao;
	
	private AppContext app;

	@ViewInject(R.id.view_pop_back)
	private View view_pop_back;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 不保存状态，避免恢复时重复添加 Fragment
	}

	private int currentMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_home);
		System.out.println("homeactivity onCreate");
		ViewUtils.inject(this);
		ll_home_msg.setOnClickListener(this);
		ll_home_address.setOnClickListener(this);
		ll_home_setting.setOnClickListener(this);
		ll_home_group.setOnClickListener(this);
		
		app= (AppContext) getApplication();
		dao = GlobalEntityCache.getInstance(app).getUcdao();
		fragmentManager = getSupportFragmentManager();
		
		Intent service = new Intent(app,
				AddressBookService.class);
		startService(service);
		
		String myJid = GlobalEntityCache.getInstance(this)
				.getMyDetails().getJid();

		String updateTime = GlobalEntityCache.getInstance(this)
				.getUcdao().getUpdateTime("group", myJid);
		if (app.getConnection() != null) {
			SendPacket.queryAllGroupList(
					app.getConnection(),
					myJid,
					updateTime);
			}
		
		bindService(service, serviceConnection, 0);
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter(
				"uc.intent.action.unread.conut");
		registerReceiver(receiver, filter);
		icReset(R.id.ll_home_msg);
		toMsg();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (UCChatActivity.tag_tomsg) {
			UCChatActivity.tag_tomsg = false;
			toMsg();
		}
	}
	
	private void toMsg() {
		ft = fragmentManager.beginTransaction();
		hideFragments(ft);
		contactListFragment = (HistoryContactListFragment) fragmentManager
				.findFragmentByTag(FRAGMENT_TAG_HISTORY);
		if (contactListFragment == null) {
			contactListFragment = new HistoryContactListFragment();

			ft.add(R.id.rl_middle, contactListFragment,
					FRAGMENT_TAG_HISTORY);
		} else {

			contactListFragment = (HistoryContactListFragment) fragmentManager
					.findFragmentByTag(FRAGMENT_TAG_HISTORY);

			ft.show(contactListFragment);
		}

		icReset(R.id.ll_home_msg);
		currentMenu = TYPE_MSG;
		
		ft.commit();
	}

	public void toAddressAndAtoz() {
		ft = fragmentManager.beginTransaction();
		hideFragments(ft);
		addressAndAtoZ = (FragmentAddressAndAtoZ) fragmentManager
				.findFragmentByTag(FRAGMENT_TAG_ADDRESS_AND_ATOZ);

		if (addressAndAtoZ == null) {
			addressAndAtoZ = new FragmentAddressAndAtoZ();
			ft.add(R.id.rl_middle, addressAndAtoZ,
					FRAGMENT_TAG_ADDRESS_AND_ATOZ);
		} else {
			addressAndAtoZ = (FragmentAddressAndAtoZ) fragmentManager
					.findFragmentByTag(FRAGMENT_TAG_ADDRESS_AND_ATOZ);
			ft.show(addressAndAtoZ);
		}
		
		icReset(R.id.ll_home_address);
		currentMenu = TYPE_CENTER;
		
		ft.commit();
	}

	private void toGroup() {
		ft = fragmentManager.beginTransaction();
		hideFragments(ft);
		fragmentGroupList = (FragmentGroupList) fragmentManager
				.findFragmentByTag(FRAGMENT_TAG_GROUPLIST);
		if (fragmentGroupList == null) {
			fragmentGroupList = new FragmentGroupList();

			ft.add(R.id.rl_middle, fragmentGroupList,
					FRAGMENT_TAG_GROUPLIST);
		} else {
			fragmentGroupList = (FragmentGroupList) fragmentManager
					.findFragmentByTag(FRAGMENT_TAG_GROUPLIST);
			ft.show(fragmentGroupList);

		}
		fragmentGroupList.updateGroupList();

		icReset(R.id.ll_home_group);
		currentMenu = TYPE_SET;
		
		ft.commit();
	}

	private void toSet() {
		ft = fragmentManager.beginTransaction();
		hideFragments(ft);
		
		settingFragment = (FragmentSetting) fragmentManager
				.findFragmentByTag(FRAGMENT_TAG_SETTING);
		if (settingFragment == null) {
			settingFragment = new FragmentSetting();
			ft.add(R.id.rl_middle, settingFragment, FRAGMENT_TAG_SETTING);
		} else {
			settingFragment = (FragmentSetting) fragmentManager
					.findFragmentByTag(FRAGMENT_TAG_SETTING);
			ft.show(settingFragment);
		}

		icReset(R.id.ll_home_setting);
		currentMenu = TYPE_SET;

		ft.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_home_msg:
			toMsg();
			break;
		case R.id.ll_home_address:
			if (currentMenu == TYPE_CENTER) {
				fragmentManager.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				toAddressAndAtoz();
			}
			break;
		case R.id.ll_home_group:
			toGroup();
			break;
		case R.id.ll_home_setting:
			toSet();
			break;
		

		default:
			break;
		}
	}

	private void hideFragments(FragmentTransaction transaction) {
		
		if (fragmentManager
				.findFragmentByTag(FRAGMENT_TAG_HISTORY) != null) {
			if (contactListFragment == null) {
				contactListFragment = (HistoryContactListFragment) fragmentManager
						.findFragmentByTag(FRAGMENT_TAG_HISTORY);
			}
			transaction.hide(contactListFragment);
		}
		if (fragmentManager
				.findFragmentByTag(FRAGMENT_TAG_ADDRESS_AND_ATOZ) != null) {
			if (addressAndAtoZ == null) {
				addressAndAtoZ = (FragmentAddressAndAtoZ) fragmentManager
						.findFragmentByTag(FRAGMENT_TAG_ADDRESS_AND_ATOZ);
			}
			transaction.hide(addressAndAtoZ);
		}
		if (fragmentManager
				.findFragmentByTag(FRAGMENT_TAG_GROUPLIST) != null) {
			if (fragmentGroupList == null) {
				fragmentGroupList = (FragmentGroupList) fragmentManager
						.findFragmentByTag(FRAGMENT_TAG_GROUPLIST);
			}
			transaction.hide(fragmentGroupList);
		}
		
		if (fragmentManager
				.findFragmentByTag(FRAGMENT_TAG_SETTING) != null) {
			if (settingFragment == null) {
				settingFragment = (FragmentSetting) fragmentManager
						.findFragmentByTag(FRAGMENT_TAG_SETTING);
			}
			transaction.hide(settingFragment);
		}

	}

	/**
	 * 将底部导航图标全部置灰，并高亮选中项
	 */
	private void icReset(int id) {
		iv_home_msg.setBackgroundResource(R.drawable.ic_home_msg);
		tv_home_msg.setTextColor(getResources().getColor(R.color.homegrey));
		iv_home_address.setBackgroundResource(R.drawable.ic_home_address);
		tv_home_address.setTextColor(getResources().getColor(R.color.homegrey));
		iv_home_setting.setBackgroundResource(R.drawable.ic_home_setting);
		tv_home_setting.setTextColor(getResources().getColor(R.color.homegrey));
		iv_home_group.setBackgroundResource(R.drawable.ic_home_group);
		tv_home_group.setTextColor(getResources().getColor(R.color.homegrey));

		switch (id) {

		case R.id.ll_home_msg:
			iv_home_msg.setBackgroundResource(R.drawable.ic_home_msg_hl);
			tv_home_msg.setTextColor(getResources().getColor(R.color.homered));
			break;
		case R.id.ll_home_address:
			iv_home_address
					.setBackgroundResource(R.drawable.ic_home_address_hl);
			tv_home_address
					.setTextColor(getResources().getColor(R.color.homered));
			break;
		case R.id.ll_home_group:
			iv_home_group.setBackgroundResource(R.drawable.ic_home_group_hl);
			tv_home_group
					.setTextColor(getResources().getColor(R.color.homered));
			break;
		case R.id.ll_home_setting:
			iv_home_setting.setBackgroundResource(R.drawable.ic_home_setting_hl);
			tv_home_setting
					.setTextColor(getResources().getColor(R.color.homered));
			break;
		default:
			break;
		}

	}

	@Override
	protected void onStart() {
		int totalUnRead = GlobalEntityCache.getInstance(app).getUcdao()
				.getTotalUnRead();
		if (totalUnRead != 0) {
			ll_unread_count.setVisibility(View.VISIBLE);
			if(totalUnRead>99){
				tv_unread_count.setText("99+");
			}else{
				tv_unread_count.setText(String.valueOf(totalUnRead));
			}
			
		} else {
			ll_unread_count.setVisibility(View.INVISIBLE);
		}
		super.onStart();
	}

	private MyReceiver receiver;
	
	public interface HomeOntouchListener {
		public void onTouchEvent(MotionEvent event);
	}

	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uc.intent.action.unread.conut".equals(action)) {
				int newCount = dao.getTotalUnRead();
				if (newCount == 0) {
					tv_unread_count.setText(String.valueOf(newCount));
					ll_unread_count.setVisibility(View.INVISIBLE);
				}else{
					ll_unread_count.setVisibility(View.VISIBLE);
					
					if(newCount>99){
						tv_unread_count.setText("99+");
					}else{
						tv_unread_count.setText(String.valueOf(newCount));
					}
				}
			}
		}

	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			addressBookService = null;
			GlobalEntityCache.getInstance(HomeActivity.this).setAddressBookService(addressBookService);
			Log.e(TAG, "in onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AddressBookService.MyBinder binder = (AddressBookService.MyBinder) service;
			addressBookService = binder.getService();
			GlobalEntityCache.getInstance(HomeActivity.this).setAddressBookService(addressBookService);
			Log.e(TAG, "in onServiceConnected");
		}
	};

	@Override
	protected void onDestroy() {
		Logger.i("生命周期", "HomeActivityonDestory");
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
			contactListFragment = null;
			settingFragment = null;
			if (serviceConnection != null) {
	            unbindService(serviceConnection);
	        }
			super.onDestroy();
	}

	@Override
	protected void onNetworkState(boolean isConnected) {
	}

	@Override
	protected void onConnectionState(boolean isConnected) {
	}
	@Override
	public void setRlBackground(int visibility) {
		view_pop_back.setVisibility(visibility);
	}
	@Override
	public void modifyTopTitle(String toptitle) {
	}
	
	private ArrayList<HomeOntouchListener> touchListeners
	=new ArrayList<HomeActivity.HomeOntouchListener>();
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (HomeOntouchListener listener : touchListeners) {
			listener.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
	
	
	public void registerListener(HomeOntouchListener listener){
		touchListeners.add(listener);
	}
	public void unRegisterListener(HomeOntouchListener listener){
		touchListeners.remove(listener);
	}
	
	@Override
	public void onBackPressed() {
		int count = fragmentManager.getBackStackEntryCount();//可能有多个返回
		System.out.println("count = "+count);
		if(count>0&&currentMenu==TYPE_CENTER){
			fragmentManager.popBackStack();
		}else{
			moveTaskToBack(true);
		}
	}
}
