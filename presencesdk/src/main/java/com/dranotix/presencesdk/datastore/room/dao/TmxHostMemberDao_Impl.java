/*
 * Stores host member account records in a Room-backed SQLite table named TmxHostMemberInfo and
 * reads them back. The constructor prepares three reusable statements: an insert-or-replace
 * adapter, a delete adapter keyed by member id, and a shared delete-all statement. The insert
 * adapter flattens each record, nested country included, into ten bound parameters. Each write
 * method runs its statement inside its own transaction, and getAllMembers turns every row back
 * into a new record object, rebuilding the nested country only when one of its columns holds a
 * value. Every method first asserts it is not inside a suspending transaction.
 */
package com.dranotix.presencesdk.datastore.room.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody;

import java.util.ArrayList;
import java.util.List;

public final class TmxHostMemberDao_Impl implements TmxHostMemberDao {
  private final RoomDatabase db;
  
  /**
   * Binds a record into the ten parameters of an INSERT OR REPLACE, so a row that conflicts on a
   * unique constraint is overwritten instead of making the insert fail.
   */
  private final EntityInsertionAdapter<TmxAccountDetailsResponseBody.TmxHostMemberInfo> __insertionAdapterOfTmxHostMemberInfo;
  
  /**
   * Binds only the record's mHostMemberId; every other field of the passed record is ignored when
   * deleting.
   */
  private final EntityDeletionOrUpdateAdapter<TmxAccountDetailsResponseBody.TmxHostMemberInfo> __deletionAdapterOfTmxHostMemberInfo;
  
  /**
   * One compiled statement is reused across calls, so each acquire must be paired with a release
   * before it can be handed out again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllMembers;
  
  public TmxHostMemberDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfTmxHostMemberInfo = new EntityInsertionAdapter<TmxAccountDetailsResponseBody.TmxHostMemberInfo>(__db) {
      public String createQuery() {
        return "INSERT OR REPLACE INTO `TmxHostMemberInfo` (`mHostMemberId`,`mPostalCode`,`mMarket`,`mFirstName`,`mLastName`,`mPreferredLang`,`mEmail`,`mDoNotSell`,`country_mId`,`country_mStandard`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }
      
      // Parameter indexes are 1-based and follow the column order in createQuery, so adding a
      // column means updating the SQL and every index after it.
      public void bind(SupportSQLiteStatement stmt, TmxAccountDetailsResponseBody.TmxHostMemberInfo value) {
        if (value.mHostMemberId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.mHostMemberId);
        } 
        if (value.mPostalCode == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.mPostalCode);
        } 
        if (value.mMarket == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.mMarket);
        } 
        if (value.mFirstName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mFirstName);
        } 
        if (value.mLastName == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.mLastName);
        } 
        if (value.mPreferredLang == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.mPreferredLang);
        } 
        if (value.mEmail == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.mEmail);
        } 
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false;
        // getAllMembers reads any nonzero value back as true.
        int doNotSell = value.mDoNotSell ? 1 : 0;
        stmt.bindLong(8, doNotSell);
        TmxAccountDetailsResponseBody.TmxHostMemberInfo.Country country = value.mCountry;
        // The nested country is flattened into two prefixed columns, and the early returns skip
        // the trailing null binds that apply only when the whole country is absent.
        if (country != null) {
          stmt.bindLong(9, country.mId);
          if (country.mStandard == null) {
            stmt.bindNull(10);
            return;
          } 
          stmt.bindString(10, country.mStandard);
          return;
        } 
        // A missing country stores NULL in both columns, which getAllMembers reads back as a null
        // country.
        stmt.bindNull(9);
        stmt.bindNull(10);
      }
    };
    this.__deletionAdapterOfTmxHostMemberInfo = new EntityDeletionOrUpdateAdapter<TmxAccountDetailsResponseBody.TmxHostMemberInfo>(__db) {
      public String createQuery() {
        return "DELETE FROM `TmxHostMemberInfo` WHERE `mHostMemberId` = ?";
      }
      
      public void bind(SupportSQLiteStatement stmt, TmxAccountDetailsResponseBody.TmxHostMemberInfo value) {
        // A null id binds NULL, and because SQL "= NULL" never matches, such a call deletes no
        // row.
        if (value.mHostMemberId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.mHostMemberId);
        } 
      }
    };
    this.__preparedStmtOfDeleteAllMembers = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        return "DELETE FROM TmxHostMemberInfo";
      }
    };
  }
  
  /**
   * If insert throws, setTransactionSuccessful is skipped and endTransaction in finally rolls the
   * write back.
   */
  public void insertMember(TmxAccountDetailsResponseBody.TmxHostMemberInfo hostMemberInfo) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      this.__insertionAdapterOfTmxHostMemberInfo.insert(hostMemberInfo);
      this.db.setTransactionSuccessful();
      return;
    } finally {
      this.db.endTransaction();
    } 
  }
  
  public void deleteMember(TmxAccountDetailsResponseBody.TmxHostMemberInfo hostMemberInfo) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      this.__deletionAdapterOfTmxHostMemberInfo.handle(hostMemberInfo);
      this.db.setTransactionSuccessful();
      return;
    } finally {
      this.db.endTransaction();
    } 
  }
  
  /**
   * The statement is acquired before the transaction begins and released only after it ends,
   * inside finally, so it is returned to the pool even when the delete throws.
   */
  public void deleteAllMembers() {
    this.db.assertNotSuspendingTransaction();
    SupportSQLiteStatement supportSQLiteStatement = this.__preparedStmtOfDeleteAllMembers.acquire();
    this.db.beginTransaction();
    try {
      supportSQLiteStatement.executeUpdateDelete();
      this.db.setTransactionSuccessful();
      return;
    } finally {
      this.db.endTransaction();
      this.__preparedStmtOfDeleteAllMembers.release(supportSQLiteStatement);
    } 
  }
  
  public List<TmxAccountDetailsResponseBody.TmxHostMemberInfo> getAllMembers() {
    String sql = "SELECT * FROM TmxHostMemberInfo";
    // The query has no bind arguments, which is why the count is 0. The query object is released
    // in finally together with the cursor.
    RoomSQLiteQuery roomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM TmxHostMemberInfo", 0);
    this.db.assertNotSuspendingTransaction();
    Cursor cursor = DBUtil.query(this.db, roomSQLiteQuery, false, null);
    try {
      // Column indexes are looked up by name once before the loop, so the mapping does not depend
      // on the column order of SELECT *. A missing column throws instead of returning -1.
      int hostMemberIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mHostMemberId");
      int postalCodeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mPostalCode");
      int marketIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mMarket");
      int firstNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mFirstName");
      int lastNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mLastName");
      int preferredLangIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mPreferredLang");
      int emailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mEmail");
      int doNotSellIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mDoNotSell");
      int countryIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "country_mId");
      int countryStandardIndex = CursorUtil.getColumnIndexOrThrow(cursor, "country_mStandard");
      // The list is presized to the row count, and an empty table yields an empty list, not null.
      ArrayList<TmxAccountDetailsResponseBody.TmxHostMemberInfo> arrayList = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        TmxAccountDetailsResponseBody.TmxHostMemberInfo.Country country;
        // A country is rebuilt when either column is non-null. For example, a row with country_mId
        // 5 and country_mStandard NULL gives a country with id 5 and a null standard.
        if (cursor.isNull(countryIdIndex) && cursor.isNull(countryStandardIndex)) {
          country = null;
        } else {
          country = new TmxAccountDetailsResponseBody.TmxHostMemberInfo.Country();
          country.mId = cursor.getInt(countryIdIndex);
          country.mStandard = cursor.getString(countryStandardIndex);
        } 
        TmxAccountDetailsResponseBody.TmxHostMemberInfo tmxHostMemberInfo = new TmxAccountDetailsResponseBody.TmxHostMemberInfo();
        tmxHostMemberInfo.mHostMemberId = cursor.getString(hostMemberIdIndex);
        tmxHostMemberInfo.mPostalCode = cursor.getString(postalCodeIndex);
        tmxHostMemberInfo.mMarket = cursor.getString(marketIndex);
        tmxHostMemberInfo.mFirstName = cursor.getString(firstNameIndex);
        tmxHostMemberInfo.mLastName = cursor.getString(lastNameIndex);
        tmxHostMemberInfo.mPreferredLang = cursor.getString(preferredLangIndex);
        tmxHostMemberInfo.mEmail = cursor.getString(emailIndex);
        boolean doNotSell = true;
        if (cursor.getInt(doNotSellIndex) == 0)
          doNotSell = false; 
        tmxHostMemberInfo.mDoNotSell = doNotSell;
        tmxHostMemberInfo.mCountry = country;
        arrayList.add(tmxHostMemberInfo);
      } 
      return arrayList;
    } finally {
      // Closing the cursor before releasing the query frees both even if mapping a row throws.
      cursor.close();
      roomSQLiteQuery.release();
    } 
  }
}
