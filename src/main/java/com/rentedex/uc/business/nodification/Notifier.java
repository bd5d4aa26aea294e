/*
 * Alerts the user to a new message in two ways: a reminder through RemindService, and one system
 * notification that opens HomeActivity. Which alerts fire depends on the ispushmessage preference
 * (true by default), whether this app owns the top task, and the camera flag in GlobalEntityCache.
 * Static state is shared by all callers. A fixed ID lets each notification replace the previous
 * one, and lastRemindTime drives the throttled overload.
 */
package com.rentedex.uc.business.nodification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.rentedex.uc.R;
import com.rentedex.uc.business.base.RemindService;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.utils.log.Logger;

import java.util.List;

public class Notifier {

    /**
     * All notifications share this ID, so a new one replaces the old, and clearNotify removes it
     * by the same ID.
     */
    private static int C_iNotification_ID = 84354;

    /**
     * Updated only when a system notification is posted, not on reminder-only calls; starting at 0
     * lets the first throttled call through.
     */
    private static long lastRemindTime = 0;

    public static void notify(Context context, CharSequence content) {
        boolean top = isTopActivity(context);
        SharedPreferences sp = GlobalEntityCache.getInstance(context).getSelfSp();
        boolean pushmessage = sp.getBoolean("ispushmessage", true);
        // Equivalent to pushmessage || top, so the reminder is skipped only when push is off and
        // the app is in the background.
        if ((!pushmessage && top) || pushmessage) {
            RemindService.getInstance(context, sp).remind(1000);
        }
        if (pushmessage) {
            Logger.i("Notifier", "isOpenCamera=" + GlobalEntityCache.isOpenCamera);
            // While the camera flag is set, no system notification is posted, even if push is on.
            if (!GlobalEntityCache.isOpenCamera) {
                // If the app is in front, only the reminder above runs.
                if (!top) {
                    NotificationManager mNotificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = new Notification();
                    notification.icon = getNotificationIcon();
                    // Only the lights default is set, so the notification adds no default sound or
                    // vibration.
                    notification.defaults = Notification.DEFAULT_LIGHTS;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.when = System.currentTimeMillis();
                    notification.tickerText = content;
                    final Intent intent = new Intent(context, HomeActivity.class);
                    final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    String contentTitle = "致信";

                    notification.setLatestEventInfo(context, contentTitle, content, contentIntent);
                    // The earlier entry is cancelled before the new one is posted under the same
                    // ID.
                    mNotificationManager.cancel(C_iNotification_ID);
                    mNotificationManager.notify(C_iNotification_ID, notification);
                    lastRemindTime = System.currentTimeMillis();
                }
            }
        }
    }

    public static void notify(Context context, CharSequence content, long mms) {
        long nowmms = System.currentTimeMillis();
        // For example, with lastRemindTime 10000, now 12000 and mms 3000, the gap is 2000 ms,
        // which is less than 3000, so the call is skipped entirely, reminder included.
        if (nowmms - lastRemindTime >= mms) {
            notify(context, content);
        }
    }

    private static int getNotificationIcon() {
        return R.drawable.uc_icon;
    }

    public static void clearNotify(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(C_iNotification_ID);
    }

    private static boolean isTopActivity(Context context) {
        String packageName = context.getPackageName();
        System.out.println("**********************top packageName:" + packageName);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is checked; the app counts as in front when that task's top
        // activity belongs to this package.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        if (runningTaskInfos.size() > 0) {
            System.out.println("*********************curr packageName:" + runningTaskInfos.get(0).topActivity.getPackageName());
            if (packageName.equals(runningTaskInfos.get(0).topActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
