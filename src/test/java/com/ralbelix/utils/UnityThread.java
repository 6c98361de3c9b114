package com.ralbelix.utils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Calls the plug-in as Unity does, from a thread that is not the main one, then runs what it posted. */
public final class UnityThread {
    public static void call(Runnable call) throws Exception {
        ExecutorService unity = Executors.newSingleThreadExecutor();
        try {
            unity.submit(call).get();
        } finally {
            unity.shutdown();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
