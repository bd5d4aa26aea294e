/*
 * Shows one group's title with member count and its members in a grid, and lets the user leave the
 * group or, as master, dissolve it. onCreate shows a loading dialog, registers this activity as an
 * observer of the app's packet listener and starts a background read of members from the DAO. When
 * that read finishes, the grid is filled and the server is asked for the group's info using the
 * stored update time. Replies arrive in update, which saves them and, on the last page, posts a
 * fresh member list to the main-thread handler. A successful exit or destroy reply ends the screen
 * with result 213564.
 */
package com.rentedex.uc.ui.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.GroupInfo;
import com.rentedex.uc.bean.GroupMemberInfo;
import com.rentedex.uc.bean.GroupMemberListData;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.commmon.DomXMLReader;
import com.rentedex.uc.commmon.SendPacket;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.ui.persondetails.PersonDatailsActivity;
import com.rentedex.uc.utils.DialogUtils;
import com.rentedex.uc.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.jivesoftware.smack.packet.IQ;

public class GroupDatailsActivity extends Activity implements OnClickListener,Observer {
	
	/**
	 * Message code that carries a refreshed member list and group info from update to the handler.
	 */
	private final static int MSG_QUERY_GROUP_MEMBER_LIST = 1;
	@ViewInject(R.id.ll_all_left)
	private LinearLayout ll_all_left;

	@ViewInject(R.id.tv_title_center)
	private TextView tv_title_center;

	@ViewInject(R.id.rl_send_message)
	private RelativeLayout rl_send_message;
	
	//群组成员
	@ViewInject(R.id.gv_person)
	private GridView gv_person;
	
	@ViewInject(R.id.ib_group_out)
	private ImageButton ib_group_out;
	
	private String groupJid;
	private GroupDatailsAdapter adapter;
	private List<GroupMemberInfo> groupMemberList;
	private String masterJid;
	private GroupInfo groupInfo;
	private AppContext appContext;
	private GlobalEntityCache entityCache;
	private Dialog dialog;
	/**
	 * Bound to the main looper, so members posted from update, on whatever thread it runs, are
	 * applied on the UI thread.
	 */
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_details);
		ViewUtils.inject(this);
		ll_all_left.setOnClickListener(this);
		ib_group_out.setOnClickListener(this);
		rl_send_message.setOnClickListener(this);
		handler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_QUERY_GROUP_MEMBER_LIST:
					if (dialog != null) {
						dialog.dismiss();
					}
					Bundle data = msg.getData();
					// The new members are copied into the existing list object, because the
					// adapter holds that reference.
					ArrayList<GroupMemberInfo> memberList = data.getParcelableArrayList("memberList");
					GroupInfo tempGroup = data.getParcelable("groupInfo");
					groupMemberList.clear();
					groupMemberList.addAll(memberList);
					if(tempGroup != null){
						// Called after the refill so the count in the title matches the new
						// members.
						showGroupName(tempGroup);
					}	
					adapter.notifyDataSetChanged();
					break;

				default:
					break;
				}
			}
		};
		dialog = DialogUtils.createLoading(this);
		dialog.show();
		// initData creates groupMemberList, so the adapter must be built after it or it would get
		// null. The handler is set up first because initData registers this activity as an
		// observer.
		initData();
		adapter = new GroupDatailsAdapter(this, groupMemberList);
		gv_person.setAdapter(adapter);
		gv_person.setOnItemClickListener(new MyGvItemClickListener());
	}
	
	private class MyGvItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			GroupMemberInfo member = (GroupMemberInfo) parent.getItemAtPosition(position);
			// Members without a jid do not open a details screen.
			if(member != null && !TextUtils.isEmpty(member.getJid())){
				PersonDatailsActivity.startAction(GroupDatailsActivity.this,member.getJid());
			}
		}

	}
	
	/**
	 * Builds the title from the name and the member count, for example "Team(3)" for three
	 * members. With no members the count is left out, so the list must be refilled before this is
	 * called.
	 */
	private void showGroupName(GroupInfo groupInfo){
		 StringBuilder sb = new StringBuilder();
		 sb.append(groupInfo.getGroupName());
		 if(groupMemberList !=null && !groupMemberList.isEmpty()){
			 sb.append("(").append(groupMemberList.size()).append(")");
		 }
		 tv_title_center.setText(sb.toString());
	}
		
	/**
	 * masterJid stays "" when the group is not stored locally. Both it and the group id go to the
	 * background task, and masterJid later decides whether leaving sends a destroy or an exit.
	 */
	private void initData() {
		appContext = (AppContext) getApplication();
		entityCache = GlobalEntityCache.getInstance(this);
		if(appContext.getPacketListener() != null){
			appContext.getPacketListener().addObserver(GroupDatailsActivity.this);
		}
		UCDao ucdao = entityCache.getUcdao();
		groupJid = getIntent().getStringExtra("groupJid");
		groupMemberList = new ArrayList<GroupMemberInfo>();
		groupInfo = ucdao.getGroupByGroupId(groupJid);
		masterJid = "";
		if(groupInfo != null){
			masterJid = groupInfo.getGroupMasterJid();
		}
		new MyAsyncTask().execute(groupJid,masterJid);
	}

	private class MyAsyncTask extends AsyncTask<String, View, List<GroupMemberInfo>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		
		@Override
		protected List<GroupMemberInfo> doInBackground (String ...params) {
			
			UCDao ucdao = entityCache.getUcdao();
			return ucdao.getGroupMemberListByGroupId(params[0],params[1]);
		}

		@Override
		protected void onPostExecute(List<GroupMemberInfo> memberList) {
			super.onPostExecute(memberList);
			// With an empty local list, the dialog stays up until the handler dismisses it after
			// server members arrive.
			if (dialog != null && !memberList.isEmpty()) {
				dialog.dismiss();
			}			
			groupMemberList.clear();
			groupMemberList.addAll(memberList);
			adapter.notifyDataSetChanged();
			if(groupInfo != null){
				showGroupName(groupInfo);
			}
			//发送查群组成员请求
			String updateTime = entityCache.getUcdao().getUpdateTime("group_member",groupJid);
			Logger.i("groupInfo", "updateTime=" + updateTime);
            if (null != appContext.getConnection()) {
                SendPacket.querySingleGroupInfo(appContext.getConnection(),entityCache.getMyJid(), groupJid,updateTime);
            }
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_all_left:// 返回
			this.finish();
			break;
			
		case R.id.ib_group_out:
			getDialog();
			break;
			
		case R.id.rl_send_message:// 发送信息
			this.finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Removed before the activity is destroyed so the packet listener stops calling update on
		// it.
		if(appContext.getPacketListener() != null ){
			appContext.getPacketListener().deleteObserver(GroupDatailsActivity.this);
		}
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
        // Any screen opened from here that returns RESULT_OK also closes this screen and passes
        // 213564 to its caller.
        if(resultCode == Activity.RESULT_OK){
            setResult(213564);
            this.finish();
        }
    }
	
	/**
	 * Builds the bottom sheet for leaving. Cancel only dismisses it, and confirm sends its request
	 * without waiting; the outcome comes back through update. The window is anchored at the
	 * bottom, widened to the full display width and given its own animation.
	 */
	private Dialog getDialog(){
    	View view = View.inflate(this, R.layout.dialog_goupt_exit, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Button cancelButton = (Button) view.findViewById(R.id.item_popupwindows_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });
		// 群主解散群组，其他成员退出群组；结果在 update 里处理
		view.findViewById(R.id.item_popupwindows_localPhoto).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				String myJid = entityCache.getMyJid();
				// masterJid may have been replaced in update from newer group info, so this choice
				// uses the latest known master.
				if (myJid.equals(masterJid)) {
					SendPacket.destroyGroupInfo(appContext.getConnection(), myJid, groupJid);
				} else {
					SendPacket.exitGroupInfo(appContext.getConnection(), entityCache.getMyDetails().getName(), myJid, groupJid);
				}
			}
		});
		dialog.setContentView(view);
		Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = getWindowManager().getDefaultDisplay().getWidth();
        dialogWindow.setAttributes(layoutParams);
        dialogWindow.setWindowAnimations(R.style.dialogAminbuttom);
        return dialog;
    }
	
	/**
	 * Started for a result with request code 1, so the caller sees the result code this screen
	 * sets when the group is left.
	 */
	public static void startActionWithGroupJid(Activity context,String groupJid){
	    Intent intent = new Intent();
	    intent.setClass(context,GroupDatailsActivity.class);
	    intent.putExtra("groupJid",groupJid);
	    context.startActivityForResult(intent,1);
	    context.overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);
	}
	
	/**
	 * Puts both the GroupInfo and its group id; the screen looks the group up again through the
	 * "groupJid" extra.
	 */
	public static void startActionWithGroupInfo(Activity context,GroupInfo groupInfo){
		Intent intent = new Intent();
	    intent.setClass(context,GroupDatailsActivity.class);
	    intent.putExtra("groupInfo",groupInfo);
	    intent.putExtra("groupJid", groupInfo.getGroupId());
	    context.startActivityForResult(intent,1);
	    context.overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof IQ) {
			IQ iq = (IQ) data;
			String packetId = iq.getPacketID();
			if ("single_group_info".equals(packetId)) {
				GroupMemberListData groupMemberData = DomXMLReader.getGroupMembers(iq);
				if(groupMemberData != null){
					String current = groupMemberData.getCurrent();
					String total = groupMemberData.getTotal();
					String updateTime = groupMemberData.getUpdateTime();
					GroupInfo groupInfo = null;
					// Group info is read only from page "1", so on any other page groupInfo stays
					// null and the title and masterJid keep their old values.
					if("1".equals(groupMemberData.getCurrent())){
						groupInfo = groupMemberData.getGroupInfo();
						if(groupInfo != null){
							// 这里的 group_info 不带 USE，而群列表只列 status 为 yes 的群；查得到成员就是在用的群
							groupInfo.setUpdateStatus("yes");
							List<GroupInfo> groupList  = new ArrayList<GroupInfo>();
							groupList.add(groupInfo);
							entityCache.getUcdao().saveOrUpdateGroupList(groupList);
						}
					}
					boolean isSave = groupMemberData.getGroupMemberList() == null || groupMemberData.getGroupMemberList().isEmpty() ? false : true;
					if(isSave){
						entityCache.getUcdao().saveOrUpdateGroupMemberList(groupMemberData.getGroupMemberList());
					}	
					if(current.equals(total)){
						// Stored only after the last page, so a query after an interrupted reply
						// still sends the old update time.
						entityCache.getUcdao().modifyGroupUpdateTime("group_member", groupJid, updateTime);
						if(groupInfo != null){
							masterJid = groupInfo.getGroupMasterJid();
						}
						
						// When the last page brings no members, nothing is posted and the grid
						// keeps its current list.
						if(isSave){
	                        // Reloaded from the DAO so members saved from every page are included,
	                        // not only this page's.
	                        ArrayList<GroupMemberInfo> memberList = entityCache.getUcdao().getGroupMemberListByGroupId(groupJid,masterJid);
	                        // The bundle from getData is filled before sendToTarget queues the
	                        // message to the handler.
	                        Message message = Message.obtain(handler,MSG_QUERY_GROUP_MEMBER_LIST);
	                        Bundle bundle = message.getData();
	                        bundle.putParcelableArrayList("memberList",memberList);
	                        bundle.putParcelable("groupInfo",groupInfo);
	                        message.sendToTarget();
						}
					}					
				}
			} else if (DomXMLReader.isSuccessExitGroup(iq) || DomXMLReader.isSuccessDestroyGroup(iq)) {
				// 群由服务器发来的退出/解散通知从列表删掉（MyPacketListener）；关掉本页，群聊页见 213564 也关掉
				runOnUiThread(new Runnable() {
					public void run() {
						setResult(213564);
						finish();
					}
				});
			}
		}
	}
}
