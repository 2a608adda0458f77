/*
 * Stores TmxArchticsMemberInfo objects in one SQLite table through Room and reads them back. The
 * constructor builds three statement holders on the same RoomDatabase: an insert-or-replace
 * adapter that writes all 28 columns, a delete adapter that removes rows by member id, and a
 * shared statement that empties the table. Each write method wraps its statement in a transaction
 * that is begun, marked successful and then ended in a finally block. getAllMembers rebuilds every
 * row into a new object. Booleans are stored as 0/1 integers, the related-accounts list is stored
 * as one string through TmxArchticsMemberInfoConverter, and the nested Country is flattened into
 * two prefixed columns.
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

import com.dranotix.presencesdk.datastore.room.converters.TmxArchticsMemberInfoConverter;
import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody.TmxArchticsMemberInfo;
import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.Country;

import java.util.ArrayList;
import java.util.List;

public final class TmxArchticsMemberDao_Impl implements TmxArchticsMemberDao {
  /**
   * Database shared by all three adapters and by the query. Every public method first calls
   * assertNotSuspendingTransaction on it before touching it.
   */
  private final RoomDatabase __db;

  /**
   * One converter instance serves both directions: fromRelatedMemberList when binding and
   * toRelatedMemberList when reading. The two must stay inverses, or a member read back will
   * differ from the one written.
   */
  private final TmxArchticsMemberInfoConverter __tmxArchticsMemberInfoConverter = new TmxArchticsMemberInfoConverter();

  private final EntityInsertionAdapter<TmxArchticsMemberInfo> __insertionAdapterOfTmxArchticsMemberInfo;

  private final EntityDeletionOrUpdateAdapter<TmxArchticsMemberInfo> __deletionAdapterOfTmxArchticsMemberInfo;

  /**
   * Reusable statement that each deleteAllMembers call borrows with acquire and returns with
   * release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllMembers;

  public TmxArchticsMemberDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With INSERT OR REPLACE, a new row that conflicts with a uniqueness constraint on an existing
    // row replaces that row instead of making the insert fail.
    this.__insertionAdapterOfTmxArchticsMemberInfo = new EntityInsertionAdapter<TmxArchticsMemberInfo>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the placeholder indices used in bind, from 1 to 28. Adding
        // or moving a column means changing this list, every bind index after it, and the matching
        // column read in getAllMembers.
        return "INSERT OR REPLACE INTO `TmxArchticsMemberInfo` (`mArchticsMemberId`,`mMemberType`,`mCanEdit`,`mCanEditPassword`,`mEmail`,`mFirstName`,`mMiddleName`,`mLastName`,`mPhone`,`mCompanyName`,`mPostalCode`,`mBirthDate`,`mGender`,`mTitle`,`mTermsOfUseVersion`,`mIsTouAcceptanceRequired`,`mCanTransfer`,`mCanResale`,`mCanRender`,`mHasInventory`,`mIsUsingTemporaryPassword`,`mCanSitWithFriendsInVenue`,`mCanReturnTicketInVenue`,`mCanUpgradeInVenue`,`mDoNotSell`,`mMemberRelatedAccounts`,`country_mCountryId`,`country_mName`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TmxArchticsMemberInfo value) {
        if (value.mArchticsMemberId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.mArchticsMemberId);
        }
        if (value.mMemberType == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.mMemberType);
        }
        final int _tmp;
        // Booleans are stored as integers. For example, mCanEdit true binds 1 to column 3, and
        // getAllMembers turns any nonzero value back into true.
        _tmp = value.mCanEdit ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.mCanEditPassword ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        if (value.mEmail == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.mEmail);
        }
        if (value.mFirstName == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.mFirstName);
        }
        if (value.mMiddleName == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.mMiddleName);
        }
        if (value.mLastName == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.mLastName);
        }
        if (value.mPhone == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.mPhone);
        }
        if (value.mCompanyName == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.mCompanyName);
        }
        if (value.mPostalCode == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.mPostalCode);
        }
        if (value.mBirthDate == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.mBirthDate);
        }
        if (value.mGender == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.mGender);
        }
        if (value.mTitle == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.mTitle);
        }
        if (value.mTermsOfUseVersion == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.mTermsOfUseVersion);
        }
        final int _tmp_2;
        _tmp_2 = value.mIsTouAcceptanceRequired ? 1 : 0;
        stmt.bindLong(16, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.mCanTransfer ? 1 : 0;
        stmt.bindLong(17, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.mCanResale ? 1 : 0;
        stmt.bindLong(18, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.mCanRender ? 1 : 0;
        stmt.bindLong(19, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.mHasInventory ? 1 : 0;
        stmt.bindLong(20, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.mIsUsingTemporaryPassword ? 1 : 0;
        stmt.bindLong(21, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.mCanSitWithFriendsInVenue ? 1 : 0;
        stmt.bindLong(22, _tmp_8);
        final int _tmp_9;
        _tmp_9 = value.mCanReturnTicketInVenue ? 1 : 0;
        stmt.bindLong(23, _tmp_9);
        final int _tmp_10;
        _tmp_10 = value.mCanUpgradeInVenue ? 1 : 0;
        stmt.bindLong(24, _tmp_10);
        final int _tmp_11;
        _tmp_11 = value.mDoNotSell ? 1 : 0;
        stmt.bindLong(25, _tmp_11);
        // The list is stored as the converter's single string. If the converter returns null,
        // column 26 gets NULL and the read side passes that null back to toRelatedMemberList.
        final String _tmp_12 = __tmxArchticsMemberInfoConverter.fromRelatedMemberList(value.mMemberRelatedAccounts);
        if (_tmp_12 == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, _tmp_12);
        }
        // The embedded Country takes columns 27 and 28. A null country writes NULL to both
        // columns. A Country whose id and name are both null produces the same row, so
        // getAllMembers returns null for it rather than an empty Country.
        final Country _tmpCountry = value.mCountry;
        if (_tmpCountry != null) {
          if (_tmpCountry.mCountryId == null) {
            stmt.bindNull(27);
          } else {
            stmt.bindString(27, _tmpCountry.mCountryId);
          }
          if (_tmpCountry.mName == null) {
            stmt.bindNull(28);
          } else {
            stmt.bindString(28, _tmpCountry.mName);
          }
        } else {
          stmt.bindNull(27);
          stmt.bindNull(28);
        }
      }
    };
    // The delete adapter matches only on mArchticsMemberId and ignores every other field of the
    // object passed in. A null id binds NULL, and SQL's "= NULL" is never true, so no row matches.
    this.__deletionAdapterOfTmxArchticsMemberInfo = new EntityDeletionOrUpdateAdapter<TmxArchticsMemberInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `TmxArchticsMemberInfo` WHERE `mArchticsMemberId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TmxArchticsMemberInfo value) {
        if (value.mArchticsMemberId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.mArchticsMemberId);
        }
      }
    };
    // Unconditional DELETE with no WHERE clause, so it removes every member row in one statement.
    this.__preparedStmtOfDeleteAllMembers = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM TmxArchticsMemberInfo";
        return _query;
      }
    };
  }

  @Override
  public void insertMember(final TmxArchticsMemberInfo archticsMemberInfo) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the write back. Only a normal return commits.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTmxArchticsMemberInfo.insert(archticsMemberInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMember(final TmxArchticsMemberInfo archticsMemberInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the delete bound to this object's id. Its affected-row count is dropped, so
      // the caller cannot tell whether any row matched.
      __deletionAdapterOfTmxArchticsMemberInfo.handle(archticsMemberInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllMembers() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction opens and released only after
    // endTransaction. This keeps it held for the whole write and returns it to the shared holder
    // even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllMembers.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of deleted rows, but the method discards it.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllMembers.release(_stmt);
    }
  }

  @Override
  public List<TmxArchticsMemberInfo> getAllMembers() {
    final String _sql = "SELECT * FROM TmxArchticsMemberInfo";
    // Takes 0 bind arguments, because the query selects the whole table with no filter.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is opened outside any explicit transaction. The finally block below closes it and
    // releases the pooled query object on every path, including when mapping a row throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up once, before the loop. getColumnIndexOrThrow throws if a
      // column name is missing from the result, so a schema that lacks a mapped column fails here
      // before any row is read.
      final int _cursorIndexOfMArchticsMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "mArchticsMemberId");
      final int _cursorIndexOfMMemberType = CursorUtil.getColumnIndexOrThrow(_cursor, "mMemberType");
      final int _cursorIndexOfMCanEdit = CursorUtil.getColumnIndexOrThrow(_cursor, "mCanEdit");
      final int _cursorIndexOfMCanEditPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "mCanEditPassword");
      final int _cursorIndexOfMEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "mEmail");
      final int _cursorIndexOfMFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "mFirstName");
      final int _cursorIndexOfMMiddleName = CursorUtil.getColumnIndexOrThrow(_cursor, "mMiddleName");
      final int _cursorIndexOfMLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "mLastName");
      final int _cursorIndexOfMPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "mPhone");
      final int _cursorIndexOfMCompanyName = CursorUtil.getColumnIndexOrThrow(_cursor, "mCompanyName");
      final int _cursorIndexOfMPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "mPostalCode");
      final int _cursorIndexOfMBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "mBirthDate");
      final int _cursorIndexOfMGender = CursorUtil.getColumnIndexOrThrow(_cursor, "mGender");
      final int _cursorIndexOfMTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "mTitle");
      final int _cursorIndexOfMTermsOfUseVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "mTermsOfUseVersion");
      final int _cursorIndexOfMIsTouAcceptanceRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "mIsTouAcceptanceRequired");
      final int _cursorIndexOfMCanTransfer = CursorUtil.getColumnIndexOrThrow(_cursor, "mCanTransfer");
      final int _cursorIndexOfMCanResale = CursorUtil.getColumnIndexOrThrow(_cursor, "mCanResale");
      final int _cursorIndexOfMCanRender = CursorUtil.getColumnIndexOrThrow(_cursor, "mCanRender");
      final int _cursorIndexOfMHasInventory = CursorUtil.getColumnIndexOrThrow(_cursor, "mHasInventory");
      final int _cursorIndexOfMIsUsingTemporaryPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "mIsUsingTemporaryPassword");
      final int _cursorIndexOfMCanSitWithFriendsInVenue = CursorUtil.getColumnIndexOrThrow(_cursor, "mCanSitWithFriendsInVenue");
      final int _cursorIndexOfMCanReturnTicketInVenue = CursorUtil.getColumnIndexOrThrow(_cursor, "mCanReturnTicketInVenue");
      final int _cursorIndexOfMCanUpgradeInVenue = CursorUtil.getColumnIndexOrThrow(_cursor, "mCanUpgradeInVenue");
      final int _cursorIndexOfMDoNotSell = CursorUtil.getColumnIndexOrThrow(_cursor, "mDoNotSell");
      final int _cursorIndexOfMMemberRelatedAccounts = CursorUtil.getColumnIndexOrThrow(_cursor, "mMemberRelatedAccounts");
      final int _cursorIndexOfMCountryId = CursorUtil.getColumnIndexOrThrow(_cursor, "country_mCountryId");
      final int _cursorIndexOfMName = CursorUtil.getColumnIndexOrThrow(_cursor, "country_mName");
      // The list is sized to the cursor's row count up front. An empty table yields an empty list,
      // not null.
      final List<TmxArchticsMemberInfo> _result = new ArrayList<TmxArchticsMemberInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TmxArchticsMemberInfo _item;
        _item = new TmxArchticsMemberInfo();
        final Country _tmpCountry;
        // Country becomes null only when both of its columns are NULL. If either column holds a
        // value, a Country is built, and the other field may still be null.
        if (_cursor.isNull(_cursorIndexOfMCountryId) && _cursor.isNull(_cursorIndexOfMName)) {
          _tmpCountry = null;
        } else {
          _tmpCountry = new Country();
          // getString returns null for a NULL column, so a partly filled Country keeps its missing
          // field as null.
          _tmpCountry.mCountryId = _cursor.getString(_cursorIndexOfMCountryId);
          _tmpCountry.mName = _cursor.getString(_cursorIndexOfMName);
        }
        _item.mArchticsMemberId = _cursor.getString(_cursorIndexOfMArchticsMemberId);
        _item.mMemberType = _cursor.getString(_cursorIndexOfMMemberType);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMCanEdit);
        // Reverses the 0/1 encoding used in bind: stored 1 gives true and stored 0 gives false.
        _item.mCanEdit = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfMCanEditPassword);
        _item.mCanEditPassword = _tmp_1 != 0;
        _item.mEmail = _cursor.getString(_cursorIndexOfMEmail);
        _item.mFirstName = _cursor.getString(_cursorIndexOfMFirstName);
        _item.mMiddleName = _cursor.getString(_cursorIndexOfMMiddleName);
        _item.mLastName = _cursor.getString(_cursorIndexOfMLastName);
        _item.mPhone = _cursor.getString(_cursorIndexOfMPhone);
        _item.mCompanyName = _cursor.getString(_cursorIndexOfMCompanyName);
        _item.mPostalCode = _cursor.getString(_cursorIndexOfMPostalCode);
        _item.mBirthDate = _cursor.getString(_cursorIndexOfMBirthDate);
        _item.mGender = _cursor.getString(_cursorIndexOfMGender);
        _item.mTitle = _cursor.getString(_cursorIndexOfMTitle);
        _item.mTermsOfUseVersion = _cursor.getString(_cursorIndexOfMTermsOfUseVersion);
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfMIsTouAcceptanceRequired);
        _item.mIsTouAcceptanceRequired = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfMCanTransfer);
        _item.mCanTransfer = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfMCanResale);
        _item.mCanResale = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfMCanRender);
        _item.mCanRender = _tmp_5 != 0;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfMHasInventory);
        _item.mHasInventory = _tmp_6 != 0;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfMIsUsingTemporaryPassword);
        _item.mIsUsingTemporaryPassword = _tmp_7 != 0;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfMCanSitWithFriendsInVenue);
        _item.mCanSitWithFriendsInVenue = _tmp_8 != 0;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfMCanReturnTicketInVenue);
        _item.mCanReturnTicketInVenue = _tmp_9 != 0;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfMCanUpgradeInVenue);
        _item.mCanUpgradeInVenue = _tmp_10 != 0;
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfMDoNotSell);
        _item.mDoNotSell = _tmp_11 != 0;
        final String _tmp_12;
        _tmp_12 = _cursor.getString(_cursorIndexOfMMemberRelatedAccounts);
        // The stored string goes back through the same converter instance used at insert time to
        // rebuild the related-accounts list.
        _item.mMemberRelatedAccounts = __tmxArchticsMemberInfoConverter.toRelatedMemberList(_tmp_12);
        // The country is attached last because it was decoded before the scalar fields. Each row
        // gets its own new Country, or null, so no instance is shared between items.
        _item.mCountry = _tmpCountry;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query object is released, and both steps run whether or
      // not building the list succeeded.
      _cursor.close();
      _statement.release();
    }
  }
}
