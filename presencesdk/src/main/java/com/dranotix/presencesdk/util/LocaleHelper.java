/*
 * Works out locale strings for request headers, web pages and resources, and stores an optional
 * forced locale in the default preferences. The forced value, when set and not en_US, takes
 * priority through getLocalizedContextIfAvailable, which returns a Context whose resources use
 * that locale. An Australian device locale is changed to en_US both for resources and in
 * getLocale, while a forced value containing "AU" is kept.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dranotix.presencesdk.util.locale.LocaleDependencies;

import java.util.Locale;

public class LocaleHelper {
    private static final String TMX_HEADER_ACCEPT_LANGUAGE_VALUE = "en-us";
    private static final String PREF_LOCALE = "presence_sdk_pref_locale";
    private static final String TAG = "Locale Helper";
    public static final String LOCALE_AUSTRALIA = "en-AU";
    public static final String LOCALE_MEXICO = "es-MX";

    /**
     * get deviceLocale from device and attach it with header
     * Accept-Language:{deviceLocales} ex. en-CA
     */
    public static String getAcceptLanguageHeader() {
        String deviceLocale = Locale.getDefault().toString();
        // For example "en_CA" becomes "en-CA"; the "en-us" fallback is used only when the default
        // locale's string is empty.
        if (deviceLocale.contains("_")) {
            deviceLocale = deviceLocale.replace("_", "-");
        }
        return !TextUtils.isEmpty(deviceLocale) ?  deviceLocale : TMX_HEADER_ACCEPT_LANGUAGE_VALUE;
    }

    public static void saveForcedLocale(@NonNull Context context, @Nullable String newLocale) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null newLocale is stored as null and clears the forced locale, since getForcedLocale
        // then falls back to null.
        prefs.edit().putString(PREF_LOCALE, newLocale).apply();
    }

    @Nullable
    public static String getForcedLocale(@NonNull Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String locale = prefs.getString(PREF_LOCALE, null);

        return locale;
    }

    public static String getLocale(@NonNull Context context) {
        // A forced Australian locale wins; an Australian device locale falls back to en_US
        String forcedLocaleString =
                LocaleHelper.getForcedLocale(context);
        String locale;
        // A forced value is returned as stored, such as "en-AU" with a hyphen, while the device
        // branches give underscore forms like "en_US" or "fr_CA".
        if (forcedLocaleString != null && forcedLocaleString.contains("AU")) {
            locale = forcedLocaleString;
        } else if (Locale.getDefault() != null && "AU".equals(Locale.getDefault().getCountry())) {
            locale = Locale.US.toString();
        } else if (Locale.getDefault() != null) {
            locale = Locale.getDefault().toString();
        } else {
            locale = "";
        }
        return locale;
    }

    public static Context getLocalizedContextIfAvailable(@NonNull Context context) {
        String forcedLocale = getForcedLocale(context);
        if (forcedLocale != null) {
            String rightNormalizedLocaleName = Locale.US.toString();      // "en_US"
            // Both "en-US" and "en_US" match here; that forced value is ignored and the context
            // keeps the device locale.
            if (rightNormalizedLocaleName.equals(forcedLocale.replace("-", "_"))) {
                Log.e(TAG, "apigee forced 'en_US' locale - do not do that! This prevents " +
                        "user to switch locale on device");
            } else {
                Log.d(TAG, "LOCALE is FORCED:" + forcedLocale);
                context = getLocalizedContext(context, forcedLocale);
            }
        } else if (Locale.getDefault() != null && "AU".equals(Locale.getDefault().getCountry())) {
            context = getLocalizedContext(context, Locale.US.toString());
        }
        return context;
    }

    private static Context getLocalizedContext(@NonNull Context context,
                                               @NonNull String localeString) {
        // Only hyphens are split: "es-MX" gives language es and country MX, and "fr" gives a
        // language-only locale. An underscore form such as "en_AU" stays one piece and is used
        // whole as the language.
        String[] localeAttributes = localeString.split("-");
        Locale locale;
        if (localeAttributes.length > 1) {
            locale = new Locale(localeAttributes[0], localeAttributes[1]);
        } else {
            locale = new Locale(localeAttributes[0]);
        }
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // A new Context is returned and the caller's own configuration is left unchanged, so
        // callers must use the returned value.
        return context.createConfigurationContext(config);
    }

    public static String getLocaleForWeb(Context context) {
        LocaleDependencies deps = new LocaleDependencies(context);
        // Lowercased and hyphenated for web use, so a chosen locale of en_CA becomes "en-ca".
        return deps.getGetLocale()
                .determineValidLocale()
                .toString()
                .toLowerCase()
                .replace("_", "-");
    }
}
