/*
 * Keeps one random UUID string per app install in private shared preferences and returns it on
 * each call, creating and saving it only when nothing is stored yet.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * Utilities for working with device ids
 */
public final class DeviceIdUtils {

    private static final String UUID_STORAGE = "presence_sdk_uuid_storage";
    private static final String UUID_VALUE = "uuid_value";

    public static String getUniqueUserId(@NonNull Context context) {

        SharedPreferences prefs = context.getSharedPreferences(UUID_STORAGE, Context.MODE_PRIVATE);
        String uniqueId = prefs.getString(UUID_VALUE, "");

        // An empty stored value counts as missing; apply() writes in the background, but the new
        // id is returned right away.
        if (TextUtils.isEmpty(uniqueId)) {
            uniqueId = generateGUID();
            prefs.edit().putString(UUID_VALUE, uniqueId).apply();
        }

        return uniqueId;
    }

    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }


}
