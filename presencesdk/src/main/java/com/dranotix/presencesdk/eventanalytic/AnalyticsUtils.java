package com.dranotix.presencesdk.eventanalytic;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.util.DeviceIdUtils;

/**
 * Helpers for the analytics entries that the SDK sends.
 */
final class AnalyticsUtils {

    private AnalyticsUtils() {
    }

    /**
     * The id that analytics entries carry for this device: the install's persisted random UUID,
     * created on first use.
     */
    static String getUniqueDeviceId(@NonNull Context context) {
        return DeviceIdUtils.getUniqueUserId(context);
    }
}
