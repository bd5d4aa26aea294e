/*
 * Holds the context, the item list, which getMenuItems returns directly rather than as a copy, and
 * the row's view type, so a creator can build different menus per type.
 */
package com.rentedex.uc.widget.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

/**
 * 一行的侧滑菜单，按添加顺序保存菜单项（下标即点击回调中的 index）
 */
public class SwipeMenu {

	private final Context context;
	private final List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();
	/** 该行在适配器中的视图类型 */
	private int viewType;

	public SwipeMenu(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void addMenuItem(SwipeMenuItem item) {
		menuItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return menuItems;
	}

	public int getViewType() {
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}
}
