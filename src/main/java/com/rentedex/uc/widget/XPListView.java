/*
 * Chat-history list. init replaces the header hint texts after XListView sets its defaults, and
 * each ACTION_DOWN reaching dispatchTouchEvent calls changeToVoiceView before any child or pull
 * handling sees the event.
 */
package com.rentedex.uc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.rentedex.uc.R;

/**
 * 聊天记录列表：下拉加载更早的消息；手指一碰列表就通知界面收起键盘、表情和更多面板。
 */
public class XPListView extends XListView {

	public interface IXListViewListener extends XListView.IXListViewListener {
		/** 用户触摸或滑动了列表 */
		void changeToVoiceView();
	}

	private IXListViewListener listener;

	public XPListView(Context context) {
		super(context);
		init();
	}

	public XPListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public XPListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		hintNormal = R.string.xlistview_header_hint_normalp;
		hintReady = R.string.xlistview_header_hint_readyp;
	}

	/**
	 * An overload, not an override. The base class keeps the listener for refresh and load
	 * callbacks; a plain XListView listener goes to the base method, so changeToVoiceView is not
	 * called for it.
	 */
	public void setXListViewListener(IXListViewListener listener) {
		super.setXListViewListener(listener);
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null) {
			listener.changeToVoiceView();
		}
		return super.dispatchTouchEvent(ev);
	}
}
