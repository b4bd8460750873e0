/*
 * Uncaught-exception handler that reports the crash through Logger, then hands it to the previous
 * default handler so normal crash handling still runs. If the current default is already a
 * CrashHandler, its saved predecessor is reused, so a crash is not reported twice.
 */
package com.valratro.fivexdesigns.utils;

import android.content.Context;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        this.previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.report(context, "Uncaught exception in thread " + thread.getName(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
