package com.rentedex.uc.ui.address;

import com.rentedex.uc.entity.address.OrgUnitVo;

/**
 * Called only for department rows that have members or child departments.
 */
public interface AddressItemClickCallBack {

    /**
     * 回调 用于做一些需要UI完成的控制工作
     * 
     * @param upStr 调整UI的上边的显示 截止上一个界面UI的状态
     * @param centerStr 点击终点的名称 截止本次点击的终点的名称，本次点击本是想到达centerStr的
     * @param orgUnitVo 点击的组织数据
     */
    public void onDepartmentClick(String upStr, String centerStr ,OrgUnitVo orgUnitVo);

}
