package com.rentedex.uc.ui.listener;

/**
 * @ClassName: HomeListener
 */
public interface HomeListener
{
    /**
     * 修改顶部标题
     */
    public void modifyTopTitle(String toptitle);

    /**
     * 根据visibility设置背景
     */
    public void setRlBackground(int visibility);

}
