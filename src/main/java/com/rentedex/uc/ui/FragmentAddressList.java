/*
 * Shows an organization address book: the departments and members under one selected account
 * (unit), read from the local UCDao database. Every list change goes through MyAsyncTask, which
 * takes a query type, a department id and a path, builds the rows in the background, and then
 * replaces the contents of the list that the adapter and the item click listener share. The
 * current position is kept as a path plus a depth, and it is copied into the static AddressState
 * fields. Update progress arrives in two ways: as Observer callbacks, which are handed to a
 * Handler, and as broadcasts caught by UPDateStateReceiver. onActivityCreated must run init()
 * before anything that uses dao or the list.
 */
package com.rentedex.uc.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.adapter.AddressAccountAdapter;
import com.rentedex.uc.adapter.FragmentAddressAdapter;
import com.rentedex.uc.business.addressbook.AddressBookService;
import com.rentedex.uc.business.addressbook.AddressObserver;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.commmon.CommonUtil;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.AddressAccountItemInfo;
import com.rentedex.uc.entity.address.AddressItemInfo;
import com.rentedex.uc.entity.address.MyDetails;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.entity.address.OrgUnitVo;
import com.rentedex.uc.entity.address.UpdateObserverInfo;
import com.rentedex.uc.ui.address.AddressItemClickCallBack;
import com.rentedex.uc.ui.address.AddressItemClickListener;
import com.rentedex.uc.ui.base.BaseFragment;
import com.rentedex.uc.ui.persondetails.PersonDatailsActivity;
import com.rentedex.uc.ui.search.SearchActivity;
import com.rentedex.uc.utils.DialogUtils;
import com.rentedex.uc.utils.ServiceUtils;
import com.rentedex.uc.utils.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

public class FragmentAddressList extends BaseFragment implements
		OnItemClickListener, OnFocusChangeListener, OnClickListener,
		Observer {

	/**
	 * Action of a broadcast the receiver also listens for; no type-specific branch in onReceive
	 * handles it.
	 */
	public static final String RECEIVER_UPDATE_TITLE = "receiver_update_title";

	/**
	 * Class name given to ServiceUtils.isServiceRunning when deciding whether AddressBookService
	 * must be started.
	 */
	private static final String SERVICE_NAME = "com.rentedex.uc.business.addressbook.AddressBookService";

	private static final String TAG = "FragmentAddressList";

	@ViewInject(R.id.ll_address_parent)
	private LinearLayout ll_address_parent;

	/***
	 * 基本组件类
	 */
	@ViewInject(R.id.et_address_search)
	private TextView et_address_search;

	@ViewInject(R.id.lv_address)
	private ListView lv_address;

	@ViewInject(R.id.tv_address_search)
	private TextView tv_address_search;

	@ViewInject(R.id.tv_select_account)
	private TextView tv_select_account;

	@ViewInject(R.id.rl_select_account)
	private RelativeLayout rl_select_account;

	@ViewInject(R.id.rl_address_search)
	private RelativeLayout rl_address_search;

	@ViewInject(R.id.ll_address_loading)
	private LinearLayout ll_address_loading;

	/**
	 * Row data for lv_address. The same instance goes to the adapter and to
	 * AddressItemClickListener, so onPostExecute fills it in place and never reassigns it.
	 */
	private List<AddressItemInfo> list;

	private FragmentAddressAdapter addressadapter;

	private AppContext app;

	private FragmentManager fragmentManager;

	private FragmentTransaction ft;

	private PopupWindow popUpWindow;

	/**
	 * Only when the stored "servertype" equals this value can the user switch accounts: the
	 * selector arrow is shown and rl_select_account opens the popup.
	 */
	private static final String SERVER_TYPE = "group";
	private String serverType;

	private String currentAccId;

	private String currentAccountName;

	private UCDao dao;

	/**
	 * Holds the most recent task. Earlier tasks are not cancelled, so several can run and each one
	 * overwrites the list when it finishes.
	 */
	private MyAsyncTask asyncTask;

	private MyDetails myInfo;

	private SharedPreferences selfsp;
	
	/**
	 * Kept so that onDestroy can remove this fragment from the same notifier it was added to.
	 */
	private AddressObserver addressObserver;

	/**
	 * Runs on the looper of the thread that builds the fragment, so update() can be called from
	 * the service's thread. msg.what carries UpdateObserverInfo.state.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			UpdateObserverInfo info = ((UpdateObserverInfo) msg.obj);
			switch (msg.what) {
			// State 0: the unit list was refreshed, so the popup data is rebuilt, but only for
			// group servers, which are the only ones that show the popup.
			case 0:
				if (serverType.equals(SERVER_TYPE)) {
					loadAccountList();
				}
				Logger.i(TAG, "单位列表更新完毕");
				break;
			// State 1 is acted on only when the update is for the account being shown. If no path
			// has been recorded yet, it is read from the unit table.
			case 1:// 更新数据
				if(info.UpdateId.equals(currentAccId)){
					ll_address_loading.setVisibility(View.GONE);
					if (AddressPath == null) {
						OrgUnitVo myAccount = dao.getUnitInfo(currentAccId);
						String path = myAccount.getPath();
						AddressPath = path;
					}
					currentAccountPath = AddressPath;
					MyAsyncTask tempasyncTask = new MyAsyncTask();
					// The department id is empty, so the task lists only child units under the
					// path and no members.
					String[] currentParm = { "department",
							"",
							AddressPath };
					tempasyncTask.execute(currentParm);
				}
				break;
			// State -1: the shown account was deleted, so the view falls back to the user's own
			// account.
			case -1:
				if (currentAccId.equals(info.UpdateId)) {
					ll_address_loading.setVisibility(View.GONE);
					Toast.makeText(getActivity(),
							currentAccountName + "单位已经被删除",
							Toast.LENGTH_LONG).show();
					loadSelfAccount(myInfo.getOrg_account_id());
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Depth below the account root: 0 at the root, raised on each department drill-in, lowered by
	 * backList.
	 */
	public int currentLevel;

	public HomeActivity.HomeOntouchListener listener;

	/**********************获取账号相关设置 begin**********************/
	private String AddressPath;

	/**
	 * Id of the department being shown; an empty string means the account root. receiver_dept and
	 * receiver_delete broadcasts are matched against it.
	 */
	private String currentShowDeptId;

	private String currentShowDeptName;

	/**
	 * Root path of the selected account, used by toHome as the target of the reset.
	 */
	private String currentAccountPath;

	/**********************返回事件的回调 begin**********************/
	public AddressItemClickCallBack addressItemClickCallBack;

	private AddressItemClickListener addressItemClickListener;

	/**********************监听通知 begin**********************/
	private UPDateStateReceiver selfUpdateReceiver;

	/********************** 单位相关 begin **********************/
	private List<AddressAccountItemInfo> accountList;

	private AddressAccountAdapter accountAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ViewUtils.inject fills the @ViewInject fields from this view, so they stay null until
		// this has run.
		View view = inflater.inflate(R.layout.fragment_addresslist, null);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 注册通知者（AddressBookService）
		addressObserver = GlobalEntityCache.getInstance(getActivity())
				.getAddressBookService().getAddressObserver();
		if (addressObserver != null) {
			addressObserver.addObserver(this);
		}

		// An empty click listener makes the loading overlay clickable, so taps on it are consumed
		// and do not reach the list underneath.
		ll_address_loading.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		fragmentManager = this.getFragmentManager();

		myInfo = GlobalEntityCache.getInstance(getActivity()).getMyDetails();
		// The view starts on the user's own account, and that id is also stored in AddressState.
		currentAccId = myInfo.getOrg_account_id();
		AddressState.currentAccountId=currentAccId;
		currentAccountName = myInfo.getOrg_account_name();
		init();
		loadAccountList();
		// An update state of 0 means the account's data is not ready. The overlay is shown and the
		// load waits for handler state 1 instead of querying now.
		int updateState = dao.getUpdateState(currentAccId);
		if (updateState == 0) {
			ll_address_loading.setVisibility(View.VISIBLE);
		} else {
			loadSelfAccount(currentAccId);
		}
		// The service is started only when there is a connection and the service is either not
		// running or reports UPDATE_ED. Without a connection the overlay is hidden, because no
		// update would arrive.
		if (app.getConnection() != null) {
			if(!ServiceUtils.isServiceRunning(getActivity(), SERVICE_NAME)||AddressBookService.UPDATE_STATE==AddressBookService.UPDATE_ED){
				Intent service = new Intent(app, AddressBookService.class);
				getActivity().startService(service);
			}
		} else {
			ll_address_loading.setVisibility(View.GONE);
		}

	}

	/**
	 * 加载组织结构设置列表（更新）
	 */
	private void loadAccountList() {
		// Builds accountList for the account popup. It is left unchanged when there are no account
		// units.
		boolean haveAccountUT = dao.haveAccountUT();
		if (haveAccountUT) {
			if (myInfo != null && currentAccId
					.equals(myInfo.getOrg_account_id())) {
				tv_select_account.setText(myInfo.getOrg_account_name());
			}
			List<OrgUnitVo> allAccount = dao
					.getAllUnit("account");
			if (allAccount.size() != 0) {
				accountList = new ArrayList<AddressAccountItemInfo>();
				// Each unit's indent level comes only from comparing it with the previous unit, so
				// the order returned by getAllUnit decides the levels. Example: "0001" gives 0,
				// "00010002" gives 1 because it extends the previous path, "00010003" gives 1
				// because it has the same length and the same prefix before its last four
				// characters, and "0002" gives 0.
				String prePath = "";
				int preLevel = 0;
				for (OrgUnitVo orgUnitVo : allAccount) {
					String path = orgUnitVo.getPath();
					int pathLeng = path.length();
					int prePathLeng = prePath.length();
					AddressAccountItemInfo accountItemInfo = new AddressAccountItemInfo();
					int level = 0;
					if (TextUtils.isEmpty(prePath)) {
						level = 0;
					} else {
						if (path.startsWith(prePath) && prePathLeng < pathLeng) {
							level = preLevel + 1;
						} else if (pathLeng == prePathLeng) {
							// When two paths have the same length, they count as siblings only if
							// everything except the last four characters matches. Any other case
							// falls back to level 0.
							if (path.substring(0, pathLeng - 4).equals(
									prePath.substring(0, prePathLeng - 4))) {
								level = preLevel;
							} else {
								level = 0;
							}
						} else {
							level = 0;
						}
					}
					preLevel = level;
					prePath = path;
					accountItemInfo.setLevel(level);
					accountItemInfo.setName(orgUnitVo.getName());
					accountItemInfo.setPath(path);
					accountItemInfo.setAccountId(orgUnitVo.getId());
					accountList.add(accountItemInfo);
				}
			}
		}
	}

	/**
	 * 初始化组件
	 */
	private void init() {
		// Reads the server type and the dao here, so onActivityCreated's loadAccountList and
		// getUpdateState depend on this having run first.
		app = (AppContext) getActivity().getApplication();
		selfsp = GlobalEntityCache.getInstance(app).getSelfSp();
		serverType = selfsp
				.getString("servertype", "");
		list = new ArrayList<AddressItemInfo>();
		// The callback is read from the public field at this moment. A value assigned later does
		// not reach this listener.
		addressItemClickListener = new AddressItemClickListener(
				getActivity(), currentAccountName, list,
				addressItemClickCallBack);
		lv_address.setOnItemClickListener(addressItemClickListener);
		rl_select_account.setOnClickListener(this);
		if (!serverType.equals(SERVER_TYPE)) {
			tv_select_account.setCompoundDrawables(null, null, null, null);
		} else {
			Drawable drawable = getResources().getDrawable(
					R.drawable.ic_address_acc_bt);
			// 这一步必须要做,否则不会显示.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			tv_select_account.setCompoundDrawables(null, null, drawable, null);
		}
		rl_address_search.setOnClickListener(this);

		dao = GlobalEntityCache.getInstance(app).getUcdao();
		addressadapter = new FragmentAddressAdapter(
				getActivity(),
				list,
				dao,
				selfsp.getString(
						"KEY_PHOTO_URL", ""));
		lv_address.setAdapter(addressadapter);

		// Registered once for the fragment's life, as onDestroy unregisters it; a view made again
		// runs init() again and keeps the same receiver.
		if (selfUpdateReceiver == null) {
			selfUpdateReceiver = new UPDateStateReceiver();
			IntentFilter filter = new IntentFilter(
					"uc.intent.action.address.update");
			filter.addAction(RECEIVER_UPDATE_TITLE);
			getActivity().registerReceiver(selfUpdateReceiver, filter);
		}

	}

	/**
	 * 加载自定义单位
	 * 
	 * @param accid
	 *            (选择单位id)
	 */
	private void loadSelfAccount(String accid) {
		// Resets the view to the root of the given account and copies that state into
		// AddressState. The query has an empty department id, so the root shows child units only.
		OrgUnitVo myAccount = dao.getUnitInfo(accid);
		String path = myAccount.getPath();
		String currentName = myAccount.getName();
		// The account name also becomes the back label used by the list's click listener.
		addressItemClickListener.setBackStr(currentName);
		currentAccountName = currentName;
		tv_select_account.setText(currentName);
		AddressPath = path;
		currentLevel = 0;
		currentAccountPath = path;
		AddressState.currentAccountPath=currentAccountPath;
		AddressState.currentAccountId=accid;
		AddressState.currentLevel=0;
		AddressState.AddressPath=path;
		asyncTask = new MyAsyncTask();
		String[] currentParm = { "department",
				"", path };
		asyncTask.execute(currentParm);
	}

	/**
	 * 列表项点击服务监听处理
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// One handler serves two lists, told apart by id: the address list and the account list in
		// the popup.
		if (parent.getId() == R.id.lv_address) {
			AddressItemInfo addressItemInfo = list.get(position);
			if (addressItemInfo.getType() == AddressItemInfo.TYPE_PERS) {
				OrgMemberinfoVo member = addressItemInfo.getMemberinfoVo();
				Intent intent = new Intent(getActivity(),
						PersonDatailsActivity.class);
				intent.putExtra("OrgMemberinfoVo", member);
				intent.putExtra(PersonDatailsActivity.FROM_TYPE, PersonDatailsActivity.FROM_ADDRESS);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.tran_next_in,
						R.anim.tran_next_out);
			} else if (addressItemInfo.getType() == AddressItemInfo.TYPE_DEPT) {
				OrgUnitVo orgUnitVo = addressItemInfo.getOrgUnitVo();
				int memberCount = orgUnitVo.getMembercount();
				// A department is opened only if it has members or child departments; otherwise
				// the tap does nothing and the depth stays the same.
				if (memberCount != 0 || dao.getHasChildDept(orgUnitVo.getPath())) {
					String deptid = orgUnitVo.getId();
					String path = orgUnitVo.getPath();
					String currentName = orgUnitVo.getName();
					AddressPath = path;
					currentLevel++;
					dao.getUnitName(AddressPath.substring(0, AddressPath.length()-4));
					Logger.i(TAG+"2", "当前显示部门名称："+currentName+";部门id="+deptid);
					currentShowDeptId=deptid;
					currentShowDeptName=currentName;
					// In both branches the service is asked to update this department. When its
					// data is not ready, only the overlay is shown, and the receiver_dept
					// broadcast for currentShowDeptId triggers the load later.
					if (dao.getUpdateState(orgUnitVo.getId()) == 0) {
						ll_address_loading.setVisibility(View.VISIBLE);
						//通知更新改目录
						Intent intent = new Intent("uc.intent.action.add.update.task");
						intent.putExtra("currentAccId", currentAccId);
						intent.putExtra("currentShowDeptId", currentShowDeptId);
						getActivity().sendBroadcast(intent);
					} else {
						//通知更新改目录
						Intent intent = new Intent("uc.intent.action.add.update.task");
						intent.putExtra("currentAccId", currentAccId);
						intent.putExtra("currentShowDeptId", currentShowDeptId);
						getActivity().sendBroadcast(intent);
						String[] currentParm = { "department",
								deptid, path };
						asyncTask = new MyAsyncTask();
						asyncTask.execute(currentParm);
					}
				}
			}
		} else if (parent.getId() == R.id.lv_select_account) {// 单位选择点击
			// Choosing an account resets the depth to 0 and records the new account in
			// AddressState before the list is queried.
			AddressAccountItemInfo accountItemInfo = accountList.get(position);
			String path = accountItemInfo.getPath();
			currentAccountPath = path;
			AddressPath=path;
			currentLevel = 0;
			currentAccId=accountItemInfo.getAccountId();
			AddressState.AddressPath=AddressPath;
			AddressState.currentAccountPath=currentAccountPath;
			AddressState.currentLevel=currentLevel;
			AddressState.currentAccountId=currentAccId;
			String currentName = accountItemInfo.getName();
			addressItemClickListener.setBackStr(currentName);
			currentAccountName = currentName;
			tv_select_account.setText(currentName);
			// 通知更新目录
			GlobalEntityCache.getInstance(getActivity()).getAddressBookService().addUpdateAccount(currentAccId, true);
			if (dao.getUpdateState(currentAccId)==0) {
				ll_address_loading.setVisibility(View.VISIBLE);
				popUpWindow.dismiss();
			}else{
				asyncTask = new MyAsyncTask();
				String[] currentParm = { "department",
						"", path };
				asyncTask.execute(currentParm);
				popUpWindow.dismiss();
			}
			
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The hint over the search field is hidden while the field has focus, and also after focus
		// is lost if the text has more than one character.
		if (hasFocus) {
			tv_address_search.setVisibility(View.INVISIBLE);
		} else {
			if (et_address_search.getText().toString().length() > 1) {
				tv_address_search.setVisibility(View.INVISIBLE);
			} else {
				tv_address_search.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		//记录系统退出时的账号信息
		AddressState.AddressPath=AddressPath;
		AddressState.currentAccountPath=currentAccountPath;
		AddressState.currentLevel=currentLevel;
		AddressState.currentAccountId=currentAccId;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reread here so that a changed server type affects onClick. The selector arrow is set
		// only in init(). The search bar hidden in onClick is shown again.
		serverType = selfsp.getString(
				"servertype", "");
		rl_address_search.setVisibility(View.VISIBLE);

	}

	/**
	 * 返回事件
	 */
	public boolean backList() {
		boolean returnBack = false;
		if (currentLevel == 0) {
			currentShowDeptId="";
		} else {
			ll_address_loading.setVisibility(View.GONE);
			// Drops the last four characters to get the parent path, e.g. "000100020003" becomes
			// "00010002".
			AddressPath = AddressPath.substring(0, AddressPath.length() - 4);
			currentLevel--;
			// On reaching the root, the update request carries only the account id and no
			// department id.
			if (currentLevel==0) {
				//通知更新改目录
				Intent intent = new Intent("uc.intent.action.add.update.task");
				intent.putExtra("currentAccId", currentAccId);
				getActivity().sendBroadcast(intent);
			}
			String queryType = "department";
			// The parent's id is looked up from its path. At the root this queries by the account
			// unit's own id, so members placed directly in the account unit are listed too.
			String queryId = dao.getUnitId(AddressPath);
			currentShowDeptId=queryId;
			String[] currentParm = { queryType, queryId, AddressPath };
			asyncTask = new MyAsyncTask();
			asyncTask.execute(currentParm);
			returnBack = true;
		}
		return returnBack;
	}
	
	/**
	 * 回到主页
	 * 
	 * @return
	 */
	public boolean toHome() {
		// Restores the account recorded in AddressState, for example by onStop. It always returns
		// true, and nothing is reloaded when no account path was recorded, or when that account
		// is already shown at its root.
		currentAccountPath=AddressState.currentAccountPath;
		if (!TextUtils.isEmpty(currentAccountPath)) {
			String id = null;
			if (TextUtils.isEmpty(AddressState.currentAccountId)) {
				id = GlobalEntityCache.getInstance(app).getMyDetails().getOrg_account_id();
			}else{
				id = AddressState.currentAccountId;
				if (TextUtils.equals(currentAccId, AddressState.currentAccountId) && currentLevel == 0) {
					return true;
				}
				tv_select_account.setText(GlobalEntityCache.getInstance(app).getUcdao().getUnitInfo(id).getName());
				currentAccId = AddressState.currentAccountId;
			}
			String queryType = "department";
			String queryId = currentAccId;
			currentLevel=0;
			AddressPath=currentAccountPath;
			currentShowDeptId="";
			String[] currentParm = { queryType, queryId, currentAccountPath };
			asyncTask = new MyAsyncTask();
			asyncTask.execute(currentParm);
		}
		return true;
	}

	/***
	 * 点击监听
	 */
	@Override
	public void onClick(View v) {
		// The account popup opens only for group servers and when it is not already showing.
		// Search is disabled until the popup's dismiss listener enables it again.
		switch (v.getId()) {
		case R.id.rl_select_account:
			if (serverType.equals(SERVER_TYPE)) {
				if (popUpWindow == null || !popUpWindow.isShowing()) {
					rl_address_search.setClickable(false);
					showSelectAccount();
				}
			}
			break;
		case R.id.rl_address_search:
			// Hides the search bar until onResume shows it again, and closes the popup if one was
			// created.
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			startActivity(intent);
			rl_address_search.setVisibility(View.GONE);
			if (popUpWindow != null) {
				popUpWindow.dismiss();
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 makes the account selector clickable again.
		if (requestCode == 0) {
			rl_select_account.setClickable(true);
		}
	}

	/**
	 * 显示组织下拉选择窗口
	 */
	private void showSelectAccount() {
		// A new popup is built on every open, sized 280 by 300 dp and filled from the current
		// accountList.
		View view = View.inflate(getActivity(),
				R.layout.fragment_addresslist_select_popwind, null);
		ListView list = (ListView) view.findViewById(R.id.lv_select_account);
		accountAdapter = new AddressAccountAdapter(getActivity(), accountList);
		list.setAdapter(accountAdapter);
		list.setOnItemClickListener(this);
		popUpWindow = new PopupWindow(view, CommonUtil.dip2px(getActivity(),
				280), CommonUtil.dip2px(getActivity(), 300));
		popUpWindow.setOutsideTouchable(true);
		// A background drawable is set together with outside-touchable, so a touch outside the
		// popup closes it.
		popUpWindow.setBackgroundDrawable(new BitmapDrawable());
		popUpWindow.setFocusable(true);
		// Centers the popup under the selector. For example, a 720 px row and a 560 px popup give
		// an x offset of 80.
		int xOff = (rl_select_account.getWidth() - popUpWindow.getWidth()) / 2;
		popUpWindow.showAsDropDown(rl_select_account, xOff, 0);
		((HomeActivity)getActivity()).setRlBackground(View.VISIBLE);
		popUpWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				((HomeActivity)getActivity()).setRlBackground(View.GONE);
				rl_address_search.setClickable(true);
			}
		});

	}

	private class MyAsyncTask extends
			AsyncTask<String, Void, List<AddressItemInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<AddressItemInfo> doInBackground(String... params) {
			// params are query type, department id and path. Members are added only when the
			// department id is not empty; child units under the path are always added.
			List<AddressItemInfo> resultList = new ArrayList<AddressItemInfo>();
			// params[0] 查询类型，params[1] 部门id，params[2] 路径
			if (!TextUtils.isEmpty(params[1])) {
				List<OrgMemberinfoVo> departmentMemberList = dao
						.getDepartmentMember(params[1]);
				if (departmentMemberList.size() > 0) {
					AddressItemInfo itemInfo = new AddressItemInfo();
					itemInfo.setType(AddressItemInfo.TYPE_PERSLABLE);
					resultList.add(itemInfo);
				}
				Map<String, OrgMemberinfoVo> tempMap = new HashMap<String, OrgMemberinfoVo>();
				for (OrgMemberinfoVo memberInfo : departmentMemberList) {
					// Each "Concurrent" post is kept as its own row under a random key. Other
					// posts of the same member merge into one row, with the Main post name first:
					// "Main" A followed by "Deputy" B gives "A/B".
					if ("Concurrent".equals(memberInfo.getPost_type())) {
						tempMap.put(UUID.randomUUID().toString(), memberInfo);
					} else {
						String memberId = memberInfo.getMemberid();
						if (tempMap.get(memberId) == null) {
							tempMap.put(memberId, memberInfo);
						} else {
							OrgMemberinfoVo oldMemberInfo = tempMap.get(memberId);
							String oldPostType = oldMemberInfo.getPost_type();
							if ("Main".equals(oldPostType)) {//主岗和兼岗
								oldMemberInfo.setPost_name(oldMemberInfo.getPost_name() + "/" + memberInfo.getPost_name());
							} else {
								// If the stored row is not Main, the new post name goes in front
								// and the new post type replaces the old one.
								oldMemberInfo.setPost_name(memberInfo.getPost_name() + "/" + oldMemberInfo.getPost_name());
								oldMemberInfo.setPost_type(memberInfo.getPost_type());
							}
							tempMap.put(memberId, oldMemberInfo);
						}
					}
				}
				
				departmentMemberList.clear();
				for (Entry<String, OrgMemberinfoVo> entry : tempMap.entrySet()) {
					departmentMemberList.add(entry.getValue());
				}
				tempMap.clear();
				// HashMap order is arbitrary, so the rows are sorted by ascending sort_id. Members
				// with equal sort_id keep no fixed order.
				Collections.sort(departmentMemberList, new Comparator<OrgMemberinfoVo>() {

					@Override
					public int compare(OrgMemberinfoVo lhs, OrgMemberinfoVo rhs) {
						return lhs.getSort_id() - rhs.getSort_id();
					}
				});
				
				for (OrgMemberinfoVo orgMemberinfoVo : departmentMemberList) {
					AddressItemInfo addressItemInfo = new AddressItemInfo();
					addressItemInfo.setType(AddressItemInfo.TYPE_PERS);
					addressItemInfo.setMemberinfoVo(orgMemberinfoVo);
					resultList.add(addressItemInfo);
				}
				departmentMemberList.clear();
			}

			List<OrgUnitVo> childUnitWherePath = dao.getChildUnitWherePath(
					params[0], params[2]);
			// The department header row is added only below the account root, so the root lists
			// its units without a label.
			if (childUnitWherePath.size()>0&&currentLevel != 0) {
				AddressItemInfo itemInfo = new AddressItemInfo();
				itemInfo.setType(AddressItemInfo.TYPE_DEPTLABLE);
				resultList.add(itemInfo);
			}
			for (OrgUnitVo orgUnitVo : childUnitWherePath) {
				String path = orgUnitVo.getPath();
				if (orgUnitVo.getState() != 0
						&& orgUnitVo.getType().equals(
								"account")) {
					orgUnitVo.getState();
				}
				int personCount;
				// Counts come from the fully updated data once the service reports it is finished,
				// and from the not-yet-updated data before that.
				if (AddressBookService.isFinish) {
					personCount = dao.getDeptPersonCount(path);
				}else{
					personCount = dao.getUnUpdatedDeptPersonCount(path);
				}
				orgUnitVo.setMembercount(personCount);
				AddressItemInfo addressItemInfo = new AddressItemInfo();
				addressItemInfo.setType(AddressItemInfo.TYPE_DEPT);
				addressItemInfo.setOrgUnitVo(orgUnitVo);
				resultList.add(addressItemInfo);
			}

			return resultList;
		}

		@Override
		protected void onPostExecute(List<AddressItemInfo> result) {
			super.onPostExecute(result);
			// An empty result asks the service to queue an update of the current account, with
			// false as the flag.
			if (result.size() == 0) {
				GlobalEntityCache.getInstance(getActivity()).getAddressBookService().addUpdateAccount(currentAccId, false);
			}
			// Replaces the rows in place, because the adapter and the item click listener hold
			// this same list. The view scrolls back to the top and the overlay is hidden.
			list.clear();
			list.addAll(result);
			lv_address.requestLayout();
			addressadapter.notifyDataSetChanged();
			lv_address.setSelection(0);
			ll_address_loading.setVisibility(View.GONE);
		}

	}

	/***
	 * 通知处理
	 */
	private class UPDateStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "network_break" stops the overlay and reports the failure. The other types carry the
			// affected id in "receiver_account_id".
			String type = intent.getStringExtra("receiver_type");
			if("network_break".equals(type)){//更新中断
				ll_address_loading.setVisibility(View.GONE);
				DialogUtils.createInfo(getActivity(), "提示", "网络连接异常,更新中断").show();
			}else{
				String updatedAccId = intent.getStringExtra("receiver_account_id");
				if ("receiver_acclist".equals(type)) {//列表更新
				}else if("receiver_account".equals(type)){
				}else if("receiver_dept".equals(type)){
					Logger.i(TAG+"2", "当前显示部门："+currentShowDeptId+";收到更新完毕部门id="+updatedAccId);
					// Only a department that is being shown is reloaded, at the current
					// AddressPath. The same update for another department is ignored.
					if (updatedAccId.equals(currentShowDeptId)) {
						asyncTask = new MyAsyncTask();
						String[] currentParm = { "department",
								currentShowDeptId, AddressPath };
						asyncTask.execute(currentParm);
					}
				}else if("receiver_delete".equals(type)){
					// If the shown account was deleted, the view falls back to the user's own
					// account and asks the home screen to check its title, with index 1. If only
					// the shown department was deleted, toHome returns to the account root.
					if (currentAccId.equals(updatedAccId)) {
						ll_address_loading.setVisibility(View.GONE);
						Toast.makeText(getActivity(),
								currentAccountName + "单位已经被删除",
								Toast.LENGTH_LONG).show();
						loadSelfAccount(myInfo.getOrg_account_id());
						Intent titleIntent = new Intent("uc.intent.action.update.home.title.check");
						titleIntent.putExtra("index", 1);
						getActivity().sendBroadcast(titleIntent);
					}else if(updatedAccId.equals(currentShowDeptId)){
						ll_address_loading.setVisibility(View.GONE);
						Toast.makeText(getActivity(),
								currentShowDeptName + "部门已经被删除",
								Toast.LENGTH_LONG).show();
						toHome();
					}
				}
			}
		}
	}
	
	@Override
	protected void onNetworkState(boolean b) {
		
	}

	@Override
	protected void onConnectionState(boolean b) {

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registrations made in init() and onActivityCreated, so no broadcast or
		// notifier callback reaches the fragment after destruction.
		if (selfUpdateReceiver != null) {
			getActivity().unregisterReceiver(selfUpdateReceiver);
		}
		if (addressObserver != null) {
			addressObserver.deleteObserver(this);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Can be called off the main thread, so the UI work is posted to the handler, with the
		// update state as the message code.
		UpdateObserverInfo info = (UpdateObserverInfo) data;
		Message message = handler.obtainMessage();
		message.what=info.state;
		message.obj=info;
		handler.sendMessage(message);
	}


}
