/*
 * Wraps android.util.Log so that messages are written only when D is true; with D false, all four
 * methods do nothing. LogInfo and LogDebug both write at debug level.
 */
package io.telbevo.proximatesdk.utils;

import android.util.Log;

public class Logger {
    public static final boolean D = false; // Enable or Disable the debug message to see in android monitor

    public static void LogInfo(String TAG, String msg) {
        if (D) {
            Log.d(TAG, msg);
        }
    }

    public static void LogWarrning(String TAG, String msg) {
        if (D) {
            Log.w(TAG, msg);
        }
    }

    public static void LogDebug(String TAG, String msg) {
        if (D) {
            Log.d(TAG, msg);
        }
    }

    public static void LogError(String TAG, String msg) {
        if (D) {
            Log.e(TAG, msg);
        }
    }
}
