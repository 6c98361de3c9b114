/*
 * Posts notification events from a static in-memory queue to an HTTP endpoint, and provides the
 * static postEventToServer that the job service also uses. addEvent puts events into the shared
 * queue. One background thread, created by startPostThread, takes events one at a time, posts
 * them, and puts failed ones back. A receiver registered in onCreate updates hasNetWork from
 * connectivity broadcasts and restarts the thread when the network returns. postThread is read and
 * written only while holding the service's monitor, so at most one posting thread is referenced at
 * a time.
 */
package net.calravex.unitynotification;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class NotificationReportService extends Service {
    /**
     * Static, so addEvent can fill it without a service instance. It is created without a
     * capacity, so its bound is Integer.MAX_VALUE and put does not wait for space.
     */
    public static  LinkedBlockingQueue<NotificationEvent> events = new LinkedBlockingQueue<>();
    /**
     * postEventToServer picks this URL or SERVER_TEST based on the debug mode stored by
     * UnityNotificationManager.
     */
    private static String SERVER_PRODUCTION = "http://www.games.example/api/puzzlebox/pushevent";
    private static String SERVER_TEST = "http://test.games.example/api/puzzlebox/pushevent";
    private static String LOG_TAG = "nora";
    private Thread postThread;
    private IntentFilter intentFilter;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * It starts as true so posting begins before any connectivity broadcast arrives. The receiver
     * writes it and the posting thread reads it.
     */
    private boolean hasNetWork = true;


    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.getInstance(this).d(LOG_TAG,"NotificationReportService start");
        startPostThread();
        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.getInstance(this).d(LOG_TAG,"onStartCommand");
        // Does nothing while a posting thread is already referenced.
        startPostThread();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Uses the same monitor as the block at the end of the thread's run. The null check and the
     * assignment therefore cannot interleave with the thread clearing its own reference.
     */
    private synchronized void startPostThread(){
        if(postThread !=null ){
            LogUtils.getInstance(NotificationReportService.this).d(LOG_TAG,"postThread is not null");
            return;
        }
        postThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Take queued events and post them; failed ones are put back into the queue
                    while (hasNetWork) {
                        LogUtils.getInstance(NotificationReportService.this).d(LOG_TAG,"service get event");
                        // take waits while the queue is empty. hasNetWork is checked again only
                        // after an event is handled, so a waiting thread keeps waiting after the
                        // network is lost.
                        NotificationEvent event = events.take();
                        LogUtils.getInstance(NotificationReportService.this).d(LOG_TAG,"service got event"+event.eventName+" count "+events.size());
                        Boolean result = postEventToServer(NotificationReportService.this,event);
                        LogUtils.getInstance(NotificationReportService.this).d(LOG_TAG,"service result:"+result);
                        if(!result){
                            // A failed event goes back at the tail, which changes the order: with
                            // A,B queued and A failing, the queue becomes B,A.
                            events.put(event);
                        }
                    }
                    // Clearing the reference lets the next network-ok broadcast start a new
                    // thread. If the network came back before this, start one here.
                    synchronized (NotificationReportService.this) {
                        postThread = null;
                        if (hasNetWork) startPostThread();
                    }
                } catch (InterruptedException e) {
                    LogUtils.getInstance(NotificationReportService.this).d(LOG_TAG,"service exception:"+(e ==null?"":e.getMessage()));
                    e.printStackTrace();
                }
            }
        });


        postThread.start();


    }



    /**
     * The event is only queued here; it is posted once a posting thread is running.
     */
    public static void addEvent(Context context,NotificationEvent event){
        try {
            events.put(event);
        } catch (InterruptedException e) {
            LogUtils.getInstance(context).d(LOG_TAG,"service exception:"+(e ==null?"":e.getMessage()));
            e.printStackTrace();
        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true only for HTTP 200. Any other status or any exception returns false. The
     * connection is disconnected in every case.
     */
    public static Boolean postEventToServer(Context context,NotificationEvent event){
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL( UnityNotificationManager.getDebugMode(context)?SERVER_TEST:SERVER_PRODUCTION).openConnection();
            urlConnection.setRequestProperty ( "Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream ());
            //build json body
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("platform",1);

            jsonObject.put("eventName",event.eventName);
            JSONObject propertiesJsonObject = new JSONObject();
            propertiesJsonObject.put("pushName",event.pushName);
            // isEmpty is true for both null and "", so an absent result leaves the key out.
            if(!TextUtils.isEmpty(event.result)){
                propertiesJsonObject.put("result",event.result);
            }
            // The properties object is stored as an indented string value, not a nested object, so
            // the body carries "properties":"{\n \"pushName\": ...}".
            jsonObject.put("properties",propertiesJsonObject.toString(1));

            jsonObject.put("country",event.country);


            String content = jsonObject.toString(1);
            LogUtils.getInstance(context).d(LOG_TAG,"post ::"+ content);

            // The bytes are encoded as UTF-8 to match the charset declared in Content-Type.
            wr.write(content.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            // This waits for the server's reply. A network error here is caught below and yields
            // false.
            int statusCode = urlConnection.getResponseCode();
            LogUtils.getInstance(context).d(LOG_TAG,"statusCode ::"+ statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            LogUtils.getInstance(context).d(LOG_TAG,"service  exception:"+(e ==null?"":e.getMessage()));
            e.printStackTrace();
            return false;
        }finally {
            if(urlConnection !=null){
                urlConnection.disconnect();
            }
        }
    }

    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // With no active network, getActiveNetworkInfo returns null, which is treated the same
            // as an unavailable one.
            if (networkInfo != null && networkInfo.isAvailable()) {
                LogUtils.getInstance(context).d(LOG_TAG,"network ok");
                hasNetWork = true;
                startPostThread();
            } else {
                // Only the flag changes; a running thread stops after it finishes the event it is
                // handling.
                hasNetWork = false;
                LogUtils.getInstance(context).d(LOG_TAG,"no network");
            }
        }

    }

}
