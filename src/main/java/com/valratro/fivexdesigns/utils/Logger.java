/*
 * Wraps android.util.Log behind a process-wide switch that AppUtils.setup sets. log and debug
 * honour the switch and print under the caller's tag. The throwable methods ignore the switch and
 * always print under TAG: the label, a newline, then the stack trace. All of them log at ERROR
 * level except warn, which logs at WARN.
 */
package com.valratro.fivexdesigns.utils;

import android.content.Context;
import android.util.Log;

public class Logger {

    private static final String TAG = "TattooOnMyPhoto";

    /**
     * Starts true, so log and debug print even before setup runs.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void log(String tag, String message) {
        if (enabled) {
            // Concatenating with an empty string turns a null message into the text "null".
            Log.i(tag, "" + message);
        }
    }

    public static void debug(String tag, String message) {
        if (enabled) {
            Log.d(tag, "" + message);
        }
    }

    private static void print(int priority, String where, Throwable t) {
        Log.println(priority, TAG, where + "\n" + Log.getStackTraceString(t));
    }

    public static void error(Throwable t) {
        print(Log.ERROR, "error", t);
    }

    public static void logException(Throwable t) {
        print(Log.ERROR, "exception", t);
    }

    public static void trace(Throwable t) {
        print(Log.ERROR, "trace", t);
    }

    public static void warn(Throwable t) {
        print(Log.WARN, "warning", t);
    }

    public static void report(Context context, String where, Throwable t) {
        print(Log.ERROR, where, t);
    }
}
