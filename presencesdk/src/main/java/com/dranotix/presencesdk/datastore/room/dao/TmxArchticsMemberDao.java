/*
 * Declares the reads and writes of the TmxArchticsMemberInfo table.
 */
package com.dranotix.presencesdk.datastore.room.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody.TmxArchticsMemberInfo;

import java.util.List;

/**
 * Stored Archtics member details (Room implements it in TmxArchticsMemberDao_Impl).
 */
@Dao
public interface TmxArchticsMemberDao {

    /**
     * The primary key is mArchticsMemberId. Inserting a member whose id is already stored
     * overwrites that row, so a write is always an upsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertMember(TmxArchticsMemberInfo archticsMemberInfo);

    @Delete
    void deleteMember(TmxArchticsMemberInfo archticsMemberInfo);

    /**
     * Clears every stored Archtics member but keeps the table.
     */
    @Query("DELETE FROM TmxArchticsMemberInfo")
    void deleteAllMembers();

    /**
     * Returns an empty list when no member is stored.
     */
    @Query("SELECT * FROM TmxArchticsMemberInfo")
    List<TmxArchticsMemberInfo> getAllMembers();
}
