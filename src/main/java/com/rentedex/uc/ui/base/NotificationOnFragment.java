/*
 * Shows short notices from the shared notification broadcast as a sliding banner. onCreateView
 * inflates the hidden banner, prepares the in and out animations and the receiver, and
 * onViewCreated registers the receiver. A Common notice makes the banner visible, sets its text
 * and restarts a three-second Timer. When the Timer fires or the close button is pressed, a
 * message goes to the handler, which hides the banner. onDestroyView unregisters the receiver and
 * cancels the Timer.
 */
package com.rentedex.uc.ui.base;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentedex.uc.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 摘要: 一种dialog风格的消息提示
 * 
 * <p>
 * 详述:
 * 1、这是一个专有的显示消息的界面小Fragment
 * 2、使用的自定义布局“uc_view_notifacation”
 * <p>
 */
public class NotificationOnFragment extends Fragment implements NotifacationBroadReciever.NotifacationBroadLisener,View.OnClickListener {
	/*---------------------------------------------
	*		Inner Class
	*---------------------------------------------*/
	/**
	 * 隐藏消息提醒浮动框消息通知类
	 */
	class NotificationHandler extends Handler  
    {  
      

		/**
		 * Any message hides the banner whatever its what value: when resumed the out animation
		 * plays and its listener sets GONE, otherwise GONE is set at once. The handler is created
		 * without a looper, so it binds to the thread that constructs the fragment, and the Timer
		 * thread's messages are handled there.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(NotificationOnFragment.this.isResumed()){
				NotificationOnFragment.this.view.startAnimation(animationOut);
			}else{
				NotificationOnFragment.this.view.setVisibility(View.GONE);
			}
			
		}
    }  
	/*---------------------------------------------
	*		Variable
	*---------------------------------------------*/
	/** 内容 */
	TextView tvNotifacation;
	/** 关闭按钮 */
	ImageView btnNotifacation;
	/** 图片类型 */
	ImageView imgType;
	/** 隐藏消息提醒浮动框消息通知类 */
	private NotificationHandler handler=new NotificationHandler();
	/** 隐藏消息提醒浮动框消息定时器 */
	Timer timer=null;
	/** 隐藏消息提醒浮动框消息任务类 */
	TimerTask task=null;
	
	/** Fragment主体 */
	View view=null;
	/** 进入动画 */
	Animation animationIn=null;
	/** 隐藏动画 */
	Animation animationOut=null;
	/** 广播接收处理 */
	NotifacationBroadReciever reciever=null;
	/** 广播监听事件类型 */
	IntentFilter filter=null;
	/*---------------------------------------------
	*		Function
	*---------------------------------------------*/
	/**
	 * 初始化UI
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root view's layout attributes that need a parent are
		// not applied.
		view = inflater.inflate(R.layout.uc_view_notifacation, null);
		tvNotifacation=(TextView) view.findViewById(R.id.tv_notification_content);
		btnNotifacation=(ImageView) view.findViewById(R.id.btn_notifacation_close);
		imgType=(ImageView) view.findViewById(R.id.img_notifacation_type);
		//初始化广播接收器
		reciever=new NotifacationBroadReciever(this);
		//要接收的广播事件的类型
		filter=new IntentFilter(NotifacationBroadReciever.C_sNotifacationBroad_Intent);
		//配置事件监听
		btnNotifacation.setOnClickListener(this);
		
		// Starts hidden; recievedBroad relies on GONE to decide whether to show the banner and
		// play the in animation.
		view.setVisibility(View.GONE);
		
		//点出动画
		animationIn=AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_in);
		//消失动画
		animationOut=AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_out);
		//动画结束事件
		animationOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The out animation only slides the view, so GONE is set here to really hide it
				// afterwards.
				view.setVisibility(View.GONE);
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Registering here and unregistering in onDestroyView keeps the receiver alive only while
		// the view exists, so recievedBroad never sees a null view.
		super.onViewCreated(view, savedInstanceState);
		//注册广播接收器
		getActivity().registerReceiver(reciever, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void recievedBroad(String sContent, int iSource) {
		// Only the Common type is acted on; App and UC notices fall through and are ignored.
		switch(iSource){
			case NotifacationBroadReciever.C_iNotifacationBroad_Type_Common:
				{
					// If the banner is already showing, only the text is replaced and the in
					// animation is not replayed.
					if(view.getVisibility()==View.GONE){
						view.setVisibility(View.VISIBLE);
						//如果界面没有显示则不执行过渡动画
						if(isResumed()){
							view.startAnimation(animationIn);
						}
					}
					
					//设置文字
					imgType.setVisibility(View.GONE);
					// A null content string is passed to setText as is.
					if(tvNotifacation!=null){
						tvNotifacation.setText(sContent);
					}
					
					// Cancelling the old timer restarts the countdown: notices at 0 s and 2 s hide
					// the banner at 5 s, not at 3 s.
					if(timer!=null){
						timer.cancel();
					}
					// A new Timer each time, because a cancelled Timer cannot schedule again.
					timer=new Timer();
					task=new TimerTask(){
						//线程运行执行的方法
						@Override
						public void run() {
							
							Message msg=new Message(); 
							// The Timer thread posts a message instead of touching the view, so
							// the hide runs on the handler's thread.
							msg.what=1;
							//调用handler的sendMessage函数
							handler.sendMessage(msg);
						}};
						//3秒后执行task中的run方法
						timer.schedule(task, 3000);
				}
				// Ends the Common case.
				break;
		}
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		//注销广播接收器
		getActivity().unregisterReceiver(reciever);
		// Stops a pending hide task after the view is gone; the receiver has already been
		// unregistered.
		if(timer!=null){
			timer.cancel();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_notifacation_close:
			// The close button takes the same handler path as the timeout; the running timer is
			// not cancelled, so it may later post a second, harmless hide.
			Message msg=new Message(); 
			msg.what=2;
			//调用handler的sendMessage函数
			handler.sendMessage(msg);
			break;
		}
	}

}
