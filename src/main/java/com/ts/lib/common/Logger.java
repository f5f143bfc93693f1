/*
 * Gates Android log writes on two static switches: a minimum priority set through setLevel, and,
 * for debug messages only, isDebug. Errors skip the isDebug check, and eF formats its arguments
 * with String.format before passing the text through the same check.
 */
package com.ts.lib.common;

import android.util.Log;

/**
 * Writes through {@link Log} under the given tag. Only priorities at or above the level are
 * written, and debug messages only while {@link #isDebug} is set.
 */
public final class Logger {

    public static boolean isDebug = false;

    private static int level = Log.DEBUG;

    private Logger() {
    }

    /**
     * @param priority the lowest {@link Log} priority that is written, e.g. {@link Log#WARN}
     */
    public static void setLevel(int priority) {
        level = priority;
    }

    public static void d(String tag, String msg) {
        // Both conditions must hold: with isDebug off nothing is written at debug level, and with
        // setLevel(Log.INFO), which is 4, debug (3) is dropped even with isDebug on.
        if (isDebug && level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }

    public static void eF(String tag, String format, Object... args) {
        e(tag, String.format(format, args));
    }
}
