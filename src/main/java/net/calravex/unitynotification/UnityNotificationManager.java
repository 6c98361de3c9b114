package net.calravex.unitynotification;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.ArrayList;

/**
 * The stored events are NotificationReportService.events, the queue that addEvent fills.
 */
public class UnityNotificationManager {

    public static ArrayList<NotificationEvent> getEvents(Context context) {
        return new ArrayList<>(NotificationReportService.events);
    }

    public static NotificationEvent getFirstEvent(Context context) {
        return NotificationReportService.events.peek();
    }

    public static void removeFirstEvent(Context context) {
        NotificationReportService.events.poll();
    }

    // A debuggable app reports to the test server.
    public static boolean getDebugMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
