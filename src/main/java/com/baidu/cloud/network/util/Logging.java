package com.baidu.cloud.network.util;

import android.util.Log;

/**
 * Log lines of the SDK, written only while logging is enabled.
 */
public class Logging {

    private static volatile boolean enableLog = false;

    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    public static void d(String tag, String message) {
        if (enableLog) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (enableLog) {
            Log.e(tag, message);
        }
    }
}
