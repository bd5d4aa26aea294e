/*
 * Holds the SharedPreferences key names for the chat connection; the host, port, service, user and
 * password keys match the literals written by UCServiceManager.
 */
package com.rentedex.uc.business.connection;

public class UCConstants {
	//key of SharedPreferences
	public static final String UC_CHAT_PARAM_KEY="UC_CHAT";
	
	/**
	 * This key is removed whenever the service is stopped.
	 */
	public static final String UC_JID="UC_JID";
    public static final String UC_TOKEN="UC_TOKEN";
    public static final String UC_CHAT_MEMBERINFO="UC_MEMBERINFO";
	
	public static final String UC_HOST="UC_HOST";
	public static final String UC_PORT="UC_PORT";
	public static final String UC_SERVICENAME="UC_SERVICENAME";
	public static final String UC_USERNAME="UC_USERNAME";
	public static final String UC_PASSWORD="UC_PASSWORD";
    public static final String UC_IsLoginOut="UC_ISLOGINOUT";

}
