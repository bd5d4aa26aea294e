package com.rentedex.uc.business.login;

/**
 * 登录管理器
 */
public interface LoginManager {

    /**
     * 
     * checkUCConnection:(检测连接). <br/> 
     * 
     * @param host
     * @param port
     * @param serviceName
     * @param listener
     */
    void checkUCConnection(String host, String port, String serviceName, UCConnectionListener listener);
}
