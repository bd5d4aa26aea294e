/*
 * Plays the default notification sound and vibrates for 500 ms when a reminder fires. Each of the
 * two is switched by shared preferences and is on by default. A single static instance and a
 * static last-remind time let remind(long) skip reminders that come too close together. Until
 * getInstance supplies preferences, both switches read as on. It can also report whether the
 * screen is locked and whether the app's process is in the foreground.
 */
package com.rentedex.uc.business.base;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import java.util.List;

public class RemindService {

    private static SharedPreferences sharedPrefs;

    private static RemindService instance;

    /**
     * This is static and starts at 0, so the first throttled remind always plays. It is set only
     * when remind() runs to its end.
     */
    private static long lastRemindTime = 0;

    private Context mContext;

    private static boolean isNotificationSoundEnabled() {

        if (sharedPrefs != null) {
            return (sharedPrefs.getBoolean("isVoice", true));
        } else {
            return true;
        }
    }

    private static boolean isNotificationVibrateEnabled() {
        if (sharedPrefs != null) {
            return (sharedPrefs.getBoolean("isVibration", true));
        } else {
            return true;
        }
    }

    private Ringtone mRingtone;

    private Vibrator mVibrator;

    /**
     * The first call fixes the context and the first non-null preferences; arguments from later
     * calls are ignored.
     */
    public static RemindService getInstance(Context context, SharedPreferences selfsp) {
        if (instance == null) {
            instance = new RemindService(context);
        }
        if (sharedPrefs == null) {
            sharedPrefs = selfsp;
        }
        return instance;
    }

    public RemindService(Context context) {
        mContext = context;
    }

    public void remind() {

        if (isNotificationSoundEnabled()) {
            if (mRingtone == null) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mRingtone = RingtoneManager.getRingtone(mContext, notification);
            } else if (mRingtone.isPlaying()) {
                return;
            }
            mRingtone.play();
        }
        if (isNotificationVibrateEnabled()) {
            if (mVibrator == null) {
                mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            }
            mVibrator.vibrate(500);
        }

        lastRemindTime = System.currentTimeMillis();
    }

    public void remind(long mms) {
        long nowmms = System.currentTimeMillis();
        // Example: with mms 3000 and a last remind at 10000 ms, a call at 12000 ms is skipped and
        // a call at 13000 ms plays.
        if (nowmms - lastRemindTime >= mms) {
            remind();
        }
    }

    public boolean isLock() {
        KeyguardManager mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * 当前应用是否处于前台
     * @return
     */
    public boolean isAppOnForeground() {

        KeyguardManager mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        // A locked keyguard counts as not in the foreground, before any process is checked.
        if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
            return false;
        }

        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = mContext.getApplicationContext().getPackageName();

        // Returns a list of application processes that are running on the
        // device
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }
}
