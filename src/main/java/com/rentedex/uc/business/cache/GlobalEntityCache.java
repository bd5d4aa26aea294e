/*
 * Holds per-login state shared across the app: a lazily opened UCDao database, the global and
 * per-user SharedPreferences, the current user's details and values derived from them. Most fields
 * are static, so the singleton mainly gives access, and each getter fills its field on first use.
 * The getters chain: getMyJid and getMyLevelInfo call getMyDetails, which reads through getUcdao,
 * whose database name comes from getLoginName and the stored host. getLoginName and getSelfSp both
 * read "currentUser" from getGlobalSp. clearUCDao closes and drops the database so the next
 * getUcdao opens a new one.
 */
package com.rentedex.uc.business.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.rentedex.uc.business.addressbook.AddressBookService;
import com.rentedex.uc.business.addressbook.CalculPriUtils;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.MyDetails;
import com.rentedex.uc.entity.address.OrgLevelVo;
import com.rentedex.uc.utils.image.ImageLoader;

public class GlobalEntityCache {

	private static GlobalEntityCache entityCache;
	private static SharedPreferences globalSp;
	private static String loginName;
	private static String myJid;
	private static Context context;
	private static OrgLevelVo levelInfo;
	private static UCDao ucdao;
	private String photoPre;
	private static MyDetails myDetails;
	public static String serverVersion;

	private static SharedPreferences selfSp;
	public static boolean isOpenCamera;

	public static boolean isReplacedNewConnection;


	private AddressBookService addressBookService;
	public AddressBookService getAddressBookService() {
		return addressBookService;
	}

	public void setAddressBookService(AddressBookService addressBookService) {
		this.addressBookService = addressBookService;
	}
	public static boolean isConnected;
	public void setSelfSp(SharedPreferences selfSp) {
		GlobalEntityCache.selfSp = selfSp;

	}




	public void setMyDetails(MyDetails myDetails) {
		GlobalEntityCache.myDetails = myDetails;

	}

	private OrgLevelVo mainLevelScopeAtGroup;

	private ImageLoader imageLoader;

	/**
	 * The context is kept in a static field, and only the one passed on the first getInstance call
	 * is stored.
	 */
	private GlobalEntityCache(Context context) {
		GlobalEntityCache.context = context;
	}

	public static GlobalEntityCache getInstance(Context context) {
		if (entityCache == null) {
			synchronized (GlobalEntityCache.class) {
				if (entityCache == null) {
					entityCache = new GlobalEntityCache(context);
				}
			}
		}
		return entityCache;
	}

	public UCDao getUcdao() {
		if (ucdao == null) {
			synchronized (GlobalEntityCache.class) {
				if (ucdao == null) {
					SharedPreferences sp = context.getSharedPreferences("global_config", Context.MODE_PRIVATE);
					String userName = getLoginName();
					String serverName = sp.getString("KEY_HOST", "").replace(".", "");
					ucdao = new UCDao(context, userName + "_" + serverName);
				}
			}
		}
		return ucdao;
	}

	public void clearUCDao() {
		if (ucdao != null) {
			ucdao.closeDb();
		}
		// Dropping the reference makes the next getUcdao open a database named from the login name
		// and host current at that time.
		ucdao = null;
	}

	public synchronized SharedPreferences getSelfSp() {
		if (selfSp == null) {
			// The per-user preferences file is named after the "currentUser" value stored in
			// global_config.
			String userName = getGlobalSp().getString("currentUser", "");
			selfSp = context.getSharedPreferences(userName, Context.MODE_PRIVATE);
		}
		return selfSp;
	}

	public String getPhotoPre() {
		// Cached in an instance field after the first read, so a later change to KEY_PHOTO_URL is
		// not seen.
		if (photoPre == null) {
			photoPre = getSelfSp().getString("KEY_PHOTO_URL", "");
		}
		return photoPre;
	}

	public synchronized MyDetails getMyDetails() {
		if (myDetails == null) {
			myDetails = getUcdao().getMyInfo();

		}
		return myDetails;
	}

	public void setLoginName(String loginName){
		GlobalEntityCache.loginName = loginName;
	}

	public String getLoginName() {
		if (loginName == null) {
			loginName = getGlobalSp().getString("currentUser", "");
		}
		return loginName;
	}

	public void setMyJid(String myJid) {
		GlobalEntityCache.myJid = myJid;
	}

	public String getMyJid() {
		// An empty jid, not only a null one, makes the method read it again from the user's
		// details.
		if (TextUtils.isEmpty(myJid)) {
			MyDetails details = getMyDetails();
			myJid = details.getJid();
		}
		return myJid;
	}

	public SharedPreferences getGlobalSp() {
		if (globalSp == null) {
			globalSp = context.getSharedPreferences("global_config", Context.MODE_PRIVATE);
		}
		return globalSp;
	}

	public OrgLevelVo getMyLevelInfo() {
		if (levelInfo == null) {
			MyDetails details = getMyDetails();
			// The level is found by the level id in the user's details and is then cached until
			// the field is reset.
			levelInfo = getUcdao().getLevelInfoWithLevelId(details.getLevel_id());
		}
		return levelInfo;
	}

	public OrgLevelVo getMainLevelScopeAtGroup() {
		if (mainLevelScopeAtGroup == null) {
			mainLevelScopeAtGroup = CalculPriUtils.getMainPostAtGroupLevel(getUcdao(), getMyLevelInfo());
			// When no main post is found, a placeholder level "10000" is cached, so the lookup is
			// not repeated.
			if (mainLevelScopeAtGroup == null) {
				mainLevelScopeAtGroup = new OrgLevelVo();
				mainLevelScopeAtGroup.setLevel("10000");
			}
		}
		return mainLevelScopeAtGroup;
	}

	public ImageLoader getImageLoader() {
		if(imageLoader == null){
			imageLoader = new ImageLoader(context);
		}
		return imageLoader;
	}

}
