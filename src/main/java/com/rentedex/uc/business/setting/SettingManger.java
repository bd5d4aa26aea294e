package com.rentedex.uc.business.setting;

/**
 * 设置管理器
 */
public interface SettingManger {

}
