/*
 * Builds the single Room database of stored member details. getInstance uses double-checked
 * locking on a volatile field, so concurrent first calls still build one instance. It keeps only
 * the application context, and it lets Room drop and recreate the tables when the schema version
 * changes. Each abstract DAO accessor is implemented in PresenceRoomDatabase_Impl.
 */
package com.dranotix.presencesdk.datastore.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.dranotix.presencesdk.datastore.room.converters.TmxArchticsMemberInfoConverter;
import com.dranotix.presencesdk.datastore.room.dao.TmxArchticsMemberDao;
import com.dranotix.presencesdk.datastore.room.dao.TmxHostMemberDao;
import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody.TmxArchticsMemberInfo;
import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody.TmxHostMemberInfo;

/**
 * The SDK's Room database of signed-in member details. One instance per process.
 */
@Database(entities = {TmxHostMemberInfo.class, TmxArchticsMemberInfo.class}, version = 1, exportSchema = false)
@TypeConverters(TmxArchticsMemberInfoConverter.class)
public abstract class PresenceRoomDatabase extends RoomDatabase {

    // The name of the database file in the app's private storage. Changing it starts a new, empty
    // database.
    private static final String DATABASE_NAME = "presence_sdk_database";

    // volatile makes a fully built instance visible to other threads after the unlocked null
    // check.
    private static volatile PresenceRoomDatabase sInstance;

    public abstract TmxHostMemberDao TmxHostMemberDao();

    public abstract TmxArchticsMemberDao TmxArchticsMemberDao();

    public static PresenceRoomDatabase getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PresenceRoomDatabase.class) {
                // The second check stops a thread that waited on the lock from building a second
                // database.
                if (sInstance == null) {
                    // The stored details can be fetched again, so a schema change drops them.
                    sInstance = Room.databaseBuilder(context.getApplicationContext(),
                            PresenceRoomDatabase.class, DATABASE_NAME)
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return sInstance;
    }
}
