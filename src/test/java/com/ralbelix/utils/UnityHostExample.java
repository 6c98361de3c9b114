/*
 * Runs the whole plug-in once under Robolectric as the game would, calling it from a background
 * thread and printing each result with step. It covers TipPlugin, two alarms and the notifications
 * they raise, a tap that reopens the game, and unregistering. It then covers the event queue,
 * drained first by the report service's thread and then by the scheduled job. All HTTP goes to a
 * local ReportServer acting as proxy.
 */
package com.ralbelix.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralbelix.utils.helper.ReflectionUtil;
import com.ralbelix.utils.push.AlarmReceiver;
import com.ralbelix.utils.tip.TipPlugin;
import com.unity3d.player.UnityPlayer;

import net.calravex.unitynotification.NotificationEvent;
import net.calravex.unitynotification.NotificationReportJobService;
import net.calravex.unitynotification.NotificationReportService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.ReportServer;

/**
 * The start: plays the Unity game that loads the plug-in. Robolectric is the Android host; the
 * report server is the stand-in from stubs/. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static void step(String what, Object result) {
        System.out.println("[unity] " + what + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        ReportServer server = new ReportServer();
        // Points the JVM's HTTP proxy at the local server so the fixed report URLs land there;
        // this must come before any posting.
        server.useAsProxy();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-in reads its activity from this static field, so it is set before any plug-in
        // call.
        UnityPlayer.currentActivity = activity;
        // The game's own launch activity, which a tap opens.
        ComponentName game = new ComponentName(activity, "com.unity3d.player.UnityPlayerActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the game activity with a MAIN/LAUNCHER filter, so the package has a launch
        // intent for a tap to start.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);

        UnityThread.call(() -> TipPlugin.init(activity));
        UnityThread.call(() -> step("_getUserID(player-1)", TipPlugin._getUserID("player-1")));
        // Prints player-1 again, because the first ID given is kept.
        UnityThread.call(() -> step("_getUserID(player-2)", TipPlugin._getUserID("player-2")));
        UnityThread.call(TipPlugin::_showAdLoading);
        step("_showAdLoading: spinner showing", ShadowDialog.getLatestDialog().isShowing());
        UnityThread.call(TipPlugin::_hideAdLoading);
        step("_hideAdLoading: spinner showing", ShadowDialog.getLatestDialog().isShowing());

        // The delay is in seconds, so 10 yields an alarm about 10 s out; the second registration
        // passes true and repeats.
        UnityThread.call(() -> AlarmReceiver.Register(UnityPlayer.class.getName(), 5, "Daily reward", "Come back for your coins", 10, false, activity));
        UnityThread.call(() -> AlarmReceiver.Register(UnityPlayer.class.getName(), 9, "Energy full", "Find the next difference", 60, true, activity));
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Adding 500 before dividing rounds to the nearest second: 9,987 ms left gives 10,487
            // / 1000 = 10 s.
            step("Register id " + shadowOf(alarm.operation).getRequestCode(), "alarm in "
                    + (alarm.triggerAtTime - System.currentTimeMillis() + 500) / 1000 + " s, repeat every " + alarm.interval + " ms");
            // Sending the alarm's PendingIntent fires it now instead of waiting out the delay.
            alarm.operation.send();
        }
        // Runs the work the fired alarms posted to the main looper, so both notifications exist
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        for (int id : new int[] {5, 9}) {
            // The notification uses a custom RemoteViews layout; applying it inflates real views
            // whose title and info text can be read.
            View shown = notifications.getNotification(id).contentView.apply(activity, null);
            step("alarm fired: notification " + id, ((TextView) shown.findViewById(R.id.tv_title)).getText()
                    + " / " + ((TextView) shown.findViewById(R.id.tv_info)).getText());
        }
        // Sending the content intent acts as a tap; the started activity should be the game with
        // pushType 9.
        notifications.getNotification(9).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        step("tap notification 9", opened.getComponent().getClassName() + " pushType=" + opened.getIntExtra("pushType", -1));

        UnityThread.call(() -> AlarmReceiver.Unregister(activity, 5));
        // Unregister(5) cancels that alarm, removes notification 5 and stores -1 under key "5", so
        // this prints false and -1.
        step("Unregister(5)", "alarms left " + alarms.getScheduledAlarms().size() + ", notification 5 shown "
                + (notifications.getNotification(5) != null) + ", pref " + activity.getSharedPreferences("Notification", Context.MODE_PRIVATE).getInt("5", 0));
        UnityThread.call(() -> AlarmReceiver.UnregisterAll(activity));
        step("UnregisterAll", "notifications shown " + notifications.size());

        NotificationReportService.addEvent(activity, new NotificationEvent("push_open", "daily_reward", "", "US"));
        NotificationReportService.addEvent(activity, new NotificationEvent("push_click", "energy_full", "opened", "DE"));
        // Creating the service starts its post thread, which posts the two events queued before
        // it.
        NotificationReportService service = Robolectric.buildService(NotificationReportService.class).create().get();
        // Polls every 10 ms for at most 5 s until the server holds two records.
        for (int i = 0; i < 500 && server.records.size() < 2; i++) Thread.sleep(10);
        step("NotificationReportService: events posted", server.records.size());
        ((Thread) ReflectionUtil.getValue(service, "postThread")).interrupt();
        // The post thread was interrupted just above, so this third event stays in the static
        // queue for the job rather than being taken by that thread.
        NotificationReportService.addEvent(activity, new NotificationEvent("push_show", "energy_full", "", "FR"));
        NotificationReportJobService.startJobService(activity);
        step("startJobService", "pending job id " + activity.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        NotificationReportJobService job = Robolectric.buildService(NotificationReportJobService.class).create().get();
        // The job posts on another thread and reports jobFinished when done, which the next loop
        // polls for up to 5 s.
        job.onStartJob(null);
        for (int i = 0; i < 500 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(10);
        // The expected total is 3: two from the service thread and push_show from the job.
        step("onStartJob: events posted in all", server.records.size());
        for (ReportServer.Record record : server.records) {
            step("server recorded", record.host + " " + record.body.toString());
        }
        server.stop();
    }
}
