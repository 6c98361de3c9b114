/*
 * Tests AlarmReceiver against Robolectric's alarm and notification shadows: scheduling, firing an
 * alarm by sending its PendingIntent, reading the custom notification layout, opening the game on
 * tap, and unregistering. setUp gives each test a new activity as UnityPlayer.currentActivity and
 * sets m_nLastID to 0.
 */
package com.ralbelix.utils.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import com.ralbelix.utils.R;
import com.ralbelix.utils.UnityThread;
import com.ralbelix.utils.helper.ReflectionUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * Register takes an app name that must resolve to a class; UnityPlayer's name resolves here,
     * while a made-up name shows nothing.
     */
    private static final String APP = UnityPlayer.class.getName();
    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        ReflectionUtil.setValue(new AlarmReceiver(), "m_nLastID", 0);
    }

    /**
     * Finds the scheduled alarm whose PendingIntent request code equals the registered id, or
     * returns null when none is left.
     */
    private ScheduledAlarm alarm(int id) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == id) return a;
        }
        return null;
    }

    /**
     * Fires the alarm now and runs what it posted to the main looper, so the notification exists
     * afterwards; throws NullPointerException if no alarm has that id.
     */
    private void fire(int id) throws Exception {
        alarm(id).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers with no delay and fires at once, with content text "content <id>".
     */
    private void show(int id, String title) throws Exception {
        AlarmReceiver.Register(APP, id, title, "content " + id, 0, false, activity);
        fire(id);
    }

    /**
     * Inflates the notification's RemoteViews to read one TextView's text.
     */
    private String text(int notificationId, int viewId) {
        Notification n = notifications.getNotification(notificationId);
        return ((TextView) n.contentView.apply(activity, null).findViewById(viewId)).getText().toString();
    }

    @Test
    public void registerFromUnityThreadSchedulesRepeatingWakeupAlarm() throws Exception {
        long before = System.currentTimeMillis();
        // Register is called off the main thread, as Unity calls it; the delay of 60 is in
        // seconds.
        UnityThread.call(() -> AlarmReceiver.Register(APP, 7, "T", "C", 60, true, activity));
        ScheduledAlarm a = alarm(7);
        assertEquals(AlarmManager.RTC_WAKEUP, a.type);
        // A 60 s delay means a trigger time 60,000 ms after some moment between just before and
        // just after the call.
        assertTrue(a.triggerAtTime >= before + 60_000 && a.triggerAtTime <= System.currentTimeMillis() + 60_000);
        // A repeating alarm recurs every 30 minutes, which is 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, a.interval);
        // Registering stores 1 under the id used as a string key.
        assertEquals(1, activity.getSharedPreferences("Notification", Context.MODE_PRIVATE).getInt("7", 0));
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeDelayThrows() {
        // A negative delay is rejected before anything is scheduled.
        AlarmReceiver.Register(APP, 7, "T", "C", -1, false, activity);
    }

    @Test
    public void firedAlarmShowsTheLatestRegisteredTextInTheCustomView() throws Exception {
        // Registering the same id again replaces the text, so firing shows New, not Old.
        AlarmReceiver.Register(APP, 5, "Old", "old", 0, false, activity);
        show(5, "New");
        assertEquals("New", text(5, R.id.tv_title));
        assertEquals("content 5", text(5, R.id.tv_info));
        // The notification's channel id is the package name, and that channel is created.
        assertEquals(activity.getPackageName(), notifications.getNotification(5).getChannelId());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(activity.getPackageName()));
    }

    @Test
    public void appNameThatIsNoClassShowsNothing() throws Exception {
        // no.such.Game is not a loadable class, so firing posts no notification.
        AlarmReceiver.Register("no.such.Game", 3, "T", "C", 0, false, activity);
        fire(3);
        assertEquals(0, notifications.size());
    }

    @Test
    public void tapOpensTheGameWithThatNotificationsPushType() throws Exception {
        // The game's launch activity is Unity's, declared by the host app.
        ComponentName game = new ComponentName(activity, "com.unity3d.player.UnityPlayerActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without this launcher entry the package has no launch intent for the tap to start.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        show(5, "A");
        show(9, "B");
        for (int id : new int[] {5, 9}) {
            // Each tap must start the game with pushType equal to that notification's id and with
            // FLAG_ACTIVITY_NEW_TASK, which a start from outside an activity needs.
            notifications.getNotification(id).contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(game, started.getComponent());
            assertEquals(id, started.getIntExtra("pushType", -1));
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void unregisterStopsTheAlarmAndRemovesTheNotification() throws Exception {
        show(7, "T");
        AlarmReceiver.Unregister(activity, 7);
        assertNull(alarm(7));
        assertNull(notifications.getNotification(7));
        // The stored value turns from 1 at registration to -1.
        assertEquals(-1, activity.getSharedPreferences("Notification", Context.MODE_PRIVATE).getInt("7", 0));
    }

    @Test
    public void unregisterAllRemovesEveryShownNotification() throws Exception {
        show(5, "A");
        show(9, "B");
        // UnregisterAll takes only the context, yet clears both shown notifications.
        AlarmReceiver.UnregisterAll(activity);
        assertEquals(0, notifications.size());
    }
}
