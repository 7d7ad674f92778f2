/*
 * Logs each message to Android's log and, while enabled is true, also to FileLogger.writeLine,
 * with error lines prefixed "ERROR: ".
 */
package com.evlarix.veri;

import android.util.Log;

public class LogUtil {

    public static boolean enabled = true;

    public static void logInfo(String TAG, String msg) {
        if (enabled) {
            FileLogger.writeLine(TAG+" "+msg);
        }
        Log.i(TAG, msg);
    }

    public static void logError(String TAG, String msg) {
        if (enabled) {
            FileLogger.writeLine("ERROR: " + TAG + " " + msg);
        }
        Log.e(TAG, msg);
    }
}
