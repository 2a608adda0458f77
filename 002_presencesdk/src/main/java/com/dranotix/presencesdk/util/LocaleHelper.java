/*
 * Stores an optional forced locale tag in the app's default preferences and builds a Context whose
 * resources use a given tag. Saving null removes the entry, so getForcedLocale then returns null
 * again.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

public class LocaleHelper {

    private static final String PREF_LOCALE = "presence_sdk_pref_locale";


    @Nullable
    public static String getForcedLocale(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LOCALE, null);
    }

    public static void saveForcedLocale(@NonNull Context context, @Nullable String locale) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_LOCALE, locale).apply();
    }

    public static Context getLocalizedContext(@NonNull Context context, @NonNull String localeString) {
        // Splits on hyphens and uses at most the first two parts: "en-US" gives language en and
        // country US, and "fr" gives language fr alone.
        String[] localeAttributes = localeString.split("-");
        Locale locale;
        if (localeAttributes.length > 1) {
            locale = new Locale(localeAttributes[0], localeAttributes[1]);
        } else {
            locale = new Locale(localeAttributes[0]);
        }
        Resources resources = context.getResources();
        // Working on a copy of the configuration leaves the caller's context unchanged; the
        // returned context differs from it only in its locale.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

}
