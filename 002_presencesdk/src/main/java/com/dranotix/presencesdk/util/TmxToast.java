/*
 * Wraps Android toasts with overloads that take either a string resource id or text, with a long
 * or short duration. The debug variants all lead to two private methods with empty bodies, so they
 * show nothing. The regular variants turn a resource id into text first and then show it.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class TmxToast {

    /*
    * Debug toasts - accept a string resource id or a message; currently no-ops
    * */

    public static void showDebugLong(Context ctx, int message) {
        showDebug(ctx, message, true);
    }

    public static void showDebugLong(Context ctx, String message) {
        showDebug(ctx, message, true);
    }

    public static void showDebugShort(Context ctx, int message) {
        showDebug(ctx, message, false);
    }

    public static void showDebugShort(Context ctx, String message) {
        showDebug(ctx, message, false);
    }


    private static void showDebug(final Context ctx, int message, boolean lengthLong) {
    }

    private static void showDebug(final Context ctx, String message, boolean lengthLong) {
    }

    /*
    * Show Toast - accepts a string resource id or a message
    * */

    public static void showLong(final Context ctx, int message) {
        show(ctx, message, true);
    }

    public static void showLong(final Context ctx, String message) {
        show(ctx, message, true);
    }

    public static void showShort(final Context ctx, int message) {
        show(ctx, message, false);
    }

    public static void showShort(final Context ctx, String message) {
        show(ctx, message, false);
    }

    private static void show(final Context ctx, int message, boolean lengthLong) {
        // The null check has to come before getString, which needs the context to resolve the
        // resource.
        if (ctx == null) {
            return;
        }
        show(ctx, ctx.getString(message), lengthLong);
    }

    private static void show(final Context ctx, String message, boolean lengthLong) {
        // A null context, null text or empty text shows nothing, which also covers a resource
        // whose text is empty.
        if (ctx != null && !TextUtils.isEmpty(message))
            Toast.makeText(ctx, message, lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
