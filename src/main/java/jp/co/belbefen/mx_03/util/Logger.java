package jp.co.belbefen.mx_03.util;

import android.util.Log;

/**
 * Debug log of the app, written to logcat at debug level.
 */
public class Logger {
    private static final String TAG = "mx_03";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWithTag(String tag, String message) {
        log(tag, message);
    }
}
