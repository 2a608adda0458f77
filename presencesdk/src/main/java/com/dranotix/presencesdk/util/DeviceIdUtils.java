/*
 * Hands out a random UUID that is created once and kept in private preferences for later calls,
 * and tells whether the default locale is exactly French Canadian.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.UUID;

public final class DeviceIdUtils {

    private static final String UUID_STORAGE = "presence_sdk_uuid_storage";
    private static final String UUID_VALUE = "uuid_value";

    // expecting "fr_CA"
    private static final String FRENCH_CANADA = "fr_CA";

    public static String getUniqueUserId(@NonNull Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(UUID_STORAGE, Context.MODE_PRIVATE);
        // An empty stored value counts the same as a missing one, and either case makes a new id.
        // apply() writes in the background, but the in-memory value is visible at once to the next
        // call.
        String uuid = sharedPreferences.getString(UUID_VALUE, "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = generateGUID();
            sharedPreferences.edit().putString(UUID_VALUE, uuid).apply();
        }
        return uuid;
    }

    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return true if the device default locale is fr_CA, false for all other cases
     */
    public static boolean isFrench() {
        String deviceLocale = Locale.getDefault().toString();
        // Only an exact "fr_CA" matches; "fr_FR", plain "fr", or a locale with a script suffix
        // such as "fr_CA_#Latn" returns false.
        return deviceLocale.equals(FRENCH_CANADA);
    }
}
