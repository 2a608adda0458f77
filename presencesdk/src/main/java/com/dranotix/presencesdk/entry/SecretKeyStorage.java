/*
 * Removes two legacy shared-preferences files, the main xml and its backup, from the app's
 * shared_prefs directory, which it finds as the parent of the cache directory;
 * PresenceEntry.deleteSecretStorage calls it. Each file is deleted only if it exists, and any
 * exception is logged instead of thrown, so callers can run it every time.
 */
package com.dranotix.presencesdk.entry;

import android.content.Context;

import com.dranotix.presencesdk.util.Log;

import java.io.File;

final class SecretKeyStorage {

    private static final String TAG = SecretKeyStorage.class.getSimpleName();

    private static final String KEY_PREFERENCES_XML = "com.dranotix.presencesdk.secure.preferences.xml";

    private static final String KEY_PREFERENCES_BAK = "com.dranotix.presencesdk.secure.preferences.bak";

    static void deleteSecureKeyStorage(Context context) {
        // The parent of the cache directory is the app's data directory, which holds shared_prefs.
        final String cacheDirParent = context.getCacheDir().getParent();
        try {
            final File preferencesXml = new File(cacheDirParent + "/shared_prefs/" + KEY_PREFERENCES_XML);
            final File preferencesBackup = new File(cacheDirParent + "/shared_prefs/" + KEY_PREFERENCES_BAK);

            if (preferencesXml.exists() && preferencesXml.delete()) {
                Log.d(TAG, "Removed legacy secret key storage xml file!");
            }

            if (preferencesBackup.exists() && preferencesBackup.delete()) {
                Log.d(TAG, "Removed legacy secret key storage backup file!");
            }
        } catch (final Exception ignore) {
            Log.e(TAG, "There was an issue deleting the legacy secret key storage: " + ignore.getLocalizedMessage(), ignore);
        }
    }
}
