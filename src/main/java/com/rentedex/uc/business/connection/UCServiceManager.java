/*
 * Keeps the UC connection settings in the private "ucandroid" preferences and controls
 * UCNotificationService. The constructor replaces every stored setting. startService stops the
 * service, which also removes the stored JID, then starts it again and tells the app to watch it.
 */
package com.rentedex.uc.business.connection;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.utils.log.Logger;

/**UC 链接服务管理类
 * 
 *
 */
public final class UCServiceManager {
	private static final String LOGTAG = UCServiceManager.class
			.getSimpleName();
	
	private Context context;

    private SharedPreferences sharedPrefs;


    public UCServiceManager(Context context, String host, int port, String serviceName, String username, String password) {
        this.context = context;
        this.sharedPrefs = context.getSharedPreferences("ucandroid",
                Context.MODE_PRIVATE);

        // Save to preferences
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // clear() drops every key in the file, including any JID or token, before the new settings
        // are written.
        editor.clear();
        editor.putString("UC_HOST", host);
        editor.putInt("UC_PORT", port);
        editor.putString("UC_SERVICENAME", serviceName);
        editor.putString("UC_USERNAME", username);
        editor.putString("UC_PASSWORD", password);
        // commit writes synchronously, so the settings are saved before the constructor returns.
        editor.commit();
        
        Log.i(LOGTAG, "sharedPrefs="+sharedPrefs.toString());
    }

    /**
     * Restarts the UC notification service on a new thread.
     */
    public void startService() {
            // The restart runs on a new thread: stop first, then start, then enable watching.
            Thread serviceThread = new Thread(new Runnable() {
                @Override
				public void run() {
                    UCServiceManager.stopService(context);
                    Intent intent = UCNotificationService.getIntent();
                    context.startService(intent);
                    ((AppContext) context.getApplicationContext()).watchUCService(true);
                }
            });

            serviceThread.start();
    }
    
    /**
     * Removes the stored JID and stops the UC notification service.
     */
    public static void stopService(Context context) {
    	// This must be the same "ucandroid" file the constructor writes.
    	SharedPreferences sp = context.getSharedPreferences("ucandroid", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.remove(UCConstants.UC_JID);
		editor.commit();
    	
    	Logger.e(LOGTAG, "stop UCNotificationService~~~");
    	Intent intent = UCNotificationService.getIntent();
        context.stopService(intent);
        ((AppContext) context.getApplicationContext()).watchUCService(false);
    }

}
