package com.ralbelix.utils.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class Helper {

    // 打印日志并弹出提示; Unity calls in from its own thread, so the Toast is made on the main looper.
    public static void logToast(final Context context, final String text) {
        Log.d("Unity", text);
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }
}
