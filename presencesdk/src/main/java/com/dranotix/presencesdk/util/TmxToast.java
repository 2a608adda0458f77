/*
 * Shows Android toasts from a string or a string resource, long or short. The public methods
 * forward to two private show overloads: the resource version resolves the text and then calls the
 * string version.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.StringRes;

public class TmxToast {


    public static void showLong(Context context, @StringRes int idMessage) {
        show(context, idMessage, true);
    }

    public static void showLong(Context context, String message) {
        show(context, message, true);
    }

    public static void showShort(Context context, @StringRes int idMessage) {
        show(context, idMessage, false);
    }

    public static void showShort(Context context, String message) {
        show(context, message, false);
    }



    private static void showDebug(Context context, @StringRes int idMessage, boolean longToast) {
    }

    private static void showDebug(Context context, String message, boolean longToast) {
    }


    /**
     * A null context shows nothing here, because the string can only be resolved through a
     * non-null context.
     */
    private static void show(Context context, @StringRes int idMessage, boolean longToast) {
        if (context == null) return;
        show(context, context.getString(idMessage), longToast);
    }

    private static void show(Context context, String message, boolean longToast) {
        // A null context, or a null or empty message, shows nothing; otherwise longToast picks
        // LENGTH_LONG over LENGTH_SHORT.
        if (context == null || TextUtils.isEmpty(message)) return;
        Toast.makeText(context, message, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

}
