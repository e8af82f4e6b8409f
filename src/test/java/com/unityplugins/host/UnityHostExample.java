/*
 * Calls every plug-in once in a single test, in an order that each step depends on. The activity
 * is set first. The battery broadcast is sent before it is read, the alarm is fired before
 * notifications are listed, and the product is added before the SKU query. The print helper and
 * the unityMessagesShown counter are the only state shared across steps, so every Unity-tagged log
 * line is printed once, after the call that caused it.
 */
package com.unityplugins.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.alvanex.screenshotdownload.CompletingMediaScanner;
import com.alvanex.screenshotdownload.SSDownload;
import com.google.android.iab.GooglePlayBilling;
import com.ralnevan.unity.core.bridge.impl.CmdInAppBrowser;
import com.ralnevan.unity.core.constants.Keys;
import com.syranex.gbl.Getbatterylevel;
import com.unity3d.player.UnityPlayer;
import com.y2k.unity.iab.v3.IaBilling;
import com.zenbevio.notifications.NotificationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The start: does Unity's part, which is not here, under Robolectric. A plain activity stands as
 * the game's; each plug-in is called once as a Unity script would, and each answer is printed.
 * Where Robolectric lacks the OS's part, this does it itself. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompletingMediaScanner.class)
public class UnityHostExample
{
    /**
     * Index of the first Unity-tagged log line not yet printed. It only grows, so no message is
     * printed twice.
     */
    private int unityMessagesShown = 0;

    private void print(String call, Object answer)
    {
        // Idling the main looper first lets posted work log its Unity messages before they are
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(call + " -> " + answer);
        List<ShadowLog.LogItem> toUnity = ShadowLog.getLogsForTag("Unity");
        // Prints from the saved index to the current end of the log. For example, with 3 messages
        // logged and 1 already shown, it prints entries 1 and 2 and leaves the index at 3.
        for (; unityMessagesShown < toUnity.size(); unityMessagesShown++)
        {
            System.out.println("    to Unity: " + toUnity.get(unityMessagesShown).msg);
        }
    }

    @Test
    public void playTheGame() throws Exception
    {
        Activity game = Robolectric.setupActivity(Activity.class);
        // Set before any plug-in call, since Utilities.getUnityContext, for one, reads this field
        // and returns null without it.
        UnityPlayer.currentActivity = game;

        String pictures = SSDownload.getPictureDir();
        print("SSDownload.getPictureDir()", pictures);
        SSDownload.scanMedia(pictures + "/screenshot.jpg");
        print("SSDownload.scanMedia(\"" + pictures + "/screenshot.jpg\")", "(scanned)");

        // The OS's part: the sticky battery broadcast.
        game.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        // Expected to print 80.0: getBattery returns a float, and the sticky broadcast carries
        // level 80.
        print("Getbatterylevel.getBattery(activity)", Getbatterylevel.getBattery(game));

        CmdInAppBrowser command = new CmdInAppBrowser();
        command.setName(Keys.BROWSER_STATUS_QUERY);
        // Prints a JSON object whose only key, browserStatus, holds the string false.
        print("CmdInAppBrowser.execute() [" + Keys.BROWSER_STATUS_QUERY + "]", command.execute().retValue);

        NotificationController notifications = new NotificationController();
        // The first argument is a delay in seconds; the controller's tests show 60 becoming about
        // 60000 ms. A return of -1 would mean no activity was available.
        print("NotificationController.ScheduleNotification(...)",
                notifications.ScheduleNotification(30, "Daily bonus", "Your bonus is ready", "Bonus!", "bonus", "daily", 1, "default"));
        // The OS's part: the alarm fires.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        // Fires the one scheduled alarm now instead of waiting 30 seconds.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling lets the work that the alarm started finish, so a posted notification can be
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        // Lists every notification posted so far, showing the title, the text and the channel each
        // one uses.
        for (Notification shown : shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
        {
            print("    notification shown", shown.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + shown.extras.getString(Notification.EXTRA_TEXT) + " on channel " + shown.getChannelId());
        }

        // The store console's part: a product in the catalogue.
        GooglePlayBilling.addProduct("gem_pack", "{\"productId\":\"gem_pack\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"Gem pack\"}");
        // Called after the product is added, so the query below can find gem_pack in the
        // catalogue.
        IaBilling billing = IaBilling.Init("IABInterface", false);
        // The catalogue lookup skips ids it does not hold, so only gem_pack is expected in the
        // answer.
        billing.GetSkuDetails("gem_pack,unknown");
        // The answer goes to Unity as a log message, which this print shows under the call line.
        print("IaBilling.GetSkuDetails(\"gem_pack,unknown\")", "(answered to Unity)");
    }
}
