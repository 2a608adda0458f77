/*
 * Declares the reads and writes of the TmxHostMemberInfo table.
 */
package com.dranotix.presencesdk.datastore.room.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody.TmxHostMemberInfo;

import java.util.List;

/**
 * Stored Host member details (Room implements it in TmxHostMemberDao_Impl).
 */
@Dao
public interface TmxHostMemberDao {

    /**
     * Keyed on mHostMemberId. Writing the same member again replaces the row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertMember(TmxHostMemberInfo hostMemberInfo);

    /**
     * Matches the row by primary key alone, so the other fields of the argument do not matter.
     */
    @Delete
    void deleteMember(TmxHostMemberInfo hostMemberInfo);

    @Query("DELETE FROM TmxHostMemberInfo")
    void deleteAllMembers();

    /**
     * Returns an empty list when no member is stored.
     */
    @Query("SELECT * FROM TmxHostMemberInfo")
    List<TmxHostMemberInfo> getAllMembers();
}
