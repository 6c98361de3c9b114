/*
 * Keeps one shared LogUtils, made lazily on first request, whose d method passes a tag and message
 * to Android's debug log.
 */
package net.calravex.unitynotification;

import android.content.Context;
import android.util.Log;

public class LogUtils {
    private static LogUtils instance;

    public static synchronized LogUtils getInstance(Context context) {
        if (instance == null) instance = new LogUtils();
        return instance;
    }

    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
