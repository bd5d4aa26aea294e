package com.rentedex.uc.business.setting.impl;

import com.rentedex.uc.business.setting.SettingManger;

/**
 * 设置管理器
 */
public class SettingManagerImpl implements SettingManger {

}
