/*
 * Schedules local notifications through AlarmManager and shows them when the alarm fires. Register
 * builds a broadcast intent aimed at this same class, carrying the id, title, content, app name
 * and package. It wraps the intent in a PendingIntent keyed by the id and sets a one-shot or
 * 30-minute repeating RTC_WAKEUP alarm. onReceive turns those extras into a notification with a
 * custom layout, and tapping it sends a broadcast to NotificationReceiver with the id as pushType.
 * A SharedPreferences file named "Notification" marks an id 1 on register (only when a Unity
 * activity is current) and -1 on unregister. Unregister clears one id's alarm and notification;
 * UnregisterAll clears notifications up to the highest id posted in this process.
 */
package com.ralbelix.utils.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.ralbelix.utils.R;
import com.ralbelix.utils.helper.Helper;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

/**
 * 推送接收器
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * The highest notification id that onReceive posted. It is static, so it starts at 0 again in
     * every new process. UnregisterAll cancels ids from this value down to 0 and then resets it.
     */
    private static int m_nLastID = 0;

    /**
     * 注册闹钟
     *
     * @param pAppName      项目名
     * @param pID           推送ID
     * @param pTitle        推送标题
     * @param pContent      推送内容
     * @param pDelaySeconds 延迟时间(秒)
     * @param pbRepeat      是否重复
     * @param pContext      上下文
     */
    public static void Register(String pAppName, int pID, String pTitle, String pContent, int pDelaySeconds,
                                boolean pbRepeat, Activity pContext) {
        // Zero is allowed and fires at once; a negative delay is rejected before anything is
        // logged or scheduled.
        if (pDelaySeconds < 0)
            throw new IllegalArgumentException("The param: pDelaySecond < 0");

        Helper.logToast(pContext, "Register: pTitle:" + pTitle + ",pContent:" + pContent + ",pDelaySecond:" + pDelaySeconds);

        // These extras are all that onReceive reads, so their keys must stay in step with the get
        // calls there.
        Intent t_Intent = new Intent("UNITY_NOTIFICATOR");
        t_Intent.putExtra("appname", pAppName);
        t_Intent.putExtra("id", pID);
        t_Intent.putExtra("title", pTitle);
        t_Intent.putExtra("content", pContent);
        t_Intent.putExtra("packageName", pContext.getPackageName());
        t_Intent.setClass(pContext.getApplicationContext(), AlarmReceiver.class);
        // The request code pID gives each id its own PendingIntent. Extras do not count toward
        // matching, so FLAG_UPDATE_CURRENT puts the new title and content into an existing match.
        PendingIntent t_PIntent = PendingIntent.getBroadcast(pContext, pID, t_Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager t_AlarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
        // The trigger is wall-clock now plus the delay in epoch milliseconds, as RTC_WAKEUP
        // expects: a 90-second delay at 12:00:00 fires at 12:01:30.
        Calendar t_Calendar = Calendar.getInstance();
        t_Calendar.add(Calendar.SECOND, pDelaySeconds);
        long t_lTimeOffset = t_Calendar.getTimeInMillis();
        long t_lMinutes = 30; //暂时写死吧
        // The id is marked active before the alarm is set. SaveNotification takes its context from
        // UnityPlayer.currentActivity rather than pContext, so nothing is stored when that is
        // null.
        SaveNotification(pID);
        if (pbRepeat) {
            // Repeat interval is 30 * 60 * 1000 = 1,800,000 ms between firings.
            t_AlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, t_lTimeOffset, t_lMinutes * 60 * 1000, t_PIntent);
        } else {
            t_AlarmManager.set(AlarmManager.RTC_WAKEUP, t_lTimeOffset, t_PIntent);
        }
    }

    //关闭通知
    private static void DisableNotification(Context context, int pID) {
        // Writes -1 under the id's decimal string, the same key SaveNotification sets to 1, so a
        // cancelled id stays in the file with -1 rather than being removed; apply writes in the
        // background.
        SharedPreferences sharedPreferences = context.getSharedPreferences("Notification", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(String.valueOf(pID), -1);
        edit.apply();
    }

    //保存通知id
    private static void SaveNotification(int pID) {
        // Marks an id as registered by storing 1 under its decimal string in the "Notification"
        // preferences.
        Activity t_Activity = UnityPlayer.currentActivity;
        if (t_Activity == null) {
            return;
        }

        SharedPreferences t_SharedPreferences = t_Activity.getSharedPreferences("Notification", Context.MODE_PRIVATE);

        SharedPreferences.Editor t_Editor = t_SharedPreferences.edit();

        t_Editor.putInt(String.valueOf(pID), 1);
        t_Editor.apply();
    }

    /**
     * 取消注册闹钟
     */
    public static void Unregister(Activity pContext, int pID) {
        // The component and request code pID, together with the action set below, identify
        // Register's PendingIntent. Extras are left out because they play no part in matching.
        Intent t_Intent = new Intent(pContext, AlarmReceiver.class);
        // The same action as Register's, so that this PendingIntent matches the alarm's.
        t_Intent.setAction("UNITY_NOTIFICATOR");
        // FLAG_CANCEL_CURRENT drops any PendingIntent already held for this id and makes an equal
        // new one. AlarmManager.cancel then matches that new one to the alarm and removes it.
        PendingIntent t_PIntent = PendingIntent.getBroadcast(pContext, pID, t_Intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (t_PIntent != null) {

            AlarmManager t_AlarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
            t_AlarmManager.cancel(t_PIntent);
        }
        NotificationManager t_NotificationManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also removes the notification if it is already showing, since onReceive posts it under
        // this same id.
        t_NotificationManager.cancel(pID);

        DisableNotification(pContext, pID);
        Log.d("Unity", "Bleach: Cancel, id: " + pID);
    }

    public static void UnregisterAll(Activity pContext) {
        Helper.logToast(pContext, "UnregisterAll");
        // Only posted notifications are cleared; scheduled alarms and the stored preference flags
        // are left as they are.
        NotificationManager notificationManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Inclusive of both ends: after ids 5 and 9 were shown this cancels ids 9 down to 0.
        for (int i = m_nLastID; i >= 0; i--) {
            notificationManager.cancel(i);
        }
        // Reset so the next UnregisterAll only reaches ids posted after this call.
        m_nLastID = 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Helper.logToast(context, "onReceive:Start");
        Bundle t_Bundle = intent.getExtras();
        // A missing id falls back to -1, which then becomes the request code and notification id.
        final int notificationID = t_Bundle.getInt("id", -1);
        String t_sPackageName = (String) t_Bundle.get("packageName");
        String t_sAppName = (String) t_Bundle.get("appname");
        ClassLoader classLoader = context.getClassLoader();
        // The class named by appname must load through this context's class loader; if it cannot
        // be found, no notification is shown.
        try {
            classLoader.loadClass(t_sAppName);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            // The application info is fetched only for its icon, which becomes the small icon
            // below.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        //点击通知后的intent(点击通知的广播)
        Intent t_Intent = new Intent(context, NotificationReceiver.class);
        t_Intent.putExtra("pushType", notificationID);
        // The request code is the notification id, so each notification keeps its own pushType.
        PendingIntent t_PendingIntent = PendingIntent.getBroadcast(context, notificationID, t_Intent, PendingIntent.FLAG_UPDATE_CURRENT); //点击了通知后，触发 NotificationReceiver 里的内容

        String t_sTitle = (String) t_Bundle.get("title");
        String t_sContent = (String) t_Bundle.get("content");
        RemoteViews t_CustomView = getCustomView(notificationID, t_sTitle, t_sContent, context);

        NotificationManager t_NotificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        Notification.Builder t_Builder = new Notification.Builder(context);
        // From Android O a channel is required. Its id is the package name and its visible name is
        // this notification's title, and creating a channel that already exists does not fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            t_Builder.setChannelId(t_sPackageName);
            NotificationChannel notificationChannel = new NotificationChannel(t_sPackageName, t_sTitle, NotificationManager.IMPORTANCE_DEFAULT);
            t_NotificationManager.createNotificationChannel(notificationChannel);
        }
        t_Builder.setAutoCancel(true); //通知在点击后，后取消当前通知
        t_Builder.setContentIntent(t_PendingIntent); //点击通知后，需要发送的消息体
        t_Builder.setSmallIcon(applicationInfo.icon);
        t_Builder.setWhen(System.currentTimeMillis());
        // Ongoing stops the user from swiping it away, so it leaves the shade when tapped, through
        // auto-cancel, or when cancelled by id.
        t_Builder.setOngoing(true);
        t_Builder.setContent(t_CustomView);
        // getNotification is the older name for build(). A later alarm with the same id replaces
        // this notification instead of adding one.
        t_NotificationManager.notify(notificationID, t_Builder.getNotification());
        // Keeps the highest id shown, for example 9 after ids 5 and 9, so UnregisterAll's loop
        // reaches far enough.
        m_nLastID = Math.max(m_nLastID, notificationID);
    }

    /**
     * Puts the title and content into the two text views of notification_custom_view;
     * notificationID is not read here.
     */
    private RemoteViews getCustomView(int notificationID, String pTitle, String pContent, Context context) {
        RemoteViews t_CustomView = new RemoteViews(context
                .getPackageName(), R.layout.notification_custom_view);
        t_CustomView.setTextViewText(R.id.tv_title, pTitle);
        t_CustomView.setTextViewText(R.id.tv_info, pContent);
        return t_CustomView;
    }
}
