package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public class LocaleHelper {

    private static final String TAG = "Locale Helper";

    private static final String PREF_LOCALE = "presence_sdk_pref_locale";
    private static final String TMX_HEADER_ACCEPT_LANGUAGE_VALUE = "en-us";
    public static final String LOCALE_AUSTRALIA = "en-AU";

    /**
     * Get language for TMX header in format acceptable by BE. Required for https api calls.
     *
     * @return language string in format 'en-us'. IF not possible to detect locale will return 'en-us' by default.
     */
    public static String getAcceptLanguageHeader() {
        // Locale.toString uses underscores, and the case is kept. For example, "en_US" becomes
        // "en-US", not "en-us".
        String locale = Locale.getDefault().toString();
        if (locale.contains("_")) {
            locale = locale.replace("_", "-");
        }
        // The string is empty only when the default locale has neither language nor country.
        if (TextUtils.isEmpty(locale)) {
            locale = TMX_HEADER_ACCEPT_LANGUAGE_VALUE;
        }
        return locale;
    }

    /**
     * Forced locale is required to run White Label apk in emulated locale environment: for example in 'en-us'.
     * Value of this locale represents user language, that is normally in format acceptable by BE: 'en-us'
     *
     * @param context
     * @param acceptLanguageValue BE acceptable language format 'en-us' or null to clear forced locale
     */
    public static void saveForcedLocale(@NonNull Context context, @Nullable String acceptLanguageValue) {
        // A null value removes the key, which clears the forced locale.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_LOCALE, acceptLanguageValue)
                .apply();
    }

    @Nullable
    public static String getForcedLocale(@NonNull Context context) {
        String locale = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_LOCALE, null);
        return locale;
    }

    /**
     * Return language specifc for the end-user at all times:
     * Returns the forced locale from shared preferences if it is an Australian one.
     * Otherwise returns the US locale for Australian devices, or the platform locale.
     *
     * @param context
     * @return locale string, e.g. "en_US" or the forced locale as stored
     */
    public static String getLocale(@NonNull Context context) {
        String locale = getForcedLocale(context);
        // Selected locale
        if (locale != null && locale.contains("AU")) {
            return locale;
        }
        // Device locale
        if (Locale.getDefault() != null && "AU".equals(Locale.getDefault().getCountry())) {
            // Australian devices without an AU forced locale report "en_US", matching
            // getLocalizedContextIfAvailable.
            return Locale.US.toString();
        } else if (Locale.getDefault() != null) {
            return Locale.getDefault().toString();
        } else { // Should never happen
            return "";
        }
    }

    /**
     * Applies forced locale to application context
     *
     * @return localized context, or the given context if no locale is applied
     */
    public static Context getLocalizedContextIfAvailable(@NonNull Context context) {
        Context localizedContext = context;
        String forcedLocale = getForcedLocale(context);
        if (forcedLocale != null) {
            // The comparison is case-sensitive, so only "en-US" or "en_US" are skipped. In that
            // case the given context is returned unchanged and the device locale keeps applying.
            if (Locale.US.toString().equals(forcedLocale.replace("-", "_"))) {
                Log.e(TAG, "apigee forced 'en_US' locale - do not do that! This prevents user to switch locale on device");
                return localizedContext;
            }
            Log.d(TAG, "LOCALE is FORCED:" + forcedLocale);
            localizedContext = getLocalizedContext(context, forcedLocale);
        } else if (Locale.getDefault() != null && "AU".equals(Locale.getDefault().getCountry())) {
            localizedContext = getLocalizedContext(context, Locale.US.toString());
        }
        return localizedContext;
    }

    private static Context getLocalizedContext(@NonNull Context context, @NonNull String locale) {
        // Splits only on '-'. "en-AU" gives Locale("en", "AU"). "en_AU" stays one part and becomes
        // a language-only locale. Parts after the second are ignored.
        String[] localeAttributes = locale.split("-");
        Locale resLocale;
        if (localeAttributes.length > 1) {
            resLocale = new Locale(localeAttributes[0], localeAttributes[1]);
        } else {
            resLocale = new Locale(localeAttributes[0]);
        }
        Resources res = context.getResources();
        // Works on a copy, so the app's shared Resources configuration is left unchanged. Only the
        // returned context is localized.
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(resLocale);
        return context.createConfigurationContext(conf);
    }

    /*
    This function returns locale in web format.
     */
    public static String getLocaleForWeb(Context context) {
        // For example, "en_AU" becomes "en-au".
        return LocaleHelper.getLocale(context).toLowerCase().replace("_", "-");
    }
}
