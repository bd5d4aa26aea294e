/*
 * Builds the app's common dialogs. Each one inflates a layout, wraps it in a MyDialog with the
 * dialog style, fills its title and content views and wires its buttons. None of them calls show,
 * so the caller must show the returned dialog. There are three families: exit dialogs with confirm
 * and cancel buttons, loading dialogs whose image gets a rotate animation, and info dialogs with
 * one confirm button. Overloads differ in how clicks are handled: the buttons dismiss the dialog
 * themselves, call a SoftKeyCallBack, or pass the click to a caller's listener, which then owns
 * dismissal.
 */
package com.rentedex.uc.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentedex.uc.R;
import com.rentedex.uc.ui.login.SoftKeyCallBack;
import com.rentedex.uc.widget.dialog.MyDialog;

/**
 * 工具类，Dialog的生成，常用的Dialog进行包装
 *
 */
public class DialogUtils {

	/**
	 * 退出Dialog
	 * @param context 容器
	 * @param content 内容
	 * @param enterlistener 点击事件
	 * @return
	 */
	public static Dialog createExit(Context context,String title,String content,View.OnClickListener enterlistener){
		// Passes a null cancel listener, so the cancel button falls back to only dismissing the
		// dialog.
		return createExit(context, title, content, enterlistener, null);
	}
	
	/**
	 * 退出Dialog
	 * @param context 容器
	 * @param content 内容
	 * @param enterlistener 点击事件
	 *  @param cancellistener 点击事件
	 * @return
	 */
	public static Dialog createExit(Context context,String title,String content,View.OnClickListener enterlistener,View.OnClickListener cancellistener){
		View view=LayoutInflater.from(context).inflate(R.layout.activity_dialog_exit, null);
		final MyDialog builder=new MyDialog(context,300,LayoutParams.MATCH_PARENT,view,R.style.dialog);
		// Neither the back key nor an outside touch cancels this dialog, so it closes only through
		// its buttons or code.
		builder.setCancelable(false);
		TextView tv_title=(TextView) view.findViewById(R.id.tv_dialog_title);
		// A null or empty title hides the title view instead of leaving a blank row.
		if (TextUtils.isEmpty(title)) {
			tv_title.setVisibility(View.GONE);
		}else {
			tv_title.setText(title);
		}
		TextView tv_content=(TextView) view.findViewById(R.id.tv_dialog_content);
		tv_content.setText(content);
		Button bt_enter=(Button) view.findViewById(R.id.bt_dialog_enter);
		Button bt_cancel=(Button) view.findViewById(R.id.bt_dialog_cancel);
		// The enter click goes straight to the caller's listener and nothing here dismisses the
		// dialog. If the listener should close it, the listener must dismiss it itself.
		bt_enter.setOnClickListener(enterlistener);
		// With no cancel listener, the cancel button only dismisses. A supplied listener replaces
		// that behaviour and decides whether to dismiss.
		if (cancellistener==null) {
			bt_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.dismiss();
				}
			});
		}else {
			bt_cancel.setOnClickListener(cancellistener);
		}
		return builder;
	}
	
	/**
	 * 退出Dialog
	 * @param context 容器
	 * @param content 内容
	 * @param callBack 点击事件
	 * @return
	 */
	public static Dialog createExit(Context context,String title,String content,final SoftKeyCallBack callBack){
		// Unlike the listener overload, this one stays cancelable and always shows the title view,
		// even for an empty title.
		View view=LayoutInflater.from(context).inflate(R.layout.activity_dialog_exit, null);
		final MyDialog builder=new MyDialog(context,300,LayoutParams.MATCH_PARENT,view,R.style.dialog);
		TextView tv_title=(TextView) view.findViewById(R.id.tv_dialog_title);
		tv_title.setText(title);
		TextView tv_content=(TextView) view.findViewById(R.id.tv_dialog_content);
		tv_content.setText(content);
		Button bt_enter=(Button) view.findViewById(R.id.bt_dialog_enter);
		Button bt_cancel=(Button) view.findViewById(R.id.bt_dialog_cancel);
		bt_enter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the callback runs. callBack must be non-null, or
				// the click throws a NullPointerException.
				builder.dismiss();
				callBack.callback();
			}
		});
		bt_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
				
			}
		});
		return builder;
	}
	
	/**
	 * Loading Dialog
	 * @param context
	 * @return
	 */
	
	public static Dialog createLoading(Context context){
		// Passes no key listener, so key handling is left as MyDialog sets it.
		return createLoading(context, null);
	}
	
	/**
	 * Loading Dialog
	 * @param context
	 * @return
	 */
	
	public static Dialog createLoading(Context context,android.content.DialogInterface.OnKeyListener listener){
		View view=LayoutInflater.from(context).inflate(R.layout.activity_dialog_loading, null);
		MyDialog builder=new MyDialog(context, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, view, R.style.dialog);
		// Outside touches never close the loading dialog. The back key can still cancel it unless
		// a supplied key listener consumes the event.
		builder.setCanceledOnTouchOutside(false);
		ImageView iv_loading=(ImageView) view.findViewById(R.id.iv_loading);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate);
        iv_loading.setAnimation(animation);
        // The key listener is set only when given, so a null argument never replaces an existing
        // listener.
        if (listener!=null) {
			builder.setOnKeyListener(listener);
		}
		return builder;
	}
	
	/**
	 * Loading Dialog
	 * @param context
	 * @return
	 */
	public static Dialog createLoading(Context context,boolean cancelable){
		View view=LayoutInflater.from(context).inflate(R.layout.activity_dialog_loading, null);
		MyDialog builder=new MyDialog(context, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, view, R.style.dialog);
		builder.setCanceledOnTouchOutside(false);
		// cancelable controls back-key dismissal only; outside touches are ignored either way.
		builder.setCancelable(cancelable);
		ImageView iv_loading=(ImageView) view.findViewById(R.id.iv_loading);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate);
        iv_loading.setAnimation(animation);
		return builder;
	}
	
	/**
	 * 信息提示Dialog
	 * @param context 容器
	 * @param content info的内容
	 * @return
	 */
	public static Dialog createInfo(Context context, String title, String content){
		View view=LayoutInflater.from(context).inflate(R.layout.activity_dialog_info, null);
		final MyDialog builder=new MyDialog(context, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, view, R.style.dialog);
		// Only outside touches are blocked; the back key still cancels this info dialog.
		builder.setCanceledOnTouchOutside(false);
		TextView tv_content=(TextView) view.findViewById(R.id.tv_dialog_content);
		TextView tv_title=(TextView) view.findViewById(R.id.tv_dialog_title);
		tv_content.setText(content);
		tv_title.setText(title);
		Button bt_enter=(Button) view.findViewById(R.id.bt_dialog_enter);
		// The single button only dismisses; no result goes back to the caller.
		bt_enter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		return builder;
	}
	
	/**
	 * 信息提示Dialog
	 * @param context 容器
	 * 
	 * @return
	 */
	public static Dialog createInfo(Context context, String title, int content){
		View view=LayoutInflater.from(context).inflate(R.layout.activity_dialog_info, null);
		final MyDialog builder=new MyDialog(context, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, view, R.style.dialog);
		builder.setCanceledOnTouchOutside(false);
		TextView tv_content=(TextView) view.findViewById(R.id.tv_dialog_content);
		TextView tv_title=(TextView) view.findViewById(R.id.tv_dialog_title);
		// content is an int, so setText reads it as a string resource id. A number that is not a
		// valid resource id fails at runtime.
		tv_content.setText(content);
		tv_title.setText(title);
		Button bt_enter=(Button) view.findViewById(R.id.bt_dialog_enter);
		bt_enter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		return builder;
	}
	
	/**
	 * 信息提示Dialog
	 * @param context 容器
	 * @param content info的内容
	 * @param callBack 确认按钮的回调
	 * @return
	 */
	public static Dialog createInfo(Context context, String title, String content, final SoftKeyCallBack callBack){
		View view=LayoutInflater.from(context).inflate(R.layout.activity_dialog_info, null);
		final MyDialog builder=new MyDialog(context, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, view, R.style.dialog);
		builder.setCanceledOnTouchOutside(false);
		TextView tv_content=(TextView) view.findViewById(R.id.tv_dialog_content);
		TextView tv_title=(TextView) view.findViewById(R.id.tv_dialog_title);
		tv_content.setText(content);
		tv_title.setText(title);
		Button bt_enter=(Button) view.findViewById(R.id.bt_dialog_enter);
		bt_enter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, then notifies. A null callBack makes the click throw.
				builder.dismiss();
				callBack.callback();
			}
		});
		return builder;
	}
	
	/**
	 * 信息提示Dialog
	 * @param context 容器
	 * 
	 * @param callBack 确认按钮的回调
	 * @return
	 */
	public static Dialog createInfo(Context context, String title, int content, final SoftKeyCallBack callBack){
		View view=LayoutInflater.from(context).inflate(R.layout.activity_dialog_info, null);
		final MyDialog builder=new MyDialog(context, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, view, R.style.dialog);
		builder.setCanceledOnTouchOutside(false);
		TextView tv_content=(TextView) view.findViewById(R.id.tv_dialog_content);
		TextView tv_title=(TextView) view.findViewById(R.id.tv_dialog_title);
		// Same resource-id rule as the other int overloads; the callback runs after dismissal, as
		// in the String form.
		tv_content.setText(content);
		tv_title.setText(title);
		Button bt_enter=(Button) view.findViewById(R.id.bt_dialog_enter);
		bt_enter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
				callBack.callback();
			}
		});
		return builder;
	}
	
	/**
	 * 信息提示Dialog
	 * @param context 容器
	 * 
	 * @param listener 确认按钮的事件监听
	 * @return
	 */
	public static Dialog createInfo(Context context, String title, int content, android.view.View.OnClickListener listener){
		View view=LayoutInflater.from(context).inflate(R.layout.activity_dialog_info, null);
		final MyDialog builder=new MyDialog(context, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, view, R.style.dialog);
		builder.setCanceledOnTouchOutside(false);
		TextView tv_content=(TextView) view.findViewById(R.id.tv_dialog_content);
		TextView tv_title=(TextView) view.findViewById(R.id.tv_dialog_title);
		tv_content.setText(content);
		tv_title.setText(title);
		Button bt_enter=(Button) view.findViewById(R.id.bt_dialog_enter);
		// The caller's listener is the only click handler, so the dialog stays open unless that
		// listener dismisses it. The back key can still cancel it.
		bt_enter.setOnClickListener(listener);
		return builder;
	}
	
	/**
	 * 信息提示Dialog
	 * @param context 容器
	 * @param content info的内容
	 * @param listener 确认按钮的事件监听
	 * @return
	 */
	public static Dialog createInfo(Context context, String title, String content, android.view.View.OnClickListener listener){
		View view=LayoutInflater.from(context).inflate(R.layout.activity_dialog_info, null);
		final MyDialog builder=new MyDialog(context, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, view, R.style.dialog);
		builder.setCanceledOnTouchOutside(false);
		// Unlike the other info overloads, this one also ignores the back key, leaving the
		// listener as the only way to close it.
		builder.setCancelable(false);
		TextView tv_content=(TextView) view.findViewById(R.id.tv_dialog_content);
		TextView tv_title=(TextView) view.findViewById(R.id.tv_dialog_title);
		tv_content.setText(content);
		tv_title.setText(title);
		Button bt_enter=(Button) view.findViewById(R.id.bt_dialog_enter);
		bt_enter.setOnClickListener(listener);
		return builder;
	}
}
