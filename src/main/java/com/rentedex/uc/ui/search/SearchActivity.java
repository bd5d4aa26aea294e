/*
 * Runs a contact and group search screen that re-queries the local store every time the trimmed
 * search text changes. Each query runs in a SearchTask; a task still running is cancelled first.
 * The task builds a flat list of rows: type 0 is a section title, type 1 a member and type 2 a
 * group. onPostExecute copies those rows into the list shared with the adapter and sets the footer
 * text. Tapping a member or group row opens UCChatActivity with a UcChatParam. The text watcher,
 * the task, resetLayout and the click handlers share list, isEmpty and searchTask.
 */
package com.rentedex.uc.ui.search;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.adapter.SearchAdapter;
import com.rentedex.uc.bean.GroupInfo;
import com.rentedex.uc.bean.UcChatParam;
import com.rentedex.uc.business.addressbook.AddressBookService;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.entity.address.OrgUnitVo;
import com.rentedex.uc.ui.base.BaseActivity;
import com.rentedex.uc.ui.chat.UCChatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
	
	@ViewInject(R.id.et_search_keywords)
	private EditText et_search_keywords;
	
	@ViewInject(R.id.lv_search_result)
	private ListView lv_search_result;
	
	// 包含整个FrameLayout的线性布局（用于检索完成时背景的变色）
	@ViewInject(R.id.ll_search_contains)
	private LinearLayout ll_search_contains;
	
	@ViewInject(R.id.rl_delete)
	private RelativeLayout rl_delete;
	
	@ViewInject(R.id.rl_cancel)
	private RelativeLayout rl_cancel;
	
	/**
	 * Found inside the inflated footer, not injected, because the footer is not part of the
	 * activity layout.
	 */
	private LinearLayout ll_search_noresult;
	
	/**
	 * Units in the order their sections appear in the results; onCreate moves the user's own unit
	 * to the front, and the background task reads this list.
	 */
	private List<OrgUnitVo> allUnit;
	// 检索结果集合
	private List<SearchEntity> list;
	// 检索结果适配器
	private SearchAdapter adapter;
	/**
	 * The most recently started task; each new search replaces it.
	 */
	private SearchTask searchTask;
	// 检索时没有检索到任何结果时显示的viewLayout
	private LinearLayout footerView;
	// 当ListView不显示的时候设置的空view布局
	private TextView tv_search_result;
	// InputMethodManager
	private InputMethodManager inputManager;
	// 高亮显示的字符串
	public String highlight;
	// 是不是SearchEditText为空，为了判断什么时候清除LL的颜色改变
	public boolean isEmpty;
	private UCDao ucdao;
	private AppContext app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		ViewUtils.inject(this);
		app = (AppContext) getApplication();
		ucdao = GlobalEntityCache.getInstance(app).getUcdao();
		// -----------添加FooterView-------------------------------
		footerView = (LinearLayout) View.inflate(this, R.layout.activity_search_noresult, null);
		ll_search_noresult = (LinearLayout) footerView.findViewById(R.id.ll_search_noresult);
		tv_search_result = (TextView) footerView.findViewById(R.id.tv_search_result);
		
		// The footer is added before setAdapter, so it is present from the start and sits at
		// position list.size() after the result rows.
		lv_search_result.addFooterView(footerView);
		lv_search_result.setVisibility(View.INVISIBLE);
		footerView.setClickable(false);
		// Opens the keyboard after a 500 ms delay.
		showSoftKey(et_search_keywords);
		
		list = new ArrayList<SearchEntity>();
		// The adapter gets the same list instance that resetLayout and onPostExecute change in
		// place, so each change is followed by notifyDataSetChanged.
		adapter = new SearchAdapter(this, list, GlobalEntityCache.getInstance(app)
				.getSelfSp().getString("KEY_PHOTO_URL", ""));
		lv_search_result.setAdapter(adapter);
		rl_delete.setOnClickListener(this);
		rl_cancel.setOnClickListener(this);
		ll_search_contains.setBackgroundColor(Color.TRANSPARENT);
		et_search_keywords.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The text is trimmed, so input of only spaces counts as empty and resets the
				// screen instead of searching.
				if (et_search_keywords.getText().toString().trim().length() != 0) {
					rl_delete.setVisibility(View.VISIBLE);
					// 获取检索的关键字
					final String keyWords = et_search_keywords.getText().toString().trim();
					highlight = keyWords;
					isEmpty = false;
					// 开始检索
					if (searchTask != null
							&& searchTask.getStatus() == AsyncTask.Status.RUNNING) {
						searchTask.cancel(true);
					}
					searchTask = new SearchTask();
					searchTask.execute(keyWords);
					ll_search_noresult.setVisibility(View.VISIBLE);
				} else {
					resetLayout();
					isEmpty = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		et_search_keywords.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				// Enter returns true even when the text is empty, so the key is not passed on; a
				// search starts only for non-empty text.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					String searchtext = et_search_keywords.getText().toString().trim();
					if(!TextUtils.isEmpty(searchtext)) {
						// inputManager stays null until the delayed timer in showSoftKey has run.
						if (inputManager != null) {
							inputManager.hideSoftInputFromWindow(et_search_keywords.getWindowToken(), 0);
						}
						if (searchTask != null
								&& searchTask.getStatus() == AsyncTask.Status.RUNNING) {
							searchTask.cancel(true);
						}
						searchTask = new SearchTask();
						searchTask.execute(searchtext);
					}
					consumed = true;
				}
				return consumed;
			}
		});
		/**
		 * 判断单位显示顺序的唯一方法
		 */
		allUnit = ucdao.getAllUnit("account");
		OrgUnitVo unitInfo = ucdao.getUnitInfo(
				GlobalEntityCache.getInstance(app).getMyDetails().getOrg_account_id());
		if(unitInfo != null && allUnit.contains(unitInfo)) {
			allUnit.remove(unitInfo);
			allUnit.add(0, unitInfo);
		}
		lv_search_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 点击分组的时候position有可能会大于List的长度
				if(position < list.size()){
					SearchEntity entity = list.get(position);
					int type = entity.getType();
					if(1 == type){
						final OrgMemberinfoVo member = entity.getMemberinfoVo();
						// A member whose jid is the user's own shows a toast instead of opening a
						// chat.
						if(!GlobalEntityCache.getInstance(app).getMyDetails().getJid().equals(member.getJid())){
							String memberId = member.getMemberid();
							String toName = member.getName();
							String chatTo = member.getJid();
							String myJid = GlobalEntityCache.getInstance(app).getMyDetails().getJid();
							String myName = GlobalEntityCache.getInstance(app).getMyDetails().getName();
							UcChatParam ucparam = new UcChatParam(myJid, chatTo, 
									myName, toName, "", "chat", memberId);
							Bundle bundle = new Bundle();
							bundle.putParcelable("UC_CHAT", ucparam);
							Intent intent = new Intent(SearchActivity.this, UCChatActivity.class);
							intent.putExtras(bundle);
							// Unread messages from this member are cleared before the chat opens;
							// the search screen stays open underneath.
							ucdao.clearUnReadMSG(member.getJid());
							startActivityForResult(intent, 1);
						} else {
							Toast.makeText(SearchActivity.this, R.string.uc_canot_talk_to_yourself, Toast.LENGTH_LONG).show();
						}
					} else if(2 == type) {
						GroupInfo groupInfo = entity.getGroupInfo();
						GlobalEntityCache entityCache = GlobalEntityCache.getInstance(SearchActivity.this);
						String myJid = entityCache.getMyDetails().getJid();
						String myName = entityCache.getMyDetails().getName();
						enterToUCChatActivity(myJid,groupInfo.getGroupId(),myName,groupInfo.getGroupName());
					}
				}
			}
		});
	}
	
	/**
	 * 跳转到UCCHatActivity
	 */
	private void enterToUCChatActivity(String myJid,String groupId,String myName,String groupName) {
    	Intent intent = new Intent(this, UCChatActivity.class);
        String chatType = "groupchat";
        String groupSrcID = groupId.substring(0,groupId.lastIndexOf("@"));
        Bundle bundle = new Bundle();
        bundle.putParcelable("UC_CHAT",new UcChatParam(myJid, groupId, myName, groupName, groupName, chatType, groupSrcID));
        intent.putExtras(bundle);
        UCDao ucDao = GlobalEntityCache.getInstance(this).getUcdao();
        ucDao.updateRectCtByBare(groupId);//清除暂存的未读消息
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);
        // Unlike a member chat, a group chat closes this screen after it starts.
        finish();
    }
	
	/**
	 * 重新设置界面
	 */
	protected void resetLayout() {
		// Returns the screen to its idle state: transparent background, result list hidden and
		// emptied, delete button and no-result area hidden.
		ll_search_contains.setBackgroundColor(Color.TRANSPARENT);
		lv_search_result.setVisibility(View.INVISIBLE);
		lv_search_result.requestLayout();
		list.clear();
		adapter.notifyDataSetChanged();
		rl_delete.setVisibility(View.INVISIBLE);
		ll_search_noresult.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_cancel:
			// 如果点击取消的时候键盘弹出来了，需要同时去掉
			if(inputManager != null){
				inputManager.hideSoftInputFromWindow(et_search_keywords.getWindowToken(), 0);
			}
			finish();
			break;
		case R.id.rl_delete:
			// Clearing the text fires onTextChanged with empty input, which calls resetLayout and
			// sets isEmpty.
			et_search_keywords.setText("");
			// 显示软键盘
			showSoftKey(et_search_keywords);
			break;

		default:
			break;
		}
	}

	/***
	 * 显示软键盘的方法
	 * 
	 * @param edit
	 */
	private void showSoftKey(final EditText edit) {
		// The TimerTask runs once on the timer's own thread after 500 ms, sets inputManager there,
		// then cancels the timer so its thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				inputManager = (InputMethodManager) edit.getContext().getSystemService(INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(edit, 0);
				timer.cancel();
			}
		}, 500);
	}
	
	@Override
	protected void onNetworkState(boolean connected) {
		
	}

	@Override
	protected void onConnectionState(boolean refresh) {
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Every exit from this screen reports RESULT_CANCELED to the caller.
		this.setResult(RESULT_CANCELED);
	}

	/**
	 * 检索数据的异步任务<br>
	 * 当检索结果为null的时候，表示这次查询被取消，不需要任何操作
	 */
	private class SearchTask extends AsyncTask<String, Void, List<SearchEntity>> {

		@Override
		protected List<SearchEntity> doInBackground(String... params) {
			// A local list, separate from the activity's field, so the displayed rows do not
			// change until onPostExecute runs on the UI thread.
			List<SearchEntity> list = new ArrayList<SearchEntity>();
			// 获取当前登录的类型(单位服还是集团服)
			String accountType = ucdao.getAccountType();
			String keyWords = params[0];
			// 集团服的判断流程:先获取当前的所有的单位信息，在根据不同的单位ID分别查询每个单位的成员信息
			if ("group".equals(accountType)) {
				for (OrgUnitVo orgUnitVo : allUnit) {
					List<OrgMemberinfoVo> listByAccountId = ucdao.getMemberListByAccountId(orgUnitVo.getId(), keyWords);
					// 这里就不显示与此单位没有那么类似的数据了
					if (listByAccountId.size() > 0) {
						SearchEntity entityTitle = new SearchEntity();
						entityTitle.setType(0);
						entityTitle.setTitle(orgUnitVo.getName());
						list.add(entityTitle);
						for (OrgMemberinfoVo orgMemberinfoVo : listByAccountId) {
							// 在次线程中判断是否要关闭这些数据库查询
							if (isCancelled()) {
								return null;
							}
							SearchEntity entity = new SearchEntity();
							entity.setType(1);
							entity.setMemberinfoVo(orgMemberinfoVo);
							list.add(entity);
						}
					}
				}
			// 单位服的判断流程:直接全部查询
			} else {
				// In the other mode, one query with an empty account id returns all matching
				// members, with no unit titles.
				List<OrgMemberinfoVo> listByAccountId = ucdao.getMemberListByAccountId("", keyWords);
				for (OrgMemberinfoVo orgMemberinfoVo : listByAccountId) {
					// 在次线程中判断是否要关闭这些数据库查询
					if (isCancelled()) {
						return null;
					}
					SearchEntity entity = new SearchEntity();
					entity.setType(1);
					entity.setMemberinfoVo(orgMemberinfoVo);
					list.add(entity);
				}
			}
			// Matching groups are added after all member rows, under one title row, in both modes.
			List<GroupInfo> groupInfos = ucdao.getGroupInfoWithKeyWords(keyWords);
			if (groupInfos.size() > 0) {
				SearchEntity entityTitle = new SearchEntity();
				entityTitle.setType(0);
				entityTitle.setTitle("群组");
				list.add(entityTitle);
				for (GroupInfo groupInfo : groupInfos) {
					// 在次线程中判断是否要关闭这些数据库查询
					if (isCancelled()) {
						return null;
					}
					SearchEntity entity = new SearchEntity();
					entity.setType(2);
					entity.setGroupInfo(groupInfo);
					list.add(entity);
				}
				return list;
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<SearchEntity> result) {
			// A null result is ignored; a cancelled task returns null and sends its result to
			// onCancelled, not here.
			if(result != null){
				ll_search_contains.setBackgroundColor(Color.WHITE);
				lv_search_result.setVisibility(View.VISIBLE);
				if(result.size() != 0) {
					// 再次验证一个通讯录更新没有完成
					if(!AddressBookService.isFinish) {
						tv_search_result.setText(R.string.Search_haveresult_nofinish);
						if(lv_search_result.getFooterViewsCount() == 0){
							lv_search_result.addFooterView(footerView);
						}
					} else {
						// With results and a finished update, the footer is removed; later empty
						// searches add it back.
						lv_search_result.removeFooterView(footerView);
						System.out.println("remove footerView");
					}
					// The shared list is refilled in place so the adapter shows the new rows.
					list.clear();
					list.addAll(result);
				} else {
					// With no matches, the footer is re-added if an earlier search removed it, and
					// its text depends on whether the update has finished.
					if(lv_search_result.getFooterViewsCount() == 0){
						lv_search_result.addFooterView(footerView);
					}
					if(!AddressBookService.isFinish) {
						tv_search_result.setText(R.string.Search_haveresult_nofinish);
					} else {
						tv_search_result.setText(R.string.Search_noresult);						
					}
					list.clear();
				}
				adapter.notifyDataSetChanged();
				// If the text was cleared while this task ran, the results were shown anyway, so
				// the layout is reset again. For example, typing "a" and deleting it before the
				// query returns leaves isEmpty true.
				if(isEmpty) {
					resetLayout();
				}
			}
		}
	}
}
