/*
 * Saves the chosen theme as its enum ordinal in a private preferences file and maps it back,
 * defaulting to LIGHT when nothing is stored or the context is null.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PresenceSdkThemeUtil {
    private static final String TAG = PresenceSdkThemeUtil.class.getSimpleName();

    private static final String THEME_FILE = "presence_sdk_theme_file";
    private static final String CUSTOM_THEME = "custom_theme";

    public static void setTheme(Context context, PresenceSdkTheme theme) {
        if (null == context) {
            Log.e(TAG, "context is null.");
            return;
        }

        SharedPreferences.Editor editor =
                context.getSharedPreferences(THEME_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(CUSTOM_THEME, theme.ordinal());
        editor.apply();
    }

    public static PresenceSdkTheme getTheme(Context context) {
        PresenceSdkTheme theme = PresenceSdkTheme.LIGHT;

        if (null == context) {
            Log.e(TAG, "context is null.");
            return theme;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(THEME_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The stored int indexes values(), so reordering or removing constants changes which
            // theme a saved value means; ordinal 0 is LIGHT.
            theme = PresenceSdkTheme.values()[sharedPreferences.getInt(CUSTOM_THEME, 0)];
        }

        return theme;
    }
}
