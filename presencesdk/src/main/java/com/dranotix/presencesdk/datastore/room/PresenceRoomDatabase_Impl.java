/*
 * Creates the two member tables and opens them through Room. The schema SQL here must match the
 * column names that the DAO implementations bind and read. createOpenHelper wraps a RoomOpenHelper
 * delegate, whose createAllTables, dropAllTables and onOpen run when the file is created, migrated
 * destructively or opened. The invalidation tracker watches both tables. clearAllTables empties
 * them in a single transaction. DAO instances are created lazily, one of each per database
 * instance.
 */
package com.dranotix.presencesdk.datastore.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.dranotix.presencesdk.datastore.room.dao.TmxArchticsMemberDao;
import com.dranotix.presencesdk.datastore.room.dao.TmxArchticsMemberDao_Impl;
import com.dranotix.presencesdk.datastore.room.dao.TmxHostMemberDao;
import com.dranotix.presencesdk.datastore.room.dao.TmxHostMemberDao_Impl;

import java.util.HashMap;
import java.util.Set;

/**
 * Room's implementation of PresenceRoomDatabase, in the form its annotation processor gives (the
 * build runs no processor): the schema of the two member tables, which the DAO implementations'
 * SQL reads and writes.
 */
public final class PresenceRoomDatabase_Impl extends PresenceRoomDatabase {

    /**
     * Written into room_master_table and also passed to RoomOpenHelper as both the expected and
     * legacy hash. On open, Room compares the stored value with this one, so the constant and the
     * INSERT must stay in step.
     */
    private static final String IDENTITY_HASH = "presence_sdk_members_v1";

    /**
     * volatile so that the lazily built DAO is seen fully constructed by threads that skip the
     * lock.
     */
    private volatile TmxHostMemberDao _tmxHostMemberDao;

    private volatile TmxArchticsMemberDao _tmxArchticsMemberDao;

    @NonNull
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration configuration) {
        // Delegate version 1 must match the version in the @Database annotation on
        // PresenceRoomDatabase.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull SupportSQLiteDatabase db) {
                // The primary key is mHostMemberId, and it is the key the DAO's REPLACE insert and
                // @Delete match on. A member id can hold only one row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `TmxHostMemberInfo` (`mHostMemberId` TEXT NOT NULL, `mPostalCode` TEXT, `mMarket` TEXT, `mFirstName` TEXT, `mLastName` TEXT, `mPreferredLang` TEXT, `mEmail` TEXT, `mDoNotSell` INTEGER NOT NULL, `country_mId` INTEGER, `country_mStandard` TEXT, PRIMARY KEY(`mHostMemberId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `TmxArchticsMemberInfo` (`mArchticsMemberId` TEXT NOT NULL, `mMemberType` TEXT, `mCanEdit` INTEGER NOT NULL, `mCanEditPassword` INTEGER NOT NULL, `mEmail` TEXT, `mFirstName` TEXT, `mMiddleName` TEXT, `mLastName` TEXT, `mPhone` TEXT, `mCompanyName` TEXT, `mPostalCode` TEXT, `mBirthDate` TEXT, `mGender` TEXT, `mTitle` TEXT, `mTermsOfUseVersion` TEXT, `mIsTouAcceptanceRequired` INTEGER NOT NULL, `mCanTransfer` INTEGER NOT NULL, `mCanResale` INTEGER NOT NULL, `mCanRender` INTEGER NOT NULL, `mHasInventory` INTEGER NOT NULL, `mIsUsingTemporaryPassword` INTEGER NOT NULL, `mCanSitWithFriendsInVenue` INTEGER NOT NULL, `mCanReturnTicketInVenue` INTEGER NOT NULL, `mCanUpgradeInVenue` INTEGER NOT NULL, `mDoNotSell` INTEGER NOT NULL, `mMemberRelatedAccounts` TEXT, `country_mCountryId` TEXT, `country_mName` TEXT, PRIMARY KEY(`mArchticsMemberId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row id 42 is the fixed row Room reads the identity hash from. INSERT OR REPLACE
                // keeps that row unique.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
                // Runs on a destructive migration, which the builder enables. createAllTables then
                // rebuilds both tables empty. room_master_table is not dropped here.
                db.execSQL("DROP TABLE IF EXISTS `TmxHostMemberInfo`");
                db.execSQL("DROP TABLE IF EXISTS `TmxArchticsMemberInfo`");
            }

            @Override
            public void onCreate(@NonNull SupportSQLiteDatabase db) {
                // mCallbacks is null when no callback was added to the builder.
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
                // mDatabase and the invalidation tracker are set up before the callbacks run, so a
                // callback can already query the database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onOpen(db);
                    }
                }
            }

            @NonNull
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
                // Version 1 is the only schema, and createAllTables above made it.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        // The name comes from the builder, so the file opened is the one PresenceRoomDatabase
        // names.
        final SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @NonNull
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables and no views, so both maps are empty. Only the two member
        // tables are tracked for change notifications.
        return new InvalidationTracker(this, new HashMap<String, String>(0),
                new HashMap<String, Set<String>>(0), "TmxHostMemberInfo", "TmxArchticsMemberInfo");
    }

    @Override
    public void clearAllTables() {
        // Throws if it is called on the main thread, since the deletes block.
        assertNotMainThread();
        final SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // Both deletes run in one transaction. If either one throws, endTransaction rolls back
        // without setTransactionSuccessful, and both tables stay as they were.
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `TmxHostMemberInfo`");
            db.execSQL("DELETE FROM `TmxArchticsMemberInfo`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public TmxHostMemberDao TmxHostMemberDao() {
        if (_tmxHostMemberDao == null) {
            // The lock is this database, so each instance gets one DAO even when first calls race.
            synchronized (this) {
                if (_tmxHostMemberDao == null) {
                    _tmxHostMemberDao = new TmxHostMemberDao_Impl(this);
                }
            }
        }
        return _tmxHostMemberDao;
    }

    @Override
    public TmxArchticsMemberDao TmxArchticsMemberDao() {
        if (_tmxArchticsMemberDao == null) {
            synchronized (this) {
                if (_tmxArchticsMemberDao == null) {
                    _tmxArchticsMemberDao = new TmxArchticsMemberDao_Impl(this);
                }
            }
        }
        return _tmxArchticsMemberDao;
    }
}
