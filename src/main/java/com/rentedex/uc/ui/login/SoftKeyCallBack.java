/*
 * One-method callback; ServerSettingActivity builds instances that focus an input field.
 */
package com.rentedex.uc.ui.login;

/**
 * 软键盘弹出回调接口
 */
public interface SoftKeyCallBack {
	public void callback();
}
