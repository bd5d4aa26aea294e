/*
 * Shows the user's recent conversations as a paged list, 20 rows at a time, read from UCDao into
 * the shared LinkedList contacts that RecentContactsAdapter renders directly. Database loads,
 * incoming XMPP packets (through the Observer callback update) and list gestures all post Messages
 * to the static handler, and only listViewHandler changes contacts and refreshes the adapter. A
 * broadcast receiver drops a dissolved group's row, and swiping a row hides it in the database.
 * The call order matters: onCreateView builds the views and adapter, onActivityCreated creates the
 * handler that onStart first posts to, and onStart registers the receiver and observer that onStop
 * removes.
 */
package com.rentedex.uc.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.bean.RecentContacts;
import com.rentedex.uc.bean.UcChatParam;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.business.cache.PersonHeadCache;
import com.rentedex.uc.business.nodification.Notifier;
import com.rentedex.uc.commmon.DomXMLReader;
import com.rentedex.uc.commmon.TimeUtil;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.base.BaseActivity;
import com.rentedex.uc.ui.base.BaseFragment;
import com.rentedex.uc.ui.chat.adapter.RecentContactsAdapter;
import com.rentedex.uc.ui.search.SearchActivity;
import com.rentedex.uc.utils.RecentContactUtils;
import com.rentedex.uc.utils.log.Logger;
import com.rentedex.uc.widget.XListView;
import com.rentedex.uc.widget.swipemenulistview.SwipeMenu;
import com.rentedex.uc.widget.swipemenulistview.SwipeMenuCreator;
import com.rentedex.uc.widget.swipemenulistview.SwipeMenuItem;
import com.rentedex.uc.widget.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.jivesoftware.smack.packet.IQ;

/**
 * 
 * 最近联系人列表界面
 * 
 */
public class HistoryContactListFragment extends BaseFragment implements
        XListView.IXListViewListener, AdapterView.OnItemClickListener, Observer,
        View.OnClickListener {

    /**
     * Log tag passed to Logger in the receiver and onItemClick.
     */
    private static final String TAG = HistoryContactListFragment.class.getSimpleName();

    /**
     * Created in onActivityCreated. onStart, update, onRefresh and onLoadMore all post to it, so
     * it must exist before any of them runs.
     */
    public static Handler handler;

    private XListView listView;

    /**
     * The what-codes below are the cases listViewHandler switches on; the literal 8 used in
     * onRefresh is one more.
     */
    private static final int INIT_RECENT_MSG = 0x01;

    private static final int NEXT_RECENT_MSG = 0x02;

    private static final int NO_RECENT_MSG = 0x5;

    private static final int MEMBER_DETAIL_INFO = 0x06;

    /**
     * Page size for every getRectCtList call. A page or list shorter than this means there is
     * nothing more to load, so the load-more footer is removed.
     */
    private static final int COUNT = 20;

    public final static String DELETE_RECENTLY_MSG_FLAG = "delete:recently:msg";

    /**
     * Packet id that update() compares against to pick out member-detail IQ results among all
     * packets.
     */
    public final static String MEMBER_DETAIL_INFO_FLAG = "member_detail_info_@@@";

    /**
     * 群组解散action name
     */
    public final static String DESTORY_GROUP_ACTION_NAME = "com.rentedex.mobile.android.DESTORY_GROUP";

    /**
     * Wraps the contacts list itself, so every change to contacts must be followed by
     * notifyDataSetChanged for the rows to match.
     */
    public RecentContactsAdapter adapter;

    public final static String UC_ACTION_NAME = "com.rentedex.mobile.android.UC_CONNECTION";

    // 最近联系人
    public LinkedList<RecentContacts> contacts = new LinkedList<RecentContacts>();

    private View mainView;

    private Context context;

    /**
     * Own JID and display name from GlobalEntityCache, passed as the local side of each
     * UcChatParam built in onItemClick.
     */
    private String myJid;

    private String myName;

    /**
     * Filled by ViewUtils.inject in onCreateView; setupView attaches a click listener to it, so
     * injection must happen first.
     */
    @ViewInject(R.id.iv_message_right)
    private ImageView iv_message_right;

    private RelativeLayout rl_address_search;

    /**
     * Connection warning banner; onNetworkState and onConnectionState toggle it and set the text
     * in tv_center.
     */
    private RelativeLayout rlConnectHeader;

    private TextView tv_center;

    /**
     * Empty-state view, shown only when contacts has no rows.
     */
    private View iv_nothing;

    private PopupWindow	popupWindow;

    private UCDao ucDao;

    private AppContext application;

    /**
     * Index in contacts of the row last opened from onItemClick; onRefresh resets it to 0.
     */
    private int selection = -1;

    /**
     * Keeps load-more requests from overlapping. The delayed runnable in onLoadMore sets it, and
     * the NEXT_RECENT_MSG and NO_RECENT_MSG cases clear it.
     */
    private boolean isLoadMore = false;

    public final static String FIRST_RECENTLY_MSG_FLAG = "first_recently_msg";

    public final static String NEW_RECENTLY_MSG_FLAG = "new_recently_msg";

    public final static String NEXT_RECENTLY_MSG_FLAG = "next_recently_msg";

    private TextView single, groupList;

    public final static int C_iUCRequestForSelector = 105;

    /**
     * Handler code for a single contact built from an incoming chat message in update().
     */
    public static final int NEW_RECENTLY_MSG = 9;

    /**
     * Codes that animate a ClipDrawable passed in msg.obj, changing its level by 500 every 10 ms
     * until it reaches 10000 (increase) or 0 (decrease).
     */
    public final static int UPDATA_MSG_INCREASE = 10240;

    public final static int UPDATA_MSG_DECREASE = 10241;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The DAO fetched here is used by onStart, onResume, the swipe handler and the paging
        // runnables.
        application = (AppContext) getActivity().getApplication();
        ucDao = GlobalEntityCache.getInstance(application).getUcdao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // 使用Layout文件定义View
        mainView = inflater.inflate(R.layout.uc_recent_contacts, null);
        // Must come before setupView, which uses the injected iv_message_right.
        ViewUtils.inject(this, mainView);
        setupView(mainView);
        System.out.println("history onCreateView");
        return (mainView);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // A new handler is made each time the activity is created, so posts go to the instance
        // bound to this fragment's current activity.
        handler = new listViewHandler();
        myJid = GlobalEntityCache.getInstance(application).getMyDetails().getJid();
        myName = GlobalEntityCache.getInstance(application).getMyDetails().getName();
        System.out.println("history onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        // 注册群组解散请求接收广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(DESTORY_GROUP_ACTION_NAME);
        // Paired with unregisterReceiver in onStop, so the receiver is live only between onStart
        // and onStop.
        getActivity().registerReceiver(mBroadcastReceiver, filter);
        // 分页查询最近联系人
        ArrayList<RecentContacts> receiveContacts = (ArrayList<RecentContacts>)ucDao.getRectCtList(0L, COUNT);
        // 注册观察者
        if (application.getPacketListener() != null) {
            // update() is called for packets only while registered. It does no UI work itself and
            // hands results to handler.
            application.getPacketListener().addObserver(HistoryContactListFragment.this);
        }
        Message msg = handler.obtainMessage();
        Bundle bundle = msg.getData();
        bundle.putParcelableArrayList("contacts", receiveContacts);
        msg.setData(bundle);
        // An empty first page is sent as NO_RECENT_MSG, which shows the empty-state view instead
        // of replacing the list.
        msg.what = receiveContacts.size() > 0 ? INIT_RECENT_MSG : NO_RECENT_MSG;
        handler.sendMessage(msg);
        // 清除通知栏
        Notifier.clearNotify(getActivity());
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only RESULT IQs whose packet id equals MEMBER_DETAIL_INFO_FLAG are handled; every other
        // IQ is ignored.
        if (data instanceof IQ) {
            IQ iq = (IQ) data;
            String packetId = iq.getPacketID();
            // 获取人员详细信息
            if (iq.getType() == IQ.Type.RESULT && MEMBER_DETAIL_INFO_FLAG.equals(packetId)) {
                // The parsed array is read as index 0 = jid and index 1 = member id.
                String[] ids = DomXMLReader.getNewMemberid(iq);
                Message msg = handler.obtainMessage();
                Bundle bundle = msg.getData();
                bundle.putString("jid", ids[0]);
                bundle.putString("memberid", ids[1]);
                msg.what = MEMBER_DETAIL_INFO;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
        else if (data instanceof org.jivesoftware.smack.packet.Message) {
            org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) data;
            // Packets that do not parse into a ChatMessage give null and are dropped here.
            ChatMessage chatMessage = DomXMLReader.readNewOneMessage(message);
            if (chatMessage != null) {
                // Turns the message into a list row; the unread count it carries is added to the
                // existing row's count in updateRecentlyContacts.
                RecentContacts contact = RecentContactUtils
                        .getInstance().
                        parseMessageToContact(chatMessage, application);
                // 设置头像&性别
                Pair<String, String> pair = PersonHeadCache.getInstance()
                        .getPersonPhotoAndGender(context,
                                contact.getBare());
                // With no cached photo and gender, the contact keeps whatever values the parser
                // set.
                if (pair != null) {
                    contact.setFilePath(pair.first);
                    contact.setGender(pair.second);
                }
                // obtainMessage(what) already targets handler, so sendToTarget delivers it without
                // naming the handler again.
                Message msg = handler.obtainMessage(NEW_RECENTLY_MSG);
                Bundle bundle = msg.getData();
                bundle.putParcelable("contact", contact);
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            Logger.i(TAG, "history_actionName" + actionName);
            // 群组解散
            if (DESTORY_GROUP_ACTION_NAME.equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                String groupJid = bundle.getString("groupJid");
                // Broadcasts without a group JID are ignored.
                if (contacts == null || TextUtils.isEmpty(groupJid)) {
                    return;
                }
                int position = -1;
                int size = contacts.size();
                // Linear search by bare JID; only the first matching row is removed.
                for (int i = 0; i < size; i++) {
                    RecentContacts contact = contacts.get(i);
                    if (contact.getBare().equals(groupJid)) {
                        position = i;
                        break;
                    }
                }
                if (position != -1) {
                    contacts.remove(position);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    // 刷新未读消息数目

    @Override
    public void onResume() {
        super.onResume();
        // 更新标题栏未读信息数目
        int totalUnRead = ucDao.getTotalUnRead();
        // Sends the total unread count from the database with type 1, unlike the swipe handler,
        // which sends a negative change with type 0.
        Intent intent = new Intent("uc.intent.action.unread.conut");
        intent.putExtra("type", 1);
        intent.putExtra("receiver_unread", totalUnRead);
        context.sendBroadcast(intent);
        // Shows the search bar again after onClick hid it when SearchActivity was opened.
        rl_address_search.setVisibility(View.VISIBLE);
    }

    /**
     * 更新最近联系人列表
     * @param receiveContact
     */
    private void updateRecentlyContacts(RecentContacts receiveContact) {
        // Keeps the newest conversation first. A row that is already present is replaced and moved
        // to the front with the unread counts added together. For example, an existing row for A
        // with 3 unread, plus a new message for A with 1, becomes one row with 4 unread at index
        // 0.
        if (contacts.isEmpty()) {
            contacts.add(receiveContact);
        }
        else {
            // Membership is tested with RecentContacts.equals, but the loop below matches rows by
            // getBare.
            if (contacts.contains(receiveContact)) {
                int oldSize = contacts.size();
                for (int j = 0; j < oldSize; j++) {
                    RecentContacts oldContact = contacts.get(j);
                    // 老数据未读数目
                    int old = oldContact.getUnreadcount();
                    if (oldContact.getBare().equals(receiveContact.getBare())) {
                        // 更新新数据未读消息数目
                        receiveContact.setUnreadcount(receiveContact.getUnreadcount() + old);
                        // Returns right after the change, so the loop never goes on over a list
                        // whose indexes have shifted.
                        contacts.remove(j);
                        contacts.addFirst(receiveContact);
                        return;
                    }
                }
            }
            else {
                contacts.addFirst(receiveContact);
            }
        }
    }

    /**
     * Runs on the thread that created handler, so all changes to contacts and the views happen
     * there in the order they were posted.
     */
    class listViewHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_RECENT_MSG:
                    // 初始化消息列表
                    List<RecentContacts> newContacts = msg.getData().getParcelableArrayList("contacts");
                    if (newContacts != null && !newContacts.isEmpty()) {
                        contacts.clear();
                        contacts.addAll(newContacts);
                    }
                    adapter.notifyDataSetChanged();
                    // Sets the list's total from the app-wide AppContext.TOTAL_CONTACTS_NUMBER.
                    listView.setTotalNumber(AppContext.TOTAL_CONTACTS_NUMBER);
                    int size = contacts.size();
                    iv_nothing.setVisibility(size > 0 ? View.GONE : View.VISIBLE);
                    if (contacts.size() < COUNT) {
                        listView.removeFooter();
                    }
                    onLoad();
                    break;
                case NEXT_RECENT_MSG:
                    List<RecentContacts> moreContacts = msg.getData().getParcelableArrayList("contacts");
                    // Appends the next page after the rows already shown; a short page ends paging
                    // by removing the footer.
                    contacts.addAll(moreContacts);
                    adapter.notifyDataSetChanged();
                    if (moreContacts.size() < COUNT) {
                        listView.removeFooter();
                    }
                    onLoad();
                    isLoadMore = false;
                    break;
                case NO_RECENT_MSG:
                    // Marks the list as having no more data, stops the refresh and load
                    // indicators, and frees the load-more guard.
                    listView.loadMoreNodata();
                    onLoad();
                    isLoadMore = false;
                    iv_nothing.setVisibility(contacts.size() > 0 ? View.GONE : View.VISIBLE);
                    break;
                case NEW_RECENTLY_MSG:
                    // 收到新消息,更新最近联系人
                    RecentContacts receiveContact = msg.getData().getParcelable("contact");
                    // Unlike INIT, this neither stops the indicators nor clears the load-more
                    // guard.
                    updateRecentlyContacts(receiveContact);
                    adapter.notifyDataSetChanged();
                    listView.setTotalNumber(AppContext.TOTAL_CONTACTS_NUMBER);
                    int currentSize = contacts.size();
                    iv_nothing.setVisibility(currentSize > 0 ? View.GONE : View.VISIBLE);
                    if (currentSize < COUNT) {
                        listView.removeFooter();
                    }
                    break;
                case MEMBER_DETAIL_INFO:
                    Bundle bundle = msg.getData();
                    String jid = bundle.getString("jid");
                    String memberid = bundle.getString("memberid");
                    // Passes the parsed jid and member id on to showUserInfo.
                    showUserInfo(jid, memberid);
                    break;
                // Sent 3 seconds after each refresh to stop the refresh and load indicators again.
                case 8:
                    onLoad();
                    break;
                case UPDATA_MSG_INCREASE:
                    ClipDrawable drawable = (ClipDrawable) msg.obj;
                    // 10000 is the ClipDrawable's full level. Starting from 0, it takes 20 steps
                    // of 500, one every 10 ms, so about 200 ms to fully reveal.
                    if (drawable.getLevel() < 10000) {
                        drawable.setLevel(drawable.getLevel() + 500);
                        handler.sendMessageDelayed(handler.obtainMessage(UPDATA_MSG_INCREASE, drawable), 10);
                    }
                    break;
                case UPDATA_MSG_DECREASE:
                    ClipDrawable drawable2 = (ClipDrawable) msg.obj;
                    // Mirrors the increase case: from 10000 it goes down by 500 every 10 ms until
                    // the level is 0.
                    if (drawable2.getLevel() > 0) {
                        drawable2.setLevel(drawable2.getLevel() - 500);
                        handler.sendMessageDelayed(handler.obtainMessage(UPDATA_MSG_DECREASE, drawable2), 10);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // 查询
            case R.id.rl_address_search:
                // Hides the search bar while SearchActivity is open; onResume shows it again.
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
                rl_address_search.setVisibility(View.GONE);
                break;
            // 添加好友
            case R.id.iv_message_right:
                ((HomeActivity)getActivity()).toAddressAndAtoz();
                break;
        }
    }

    /**
     * Builds a wrap-content drop-down under parent whose two text views report clicks to this
     * fragment's onClick.
     */
    private PopupWindow showNotifyAsDrop(LayoutInflater inflater,
    		View parent) {
    	View popupView = inflater.inflate(R.layout.uc_new_single_multiple_popup,null);
    	int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    	int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    	single = (TextView) popupView.findViewById(android.R.id.text1);
    	groupList = (TextView) popupView.findViewById(android.R.id.text2);
    	// 单人添加
    	single.setOnClickListener(this);
    	// 群聊
    	groupList.setOnClickListener(this);

    	popupWindow = new PopupWindow(popupView, width, height);
    	popupWindow.setFocusable(true);
    	popupWindow.setOutsideTouchable(true);
    	popupWindow.update();
    	// A background drawable together with the focusable and outside-touchable settings lets a
    	// tap outside the popup close it.
    	popupWindow.setBackgroundDrawable(new BitmapDrawable());
    	popupWindow.showAsDropDown(parent);

        return popupWindow;
    }

    @Override
    public void onStop() {
        // 注销广播
        getActivity().unregisterReceiver(mBroadcastReceiver);
        // 反注册观察者
        if (application.getPacketListener() != null) {
            application.getPacketListener().deleteObserver(this);
        }
        super.onStop();
    }

    /**
     * Wires the views, list listeners and adapter. It is called from onCreateView before the
     * handler exists, so it posts nothing.
     */
    public void setupView(View view) {
        rl_address_search = (RelativeLayout) view.findViewById(R.id.rl_address_search);
        iv_nothing = view.findViewById(R.id.iv_nothing);
        rlConnectHeader = (RelativeLayout) view.findViewById(R.id.rl_connect_header);
        tv_center = (TextView) view.findViewById(R.id.tv_center);
        rlConnectHeader.setOnClickListener(this);
        // 获取好友列表
        listView = (XListView) view.findViewById(R.id.lv_all_user);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(this);
        rl_address_search.setOnClickListener(this);
        iv_message_right.setOnClickListener(this);
        adapter = new RecentContactsAdapter(getActivity(), contacts);
        listView.setAdapter(adapter);
        // contacts is usually empty when the view is first built, so the footer starts removed.
        if (contacts.size() < COUNT) {
            listView.removeFooter();
        }
        setSwipeDeleteItem();
        onLoad();
        // The overrides for creating the context menu and handling its items only call super.
        registerForContextMenu(listView);
    }

    /**
     * Gives each row a single swipe action, the red delete item at index 0.
     */
    protected void setSwipeDeleteItem() {
        // create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // 50 dp, turned into pixels for the current screen density.
                deleteItem.setWidth(dp2px(50));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        listView.setMenuCreator(creator);

       listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Reads the row from the adapter by the position reported by the swipe list.
				RecentContacts contact = (RecentContacts) HistoryContactListFragment.this.adapter.getItem(position);
                switch (index) {
                    case 0: // 隐藏
                        // Hides the row instead of deleting it: the flag and a zero unread count
                        // are saved with updateRectCt. The count is saved first so the broadcast
                        // can subtract it; for example, 5 unread is sent as receiver_unread -5
                        // with type 0.
                        contact.setDelete(1);
                        int unReadCount = contact.getUnreadcount();
                        contact.setUnreadcount(0);
                        ucDao.updateRectCt(contact);
                        // 发送广播消除标题栏未读数目
                        Intent intent = new Intent();
                        intent.setAction("uc.intent.action.unread.conut");
                        intent.putExtra("type", 0);
                        intent.putExtra("receiver_unread", (0 - unReadCount));
                        context.sendBroadcast(intent);
                        contacts.remove(contact);
                        adapter.notifyDataSetChanged();
                        iv_nothing.setVisibility(contacts.size() > 0 ? View.GONE : View.VISIBLE);
                        if (contacts.size() < COUNT) {
                            listView.removeFooter();
                        }
                        break;
                }
            }
        });
    }

    private int dp2px(int dp) {
        // Scales dp by the display density, then truncates the result. For example, 50 dp at
        // density 2.0 gives 100 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    private void showUserInfo(String jid, String memberId) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Position 0 is the list's header, so rows sit one position past their contacts index;
        // position 3 opens contacts.get(2).
        if (position != 0) {
            RecentContacts contact = contacts.get(position - 1);
            Logger.i(TAG, "contact=" + contact.toString());
            Logger.i(TAG, "myJid=" + myJid + ",myName=" + myName);
            selection = position - 1;
            // 启动聊天窗口
            Intent intent = new Intent(context, UCChatActivity.class);
            String chatTo = contact.getBare();
            String toName = null;
            // Strips the app suffix with AppContext.deleteUCSuffix before comparing with the bare
            // JID.
            String from = application.deleteUCSuffix(contact.getFrom());
            String to = application.deleteUCSuffix(contact.getTo());

            // A contact with no sender opens no chat.
            if (TextUtils.isEmpty(from)) {
                return;
            }

            // The peer's name comes from whichever side of the last message is the chat partner.
            // If chatTo matches neither side, toName stays null.
            if (chatTo.equals(to)) {
                toName = contact.getToname();
            }
            else if (chatTo.equals(from)) {
                toName = contact.getName();
            }
            String groupName = contact.getGroupname();
            String chatType = contact.getType();
            Bundle extras = new Bundle();
            // The last argument is chatTo up to its last '@', so "alice@host" gives "alice".
            // chatTo must contain '@'.
            UcChatParam param = new UcChatParam(myJid, chatTo, myName, toName,
                    groupName, chatType, chatTo.substring(0,chatTo.lastIndexOf("@")));
            extras.putParcelable("UC_CHAT", param);
            intent.putExtras(extras);
            // Clears and saves the unread count before the chat opens, so the row shows no badge
            // on return.
            contact.setUnreadcount(0);
            ucDao.updateRectCt(contact);
            adapter.notifyDataSetChanged();
            // Request code 1; onActivityResult does nothing beyond calling super.
            startActivityForResult(intent, 1);

            getActivity().overridePendingTransition(R.anim.tran_next_in,
                    R.anim.tran_next_out);
        }
    }

    private void onLoad() {
        // Ends both indicators and sets the shown refresh time to now.
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(TimeUtil.getNowTime());
    }

    @Override
    public void onRefresh() {
        // After 500 ms, reloads the first page from time 0 with the same INIT/NO choice as
        // onStart. A non-empty result replaces the whole list, dropping any pages loaded before.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                selection = 0;
                long lastTime = 0;
                ArrayList<RecentContacts> receiveContacts = (ArrayList<RecentContacts>)ucDao.getRectCtList(lastTime,COUNT);
                Message msg = handler.obtainMessage();
                Bundle bundle = msg.getData();
                bundle.putParcelableArrayList("contacts", receiveContacts);
                msg.setData(bundle);
                msg.what = receiveContacts.size() > 0 ? INIT_RECENT_MSG
                        : NO_RECENT_MSG;
                handler.sendMessage(msg);
                handler.sendEmptyMessageDelayed(8, 3 * 1000);
            }
        }, 500);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If a load is already running, this call does nothing.
                if (!isLoadMore) {
                    isLoadMore = true;
                    int size = contacts.size();
                    long lastTime = 0;
                    // 获取最后一条消息的时间
                    if (size > 0) {
                        // The next page is requested using the time of the row at the end of the
                        // list.
                        lastTime = contacts.getLast()
                                .getLongTime();
                    }
                    ArrayList<RecentContacts> receiveContacts = (ArrayList<RecentContacts>)ucDao.getRectCtList(lastTime,COUNT);
                    Message msg = handler.obtainMessage();
                    Bundle bundle = msg.getData();
                    bundle.putParcelableArrayList("contacts", receiveContacts);
                    msg.setData(bundle);
                    // With no rows yet, the result is treated as the first page (INIT) rather than
                    // appended.
                    msg.what = size > 0 ? NEXT_RECENT_MSG : INIT_RECENT_MSG;
                    handler.sendMessage(msg);
                }
            }
        }, 500);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * 网络变化的处理,显示连接异常的提示消息
     */
    @Override
    protected void onNetworkState(boolean isConnected) {
        // Does nothing until setupView has found the banner.
        if (rlConnectHeader != null) {
            if (isConnected) {
                rlConnectHeader.setVisibility(View.GONE);
            }
            else {
                // While the logout dialog is showing, the banner is left as it is.
                if(!BaseActivity.loginOutDialogIsShow) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    boolean isConnectedNet = info != null && info.isConnected();
                    // Tells the two causes apart: an active connection means the server link is
                    // broken, and no connection means a timeout.
                    if (isConnectedNet) {
                        tv_center.setText(R.string.uc_connect_break);
                    }
                    else {
                        tv_center.setText(R.string.uc_connect_overtime);
                    }
                    rlConnectHeader.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * 和服务器连接的处理,显示连接异常的提示消息
     */
    @Override
    protected void onConnectionState(boolean isConnected) {
        if (rlConnectHeader != null) {
            // Server connection state only switches the banner and always uses the
            // connection-break text.
            rlConnectHeader.setVisibility(isConnected ? View.GONE : View.VISIBLE);
            tv_center.setText(R.string.uc_connect_break);
        }
    }
}
