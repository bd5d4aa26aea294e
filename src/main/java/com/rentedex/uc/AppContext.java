/*
 * Application subclass that holds process-wide state. onCreate creates a cached thread pool and a
 * bitmap LruCache. It also keeps a list of open activities so they can be finished in bulk, the
 * XMPP manager through which the connection and packet listener are reached, and static maps and
 * counters that any code in the process can read. getMessageKey uses deleteUCSuffix and the static
 * JID, so JID must hold the logged-in user before messages are keyed. After login,
 * watchUCService(true) registers a once-a-minute receiver that restarts UCNotificationService when
 * it is not among the running services, and watchUCService(false) removes it.
 */
package com.rentedex.uc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.business.connection.UCNotificationService;
import com.rentedex.uc.business.connection.UCXmppManager;
import com.rentedex.uc.business.listener.MyPacketListener;
import com.rentedex.uc.commmon.StringUtils;
import com.rentedex.uc.utils.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.XMPPConnection;

public class AppContext extends Application {
	private static final String TAG = "AppContext";

	public static String TOTAL_CONTACTS_NUMBER = "0";   /** 通讯录总人数 **/

	public static int TOTAL_CHAT_NUMBER = 0;   /** 会话条数 **/

	public static String FILE_OVERTIME = "801";

	public static String FILE_NOTFOUND = "404";
	
	public ExecutorService executorService;
	/**
	 * Compared by getMessageKey after suffix stripping; while it is still empty, a one-to-one
	 * message with non-empty from and to matches neither side and reaches the
	 * IllegalArgumentException branch.
	 */
	public static String JID = "";
	
    public static HashMap<String, ProgressBar> imageProgress = new HashMap<String, ProgressBar>();
    public static HashMap<String, ChatMessage> chatMessageMap = new HashMap<String, ChatMessage>();
	
    public static HashMap<String, ImageView> imageThumb = new HashMap<String, ImageView>();
	
    public static HashMap<String,String> fileidMap = new HashMap<String,String>();
    
    public static HashMap<String,String> memberidMap = new HashMap<String,String>();

    public static HashMap<String, String> fileNameMap = new HashMap<String, String>();
    
	/**
	 * Filled by addActivity and emptied only by removeActivity; exit and exitTargetAct walk it in
	 * insertion order.
	 */
	private List<Activity> records= new ArrayList<Activity>();  /** 已打开的Activity */

    public static final String GLOBAL_SPNAME = "global_config";  /** SharedPreferences名称 **/
    public static final String BASE_PREFIX = "basePrefix";   /** SP key **/
	public static final String DEFAULT_URL = "/apps_res/v3xmain/images/personal/pic.gif";  /** 默认头像路径 **/
	private SharedPreferences selfSp;  /** SP 对象 **/

	public void setSelfSp(SharedPreferences selfSp) {
		this.selfSp = selfSp;
	}

    public SharedPreferences getSelfSp() {
        return selfSp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A cached pool creates threads on demand and reuses idle ones, so the number of
        // concurrent tasks is not capped by a fixed pool size.
        executorService = Executors.newCachedThreadPool();
        ucImageCache = getMyLruCache();
    }
    
    /**标示 当前打开的聊天界面**/
	private String nowChatTo;
	
	public String getNowChatTo() {
		return nowChatTo;
	}

	public void setNowChatTo(String nowChatTo) {
		this.nowChatTo = nowChatTo;
	}



    private LruCache<String,Bitmap> ucImageCache;

    /**
     *  uc  请求 图片的缓存器,大小为最大内存的1/8
     */
    private LruCache<String,Bitmap> getMyLruCache(){
        // maxMemory is the heap limit in bytes, so cacheSize is in bytes too; for example, a 256
        // MB heap gives a 32 MB cache.
        int maxMemory = (int)Runtime.getRuntime().maxMemory();
        final int cacheSize = maxMemory / 8;
        return  new LruCache<String,Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Weighs each entry in bytes so it matches cacheSize; a 100×100 ARGB_8888 bitmap
                // has 400 row bytes and counts as 40,000.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /** 拿到缓存器,防止出现空指针异常*/
    public LruCache<String, Bitmap> getUCImageCache() {
        if (ucImageCache == null){
            ucImageCache = getMyLruCache();
        }
        return ucImageCache;
    }

    /** 保持XmppConnection实例 **/
    private UCXmppManager xmppManager;

    public void setXmppManager(UCXmppManager manager) {
        this.xmppManager = manager;
    }
    public XMPPConnection getConnection() {
        XMPPConnection result = null;
        // The connection is handed out only when a manager has been set and reports itself
        // authenticated; in every other case callers get null and must check for it.
        if(xmppManager  != null && xmppManager.isAuthenticated()){
        	result = xmppManager.getConnection();        
        }else {
                Log.i(TAG,"xmpManager ==== null");
                result = null;
        }
        return result;
    }
    public MyPacketListener getPacketListener() {
        // Returns null until setXmppManager has supplied a manager.
        return xmppManager != null ? xmppManager.getNotificationPacketListener() : null;
    }

    /**
     * 取得消息所属会话的key:群消息为群jid,单聊为对方jid
     */
    public String getMessageKey(ChatMessage message) {

        StringBuilder messageKey = new StringBuilder();
        String jid = JID;
        String myJid = deleteUCSuffix(jid);

        String from = deleteUCSuffix(message.getFrom());
        String to = deleteUCSuffix(message.getTo());

        // The group test runs before the one-to-one test and checks from first, so a message whose
        // from contains "@group" is keyed by from even if to contains it as well.
        if (from.contains("@group")) {
            messageKey.append(from);
        } else if (to.contains("@group")) {
            messageKey.append(to);
        } else {
            // Example: with myJid "me@h", a message from "me@h/r" to "you@h" is keyed "you@h", and
            // the reply from "you@h" to "me@h" gets the same key. When both sides equal myJid, or
            // neither does, the method throws.
            if (myJid.equals(from) && !myJid.equals(to)) {
                messageKey.append(to);
            } else if (myJid.equals(to) && !myJid.equals(from)) {
                messageKey.append(from);
            } else {
                throw new IllegalArgumentException("jid=" + myJid + ",message.from=" + message.getFrom() + ",message.to=" + message.getTo());
            }
        }
        Log.i("im","messageKey----"+"jid="+jid+",message.from=" + message.getFrom() +",message.to=" + message.getTo());

        return messageKey.toString();
    }

    /**
     *  去掉jid中"@"之后的资源后缀("/"及其后的部分)
     * @param from
     * @return
     */
    public String deleteUCSuffix(String from) {
        // Input that StringUtils.isEmpty reports as empty yields "", so callers never get null
        // back.
        if (StringUtils.isEmpty(from)) {
            return "";
        }
        StringBuilder bare = new StringBuilder();

        // Cuts only when the last "/" comes after the last "@": "u@h/res" becomes "u@h", while
        // "a/b@h" is kept whole. With no "@", lastIndexOf gives -1, so any slash triggers the cut,
        // e.g. "h/r" becomes "h".
        if (from.contains("/") && from.lastIndexOf("/") > from.lastIndexOf("@")) {
            bare.append(from.substring(0, from.lastIndexOf("/")));
        } else {
            bare.append(from);
        }

        return bare.toString();
    }
    
    /**
     * 添加Activity
     * 
     * @param activity
     */
    public void addActivity(Activity activity) {
        records.add(activity);
        Logger.d(TAG, "Current Acitvity Size :" + getCurrentActivitySize());
    }

    /**
     * 移除Activity
     * 
     * @param activity
     */
    public void removeActivity(Activity activity){
        // List.remove drops the first equal entry and does nothing if the activity was never
        // added.
        records.remove(activity);
        Logger.d(TAG, "Current Acitvity Size :" + getCurrentActivitySize());
    }
    
    /**
     * finish all Activities except the given class
     */
    public void exit(Class mClass) {
        // Matches the exact class only, not subclasses. Every instance of mClass is kept open.
        // Finished activities stay in records until removeActivity is called.
        for (Activity activity : records) {
        	 if(!activity.getClass().equals(mClass)){
        		 activity.finish();
        		 System.out.println("遍历finish()="+activity.getClass().getSimpleName());
        	 }              
        }
    }
    
    /**
     * exit specify Activity
     */
    public void exitTargetAct(Class mClass) {
        // Matches the exact class and finishes only the first instance in insertion order; break
        // stops the walk there.
        for (Activity activity : records) {
             if(activity.getClass().equals(mClass)){
            	 activity.finish();
            	 System.out.println("Activityfinish()="+activity.getClass().getSimpleName());
            	 break;
             }
        }
    }
      
    /**
     * 当前Activity个数
     * 
     * @return
     */
    public int getCurrentActivitySize() {
        return records.size();
    }

    
    private TimeBroadcastReceiver timeReceiver;

    /** 登录后注册TIME_TICK监听，每分钟检查UC服务；注销时取消 */
    public synchronized void watchUCService(boolean watch) {
        // The null checks make repeated calls harmless: a second watch(true) registers nothing
        // more, and watch(false) without a registration skips unregisterReceiver, which throws
        // IllegalArgumentException for an unknown receiver. synchronized keeps the check and the
        // assignment of timeReceiver together across threads.
        if (watch && timeReceiver == null) {
            timeReceiver = new TimeBroadcastReceiver();
            // ACTION_TIME_TICK is sent once a minute and only to receivers registered at runtime,
            // so this call is the only way the check starts.
            registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        } else if (!watch && timeReceiver != null) {
            unregisterReceiver(timeReceiver);
            timeReceiver = null;
        }
    }

    /**
    *
    * uc断开重连的广播接收者
    *
    */
   class TimeBroadcastReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {

           String msgAction = intent.getAction();

           // 每分钟检查一次UCNotificationService是否在运行,未运行则重启
           if (msgAction.equals("android.intent.action.TIME_TICK")) {
               boolean isRunning = false;
               ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
               // Integer.MAX_VALUE asks for every running service; a match is decided only by
               // comparing class names with UCNotificationService.
               List<ActivityManager.RunningServiceInfo> ls = am.getRunningServices(Integer.MAX_VALUE);
               for (ActivityManager.RunningServiceInfo runningInfo : ls) {
                   if (UCNotificationService.class.getName().equals(runningInfo.service.getClassName())) {
                       isRunning = true;
                       break;
                   }
               }
               if (!isRunning) {
                   Logger.i("uc", "UCNotificationService restart 重启了");
                   // Restarts through the receiving context, using the intent that
                   // UCNotificationService.getIntent builds.
                   context.startService(UCNotificationService.getIntent());
               }

           }
       }
   }
}
