/*
 * Groups string and number constants into nested holder classes: server connection settings, key
 * names, packet ids, a namespace and broadcast action names. PacketId builds its five address-book
 * ids from the Prefix value, so each of those starts with "address_book_", while the ids after
 * them carry no prefix. The nested classes hold no methods and no mutable state, only static final
 * fields.
 */
package com.rentedex.uc.config;

import java.io.File;

public class Constants {

	/**
	 * S_PORT and PORT hold the same port, one as text and one as a number, so a change to one must
	 * be copied to the other.
	 */
	public static final class Configs {
		public static final String SERVICENAME = "localhost";
		public static final String S_PORT = "5222";
		public static final int PORT = 5222;
		public static final String RESOURCENAME = "ucandroid";
	}

	public static final class GlobalKey {
		// 用于登录密码的修改需要的加密密码
		public static final String KEY_LOGIN_DES = "YOUR_LOGIN_DES_KEY";
		/**
		 * From here to KEY_PHOTO_URL each key's value is its own field name, except
		 * KEY_FIRST_LOGIN, whose value is "IS_FIRST_LOGIN".
		 */
		public static final String KEY_HOST = "KEY_HOST";
		public static final String KEY_SERVICENAME = "KEY_SERVICENAME";
		public static final String KEY_PORT = "KEY_PORT";
		public static final String KEY_VERSION = "KEY_VERSION";
		public static final String KEY_REMIND = "KEY_REMIND";
		public static final String KEY_FIRST_LOGIN = "IS_FIRST_LOGIN";

		/**
		 * Ends in the platform path separator, so a file name can be appended directly, e.g.
		 * "imageCache" + "/" + name on Android.
		 */
		public static final String APP_PATH_IMAGE = "imageCache"
				+ File.separator;// 保存下载图片
		public static final String KEY_PHOTO_URL = "KEY_PHOTO_URL";

	}

	/**
	 * Changing this value changes all five prefixed ids in PacketId at once.
	 */
	public static final class Prefix {
		public static final String ADDRESS_BOOK = "address_book_";
	}

	public static final class AddressBookKey {
		public static final String ID = "packetId";
		public static final String CONTENT = "content";
	}

	public static final class PacketId {
		/**
		 * A compile-time constant: "address_book_" + "get_personinfo_list" gives
		 * "address_book_get_personinfo_list", and the next four ids are built the same way. As
		 * constants they are copied into classes that use them, so those classes must be
		 * recompiled after a change.
		 */
		public static final String GET_PERSONINFO_LIST = Prefix.ADDRESS_BOOK
				+ "get_personinfo_list";// 同步组织模型人员
		public static final String GET_UNIT_LEVEL = Prefix.ADDRESS_BOOK
				+ "get_unit_level";// 同步组织模型
		public static final String GET_DEPARTMENT_LIST = Prefix.ADDRESS_BOOK
				+ "get_depatment_list";// 同步组织模型
		public static final String GET_ALL_ACCOUNT_LIST = Prefix.ADDRESS_BOOK
				+ "get_all_account_list";// 同步组织模型单位账号列表
		public static final String GET_ACCOUNT_INFO = Prefix.ADDRESS_BOOK
				+ "get_account_info";// 同步组织模型单位信息
		/**
		 * GET_PERSON_INFO below has the same text as IQPacketId.GET_PERSON_INFO, so the two
		 * compare equal as strings.
		 */
		public static final String GET_PERSON_PHOTO = "get_person_photo";// 头像
		public static final String GET_PERSON_INFO = "get_person_info";// 获取选中的联系人的信息
		public static final String GET_PRE_UNIT = "get_pre_unit";// 获取可管理的单位账号
		public static final String GET_SERVER_TYPE = "get_server_type";
	}

	public static final class IQPacketId {
		public static final String GET_PERSON_INFO = "get_person_info";// 获取选中的联系人的信息
		public static final String GET_MY_NAME = "get_my_name";// 获取自己的名称
	}


	public static final class NameSpace {
		public static final String USER_JID = "user:jid"; // 个人信息JID
	}
	
	/**
	 * 判断登录状态的时候要用
	 * */
	public static final class ActionName {
		/**
		 * Each action is matched by its exact text, so every value here must stay distinct and be
		 * used exactly as spelled.
		 */
		public static final String ACTION_ADDRESS_BOOK = "uc.intent.action.ADDRESS_BOOK";
        public static final String ACTION_ADDRESS_UPDATE ="uc.intent.action.address.update";
        public static final String ACTION_CHATTO_DISABLE ="uc.intent.action.chatto.disable";
        public static final String ACTION_UNREAD_COUNT ="uc.intent.action.unread.conut";
        public static final String ACTION_VOICE_STATE ="uc.intent.action.voice.uploadstate";
        public static final String ACTION_PIC_STATE ="uc.intent.action.pic.uploadstate";
        public static final String ACTION_ADD_UPDATE_TASK ="uc.intent.action.add.update.task";
        //有外机登录后，其他设备的登录离线
        public static final String ACTION_LOGIN_OUT="uc.intent.action.login.out";
        
        //登录页的控制
        public static final String ACTION_NETWORK_CONNECTED = "uc.intent.action.ACTION_NETWORK_CONNECTED"; //本机网络畅通
        public static final String ACTION_NETWORK_DISCONNECT = "uc.intent.action.ACTION_NETWORK_DISCONNECT"; //本机网络断开链接
        
        // 登录时，用于判断，是否有其它的广播。判断是否有网络或无法连接服务器的提示
        public static final String ACTION_LOGIN_CONNECTION_ERROR = "uc.intent.action.ACTION_LOGIN_CONNECTION_ERROR";
        // 登录成功后，监测到页面和网络信号不稳定,弹消息框处理
        public static final String ACTION_CONNECTION_ERROR = "uc.intent.action.ACTION_CONNECTION_ERROR";
        // 登录成功后，监测到页面和网络从不稳定慢慢变好。
        public static final String ACTION_CONNECTION_RECONNECTED = "uc.intent.action.ACTION_CONNECTION_RECONNECTED";
        // 登录成功后，由于某种原因，跟服务器的连接失败。退出和登录时使用
        public static final String ACTION_CONNECTION_DISCONNECTION = "uc.intent.action.ACTION_CONNECTION_DISCONNECTION";

        public static final String ACTION_LOGIN_ERROR="uc.intent.action.ACTION_LOGIN_ERROR";
        
        public static final String ACTION_LOGIN_SUCCESS ="uc.intent.action.LOGIN_SUCCESS";
        
        //离职的停用
        public static final String ACTION_LOGIN_DISABLE ="uc.intent.action.ACTION_LOGIN_DISABLE";
        //离职的删除
        public static final String ACTION_LOGIN_DELETE="uc.intent.action.ACTION_LOGIN_DELETE";
        
        public static final String ACTION_GET_SELF_INFO_SUCCESS ="uc.intent.action.GET_SELF_INFO_SUCCESS";
        //自己的信息获取不到
        public static final String ACTION_USERNAME_ERROR ="uc.intent.action.USERNAME_ERROR";
        //离职的辞职
        public static final String ACTION_LOGIN_RESIGNATION="uc.intent.action.ACTION_LOGIN_RESIGNATION";
        //Home页面title的控制
        public static final String ACTION_HOME_TITLE = "uc.intent.action.update.home.title";
        /**
         * Extends ACTION_HOME_TITLE's text with ".check", yet an exact match on one never matches
         * the other.
         */
        public static final String ACTION_HOME_CHECK ="uc.intent.action.update.home.title.check";
        
        //团队/群的群聊消息列表
        public static final String ACTION_GROUP_LIST = "uc.intent.action.GROUP_LIST";
	}
}
