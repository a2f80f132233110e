package com.renravia.worldwalking.support;

import android.util.Log;

/**
 * Log output under one tag; api traffic and errors are told apart by their prefix.
 */
public class Logger {

    private static final String TAG = "WorldWalking";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void api(String message) {
        Log.d(TAG, "API " + message);
    }

    public static void error(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }
}
