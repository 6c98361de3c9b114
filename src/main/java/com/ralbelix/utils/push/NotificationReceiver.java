/*
 * Handles the broadcast sent when a notification is tapped: it starts the app's launch activity in
 * a new task and passes the tapped notification's pushType integer along.
 */
package com.ralbelix.utils.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 点击通知的广播: opens the game with the tapped notification's pushType.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent t_Launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        t_Launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A broadcast that carries no pushType passes on -1.
        t_Launch.putExtra("pushType", intent.getIntExtra("pushType", -1));
        context.startActivity(t_Launch);
    }
}
