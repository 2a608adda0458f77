/*
 * Offers the same static methods as android.util.Log, and classes in this package call it in place
 * of the platform logger. Every method body is empty and getStackTraceString returns null, so
 * tags, messages and throwables passed here are not written anywhere. A logging call has no effect
 * beyond building its arguments.
 */
package com.dranotix.presencesdk.util;

import android.support.annotation.NonNull;

public class Log {
    public static void v(@NonNull String tag, @NonNull String msg) {
    }

    public static void v(@NonNull String tag, @NonNull String msg, @NonNull Throwable tr) {
    }

    public static void d(@NonNull String tag, @NonNull String msg) {
    }

    public static void d(@NonNull String tag, @NonNull String msg, @NonNull Throwable tr) {
    }

    public static void i(@NonNull String tag, @NonNull String msg) {
    }

    public static void i(@NonNull String tag, @NonNull String msg, @NonNull Throwable tr) {
    }

    public static void w(@NonNull String tag, @NonNull String msg) {
    }

    public static void w(@NonNull String tag, @NonNull String msg, @NonNull Throwable tr) {
    }

    public static void w(@NonNull String tag, @NonNull Throwable tr) {
    }

    public static void e(@NonNull String tag, @NonNull String msg) {
    }

    public static void e(@NonNull String tag, @NonNull String msg, @NonNull Throwable tr) {
    }

    public static void wtf(@NonNull String tag, @NonNull String msg) {
    }

    public static void wtf(@NonNull String tag, @NonNull Throwable tr) {
    }

    public static void wtf(@NonNull String tag, @NonNull String msg, @NonNull Throwable tr) {
    }

    /**
     * Callers get null rather than a trace string, so code that appends or measures the result has
     * to handle null.
     */
    public static String getStackTraceString(@NonNull Throwable tr) {
        return null;
    }

    public static void println(int priority, @NonNull String tag, @NonNull String msg) {
    }
}
