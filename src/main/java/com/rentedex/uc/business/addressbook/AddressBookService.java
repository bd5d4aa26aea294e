/*
 * Keeps the local address book database in step with the server through a chain of requests: the
 * account list first, then for each queued unit its levels, its department list and one person
 * list per department. Every server reply arrives as a broadcast. MyReceiver hands it to a
 * single-thread executor, and each branch there stores the data and sends the next request, so the
 * chain moves forward one reply at a time. The accountList and deptList queues, currentAccId and
 * currentDeptId, and the static UPDATE_STATE are shared by the receiver, the executor thread and
 * bound clients, and UPDATE_STATE decides whether a new chain may start. Progress goes to
 * addressObserver as UpdateObserverInfo objects whose state is -1 for a disabled unit, 0 when unit
 * updates begin and 1 when a unit or department is done.
 */
package com.rentedex.uc.business.addressbook;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.AddressAccountDepts;
import com.rentedex.uc.entity.address.AddressDeptPersons;
import com.rentedex.uc.entity.address.OrgLevelVo;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.entity.address.OrgUnitVo;
import com.rentedex.uc.entity.address.UnitLevelsBack;
import com.rentedex.uc.entity.address.UpdateObserverInfo;
import com.rentedex.uc.entity.address.UpdateTimeVo;
import com.rentedex.uc.utils.SendAccountPacket;
import com.rentedex.uc.utils.XmlParserUtils;
import com.rentedex.uc.utils.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddressBookService extends Service {
	public static final String UPDATE_PERSON_COUNT = "update_person_count";
	public static final String RECEIVER_ACCLIST = "receiver_acclist";
	public static final String RECEIVER_DEPT = "receiver_dept";
	public static final String RECEIVER_TYPE = "receiver_type";
	public static final String RECEIVER_BREAK = "network_break";
	public static final String RECEIVER_ID = "receiver_account_id";
	public static final String RECEIVER_ACCOUNT = "receiver_account";
	public static final String RECEIVER_DELETE = "receiver_delete";
	public static final String IS_FIRST_LOAD_DB = "isfirstloaddb";
	/**
	 * Holds UPDATE_ED or UPDATE_ING. It is set to UPDATE_ING only after a request that starts or
	 * joins a chain has been sent. It goes back to UPDATE_ED when both queues run dry, on
	 * disconnect while updating, and in onDestroy. Being static, it is shared with every instance
	 * of the class.
	 */
	public static int UPDATE_STATE = 0;
	public static final int UPDATE_ED = 0;
	public static final int UPDATE_ING = 1;
	public static String TAG = "AddressBookService";
	/**
	 * Set true each time a chain ends with both queues empty.
	 */
	public static boolean isFinish = false;
	/**
	 * When true at the last account-list page, it forces calculPriAll even if no units arrived. It
	 * is cleared there.
	 */
	public static boolean calculPri = false;
	private AppContext application;

	/**
	 * Queue of units still to update, with the head taken next. It is synchronized because the
	 * receiver on the main thread and the executor task both read or change it.
	 */
	private List<OrgUnitVo> accountList;
	/**
	 * Departments of the current unit that still need their person lists. addUpdateDept moves a
	 * tapped department to the head of this queue.
	 */
	private List<OrgUnitVo> deptList;
	private BroadcastReceiver receiver;
	private UCDao ucdao;
	private ExecutorService executorService;
	private AddressObserver addressObserver;
	private String currentUpdateDeptPath;
	private String servertype;
	/**
	 * Read from the cached own details in requestData. It fixes where the user's own unit sits in
	 * accountList and is passed to the account-list parser.
	 */
	private String selfAccountId;

	/**
	 * Unit whose level, department and person replies are being handled. The level reply uses it
	 * to request departments, and the person reply uses it to load the unit for calculMembers.
	 */
	private String currentAccId;
	/**
	 * Department whose person list was requested last. addUpdateDept never re-queues it.
	 */
	private String currentDeptId;
	/**
	 * True on the first creation for this login name, or when the database has no own-info update
	 * time.
	 */
	private boolean isFirstLoadDb;
	/**
	 * Preferences file named after the login name, so the first-load flag is kept per user.
	 */
	private SharedPreferences selfsp;

	public AddressObserver getAddressObserver() {
		return addressObserver;
	}

	public class MyBinder extends Binder {

		public AddressBookService getService() {
			return AddressBookService.this;
		}

	}

	/**
	 * The same binder is returned for every bind. Through getService, clients call addUpdateDept
	 * and addUpdateAccount directly.
	 */
	private final IBinder binder = new MyBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		application = (AppContext) getApplication();
		accountList = Collections.synchronizedList(new ArrayList<OrgUnitVo>());
		deptList = Collections.synchronizedList(new ArrayList<OrgUnitVo>());
		// One worker thread runs the reply packets in arrival order. One reply's queue pops and
		// database writes therefore finish before the next reply reads them.
		executorService = Executors.newSingleThreadExecutor();
		selfsp = getSharedPreferences(
				GlobalEntityCache.getInstance(application).getLoginName(), 0);
		// The flag defaults to true and is written false at once. Only the first onCreate for this
		// login name sees true. commit writes synchronously.
		isFirstLoadDb = selfsp.getBoolean(IS_FIRST_LOAD_DB, true);
		if (isFirstLoadDb) {
			SharedPreferences.Editor editor = selfsp.edit();
			editor.putBoolean(IS_FIRST_LOAD_DB, false);
			editor.commit();
		}
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter(
				"uc.intent.action.ADDRESS_BOOK");
		filter.addAction("uc.intent.action.ACTION_CONNECTION_DISCONNECTION");
		filter.addAction("uc.intent.action.ACTION_CONNECTION_RECONNECTED");
		filter.addAction("uc.intent.action.add.update.task");
		// On API 33 and above the receiver is registered as not exported, so broadcasts from other
		// apps don't reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			application.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			// The receiver is registered on the application context, and onDestroy must unregister
			// it from that same context.
			application.registerReceiver(receiver, filter);
		}
		ucdao = GlobalEntityCache.getInstance(application).getUcdao();

		// Without a DAO the service stops itself. An empty own-info update time means nothing was
		// stored yet, so it counts as a first load.
		if (ucdao != null) {
			String updatetime = ucdao.getMyInfoUpdatetime();
			if (TextUtils.isEmpty(updatetime)) {
				isFirstLoadDb = true;
			}
		} else {
			Logger.i("stopservice", "null");
			stopSelf();
		}
		addressObserver = new AddressObserver();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.i("AddressBookService", "onStartCommand");
		// Each start command tries to begin a full chain. While one is running, requestData sends
		// nothing.
		this.requestData();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Starts a chain from the account list only when a connection exists and UPDATE_STATE is
	 * UPDATE_ED. It passes the update time stored under type "account" for the current server
	 * type. currentAccId is reset to the user's own unit even when nothing is sent.
	 */
	public void requestData() {
		selfAccountId = GlobalEntityCache.getInstance(application)
				.getMyDetails().getOrg_account_id();
		currentAccId = selfAccountId;
		// 设置单位更新状态为正在更新。
		if (application.getConnection() != null) {
			if (UPDATE_STATE == UPDATE_ED) {
				servertype = GlobalEntityCache.getInstance(application)
						.getUcdao().getAccountType();
				String accountUT = GlobalEntityCache.getInstance(application)
						.getUcdao()
						.getUpdateTime("account",
								servertype);
				Logger.i("AddressBookService", "发送请求单位列表");
				if (application.getConnection() != null) {
					SendAccountPacket.getAllAccountList(
							application.getConnection(), accountUT);
					// The state becomes UPDATE_ING only after a send, so a lost connection leaves
					// the service idle and able to retry.
					UPDATE_STATE = UPDATE_ING;
				}
			}
		}
	}

	/**
	 * 
	 * @param accountId
	 *            点击部门的父单位Id
	 * @param deptId
	 *            点击部门的id
	 * @param isSendupdate
	 *            发送请求时是否包含更新时间
	 */
	public void addUpdateDept(String accountId, String deptId,
			boolean isSendupdate) {
		// While a chain runs, the tapped department is removed and reinserted at index 0 so it is
		// fetched next without a duplicate. For example, with [A, B, C] a tap on C gives [C, A,
		// B], and the next finished person list pops C.
		if (UPDATE_STATE == UPDATE_ING) {
			OrgUnitVo unitInfo = ucdao.getUnitInfo(deptId);
			if (!(unitInfo.getId().equals(currentDeptId))) {
				if (deptList.contains(unitInfo)) {
					deptList.remove(unitInfo);
				}
				deptList.add(0, unitInfo);
				addUpdateAccount(accountId, true);
			}
		} else {
			// When idle, addUpdateAccount is called before UPDATE_STATE is set to UPDATE_ING, so
			// its UPDATE_ED check can still pass. Then the person list for the tapped department
			// is requested directly.
			if (application.getConnection() != null) {
				currentAccId = accountId;
				addUpdateAccount(accountId, true);
				UPDATE_STATE = UPDATE_ING;
				String usersUT = "";
				// Without isSendupdate an empty update time is sent for the department's users.
				if (isSendupdate) {
					usersUT = ucdao.getUpdateTime(
							"users", deptId);
				}
				SendAccountPacket.getPersonInfoList(
						application.getConnection(), "self", deptId, usersUT);
			}
		}
	}

	/**
	 * Requests the account list only when no update is running (a running one already queues every
	 * unit still to update, and a second request would start a second chain beside it), the unit
	 * is not already waiting in accountList and a connection exists. A successful send marks the
	 * service as updating.
	 */
	public void addUpdateAccount(String accountId, boolean isSendupdate) {
		OrgUnitVo unitInfo = ucdao.getUnitInfo(accountId);
		if (UPDATE_STATE == UPDATE_ED && !(accountList.contains(unitInfo))) {
			if (application.getConnection() != null) {
				servertype = GlobalEntityCache.getInstance(application)
						.getUcdao().getAccountType();
				String accountUT = "";
				// Without isSendupdate an empty update time is sent instead of the stored
				// "account" one.
				if (isSendupdate) {
					accountUT = GlobalEntityCache.getInstance(application)
							.getUcdao()
							.getUpdateTime("account",
									servertype);
				}
				Logger.i("AddressBookService", ",点击单位发送请求更新单位列表");
				Logger.i("单位更新时间", "点击发送请求单位列表，从数据库获取更新时间：" + accountUT);
				SendAccountPacket.getAllAccountList(
						application.getConnection(), accountUT);
				UPDATE_STATE = UPDATE_ING;
			}

		}
	}

	@Override
	public void onDestroy() {
		// Resetting the static state lets a later service instance start a chain. shutdown still
		// runs tasks already submitted but takes no new ones.
		UPDATE_STATE = UPDATE_ED;
		Logger.i("stopservice", "stop service=");
		if (executorService != null) {
			executorService.shutdown();
		}
		if (receiver != null) {
			application.unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	/**
	 * Handles disconnect, reconnect and tap requests. Any other registered action, including the
	 * address book action, is treated as a reply packet.
	 */
	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			Logger.i("AddressBookService", "通讯录更新广播，收到广播actionName=" + actionName);
			if ("uc.intent.action.ACTION_CONNECTION_DISCONNECTION".equals(actionName)) {
				Logger.i("AddressBookService", "收到断开链接的广播");
				// A disconnect during a chain drops both queues and the current ids and marks the
				// service idle. After reconnect the chain restarts from the account list.
				if (UPDATE_STATE == UPDATE_ING) {
					deptList.clear();
					accountList.clear();
					currentAccId = "";
					currentDeptId = "";
					UPDATE_STATE = UPDATE_ED;
				}
			} else if ("uc.intent.action.ACTION_CONNECTION_RECONNECTED"
					.equals(actionName)) {
				Logger.i("AddressBookService", "收到UC重新链接的广播");
				// Reconnect restarts the chain only when no chain is running, using the stored
				// "account" update time.
				if (UPDATE_STATE == UPDATE_ED) {
					if (application.getConnection() != null) {
						servertype = GlobalEntityCache
								.getInstance(application).getUcdao()
								.getAccountType();
						String accountUT = GlobalEntityCache
								.getInstance(application).getUcdao()
								.getUpdateTime("account", servertype);
						Logger.i("AddressBookService", "发送请求单位列表");
						SendAccountPacket.getAllAccountList(
								application.getConnection(), accountUT);
						UPDATE_STATE = UPDATE_ING;
					}
				}

			} else if ("uc.intent.action.add.update.task".equals(actionName)) {
				Logger.i("AddressBookService", "收到添加更新任务的广播");
				String deptId = intent.getStringExtra("currentShowDeptId");
				// The "currentShowDeptId" extra marks a department tap. Without it, the
				// "currentAccId" extra is treated as a unit tap.
				if (deptId != null) {
					// 点击部门，添加部门进部门更新列表
					String accId = intent.getStringExtra("currentAccId");
					addUpdateDept(accId, deptId, true);
				} else {
					String accId = intent.getStringExtra("currentAccId");
					addUpdateAccount(accId, true);
				}
			}		
			else {
				// The packet id and XML are read on the receiver thread and captured by the task,
				// which picks its branch by packetId.
				String packetId=intent.getStringExtra("packetId");
				String packetXml=intent.getStringExtra("content");
				Logger.i(TAG, packetXml);
				/*
				 * 发送广播的时候：发送开始更新；解析单位列表；入库； 更新不完成：发送开始更新单位部门
				 * 更新完成：发送当前单位更新完成；判断deptList是否为空；如果不为空，更新部门；但
				 * deptList为空，则说明中间单位已经更新完成，判断accountList是否为空，不为空发送下一个单位更新广播；直接发送下一个单位更新广播； deptList
				 * ,accountList为空，则直接发送全部更新完成的广播；
				 */
				executorService.submit(new Runnable() {
					
					@Override
					public void run() {
						// Reply to the account list: units are parsed with the user's own unit id,
						// then stored page by page.
						if ("address_book_get_all_account_list"
								.equals(packetId)) {
							AddressAccountDepts aad = XmlParserUtils
									.parseOrgUnitVos(packetXml, selfAccountId,
											"account");
							Logger.i("单位更新时间", packetXml);
							List<OrgUnitVo> orgUnitVos = aad
									.getOrgUnitVos();
							Logger.i(
									TAG,
									"当前收到协议包：更新获取全部单位信息，解析完成之后单位数量:"
											+ orgUnitVos.size());
							accountList.addAll(orgUnitVos);
							// This loop goes over everything gathered in accountList so far, not
							// only this packet's units, on a copy: the main thread may change the
							// list meanwhile.
							for (OrgUnitVo orgUnitVo : new ArrayList<OrgUnitVo>(accountList)) {
								// A unit whose use is "no" is reported with state -1, but it is
								// still saved below.
								if ("no".equals(orgUnitVo.getUse())) {
									UpdateObserverInfo uoi = new UpdateObserverInfo();
									uoi.state = -1;
									uoi.UpdateId = orgUnitVo.getId();
									addressObserver.dataChanged(uoi);
								}
								// 单位层级范围改变时，重新计算单位的级别及人员权限
								String oldLevelScope = ucdao.getLevel(orgUnitVo
										.getId());
								// Levels and privileges are recalculated only when a level scope
								// is already stored and differs from the packet's. A unit with no
								// stored scope skips this step.
								if (!TextUtils.isEmpty(oldLevelScope)) {
									if (!oldLevelScope.equals(orgUnitVo
											.getLevel_scope())) {
										// For every id except the one compared here, the minimum
										// level and the largest visible level are set on the
										// object before setUnitAndDepartment saves it.
										if (!"-1730833917365171641"
												.equals(orgUnitVo.getId())) { // 如果不是超级管理员
											int min_level = CalculPriUtils
													.calculMinLevelInUnit(ucdao,
															orgUnitVo.getId());
											orgUnitVo.setMin_level(min_level);//计算这个单位的最小级别
											//计算当前单位搜索可见最大级别
											int max_see_level = CalculPriUtils.calculMaxCanSeeLevelInUnit(application,ucdao, orgUnitVo.getId(),orgUnitVo.getLevel_scope());
											orgUnitVo.setMax_see_level(max_see_level);
										}
										List<OrgMemberinfoVo> memberinfoVos = ucdao
												.getMemberListByAccountId(
														orgUnitVo.getId(), false);
										CalculPriUtils.calculMembers(ucdao,
												orgUnitVo, memberinfoVos);
									}
								}
								ucdao.setUnitAndDepartment(orgUnitVo);
							}
							// The "account" update time is saved only on the last page. An
							// interrupted chain therefore asks again from the older time.
							if (aad.isLastPacket()) {
								UpdateTimeVo accountUt = new UpdateTimeVo();
								accountUt.setType("account");
								accountUt.setTypeId(servertype);
								accountUt.setUpdateTime(aad.getUpdatetime());
								ucdao.setUpdateTime(accountUt);
								// removeAll with the list itself empties accountList, so the queue
								// is rebuilt only from the database units that
								// getAllUnitWithStateEqualsZero returns.
								if (accountList.size() > 0 || calculPri) {
									calculPri = false;
									CalculPriUtils.calculPriAll(ucdao);//计算所有单位的最小级别
									accountList.removeAll(accountList);
								}
								
								// 获取数据库中所有状态为0的单位，加入单位更新列表
								List<OrgUnitVo> allUnitWithStateEqualsZero = ucdao
										.getAllUnitWithStateEqualsZero(true, "");
								if (allUnitWithStateEqualsZero != null
										&& !allUnitWithStateEqualsZero
												.isEmpty()) {
										// The unit with path "0000" goes to the front. The user's
										// own unit goes to index 1 when the list holds more than
										// one entry, otherwise to the end. Worked example with [X,
										// Y]: the own unit gives [X, own, Y], then a "0000" unit Z
										// gives [Z, X, own, Y].
										for (OrgUnitVo orgUnitVo : allUnitWithStateEqualsZero) {
											if(!accountList.contains(orgUnitVo)){
												String orgUnitVoId = orgUnitVo.getId();
												if (!TextUtils.isEmpty(selfAccountId)
														&& selfAccountId.equals(orgUnitVoId)) {
													if (accountList.size() > 1) {
														accountList.add(1,orgUnitVo);
													} else {
														accountList.add(orgUnitVo);
													}
												} else if ("0000".equals(orgUnitVo.getPath())) {
													accountList.add(0,orgUnitVo);
												} else {
													accountList.add(orgUnitVo);
												}
											}
										}
								}
								// With units queued, state 0 is reported and the head becomes
								// currentAccId. Its departments come from
								// getAllUnitWithStateEqualsZero(false, unitPath) and are queued
								// before the level request goes out, skipping currentDeptId and
								// duplicates.
								if ((accountList != null && !accountList
										.isEmpty())) {// 如果单位列表不为空，发送开始更新单位的消息
									UpdateObserverInfo uoi = new UpdateObserverInfo();
									uoi.state = 0;
									addressObserver.dataChanged(uoi);
									OrgUnitVo orgUnitVo = accountList.remove(0);
									currentAccId = orgUnitVo
											.getId();
									String updatetime = ucdao.getUpdateTime(
											"level",
											currentAccId);

									if (application.getConnection() != null) {
										List<OrgUnitVo> deptsWithStateEqualsZero = ucdao
												.getAllUnitWithStateEqualsZero(
														false, orgUnitVo
																.getPath());
										for (OrgUnitVo dept : deptsWithStateEqualsZero) {
											if (!(dept.getId()
													.equals(currentDeptId))
													&& !(deptList
															.contains(dept))) {
												deptList.add(dept);
											}
										}
										SendAccountPacket.getUnitLevel(
												application.getConnection(),
												currentAccId, updatetime);
									}
								} else {
									// 全部更新完成
									Logger.i(TAG, "全部更新完毕");
									isFinish = true;
									deptList.clear();
									accountList.clear();
									currentDeptId = "";
									UPDATE_STATE = UPDATE_ED;
									
								}
							}
						} else if ("address_book_get_unit_level"
								.equals(packetId)) {
							Logger.i("level", packetXml);
							UnitLevelsBack unitLevelBack = XmlParserUtils
									.getUnitLevelBack(packetXml);
							List<OrgLevelVo> levelInfos = unitLevelBack
									.getLevelInfos();
							// Levels whose use is "no" are deleted. All others are stored through
							// setLevel.
							for (OrgLevelVo orgLevelVo : levelInfos) {
								if ("no".equals(orgLevelVo.getUse())) {
									ucdao.deleteLevel(orgLevelVo.getId());
								} else {
									ucdao.setLevel(orgLevelVo);
								}
							}
							// The remaining steps run only on the final page, where current equals
							// total. The level time is keyed by the reply's account id, and then
							// the department list for currentAccId is requested.
							if (unitLevelBack.getCurrent() == unitLevelBack
									.getTotal()) {
								// 保存单位级别的更新时间
								UpdateTimeVo levelUt = new UpdateTimeVo();
								levelUt.setType("level");
								levelUt.setTypeId(unitLevelBack.getAccountid());
								levelUt.setUpdateTime(unitLevelBack.getUpdatetime());
								ucdao.setUpdateTime(levelUt);
								// 非超级管理员单位，重新计算最小级别和搜索可见最大级别
								if(!"-1730833917365171641".equals(unitLevelBack.getAccountid())){
									CalculPriUtils.calculMinLevelInUnit(ucdao, unitLevelBack.getAccountid());
									// Unlike the account-list branch, -2 is passed here in place
									// of the unit's level scope.
									CalculPriUtils.calculMaxCanSeeLevelInUnit(application, ucdao, unitLevelBack.getAccountid(),-2);
								}
								String deptUT = ucdao
										.getUpdateTime(
												"dept",
												currentAccId);
								Logger.i("单位更新时间", "从数据库里取出时间：" + deptUT + ";currentAccId=" + currentAccId);
								if (application.getConnection() != null) {
									SendAccountPacket.getDepartmentList(
											application.getConnection(),
											currentAccId, deptUT);
								}
							}
						} else if ("address_book_get_depatment_list"
								.equals(packetId)) {
							// Departments are parsed with an empty own-unit id and the type
							// "department".
							AddressAccountDepts aad = XmlParserUtils
									.parseOrgUnitVos(packetXml, "",
											"department");
							List<OrgUnitVo> orgUnitVos = aad.getOrgUnitVos();
							for (OrgUnitVo orgUnitVo : orgUnitVos) {
								// Departments are queued only if deptList does not already contain
								// them. The loop below saves the whole queue, including entries
								// from earlier pages, from a copy, as a tap may reorder it meanwhile.
								if (!deptList.contains(orgUnitVo)) {
									deptList.add(orgUnitVo);
								}
							}
							int deptCount = orgUnitVos.size();
							Logger.i(TAG, "当前收到协议包：更新获取单位下所有部门信息,部门数量:" + deptCount);
							for (OrgUnitVo unitVo : new ArrayList<OrgUnitVo>(deptList)) {
								// Disabled departments are reported with state -1, and
								// setUnitAndDepartment still saves them.
								if ("no".equals(unitVo.getUse())) {
									Logger.i(TAG, "遍历到不可用的部门:"
											+ unitVo.getName());
									UpdateObserverInfo uoi = new UpdateObserverInfo();
									uoi.state = -1;
									uoi.UpdateId = unitVo
											.getId();
									addressObserver.dataChanged(uoi);
								}
								ucdao.setUnitAndDepartment(unitVo);
							}
							// On the last page the unit is reported done with state 1, its update
							// state becomes "1" and the "dept" time is saved under currentAccId.
							if (aad.isLastPacket()) {
								Logger.i(TAG, "发送广播，提示当前单位更新完毕");
								UpdateObserverInfo accountUoi = new UpdateObserverInfo();
								accountUoi.state = 1;
								accountUoi.UpdateId = currentAccId;
								addressObserver.dataChanged(accountUoi);
								ucdao.setUpdateState(aad.getAccountid(), "1");

								UpdateTimeVo deptUt = new UpdateTimeVo();
								deptUt.setType("dept");
								deptUt.setTypeId(currentAccId);
								deptUt.setUpdateTime(aad.getUpdatetime());
								ucdao.setUpdateTime(deptUt);
								Logger.i("单位更新时间",
										"存入：currentAccId=" + currentAccId + ";"
												+ aad.getUpdatetime());
								// Person lists are fetched one department at a time, and the unit
								// only moves on after the person branch empties deptList. With no
								// departments, the unit's update state becomes "2" at once.
								if (deptList.size() > 0) {
									OrgUnitVo orgUnitVo = deptList.remove(0);
									currentDeptId = orgUnitVo
											.getId();
									String usersUT = ucdao
											.getUpdateTime(
													"users",
													currentDeptId);
									currentUpdateDeptPath = orgUnitVo.getPath();
									Logger.i(TAG, "当前发送请求部门id为"
											+ currentDeptId + "  部门名称:"
											+ orgUnitVo.getName() + " 下的所有人员");
									currentUpdateDeptPath = orgUnitVo
											.getPath();
									if (application.getConnection() != null) {
										SendAccountPacket
												.getPersonInfoList(
														application
																.getConnection(),
														"self", currentDeptId,
														usersUT);
									}
								} else {
									ucdao.setUpdateState(aad.getAccountid(), "2");
									// The next unit starts again at its levels, using its stored
									// "level" update time.
									if (accountList.size() > 0) {
										OrgUnitVo orgUnitVo = accountList
												.remove(0);
										currentAccId = orgUnitVo
												.getId();
										String levUT = ucdao
												.getUpdateTime(
														"level",
														currentAccId);
										if (application.getConnection() != null) {
											SendAccountPacket
													.getUnitLevel(
															application
																	.getConnection(),
															currentAccId,
															levUT);
										}
									} else {
										Logger.i(TAG, "全部更新完毕");
										isFinish = true;
										deptList.clear();
										accountList.clear();
										currentAccId = "";
										currentDeptId = "";
										UPDATE_STATE = UPDATE_ED;
									}
								}
							}
						} else if ("address_book_get_personinfo_list"
								.equals(packetId)) {
							// Every page's members go to calculMembers together with the unit of
							// currentAccId.
							AddressDeptPersons dp = XmlParserUtils
									.parserPersonInfos(packetXml);
							List<OrgMemberinfoVo> memberinfoVos = dp
									.getMemberinfoVos();
							int countPerson = memberinfoVos.size();
							Logger.i(TAG, "当前收到获取部门下所有人员信息的协议,人员数量：" + countPerson);
							OrgUnitVo orgUnitVo = ucdao
									.getUnitInfo(currentAccId);
							CalculPriUtils.calculMembers(ucdao, orgUnitVo,
									memberinfoVos);
							// On the last page the "users" time and update state "1" are keyed by
							// the department id from the reply, not currentDeptId.
							if (dp.isLastPacket()) {
								UpdateTimeVo usersUt = new UpdateTimeVo();
								usersUt.setType("users");
								usersUt.setTypeId(dp.getDeptid());
								usersUt.setUpdateTime(dp.getUpdatetime());
								ucdao.setUpdateTime(usersUt);
								ucdao.setUpdateState(dp.getDeptid(), "1");
								Logger.i(TAG, "发送广播，提示当前部门更新完毕:"
										+ dp.getDeptid());
								// 发送广播，提示当前部门更新完成
								UpdateObserverInfo uoi = new UpdateObserverInfo();
								uoi.state = 1;
								uoi.UpdateId = dp.getDeptid();
								addressObserver.dataChanged(uoi);
								// Another queued department gets its person list next. Otherwise
								// the unit is reported done, its update state is raised to "2",
								// and the chain moves to the next unit or ends.
								if (deptList.size() > 0) {
									OrgUnitVo nextDept = deptList.remove(0);
									currentDeptId = nextDept
											.getId();
									currentUpdateDeptPath = nextDept
											.getPath();
									Logger.i(TAG, "当前发送请求部门id为"
											+ currentDeptId + "  部门名称为"
											+ nextDept.getName() + " 下的所有人员");
									String usersUT = ucdao
											.getUpdateTime(
													"users",
													currentDeptId);
									if (application.getConnection() != null) {
										SendAccountPacket
												.getPersonInfoList(
														application
																.getConnection(),
														"self", currentDeptId,
														usersUT);
									}
								} else {// 接着更新单位级别
									Logger.i(TAG, "发送广播，提示" + currentAccId
											+ "更新完毕");
									// 发送广播，提示当前单位更新完毕
									UpdateObserverInfo accountUoi = new UpdateObserverInfo();
									accountUoi.state = 1;
									accountUoi.UpdateId = currentAccId;
									addressObserver.dataChanged(accountUoi);

									ucdao.setUpdateState(currentAccId, "2");
									if (accountList.size() > 0) {// 如果单位列表不空，那么继续执行单位更新
										OrgUnitVo nextAccount = accountList
												.remove(0);
										currentAccId = nextAccount
												.getId();
										String unitLevsUT = ucdao
												.getUpdateTime(
														"level",
														currentAccId);
										if (application.getConnection() != null) {
											SendAccountPacket
													.getUnitLevel(
															application
																	.getConnection(),
															currentAccId,
															unitLevsUT);
										}
									} else {
										Logger.i(TAG, "全部更新完毕");
										isFinish = true;
										deptList.clear();
										accountList.clear();
										currentDeptId = "";
										UPDATE_STATE = UPDATE_ED;

									}
								}
							}
						}
					}
				});
			}

		}
	}
}
