package com.dranotix.presencesdk.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to named preference stores. init must run before the other calls; it keeps only
 * the application context.
 */
public final class TmxPrefUtil {

    private static Context sContext;

    private TmxPrefUtil() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    private static SharedPreferences getPrefs(String prefsName) {
        return sContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static void putLongPref(String prefsName, String key, long value) {
        getPrefs(prefsName).edit().putLong(key, value).apply();
    }

    /**
     * A key never written reads as 0.
     */
    public static long getLongPref(String prefsName, String key) {
        return getPrefs(prefsName).getLong(key, 0);
    }
}
