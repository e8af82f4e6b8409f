/*
 * Schedules, cancels and clears local notifications for a Unity game, and manages Android
 * notification channels. ScheduleNotification packs the content into an intent for AlarmReceiver
 * and sets a one-shot alarm, and AlarmReceiver later reads those extras. Most instance methods use
 * UnityPlayer.currentActivity as their context and do nothing useful when it is null. The setting
 * methods store values through Utilities, which AlarmReceiver reads when an alarm fires. The
 * channel methods act only on Android O and later and return "" on older versions.
 */
package com.zenbevio.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class NotificationController {
    private static final String DEFAULT_CHANNEL = "default";

    // ローカルNotificationのスケジュールと登録
    public int ScheduleNotification(int secondsFromNow, String strTitle, String strSubTitle, String strTickerText, String strMessage, String strMessageTypeId, int iNotificationId, String strSoundName) {
        // A null icon name makes AlarmReceiver fall back to the application icon.
        return ScheduleNotification(secondsFromNow, strTitle, strSubTitle, strTickerText, strMessage, strMessageTypeId, iNotificationId, strSoundName, null);
    }

    // ローカルNotificationのスケジュールと登録
    public int ScheduleNotification(int secondsFromNow, String strTitle, String strSubTitle, String strTickerText, String strMessage, String strMessageTypeId, int iNotificationId, String strSoundName, String strIcon) {
        // get global activity
        Activity currentActivity = UnityPlayer.currentActivity;

        // With no activity nothing is scheduled and -1 is returned.
        if (currentActivity == null)
            return -1;

        // The time zone does not change the instant; for example, secondsFromNow 60 gives the
        // current epoch milliseconds plus 60000.
        TimeZone timeZoneTokyo = TimeZone.getTimeZone("Asia/Tokyo");
        Calendar calendar = new GregorianCalendar(timeZoneTokyo);
        calendar.add(Calendar.SECOND, secondsFromNow);

        Intent notificationIntent = new Intent(currentActivity, AlarmReceiver.class);
        notificationIntent.putExtra("NotificationTitle", strTitle);
        notificationIntent.putExtra("NotificationSubTitle", strSubTitle);
        notificationIntent.putExtra("NotificationTickerText", strTickerText);
        notificationIntent.putExtra("NotificationMessageContent", strMessage);
        // AlarmReceiver turns this class name back into a ComponentName for the tap target.
        notificationIntent.putExtra("NotificationCurrentActivity", currentActivity.getClass().getName());
        notificationIntent.putExtra("NotificationTypeId", strMessageTypeId);
        // NotifyId is the id of the posted notification, not the alarm's request code.
        notificationIntent.putExtra("NotifyId", iNotificationId);
        notificationIntent.putExtra("NotificationSoundName", strSoundName);
        notificationIntent.putExtra("NotificationIcon", strIcon);
        // PendingIntent matching ignores extras, so this random request code is what keeps one
        // scheduled alarm apart from another for the same receiver.
        int requestID = new Random().nextInt();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, requestID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
        // With an RTC alarm the device is not woken, so while it sleeps delivery waits until it
        // next wakes.
        am.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

        Log.d("LOCAL NOTIFICATIONS LOG", "START SCHEDULE NEW NOTIFICATION");

        // The returned request code, not iNotificationId, is the value
        // DiscardScheduledNotification needs to find this alarm.
        return requestID;
    }

    // ローカルNotificationのすべてのクリア（既に着いたNotification）
    public boolean ClearAllReceivedNotifications() {
        Activity currentActivity = UnityPlayer.currentActivity;

        if (currentActivity != null)
        {
            // get notification manager
            NotificationManager notificationMgr = (NotificationManager) currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification this app has posted; alarms that have not fired yet stay
            // scheduled.
            notificationMgr.cancelAll();
            return true;
        }
        else
        {
            return false;
        }
    }

    // スケジュールされたローカルNotificationのキャンセル（まだ着いていないNotification）
    public boolean DiscardScheduledNotification(int iNotificationId) {
        // get global activity
        Activity currentActivity = UnityPlayer.currentActivity;

        if (null != currentActivity)
        {
            // create the same intent, but don't set any extras
            Intent notificationIntent = new Intent(currentActivity, AlarmReceiver.class);
            // Without extras this intent still matches the scheduled one, because matching
            // compares the component and the request code, not the extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, iNotificationId, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            // get the alarmmanager and call cancel
            AlarmManager am = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
        }

        // Returns false in every case, whether or not an alarm was cancelled.
        return false;
    }

    // Notification ON/OFFをの設定を変える
    public void LocalNotificationSetting(boolean bIsNotification)
    {
        // AlarmReceiver checks this flag before it does anything with an alarm.
        Utilities.SetPushNotificationSetting(bIsNotification);
    }

    // アプリがフォアグランドの場合受け取る Notification 名セット(InApp Notification)
    public void RegisterLocalNotificationReceiver(boolean bIsNotification, String strGameObject, String strMethodName)
    {
        // AlarmReceiver uses these values to decide on foreground delivery and to address
        // UnitySendMessage.
        Utilities.SetInAppNotificationSetting(bIsNotification, strGameObject, strMethodName);
    }


    public static String registerChannel(String channelId, String channelName, String sound) {
        // A null context makes the other overload fall back to the Unity context.
        return registerChannel(null, channelId, channelName, sound);
    }

    public static String registerChannel(Context context, String channelId, String channelName, String sound) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }

        if (context == null) {
            context = Utilities.getUnityContext();
        }

        if (context == null) {
            return "";
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel with this id is returned as it is, and its sound is left unchanged.
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        if (channel == null) {
            // Every other channel is deleted first, so after this call the app has just this one
            // channel.
            deleteAllChannel(context);
            channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.enableLights(true);

            // With no sound name the channel keeps the system's default notification sound;
            // otherwise the name is a raw resource in this package.
            if (!TextUtils.isEmpty(sound)) {
                AudioAttributes.Builder attribBuilder = new AudioAttributes.Builder();
                attribBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound), attribBuilder.build());
            }
            manager.createNotificationChannel(channel);
        }
        return channel.getId();
    }

    // Returns the first existing channel id, or registers the default channel
    public static String getChannelIdOrCreate(Context context, String sound) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = null;
            List<NotificationChannel> channels = manager.getNotificationChannels();
            // Example: if "default" was created with chime, a later call with bell still returns
            // "default" and keeps chime.
            if (channels.size() > 0) {
                channel = channels.get(0);
            }
            if (channel == null) {
                // The channel is named after the application title and uses the fixed "default"
                // id.
                return registerChannel(context, NotificationController.DEFAULT_CHANNEL, Utilities.getApplicationTitle(context), sound);
            } else {
                return channel.getId();
            }
        } else {
            return "";
        }
    }
    
    /**
     * Removes every notification channel of this app; registerChannel calls it before it creates a
     * new channel.
     */
    public static void deleteAllChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            manager.deleteNotificationChannel(channel.getId());
        }
    }
}
