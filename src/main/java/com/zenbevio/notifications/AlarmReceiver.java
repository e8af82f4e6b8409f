/*
 * Handles the alarm broadcasts set up by NotificationController, whose intent extras carry the
 * notification content. If the push setting in Utilities is off it only logs. If in-app
 * notifications are enabled and the app is in the foreground, it sends the content to Unity as a
 * JSON string. Otherwise it posts a system notification that reopens the activity that scheduled
 * it. The notification goes on the channel returned by
 * NotificationController.getChannelIdOrCreate.
 */
package com.zenbevio.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String DEFAULT_SOUND_NAME = "default";

    @Override
    public void onReceive(Context context, Intent intent) {
        // アプリ毎のNotification ON/OFF設定の確認
        if (Utilities.GetPushNotificationSetting())
        {
            // アプリケーションがフォアグランドの場合かつ InApp通知の設定がONの場合
            if (Utilities.GetInAppNotificationEnabled() && Utilities.IsApplicationOnForeground(context))
            {
                // In this branch no system notification is shown, so the user sees only what the
                // Unity handler does with the message.
                sendNotificationUnity(context, intent);
            }
            else
            { 
                sendNotification(context, intent);
            }
        }
        else
        {
            Log.d("LOCAL NOTIFICATIONS LOG", "Local Notification is OFF now");
        }
    }

    /**
     * The target game object and method names come from Utilities, and the JSON is built from the
     * same extras keys that ScheduleNotification writes.
     */
    private void sendNotificationUnity(Context context, Intent intent) {
        String sGameObject = Utilities.GetInAppNotificationReceiverGameObject();

        String sMethodName = Utilities.GetInAppNotificationReceiverMethod();

        // A null intent sends nothing to Unity.
        if (intent == null ) return;
        Bundle extras = intent.getExtras();
        String sMessageBody = extras.getString("NotificationMessageContent");
        String sPushNotificationMessageType = extras.getString("NotificationTypeId");
        String sSoundName = extras.getString("NotificationSoundName");

        // Example: message Hi, type 3 and sound default give {"message" : "Hi","badge" :
        // "0","push_notification_message_type" : "3","sound" : "default"}.
        String badge = "0";

        // ハードコーディング
        String sPattern = "{\"message\" : %s,\"badge\" : \"%s\",\"push_notification_message_type\" : %s,\"sound\" : %s}";
        // Values go in as quoted JSON strings, so a missing extra appears as the text "null".
        // The badge is always "0".
        String sRet= String.format(sPattern, JSONObject.quote(String.valueOf(sMessageBody)), badge,
                JSONObject.quote(String.valueOf(sPushNotificationMessageType)), JSONObject.quote(String.valueOf(sSoundName)));

        // sends back the custom json string
        UnityPlayer.UnitySendMessage(sGameObject, sMethodName, sRet);
    }

    /**
     * Builds the system notification from the scheduling extras: a tap target, an icon, a channel
     * and sound, then posts it under NotifyId.
     */
    private void sendNotification(Context context, Intent alarmIntent) {
        Log.d("LOCAL NOTIFICATIONS LOG", "NATIVE --- PUSH NEW NOTIFICATION");

        // get notification manager
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Bundle bundle = alarmIntent.getExtras();

        // Without extras nothing is posted.
        if ( context == null || bundle == null ) return;

        // Uses the activity class name recorded when the alarm was scheduled, so a tap reopens
        // that activity.
        ComponentName componentName = new ComponentName(context, bundle.getString("NotificationCurrentActivity"));

        //オプション指定
        Intent notificationIntent = new Intent();
        notificationIntent.setComponent(componentName);

        notificationIntent.putExtra( "notificationData", bundle.getString( "NotificationMessageContent"));
        // Marks the launch as coming from a local notification, next to the raw message and type
        // id.
        notificationIntent.putExtra( "startfrom", "local");

        // The pending intent below uses NotifyId as its request code, so each id keeps its own tap
        // intent, and FLAG_UPDATE_CURRENT refreshes its extras when an id is reused.
        notificationIntent.putExtra( "notificationTypeId", bundle.getString( "NotificationTypeId"));

        // 遷移用のIntent
        PendingIntent contentIntent = PendingIntent.getActivity(context, bundle.getInt("NotifyId"), notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String sound = bundle.getString("NotificationSoundName");
        // A null sound is turned into "", which the sound choice below treats as silent.
        if (sound == null || sound.length() <= 0) {
            sound = "";
        }
        // Zero means no icon was found, because getIdentifier returns 0 for an unknown drawable
        // name, so the app icon is used instead.
        int icon = 0;
        try {
            String drawName = bundle.getString("NotificationIcon");
            if (drawName != null) {
                icon = context.getResources().getIdentifier(drawName,
                        "drawable", context.getPackageName());
            }
        } catch (Exception e) {
            Log.e("LOCAL NOTIFICATIONS LOG", e.toString());
        }
        if (icon == 0) {
            // default icon
            icon = context.getApplicationInfo().icon;
        }
        // The first existing channel wins, so the sound here only matters when no channel exists
        // yet; below Android O the id is "".
        String channelId = NotificationController.getChannelIdOrCreate(context, sound);

        // set build
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(bundle.getString("NotificationTitle"))
                .setContentText(bundle.getString("NotificationSubTitle"))
                .setContentIntent(contentIntent)
                .setSmallIcon(icon)
                .setWhen(System.currentTimeMillis())
                .setTicker(bundle.getString("NotificationTickerText"))
                .setAutoCancel(true);

        if (TextUtils.isEmpty(sound)) {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);
        } else if (TextUtils.equals(sound, AlarmReceiver.DEFAULT_SOUND_NAME)) {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        } else {
            notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);
        }

        // Posting again with the same NotifyId replaces the notification already shown under that
        // id.
        notificationMgr.notify(bundle.getInt("NotifyId"), notificationBuilder.build());
    }
}
