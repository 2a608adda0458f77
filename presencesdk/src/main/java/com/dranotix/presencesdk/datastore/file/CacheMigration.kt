package com.dranotix.presencesdk.datastore.file

import android.content.Context

/**
 * Class that handles any migration while cache changes.
 *
 * You can add a migration here to move old data files to the new cache location;
 * the migrated version is stored in the shared preference file.
 */
internal interface CacheMigration {
    /**
     * Brings the on-disk cache up to the latest version for this context.
     */
    fun migrate(context: Context)
}
