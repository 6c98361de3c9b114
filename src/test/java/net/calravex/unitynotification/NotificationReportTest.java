/*
 * Tests the report path against a local server set as HTTP proxy. It covers the service thread
 * that drains the static event queue, putting refused events back, stopping without network and
 * restarting when the network returns. It also covers the periodic job that posts until the first
 * refusal, and the choice of host by the debuggable flag. Each test starts with an empty queue and
 * interrupts the post thread at the end.
 */
package net.calravex.unitynotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ralbelix.utils.helper.ReflectionUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationReportTest {
    // JSONObject.put drops a null eventName, so the server answers 400.
    private static final NotificationEvent REFUSED = new NotificationEvent(null, "push", null, "US");
    private final Application context = RuntimeEnvironment.getApplication();
    private ReportServer server;
    private NotificationReportService service;

    @Before
    public void setUp() throws Exception {
        server = new ReportServer();
        server.useAsProxy();
        // events is static and outlives each test, so it is emptied first.
        NotificationReportService.events.clear();
    }

    @After
    public void tearDown() throws Exception {
        // The queue is static: a post thread left waiting on it would take the next test's events.
        if (service != null && postThread() != null) postThread().interrupt();
        server.stop();
    }

    /**
     * Builds an event with an empty result, which the JSON leaves out of properties.
     */
    private static NotificationEvent event(String name) {
        return new NotificationEvent(name, "push_" + name, "", "US");
    }

    /**
     * Reads the service's current private postThread by reflection.
     */
    private Thread postThread() throws Exception {
        return (Thread) ReflectionUtil.getValue(service, "postThread");
    }

    /**
     * Waits up to 5 s, with 500 checks 10 ms apart, then asserts the exact count.
     */
    private void awaitRecords(int count) throws InterruptedException {
        for (int i = 0; i < 500 && server.records.size() < count; i++) Thread.sleep(10);
        assertEquals(count, server.records.size());
    }

    /**
     * Sets a connected Wi-Fi network or none, then broadcasts CONNECTIVITY_ACTION and idles the
     * main looper, so the service's connectivity handling runs before the test goes on.
     */
    private void setNetwork(boolean up) {
        shadowOf(service.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceThreadPostsEachAddedEventAsJson() throws Exception {
        NotificationReportService.addEvent(context, new NotificationEvent("open", "daily", "", "US"));
        NotificationReportService.addEvent(context, new NotificationEvent("click", "Wöchentlich 週刊", "won", "BR"));
        // The thread started here posts the two events queued before it, in order.
        service = Robolectric.buildService(NotificationReportService.class).create().get();
        awaitRecords(2);
        JSONObject open = server.records.get(0).body;
        // The body carries platform 1, with eventName and country at top level.
        assertEquals(1, open.getInt("platform"));
        assertEquals("open", open.getString("eventName"));
        assertEquals("US", open.getString("country"));
        // properties travel as a JSON string; an empty result is left out
        JSONObject openProperties = new JSONObject(open.getString("properties"));
        assertEquals("daily", openProperties.getString("pushName"));
        assertFalse(openProperties.has("result"));
        JSONObject click = server.records.get(1).body;
        assertEquals("click", click.getString("eventName"));
        assertEquals("BR", click.getString("country"));
        JSONObject clickProperties = new JSONObject(click.getString("properties"));
        assertEquals("won", clickProperties.getString("result"));
        assertEquals("Wöchentlich 週刊", clickProperties.getString("pushName")); // sent as UTF-8
        assertEquals("www.games.example", server.records.get(1).host);
    }

    @Test
    public void refusedEventGoesBackToTheQueue() throws Exception {
        // A direct post of REFUSED returns false, since the server answers 400.
        assertFalse(NotificationReportService.postEventToServer(context, REFUSED));
        NotificationReportService.addEvent(context, REFUSED);
        NotificationReportService.addEvent(context, event("open"));
        service = Robolectric.buildService(NotificationReportService.class).create().get();
        Thread post = postThread();
        awaitRecords(1); // "open" is posted only after REFUSED was tried
        setNetwork(false); // the thread ends after the event in hand
        post.join(5000);
        // Only REFUSED is left: it was put back after failing, and open was removed once posted.
        assertEquals(List.of(REFUSED), new ArrayList<>(NotificationReportService.events));
    }

    @Test
    public void postingStopsWithoutNetworkAndRestartsWhenItReturns() throws Exception {
        service = Robolectric.buildService(NotificationReportService.class).create().get();
        Thread first = postThread();
        setNetwork(false);
        NotificationReportService.addEvent(context, event("a")); // the waiting thread sends it, then stops
        first.join(5000);
        assertFalse(first.isAlive());
        NotificationReportService.addEvent(context, event("b"));
        awaitRecords(1);
        // b is still queued while the network is down; only a was posted.
        assertEquals(1, NotificationReportService.events.size());
        // When the network returns, posting starts again, and b arrives as the second record.
        setNetwork(true);
        awaitRecords(2);
        assertEquals("b", server.records.get(1).body.getString("eventName"));
    }

    @Test
    public void jobPostsQueuedEventsInOrderUntilTheFirstRefusal() throws Exception {
        // Schedules job id 1, which is periodic and needs any network.
        NotificationReportJobService.startJobService(context);
        JobInfo info = context.getSystemService(JobScheduler.class).getPendingJob(1);
        assertTrue(info.isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, info.getNetworkType());

        NotificationEvent last = event("c");
        NotificationReportService.addEvent(context, event("a"));
        NotificationReportService.addEvent(context, event("b"));
        NotificationReportService.addEvent(context, REFUSED);
        // The queue order is a, b, REFUSED, c.
        NotificationReportService.addEvent(context, last);
        NotificationReportJobService job = Robolectric.buildService(NotificationReportJobService.class).create().get();
        // True means the job goes on after onStartJob returns and ends by calling jobFinished,
        // which the loop below polls for.
        assertTrue(job.onStartJob(null));
        for (int i = 0; i < 500 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(10);
        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals("a", server.records.get(0).body.getString("eventName"));
        assertEquals("b", server.records.get(1).body.getString("eventName"));
        assertEquals(2, server.records.size());
        // Posting stops at REFUSED, which goes back to the head of the queue, so c is never posted
        // and both stay in order.
        assertEquals(List.of(REFUSED, last), new ArrayList<>(NotificationReportService.events));
    }

    @Test
    public void debuggableAppReportsToTheTestServer() throws Exception {
        ApplicationInfo app = context.getApplicationInfo();
        // Sets FLAG_DEBUGGABLE on the live ApplicationInfo and later clears it, so the two posts
        // go to different hosts.
        app.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(NotificationReportService.postEventToServer(context, event("debug")));
        app.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(NotificationReportService.postEventToServer(context, event("release")));
        assertEquals("test.games.example", server.records.get(0).host);
        assertEquals("www.games.example", server.records.get(1).host);
    }
}
