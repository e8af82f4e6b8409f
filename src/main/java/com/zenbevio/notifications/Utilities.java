/*
 * Holds the notification settings in static fields and answers the notification code's questions
 * about the app. The setters overwrite the shared fields, and the getters read the values last
 * set. Nothing is saved, so every new process starts with push on and in-app off. The context
 * helpers depend on Unity's current activity, and on the process list that the system reports.
 */
package com.zenbevio.notifications;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

/**
 * The notification settings, held for the life of the process, and the app's facts that the
 * notification code asks for.
 */
public class Utilities {
    /**
     * Starts true, so push notifications stay on until a call turns them off.
     */
    private static boolean sPushNotificationEnabled = true;

    private static boolean sInAppNotificationEnabled = false;
    private static String sInAppReceiverGameObject;
    private static String sInAppReceiverMethod;

    public static void SetPushNotificationSetting(boolean bIsNotification) {
        sPushNotificationEnabled = bIsNotification;
    }

    public static boolean GetPushNotificationSetting() {
        return sPushNotificationEnabled;
    }

    /**
     * All three in-app fields are set together, so the receiver names are stored as given, null
     * included, even when in-app is switched off.
     */
    public static void SetInAppNotificationSetting(boolean bIsNotification, String strGameObject, String strMethodName) {
        sInAppNotificationEnabled = bIsNotification;
        sInAppReceiverGameObject = strGameObject;
        sInAppReceiverMethod = strMethodName;
    }

    public static boolean GetInAppNotificationEnabled() {
        return sInAppNotificationEnabled;
    }

    public static String GetInAppNotificationReceiverGameObject() {
        return sInAppReceiverGameObject;
    }

    public static String GetInAppNotificationReceiverMethod() {
        return sInAppReceiverMethod;
    }

    // True while this app's process is in the foreground
    public static boolean IsApplicationOnForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the entry whose pid matches this process is looked at. If no entry matches, the
        // loop ends and the answer is false.
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == Process.myPid()) {
                // Only IMPORTANCE_FOREGROUND gives true. A cached or other less important process
                // gives false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static Context getUnityContext() {
        Activity activity = UnityPlayer.currentActivity;
        // Null when Unity has no current activity, so callers must check it. Otherwise this is the
        // application context, which lasts for the whole process rather than for the activity.
        return activity == null ? null : activity.getApplicationContext();
    }

    public static String getApplicationTitle(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
