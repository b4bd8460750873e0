/*
 * Tracks a press-again-to-exit window: startExitTimer sets an uptime deadline, and isExitConfirmed
 * returns true only before it, clearing it so each window confirms once.
 */
package com.valratro.fivexdesigns.utils;

import android.os.SystemClock;

public class ExitHelper {

    private static long exitDeadline = 0;

    public static void startExitTimer(long millis) {
        exitDeadline = SystemClock.uptimeMillis() + millis;
    }

    public static boolean isExitConfirmed() {
        boolean confirmed = SystemClock.uptimeMillis() < exitDeadline;
        if (confirmed) {
            exitDeadline = 0;
        }
        return confirmed;
    }
}
