/*
 * Wraps android.util.Log in static methods: info, warn and error always write to the log. Both
 * debug overloads write only after setDebug(true) has set the static flag, which every caller in
 * the process shares and which stays set until it is changed again.
 */
package com.jallario.device;

import android.util.Log;

/**
 * SDK日志, debug信息只在setDebug(true)之后输出
 */
public class Logger {

    private static boolean debug = false;

    public static void setDebug(boolean flag) {
        debug = flag;
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (debug) {
            Log.d(tag, msg, tr);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
