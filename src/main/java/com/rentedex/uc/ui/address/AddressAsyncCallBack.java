package com.rentedex.uc.ui.address;

import com.rentedex.uc.entity.address.AddressItemInfo;

import java.util.List;

/**
 * 回调 用于提供在异步任务的各个过程中需要调整的数据
 * 
 * 
 */
public interface AddressAsyncCallBack {

    /**
     * 异步任务开始前调用方法，主要是UI上的控制
     */
    public void onPreExecute();

    /**
     * 异步任务结束后调用的方法
     * 
     * @param list
     */
    public void onPostExecute(List<AddressItemInfo> list);

}
