package com.rentedex.uc.business.login;

/**
 * 检测连接监听器
 *
 */
public interface UCConnectionListener {

    /**
     * 
     * preConnected:(检测连接开始前的方法). <br/> 
     */
    void preConnected();

    /**
     * 
     * isConnected:(是否已连接的方法). <br/> 
     * 
     * @param isSuccess
     */
    void isConnected(boolean isSuccess);

}
