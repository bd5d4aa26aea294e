/*
 * Shows the members of one organization account as a list grouped under the first letter of each
 * member's pyj value, with a letter side bar, a pinned section title and a footer count.
 * onCreateView must run first because it sets app, selfsp and serverType, which initViews and
 * every later step read. Loading runs in AtoZAsyncTask: the background step reads members from
 * UCDao and builds the side bar letters, then the UI step refills sourceDataList, the same list
 * object SortAdapter holds, and sets loadFinish back to true. The account to load is the static
 * AddressState.currentAccountId when set, otherwise the user's own account, and the account popup
 * writes that shared state.
 */
package com.rentedex.uc.ui.atoz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.adapter.AddressAccountAdapter;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.commmon.CommonUtil;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.AddressAccountItemInfo;
import com.rentedex.uc.entity.address.MyDetails;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.entity.address.OrgUnitVo;
import com.rentedex.uc.ui.AddressState;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.persondetails.PersonDatailsActivity;
import com.rentedex.uc.ui.search.SearchActivity;
import com.rentedex.uc.widget.atoz.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AtoZContactListFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Value of the "servertype" preference under which the account switch arrow is shown and the
	 * account popup can open.
	 */
	private static final String SERVER_TYPE = "group";
	private SideBar sideBar;
	private TextView dialog;
	private ListView sortListView;
	private TextView tvCount;
	private SortAdapter adapter;

	private TextView title;
	private LinearLayout titleLayout;
	private RelativeLayout rlSelectAccount;
	private TextView tvSelectAccount;
	/**
	 * Id of the account last picked in the popup or loaded through loadData; both compare against
	 * it to skip reloading the same account.
	 */
	private String currentAccountId;
	private RelativeLayout rl_address_search;
	private PopupWindow accountPopUpWindow;
	private LinearLayout ll_address_loading;
	private List<OrgMemberinfoVo> sourceDataList;
	private SharedPreferences selfsp;
	private String serverType;
	private LayoutInflater inflater;
	private LinearLayout footerView;
	/**
	 * False from onPreExecute until onPostExecute of a load; loadData does nothing while it is
	 * false, so loads started from that path don't overlap.
	 */
	private boolean loadFinish = true;
	private AppContext app;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.uc_atoz_fragment, null);
		// The footer is inflated here, before initViews, because initViews adds it to the list.
		footerView = (LinearLayout) inflater.inflate(
				R.layout.uc_atoz_list_view_footer, null);
		tvCount = (TextView) footerView.findViewById(R.id.tv_footer_count);
		app = (AppContext) getActivity().getApplication();
		selfsp = GlobalEntityCache.getInstance(app).getSelfSp();
		// Empty when the preference is missing, so the account switch stays disabled.
		serverType = selfsp.getString("servertype", "");
		initViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		inflater = LayoutInflater.from(getActivity());
		MyDetails myDetails = GlobalEntityCache.getInstance(app)
				.getMyDetails();
		if (myDetails != null) {
			tvSelectAccount.setText(myDetails.getOrg_account_name());
		}
		sourceDataList = new ArrayList<OrgMemberinfoVo>();
		// The adapter keeps this list object, so later loads fill it in place instead of passing a
		// new list; the last argument is the prefix put before each member photo path.
		adapter = new SortAdapter(getActivity(), sourceDataList,
				selfsp.getString("KEY_PHOTO_URL", ""));
		String id;
		// Falls back to the user's own account when no account has been chosen yet.
		if (TextUtils.isEmpty(AddressState.currentAccountId)) {
			id = (GlobalEntityCache.getInstance(app).getMyDetails())
					.getOrg_account_id();
		} else {
			id = AddressState.currentAccountId;
		}
		UCDao ucDao = GlobalEntityCache.getInstance(app).getUcdao();
		if (ucDao != null) {
			// When the DAO knows the unit, its name replaces the account name set above.
			OrgUnitVo unit = ucDao.getUnitInfo(id);
			if (unit != null) {
				tvSelectAccount.setText(unit.getName());
			}
		}
		// The first load always runs here, whatever loadFinish is, and currentAccountId stays
		// unset, so the first loadData call with a chosen account reloads even if this load used
		// the same id.
		new AtoZAsyncTask().execute(id);

		setupContactsListView();
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// getPositionForSection returns -1 when no member starts with the touched letter;
				// the list then stays where it is.
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer sits at position adapter.getCount(), so this check keeps footer taps
				// from opening a details screen.
				if (position < adapter.getCount()
						&& adapter.getItem(position) != null) {

					OrgMemberinfoVo member = (OrgMemberinfoVo) adapter
							.getItem(position);
					Intent intent = new Intent(getActivity(),
							PersonDatailsActivity.class);
					intent.putExtra("OrgMemberinfoVo", member);
					intent.putExtra(PersonDatailsActivity.FROM_TYPE, PersonDatailsActivity.FROM_A_TO_Z);
					startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.tran_next_in, R.anim.tran_next_out);
				}
			}
		});
	}

	private int lastFirstVisibleItem = -1;
	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数

	/**
	 * Reloads the list when the shared account choice may have changed. It returns at once while a
	 * load runs or before onCreateView has set app, and skips the load when AddressState holds the
	 * same id as currentAccountId; with no chosen account it always reloads the user's own
	 * account.
	 */
	public void loadData() {
		if (loadFinish && app != null) {
			String id;
			if (TextUtils.isEmpty(AddressState.currentAccountId)) {
				id = (GlobalEntityCache.getInstance(app).getMyDetails())
						.getOrg_account_id();
			} else {
				id = AddressState.currentAccountId;
				if (TextUtils.equals(currentAccountId, AddressState.currentAccountId)) {
					return;
				}
				// The label and currentAccountId change only in this branch, so reloading the
				// user's own account keeps the current label.
				tvSelectAccount.setText(GlobalEntityCache.getInstance(app).getUcdao()
						.getUnitInfo(id).getName());
				currentAccountId = AddressState.currentAccountId;
			}
			new AtoZAsyncTask().execute(id);
		}
	}

	private void initViews(View view) {
		sideBar = (SideBar) view.findViewById(R.id.sidrbar);
		dialog = (TextView) view.findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		sortListView = (ListView) view.findViewById(R.id.country_lvcountry);

		titleLayout = (LinearLayout) view.findViewById(R.id.title_layout);
		title = (TextView) view.findViewById(R.id.title);
		rlSelectAccount = (RelativeLayout) view
				.findViewById(R.id.rl_select_account);
		rlSelectAccount.setOnClickListener(this);
		tvSelectAccount = (TextView) view.findViewById(R.id.tv_select_account);
		rl_address_search = (RelativeLayout) view
				.findViewById(R.id.rl_address_search);
		rl_address_search.setOnClickListener(this);
		// The footer is added before setupContactsListView calls setAdapter, the order older
		// ListView versions need.
		sortListView.addFooterView(footerView);
		ll_address_loading = (LinearLayout) view
				.findViewById(R.id.ll_address_loading);
		// Only the group server type shows the drop-down arrow beside the account name; otherwise
		// any compound drawable is cleared.
		if (!serverType.equals(SERVER_TYPE)) {

			tvSelectAccount.setCompoundDrawables(null, null, null, null);
		} else {
			Drawable drawable = getResources().getDrawable(
					R.drawable.ic_address_acc_bt);
			// setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
			// own size.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			tvSelectAccount.setCompoundDrawables(null, null, drawable, null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Undoes the hide done when the search row is tapped, so the row returns when this screen
		// comes back.
		rl_address_search.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * Wires the adapter and a scroll listener that keeps the pinned title showing the first
	 * visible row's letter and pushes it up as the next section's header scrolls in.
	 */
	private void setupContactsListView() {
		sortListView.setAdapter(adapter);
		sortListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Needs at least two rows because the section of firstVisibleItem + 1 is read
				// below.
				if (adapter.getCount() > 1) {
					int section = adapter
							.getSectionForPosition(firstVisibleItem);
					int nextSection = adapter
							.getSectionForPosition(firstVisibleItem + 1);

					int nextSecPosition = adapter
							.getPositionForSection(nextSection);
					// A new first row clears any upward shift left from the previous section
					// change.
					if (firstVisibleItem != lastFirstVisibleItem) {
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout
								.getLayoutParams();
						params.topMargin = 0;
						titleLayout.setLayoutParams(params);
					}
					title.setText(String.valueOf((char) section));
					// The title is shifted only when the row right after the first visible one
					// opens a new section. Example: with a 40 px title and the first row's bottom
					// at 25 px, topMargin becomes -15, so the title slides up with the row; once
					// the bottom is 40 px or more, the margin goes back to 0.
					if (nextSecPosition == firstVisibleItem + 1) {
						View childView = view.getChildAt(0);
						if (childView != null) {
							int titleHeight = titleLayout.getHeight();
							int bottom = childView.getBottom();
							ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout
									.getLayoutParams();
							if (bottom < titleHeight) {
								params.topMargin = bottom - titleHeight;
								titleLayout.setLayoutParams(params);
							} else {
								if (params.topMargin != 0) {
									params.topMargin = 0;
									titleLayout.setLayoutParams(params);
								}

							}
						}

					}
					// Saved so the reset above runs once per change of first row, not on every
					// scroll callback.
					lastFirstVisibleItem = firstVisibleItem;
				}
			}
		});
	}

	// 剔除主副岗位重复人员,将主副岗位整合成一条记录
	private List<OrgMemberinfoVo> mergeMainPostAndSecondPost(
			List<OrgMemberinfoVo> departmentMemberList) {
		Map<String, OrgMemberinfoVo> tempMap = new HashMap<String, OrgMemberinfoVo>();
		for (final OrgMemberinfoVo memberInfo : departmentMemberList) {
			final String memberId = memberInfo.getMemberid();
			OrgMemberinfoVo oldMemberInfo = tempMap.get(memberId);
			if (oldMemberInfo == null) {
				// 保存第一次出现的人员信息
				tempMap.put(memberId, memberInfo);
			} else {
				// 检查岗位类型，添加岗位信息
				final String newPostType = memberInfo.getPost_type();
				if ("Main".equals(newPostType)) {
					oldMemberInfo.setPost_name(memberInfo.getPost_name() + "/"
							+ oldMemberInfo.getPost_name());
				} else {
					oldMemberInfo.setPost_name(oldMemberInfo.getPost_name()
							+ "/" + memberInfo.getPost_name());
				}
				tempMap.put(memberId, oldMemberInfo);
			}
		}
		departmentMemberList.clear();
		List<OrgMemberinfoVo> resultList = new ArrayList<OrgMemberinfoVo>();
		Iterator<Map.Entry<String, OrgMemberinfoVo>> iterator = tempMap.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, OrgMemberinfoVo> item = iterator.next();
			resultList.add(item.getValue());
		}
		tempMap.clear();

		return resultList;

	}

	private class AtoZAsyncTask
			extends
			AsyncTask<String, Integer, Pair<List<OrgMemberinfoVo>, List<String>>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Blocks loadData until onPostExecute sets it back.
			loadFinish = false;
			ll_address_loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Pair<List<OrgMemberinfoVo>, List<String>> doInBackground(
				String... params) {
			String accountId = params[0];
			List<OrgMemberinfoVo> memberList = GlobalEntityCache
					.getInstance(app).getUcdao()
					.getMemberListByAccountId(accountId, true);
			List<String> charList = new ArrayList<String>();
			Set<String> set = new HashSet<String>();
			for (OrgMemberinfoVo orgMemberinfoVo : memberList) {
				String sortStr = orgMemberinfoVo.getPyj();
				// Only the uppercased first character counts; '|' is grouped as '#', the same
				// mapping SortAdapter uses, so side bar letters match the list's sections.
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == '|') {
					firstChar = '#';
				}
				// The set keeps each letter once however many members share it.
				set.add(String.valueOf(firstChar));

			}
			charList.addAll(set);
			// Sorts letters in natural order with '#' last. Example: {"#", "B", "A"} becomes ["A",
			// "B", "#"].
			Collections.sort(charList, new Comparator<String>() {
				public int compare(String lhs, String rhs) {
					int result;
					if (!lhs.equals("#") && rhs.equals("#")) {
						result = -1;
					} else if (lhs.equals("#") && !rhs.equals("#")) {
						result = 1;
					} else {
						result = lhs.compareTo(rhs);
					}
					return result;
				}
			});
			return Pair.create(memberList, charList);
		}

		@Override
		protected void onPostExecute(
				Pair<List<OrgMemberinfoVo>, List<String>> result) {
			super.onPostExecute(result);
			// Clearing and refilling the adapter's own list before notifyDataSetChanged replaces
			// the rows without a new adapter.
			sourceDataList.clear();
			sourceDataList.addAll(result.first);
			sideBar.setLetters(result.second.toArray(new String[result.second.size()]));
			if (result.first.size() > 0) {
				// The pinned title starts with the first member's letter, with the same '|' to '#'
				// mapping, before any scroll event updates it.
				char c = result.first.get(0).getPyj().charAt(0);
				if (c == '|') {
					c = '#';
				}
				String value = String.valueOf(c).toUpperCase();
				title.setText(value);
			}
			adapter.notifyDataSetChanged();
			// The pinned title is hidden when the account has no members; the list is made
			// invisible rather than gone.
			titleLayout.setVisibility(adapter.getCount() > 0 ? View.VISIBLE
					: View.GONE);
			int size = sourceDataList.size();
			footerView.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
			sortListView.setVisibility(size > 0 ? View.VISIBLE : View.INVISIBLE);
			if (size > 0) {
				// The member count is passed as a string to the footer format.
				String count = getActivity().getString(
						R.string.uc_contact_count_footer,
						size + "");
				tvCount.setText(count);
			}
			ll_address_loading.setVisibility(View.INVISIBLE);
			// Set last, after all views are updated, so loadData can start another load.
			loadFinish = true;

		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rl_select_account:
			// 集团版本,才具有多单位的切换
			if (serverType.equals(SERVER_TYPE)) {
				if (accountPopUpWindow == null
						|| !accountPopUpWindow.isShowing()) {
					showSelectAccount();
				}
			}
			break;
		case R.id.rl_address_search:
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			startActivity(intent);
			// The search row stays hidden while the search screen is open and is shown again in
			// onResume.
			rl_address_search.setVisibility(View.GONE);
			break;
		default:
			break;
		}

	}

	/**
	 * Turns every unit of type "account" into a popup item with an indent level derived only from
	 * its path and the previous item's path, so the DAO order decides the tree shape.
	 */
	private List<AddressAccountItemInfo> convertAccountList() {
		// 重新加载集团单位
		List<OrgUnitVo> allAccount = GlobalEntityCache.getInstance(app)
				.getUcdao().getAllUnit("account");
		List<AddressAccountItemInfo> accountList = new ArrayList<AddressAccountItemInfo>();
		String prePath = "";
		int pathLeng = 0;
		int prePathLeng = 0;
		int preLevel = 0;
		for (OrgUnitVo orgUnitVo : allAccount) {
			String path = orgUnitVo.getPath();
			pathLeng = path.length();
			prePathLeng = prePath.length();
			AddressAccountItemInfo accountItemInfo = new AddressAccountItemInfo();
			int level;

			// The first item is level 0; a longer path that extends the previous one is one level
			// deeper; a path of equal length that matches the previous one except its last four
			// characters is a sibling at the same level; anything else is level 0. Example: "0001"
			// is 0, "00010002" is 1, "00010003" is 1, "0002" is 0.
			if (TextUtils.isEmpty(prePath)) {
				level = 0;
			} else {
				if (path.startsWith(prePath) && prePathLeng < pathLeng) {
					level = preLevel + 1;
				} else {
					if (pathLeng == prePathLeng
							&& path.substring(0, pathLeng - 4).equals(
									prePath.substring(0, prePathLeng - 4))) {
						level = preLevel;
					} else {
						level = 0;
					}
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

		return accountList;
	}

	/**
	 * Builds a fresh popup list on each open, so the account list is read from the DAO every time.
	 */
	private void showSelectAccount() {
		View contentView = inflater.inflate(
				R.layout.fragment_addresslist_select_popwind, null);
		ListView listView = (ListView) contentView
				.findViewById(R.id.lv_select_account);
		List<AddressAccountItemInfo> resultList = convertAccountList();
		AddressAccountAdapter accountAdapter = new AddressAccountAdapter(
				getActivity(), resultList);
		listView.setAdapter(accountAdapter);
		// The fragment itself handles taps on this list through onItemClick.
		listView.setOnItemClickListener(this);

		accountPopUpWindow = new PopupWindow(contentView,
				CommonUtil.dip2px(getActivity(), 280.0F),
				CommonUtil.dip2px(getActivity(), 300.0F));
		accountPopUpWindow.setOutsideTouchable(true);
		// A background drawable together with outside touch lets a tap outside close the popup,
		// which older platform versions need.
		accountPopUpWindow.setBackgroundDrawable(new BitmapDrawable());
		accountPopUpWindow.setFocusable(true);
		// The x offset centers the popup under the account row. Example: a 600 px row and a 560 px
		// popup give (600 - 560) / 2 = 20 px.
		accountPopUpWindow.showAsDropDown(rlSelectAccount,
				(rlSelectAccount.getWidth() - accountPopUpWindow.getWidth())
						/ 2, 0);
		((HomeActivity) getActivity()).setRlBackground(View.VISIBLE);
		// The HomeActivity background shown just above is hidden again however the popup is
		// dismissed.
		accountPopUpWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				((HomeActivity) getActivity()).setRlBackground(View.GONE);
			}
		});

	}

	/**
	 * Handles picks in the account popup, the only list this fragment registers it on. A pick of a
	 * different account writes the choice into the static AddressState fields other screens read,
	 * resets the level to 0, updates the label and starts a load; the popup is dismissed in every
	 * case, including a pick of the current account.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AddressAccountAdapter listAdapter = (AddressAccountAdapter) parent
				.getAdapter();
		if (position < listAdapter.getCount()
				&& listAdapter.getItem(position) != null) {
			AddressAccountItemInfo item = (AddressAccountItemInfo) listAdapter
					.getItem(position);
			// With no account chosen yet, any pick reloads, even one matching the loaded account.
			if (TextUtils.isEmpty(currentAccountId) || !TextUtils.equals(item.getAccountId(),currentAccountId)) {
				// 保留此次选择的accountId
				AddressState.currentAccountId = item.getAccountId();
				AddressState.currentAccountPath = item.getPath();
				AddressState.currentLevel = 0;
				AddressState.AddressPath = item.getPath();
				currentAccountId = AddressState.currentAccountId;
				tvSelectAccount.setText(item.getName());
				new AtoZAsyncTask().execute(item.getAccountId());
			}
		}
		accountPopUpWindow.dismiss();
	}

}
