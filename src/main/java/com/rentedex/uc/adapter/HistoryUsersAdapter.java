/*
 * Lists saved login entries by their server part and lets the user delete one, writing the
 * shortened list back through HistoryUserUtils. A delete also updates the login form passed in: it
 * clears the server and port fields when they show the deleted server, and it hides the select
 * button once no entries remain.
 */
package com.rentedex.uc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rentedex.uc.R;
import com.rentedex.uc.utils.HistoryUserUtils;

import java.util.List;

/**
 * 登录历史记录的适配器
 * 
 * */
public class HistoryUsersAdapter extends BaseAdapter {
	private List<String> list;//历史登录记录
	private Context context;
	private EditText et_login_server;//单位地址
	private EditText et_port;
	private ImageButton ib_select_server;
	public HistoryUsersAdapter(Context context, List<String> list,ImageButton ib_select_server, EditText et_login_server, EditText et_port) {
		this.context=context;
		this.list=list;
		this.et_login_server=et_login_server;
		this.et_port=et_port;//端口号
		this.ib_select_server=ib_select_server;
	}

	@Override
	public int getCount() {
		return list.size();//列表条目
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		if(convertView==null){//没有可复用的View时新建
			 view = View.inflate(context, R.layout.activity_setting_item,null);
		}else{
			view=convertView;
		}
		
		TextView tv_history=(TextView) view.findViewById(R.id.tv_history);
		// A new listener is attached on every bind, so the captured position always matches the
		// row currently shown.
		view.findViewById(R.id.iv_history_delete).setOnClickListener(new View.OnClickListener() {
			//删除按钮
				@Override
				public void onClick(View v) {
					String itemStr = list.remove(position);//列表移除历史地址
					// Entries hold the server before a "----" separator, and index 0 is that
					// server; for example, "a----b" gives "a".
					String history_server = itemStr.split("----")[0];//根据"----"截取地址
					if(et_login_server.getText().toString().equals(history_server)){//删除的是当前输入的地址，则清空
						et_login_server.setText("");
						et_port.setText("");
					}
					if(list.size()==0){//没有地址时，隐藏选择按钮
						ib_select_server.setVisibility(View.INVISIBLE);
					}
					// Saving after the removal keeps the stored history equal to the displayed
					// list; notifyDataSetChanged then redraws the remaining rows with their new
					// positions.
					HistoryUserUtils.setHistoryUsers(context, list);
					notifyDataSetChanged();
				}
		});
		tv_history.setText(list.get(position).split("----")[0]);
		return view;
	}
}
