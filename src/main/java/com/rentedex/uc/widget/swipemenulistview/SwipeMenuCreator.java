/*
 * Called by the list's adapter for each newly built row, not for recycled rows.
 */
package com.rentedex.uc.widget.swipemenulistview;

/**
 * 侧滑菜单的创建者：每个列表行第一次显示时调用一次，向 menu 中添加菜单项
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
