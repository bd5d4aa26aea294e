/*
 * Lists the user's groups in an expandable list with three fixed categories, filled from the local
 * DAO and refreshed from the server. onActivityCreated reads the stored groups, sorts them into
 * three child lists and builds the adapter over the shared groupTypes and childs lists. It then
 * sends a group-list query when a connection exists. A group-list broadcast makes the receiver
 * re-read the DAO, refill those same list objects and notify the adapter. Tapping a group opens
 * its group chat, and the search bar opens the search screen.
 */
package com.rentedex.uc.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.GroupInfo;
import com.rentedex.uc.bean.UcChatParam;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.commmon.SendPacket;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.ui.chat.UCChatActivity;
import com.rentedex.uc.ui.search.SearchActivity;

import java.util.ArrayList;
import java.util.List;

public class FragmentGroupList extends Fragment implements OnClickListener {

    private static final String ACTION_GROUP_LIST = "uc.intent.action.GROUP_LIST";

    private AppContext app;
    private View mView;

    @ViewInject(R.id.elv_group)
    private ExpandableListView elv_group;

    @ViewInject(R.id.rl_address_search)
    private RelativeLayout rl_address_search;

    /**
     * Header data per category: the category title and the number of its groups as text. Index i
     * here describes the same category as childs.get(i).
     */
    private List<Pair<String, String>> groupTypes;
    /**
     * The adapter keeps references to these list objects, so rebuilds must clear and refill them
     * in place; assigning new lists would leave the adapter showing the old ones.
     */
    private List<List<GroupInfo>> childs;
    private GroupListExpandableListAdapter adapter;
    private List<GroupInfo> child1CommunicationList;
    private List<GroupInfo> child2SystemList;
    private List<GroupInfo> child3ProjectList;
    private GlobalEntityCache entityCache;
    private String myJid;
    private String myName;
    private MyReceiver receiver;
    @ViewInject(R.id.ll_address_loading)
    private LinearLayout ll_address_loading;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is reused when the view is created again. A view can have only one
        // parent, so it is detached from its old parent before being returned; otherwise adding it
        // again would throw.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        } else {
            // Inflated without a parent so the fragment attaches it. Injection runs only on this
            // first inflate, because the fields stay bound to the kept view.
            mView = inflater.inflate(R.layout.fragment_group, null);
            ViewUtils.inject(this, mView);
        }
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        app = (AppContext) getActivity().getApplication();

        entityCache = GlobalEntityCache.getInstance(getActivity());
        myJid = entityCache.getMyDetails().getJid();
        myName = entityCache.getMyDetails().getName();
        
        groupTypes = new ArrayList<Pair<String,String>>();
        childs = new ArrayList<List<GroupInfo>>();
        child1CommunicationList = new ArrayList<GroupInfo>();
        child2SystemList = new ArrayList<GroupInfo>();
        child3ProjectList = new ArrayList<GroupInfo>();
        
        // Registered once for the fragment's life, as onDestroy unregisters it; a view made again
        // runs this method again and keeps the same receiver.
        if (receiver == null) {
            receiver = new MyReceiver();
            IntentFilter filter = new IntentFilter(ACTION_GROUP_LIST);
            getActivity().registerReceiver(receiver, filter);
        }
		
        
        // The loading indicator is shown when nothing is stored locally yet, and the receiver
        // hides it when the group-list broadcast arrives.
        ArrayList<GroupInfo> groupList = entityCache.getUcdao().getGroupList();
        if (groupList == null || groupList.isEmpty()) {
            ll_address_loading.setVisibility(View.VISIBLE);
        }
        prepareListData(groupList);
        adapter = new GroupListExpandableListAdapter(getActivity(), groupTypes, childs);
        elv_group.setAdapter(adapter);
        
        // The update time stored under "group" for this user goes with the query. With no
        // connection, no query is sent and the list stays as the DAO had it.
        String updateTime = entityCache.getUcdao().getUpdateTime("group",myJid);
        if (null != app.getConnection()) {
            SendPacket.queryAllGroupList(app.getConnection(),myJid,updateTime);
        }
        
        elv_group.setOnChildClickListener(new OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Returns true so the list treats the click as handled; a null child opens
				// nothing.
				GroupInfo groupInfo = (GroupInfo) adapter.getChild(groupPosition, childPosition);
				if(groupInfo != null){
					enterToUCChatActivity(myJid,groupInfo.getGroupId(),myName,groupInfo.getGroupName());
				}	
				return true;
			}
		});

        rl_address_search.setOnClickListener(this);
    }

    /**
     * Sends the group-list query again, and does nothing before onActivityCreated has set
     * entityCache. After setup, the list on screen changes only when the receiver handles the
     * group-list broadcast.
     */
    public void updateGroupList(){
    	if(entityCache != null){
            String updateTime = entityCache.getUcdao().getUpdateTime("group",myJid);
            if (null != app.getConnection()) {
                SendPacket.queryAllGroupList(app.getConnection(),myJid,updateTime);
            }
    	} 	
    }
    
    /**
     * Type 4 goes to the first list, 2 to the second and 3 to the third; other types are dropped.
     * For example, five type-4 groups and one type-3 group give header counts "5", "0" and "1".
     */
    private void prepareListData(ArrayList<GroupInfo> groupList) {
    	clearAllList();
    	for (GroupInfo groupInfo : groupList) {
    		switch (groupInfo.getGroupType()) {
			case 4:
				child1CommunicationList.add(groupInfo);
				break;
			case 2:
				child2SystemList.add(groupInfo);
				break;
			case 3:
				child3ProjectList.add(groupInfo);
				break;
			}
		}
    	groupTypes.add(Pair.create(getString(R.string.group_type_communication), child1CommunicationList.size()+""));
    	groupTypes.add(Pair.create(getString(R.string.group_type_system), child2SystemList.size()+""));
    	groupTypes.add(Pair.create(getString(R.string.group_type_project), child3ProjectList.size()+""));
    	childs.add(child1CommunicationList);
    	childs.add(child2SystemList);
    	childs.add(child3ProjectList);
    }
    
    /**
     * Without this step, each broadcast would append every group and header again and duplicate
     * the categories.
     */
    private void clearAllList(){
    	child1CommunicationList.clear();
    	child2SystemList.clear();
    	child3ProjectList.clear();
    	groupTypes.clear();
    	childs.clear();
    }
    
    /**
     * Registered without a handler, so onReceive runs on the main thread and can touch views
     * directly. It uses nothing from the intent but its action and re-reads the groups from the
     * DAO.
     */
    private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_GROUP_LIST.equals(action)) {
				ll_address_loading.setVisibility(View.GONE);
				ArrayList<GroupInfo> groupList = entityCache.getUcdao().getGroupList();
				prepareListData(groupList);
				adapter.notifyDataSetChanged();
			}
		}

    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if(receiver != null){
    		getActivity().unregisterReceiver(receiver);
    	}
    }
    
	/**
	 * The group id is the chat target, the group name fills both name fields of the chat
	 * parameter, and the chat type is "groupchat". The DAO's updateRectCtByBare is called with the
	 * group id before the chat starts.
	 */
	private void enterToUCChatActivity(String myJid,String chatTo,String myName,String groupName) {
		Intent intent = new Intent(getActivity(),UCChatActivity.class);
		String chatType = "groupchat";
		Bundle bundle = new Bundle();
		UcChatParam ucChatParam = new UcChatParam(myJid, chatTo, myName, groupName, groupName, chatType,"");
		bundle.putParcelable("UC_CHAT", ucChatParam);
		intent.putExtras(bundle);
		UCDao ucdao = GlobalEntityCache.getInstance(getActivity()).getUcdao();
		if(ucdao != null){
			ucdao.updateRectCtByBare(chatTo);
		}
		startActivityForResult(intent, 1);
		getActivity().overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_address_search :
				Intent intent = new Intent(getActivity(),SearchActivity.class);
				getActivity().startActivity(intent);
				// Hidden while the search screen is open; onResume shows it again when this
				// fragment returns to the front.
				rl_address_search.setVisibility(View.GONE);
				break;

			default :
				break;
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
		rl_address_search.setVisibility(View.VISIBLE);
	}
}
