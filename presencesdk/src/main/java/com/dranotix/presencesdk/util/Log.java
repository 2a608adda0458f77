/*
 * Matches the static method signatures of android.util.Log, but every body is empty, so the calls
 * made in this package produce no output. The arguments are still evaluated at each call site,
 * including any string concatenation.
 */
package com.dranotix.presencesdk.util;

import androidx.annotation.NonNull;

/**
 * A no-op replacement for {@code android.util.Log}.
 */
@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue", "SameParameterValue"})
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

    // Returns null rather than trace text, so a caller that concatenates the result gets the
    // literal "null".
    public static String getStackTraceString(@NonNull Throwable tr) {
        return null;
    }

    // The priority and message are ignored just like in the level-specific methods above.
    public static void println(int priority, @NonNull String tag, @NonNull String msg) {
    }
}
