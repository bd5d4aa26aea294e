/*
 * Shows the items of one department in a list, loaded by AddressAsyncTask from the DAO with the
 * parameters "department", id and path. When the DAO reports update state 0 for this department,
 * the fragment shows a loading view and waits instead. It registers as an Observer on the shared
 * AddressObserver, and update() forwards each notification to a Handler. The Handler reloads when
 * this id reports state 1 and pops the back stack when it reports -1. A rightward fling on the
 * list, or a tap on the left header, pops this fragment. Instances come from getInstance, which
 * sets the fields that onActivityCreated reads.
 */
package com.rentedex.uc.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rentedex.uc.R;
import com.rentedex.uc.adapter.FragmentAddressAdapter;
import com.rentedex.uc.business.addressbook.AddressObserver;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.AddressItemInfo;
import com.rentedex.uc.entity.address.OrgUnitVo;
import com.rentedex.uc.entity.address.UpdateObserverInfo;
import com.rentedex.uc.ui.address.AddressAsyncCallBack;
import com.rentedex.uc.ui.address.AddressAsyncTask;
import com.rentedex.uc.ui.address.AddressItemClickCallBack;
import com.rentedex.uc.ui.address.AddressItemClickListener;
import com.rentedex.uc.ui.search.SearchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Fragment showing the contents of one department.
 */
public class FragmentAddressChild extends Fragment implements View.OnClickListener,
		Observer {

	// data
	private AddressAsyncTask addressAsyncTask;
	private UCDao dao;
	/**
	 * One callback instance serves both the initial load and the reloads, so every result lands in
	 * the same list.
	 */
	private MyCallBack myCallBack;
	private FragmentAddressAdapter addressadapter;
	/**
	 * The same list object is given to the click listener and to the adapter, so it is refilled in
	 * place rather than replaced.
	 */
	private List<AddressItemInfo> list;
	private SharedPreferences selfSp;
	/**
	 * The department shown here: its id is matched against notifications, and its id and path form
	 * the query.
	 */
	private OrgUnitVo orgUnitVo;
	public GestureDetector mGestureDetector;
	private AddressObserver addressObserver;
	private AddressItemClickCallBack itemClickCallBack;

	// ui视图
	private View mView;
	@ViewInject(R.id.tv_title_center)
	private TextView tv_title_center; // the central title
	@ViewInject(R.id.tv_left_back)
	private TextView tv_left_back; // the left
	@ViewInject(R.id.ll_all_left)
	private LinearLayout ll_all_left; // the all left region
	@ViewInject(R.id.rl_address_search)
	private RelativeLayout rl_address_search; // the search bar
	@ViewInject(R.id.lv_address)
	private ListView lv_address;
	@ViewInject(R.id.ll_address_loading)
	private LinearLayout ll_address_loading;
	/**
	 * Label for the back area and the title; centerStr is also passed to the item click listener.
	 */
	private String backStr;
	private String centerStr;

	/** fragment工厂 */
	public static FragmentAddressChild getInstance(String backStr,
			String centerStr, OrgUnitVo vo, AddressItemClickCallBack itemClickCallBack) {
		// Sets the fields directly rather than through an arguments Bundle.
		FragmentAddressChild fragment = new FragmentAddressChild();
		fragment.backStr = backStr;
		fragment.centerStr = centerStr;
		fragment.orgUnitVo = vo;
		fragment.itemClickCallBack=itemClickCallBack;
		return fragment;
	}

	/**
	 * Runs the observer notifications on the thread that created this fragment, where the views
	 * may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			UpdateObserverInfo updateObserverInfo = (UpdateObserverInfo) msg.obj;
			switch (msg.what) {
			case 1:// 更新完成
				// Notifications about other departments are ignored.
				if (updateObserverInfo.UpdateId.equals(orgUnitVo.getId())) {
					ll_address_loading.setVisibility(View.GONE);
					String[] currentParm = {
							"department",
							orgUnitVo.getId(), orgUnitVo.getPath() };
					addressAsyncTask = new AddressAsyncTask(dao, myCallBack);
					addressAsyncTask.execute(currentParm);
				}
				break;
			case -1:// 部门被删除
				if (updateObserverInfo.UpdateId.equals(orgUnitVo.getId())) {
					ll_address_loading.setVisibility(View.GONE);
					Toast.makeText(getActivity(),
							orgUnitVo.getName() + "部门已经被删除", Toast.LENGTH_LONG)
							.show();
					// Pops back to, and including, the back-stack entry whose identifier is 0.
					getFragmentManager().popBackStack(0,
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				break;
			default:
				break;
			}
		};
	};

	/************************* method **************************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Same view caching as the host fragment: a cached view is detached from its old parent
		// and reused.
		if (mView != null) {
			ViewGroup viewGroup = (ViewGroup) mView.getParent();
			if (viewGroup != null) {
				viewGroup.removeView(mView);
			}
			return mView;
		}
		mView = inflater.inflate(R.layout.fragment_address_child, null);
		ViewUtils.inject(this, mView);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init data
		tv_left_back.setText(backStr);
		tv_title_center.setText(centerStr);

		// set click listener.
		ll_all_left.setOnClickListener(this);
		rl_address_search.setOnClickListener(this);
		ll_address_loading.setOnClickListener(this);

		// The DAO and preferences come from the shared cache singleton and are reused by the
		// reloads in the Handler.
		dao = GlobalEntityCache.getInstance(getActivity()).getUcdao();
		list = new ArrayList<AddressItemInfo>();
		selfSp = GlobalEntityCache.getInstance(getActivity()).getSelfSp();
		myCallBack = new MyCallBack();
		// Created here but run only if the department is not still updating.
		addressAsyncTask = new AddressAsyncTask(dao, myCallBack);

		mGestureDetector = new GestureDetector(getActivity(),
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// 过滤掉纵向滑动方法
						if (Math.abs(e2.getRawY() - e1.getRawY()) > 200) {
							return super.onFling(e1, e2, velocityX, velocityY);
						} else {
							// 初速度相对较慢赖着不回就过滤掉吧，鲁棒性最重要！
							if (Math.abs(velocityX) < 200) {
								return super.onFling(e1, e2, velocityX,
										velocityY);
							} else {
								// 滑动距离判定
								if (e2.getRawX() - e1.getRawX() > 200.0f) {
									getFragmentManager()
											.popBackStackImmediate();
									return true;
								} else {
									return super.onFling(e1, e2, velocityX,
											velocityY);
								}
							}
						}
					}
				});

		lv_address
				.setOnItemClickListener(new AddressItemClickListener(
						getActivity(), centerStr, list, itemClickCallBack));
		// Returning the detector's result skips the list's own handling for any event the detector
		// consumes.
		lv_address.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		// state 0: the department is still being updated
		if (dao.getUpdateState(orgUnitVo.getId()) == 0) {
			ll_address_loading.setVisibility(View.VISIBLE);
		} else {
			String[] currentParm = {
					"department",
					orgUnitVo.getId(), orgUnitVo.getPath() };
			addressAsyncTask.execute(currentParm);
		}
		/** 状态监听 */
		addressObserver = GlobalEntityCache.getInstance(getActivity())
				.getAddressBookService().getAddressObserver();
		// If the service has no observer, no live updates arrive and a department still loading
		// keeps its loading view.
		if (addressObserver != null) {
			addressObserver.addObserver(this);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters so the shared observer stops notifying a destroyed fragment.
		if (addressObserver != null) {
			addressObserver.deleteObserver(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_all_left:
			getFragmentManager().popBackStackImmediate();
			break;
		case R.id.rl_address_search:
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			startActivity(intent);
			// The search bar is hidden while search is open; onResume shows it again on return.
			rl_address_search.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onResume() {
		rl_address_search.setVisibility(View.VISIBLE);
		super.onResume();
	}

	private class MyCallBack implements AddressAsyncCallBack {
		@Override
		public void onPreExecute() {
		}

		@Override
		public void onPostExecute(List<AddressItemInfo> result) {
			// An empty result is reported through addUpdateDept with the current account id, this
			// department's id and false.
			if (result.size() == 0) {
				GlobalEntityCache
						.getInstance(getActivity())
						.getAddressBookService()
						.addUpdateDept(AddressState.currentAccountId,
								orgUnitVo.getId(), false);
			}
			// Clears and refills the list in place, because the click listener keeps this exact
			// reference.
			list.removeAll(list);
			list.addAll(result);
			// A new adapter is built on every load, with the saved photo URL, or "" when none is
			// stored.
			addressadapter = new FragmentAddressAdapter(getActivity(), list,
					dao, selfSp.getString("KEY_PHOTO_URL", ""));
			lv_address.setAdapter(addressadapter);
			ll_address_loading.setVisibility(View.GONE);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		UpdateObserverInfo updateObserverInfo = (UpdateObserverInfo) data;
		Message msg = handler.obtainMessage();
		// The notification's state selects the Handler branch; states other than 1 and -1 are
		// dropped there.
		msg.what = updateObserverInfo.state;
		msg.obj = updateObserverInfo;
		handler.sendMessage(msg);
	}
}
