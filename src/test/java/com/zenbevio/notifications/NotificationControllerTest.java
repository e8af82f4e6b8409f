/*
 * Tests NotificationController against Robolectric's alarm and notification managers. A test
 * schedules, the helper fires the next alarm by hand, and the outcome is checked as a posted
 * notification, a message logged under the Unity tag, or neither. Which of these happens depends
 * on the push setting, on a registered in-app receiver, and on whether the process counts as
 * foreground. Channel tests check how a channel is created, replaced and reused.
 */
package com.zenbevio.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest
{
    /**
     * JUnit makes a new test instance for each test, so each test gets its own controller.
     */
    private final NotificationController controller = new NotificationController();
    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void startGame()
    {
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void restoreSettings()
    {
        // Both settings live in static Utilities fields that outlive a test. They are reset to
        // push on and no in-app receiver so the next test starts from the defaults.
        controller.LocalNotificationSetting(true);
        controller.RegisterLocalNotificationReceiver(false, null, null);
    }

    private void fireAlarm()
    {
        // Fires the earliest pending alarm, then idles the main looper so the work it starts, such
        // as posting a notification, finishes before the assertions.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensTheSchedulingActivity()
    {
        // The clock is read before and after scheduling so the trigger can be checked against a
        // window. A 60-second delay must land between before plus 60000 ms and now plus 60000 ms.
        long before = System.currentTimeMillis();
        // The ninth argument names the small-icon drawable. The other tests use the eight-argument
        // form.
        int requestId = controller.ScheduleNotification(60, "Title", "Subtitle", "Ticker", "payload", "type7", 3, "chime", "app_icon");
        assertNotEquals(-1, requestId);
        long trigger = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(trigger >= before + 60_000 && trigger <= System.currentTimeMillis() + 60_000);

        fireAlarm();

        // Exactly one notification, posted under id 3, the request id passed when scheduling.
        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification(3);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Subtitle", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker", notification.tickerText);
        // The channel is default even though the sound argument was chime.
        assertEquals("default", notification.getChannelId());
        // The icon id is looked up by name among this package's drawables, so the check follows
        // whatever id the build assigns to app_icon.
        assertEquals(activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()),
                notification.getSmallIcon().getResId());

        // The tap intent must open the activity that was current when scheduling, carrying the
        // payload, the source local and the type id.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(activity.getClass().getName(), tap.getComponent().getClassName());
        assertEquals("payload", tap.getStringExtra("notificationData"));
        assertEquals("local", tap.getStringExtra("startfrom"));
        assertEquals("type7", tap.getStringExtra("notificationTypeId"));

        // A second schedule with its own request id. The checks that follow confirm that each
        // notification keeps its own intent data: the new one holds second, and the first still
        // holds payload.
        controller.ScheduleNotification(1, "Title", "Subtitle", "Ticker", "second", "type8", 4, "");
        fireAlarm();
        assertEquals("second", shadowOf(notifications.getNotification(4).contentIntent).getSavedIntent().getStringExtra("notificationData"));
        assertEquals("payload", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notificationData"));
    }

    @Test
    public void inAppReceiverGetsTheAlarmInForegroundAndOffShowsNothing() throws JSONException
    {
        // With a receiver registered and the process in the foreground, the fired alarm goes to
        // Unity instead of becoming a notification.
        controller.RegisterLocalNotificationReceiver(true, "Notifier", "OnLocal");
        controller.ScheduleNotification(1, "T", "S", "K", "hello", "type1", 1, "default");
        fireAlarm();

        assertEquals(0, notifications.size());
        // Exact text: keys are separated by " : ", badge is the string 0, and sound is the value
        // passed when scheduling.
        assertEquals("Notifier.OnLocal: {\"message\" : \"hello\",\"badge\" : \"0\",\"push_notification_message_type\" : \"type1\",\"sound\" : \"default\"}",
                ShadowLog.getLogsForTag("Unity").get(0).msg);

        // A quote, a backslash and a newline in the payload must come back intact when the message
        // is parsed as JSON, so the sent text has to be escaped.
        controller.ScheduleNotification(1, "T", "S", "K", "say \"hi\" C:\\x\nbye", "type1", 1, "default");
        fireAlarm();
        JSONObject sent = new JSONObject(ShadowLog.getLogsForTag("Unity").get(1).msg.substring("Notifier.OnLocal: ".length()));
        assertEquals("say \"hi\" C:\\x\nbye", sent.getString("message"));
        assertEquals("0", sent.getString("badge"));

        // With local notifications off, the alarm neither posts a notification nor messages Unity,
        // so the log count stays at 2.
        controller.LocalNotificationSetting(false);
        controller.ScheduleNotification(1, "T", "S", "K", "hello", "type1", 2, "");
        fireAlarm();
        assertEquals(0, notifications.size());
        assertEquals(2, ShadowLog.getLogsForTag("Unity").size());

        controller.LocalNotificationSetting(true);
        // Reporting this process as cached makes IsApplicationOnForeground false. The alarm then
        // posts a notification, even with the receiver still registered, and sends Unity nothing.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(background));
        controller.ScheduleNotification(1, "T", "S", "K", "hello", "type1", 3, "");
        fireAlarm();
        assertEquals(1, notifications.size());
        assertEquals(2, ShadowLog.getLogsForTag("Unity").size());
    }

    @Test
    public void discardRemovesTheAlarmAndClearRemovesShownNotifications()
    {
        // Discarding with the returned id cancels the alarm, so none is left scheduled.
        int requestId = controller.ScheduleNotification(60, "T", "S", "K", "m", "t", 1, "");
        controller.DiscardScheduledNotification(requestId);
        assertNull(alarms.peekNextScheduledAlarm());

        controller.ScheduleNotification(1, "T", "S", "K", "m", "t", 1, "");
        fireAlarm();
        assertEquals(1, notifications.size());
        // Clearing returns true and removes every shown notification.
        assertTrue(controller.ClearAllReceivedNotifications());
        assertEquals(0, notifications.size());
    }

    @Test
    public void withoutActivityNothingIsScheduledOrCleared()
    {
        // With no current activity there is no context: scheduling returns -1, clearing returns
        // false, and registering a channel returns an empty string.
        UnityPlayer.currentActivity = null;
        assertEquals(-1, controller.ScheduleNotification(1, "T", "S", "K", "m", "t", 1, ""));
        assertFalse(controller.ClearAllReceivedNotifications());
        assertEquals("", NotificationController.registerChannel("c", "C", ""));
    }

    @Test
    public void registeringAChannelReplacesOthersAndKeepsAnExistingOne()
    {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty id gives the default channel, created on first use with the name Unity Plugins.
        assertEquals("default", NotificationController.getChannelIdOrCreate(activity, ""));
        assertEquals("Unity Plugins", manager.getNotificationChannel("default").getName());

        // Registering news removes the default channel and sets news's sound to the raw resource
        // named by the third argument, in this package.
        assertEquals("news", NotificationController.registerChannel("news", "News", "chime"));
        assertNull(manager.getNotificationChannel("default"));
        assertEquals(Uri.parse("android.resource://" + activity.getPackageName() + "/raw/chime"),
                manager.getNotificationChannel("news").getSound());

        // Registering an id that already exists leaves that channel as it was, name included.
        // Afterwards, an empty id returns news rather than recreating default.
        assertEquals("news", NotificationController.registerChannel("news", "Other", ""));
        assertEquals("News", manager.getNotificationChannel("news").getName());
        assertEquals("news", NotificationController.getChannelIdOrCreate(activity, ""));
    }
}
