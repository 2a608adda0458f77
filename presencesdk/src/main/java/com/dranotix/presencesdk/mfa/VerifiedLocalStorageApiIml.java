/*
 * Stores the device verification token as a single string under one fixed key in the given
 * SharedPreferences. Writes use apply(), which updates the in-memory values at once and saves to
 * disk in the background, so a read right after a save or delete already sees the change.
 */
package com.dranotix.presencesdk.mfa;

import android.content.SharedPreferences;

public class VerifiedLocalStorageApiIml implements VerifiedTokenStorageApi {
    public static final String SHARED_PREFERENCES = "mfa_shared_preferences";
    private static final String DEVICE_VERIFICATION_TOKEN = "device_verification_token";

    private final SharedPreferences mSharedPreferences;

    public VerifiedLocalStorageApiIml(SharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;
    }

    public boolean hasDvt() {
        // Requires both that the key exists and that its stored string is non-null.
        return mSharedPreferences.contains(DEVICE_VERIFICATION_TOKEN) && mSharedPreferences.getString(DEVICE_VERIFICATION_TOKEN, null) != null;
    }

    public void saveDvt(final String deviceVerificationToken) {
        // On Android, putting a null string removes the key, so saving null behaves like
        // deleteDvt.
        mSharedPreferences.edit().putString(DEVICE_VERIFICATION_TOKEN, deviceVerificationToken).apply();
    }

    public String readDvt() {
        return mSharedPreferences.getString(DEVICE_VERIFICATION_TOKEN, null);
    }

    public void deleteDvt() {
        mSharedPreferences.edit().remove(DEVICE_VERIFICATION_TOKEN).apply();
    }
}
