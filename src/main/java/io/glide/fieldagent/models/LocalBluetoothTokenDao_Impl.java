/*
 * Stores and reads LocalBluetoothToken rows in a SQLite table managed by Room. The constructor
 * builds three reusable write helpers once: an insert adapter, an update adapter and a shared
 * delete statement, all tied to the same RoomDatabase. Each write runs in its own transaction,
 * which rolls back if it throws. Reads acquire a one-shot query, copy each cursor row field by
 * field into a new LocalBluetoothToken, and then close the cursor and release the query. Each of
 * the five query methods first asserts it is not inside a suspending transaction and runs
 * synchronously on the calling thread.
 */
package io.glide.fieldagent.models;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalBluetoothTokenDao_Impl implements LocalBluetoothTokenDao {
  // Owns the connection and the transactions; every adapter and statement below is bound to it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LocalBluetoothToken> __insertionAdapterOfLocalBluetoothToken;

  private final EntityDeletionOrUpdateAdapter<LocalBluetoothToken> __updateAdapterOfLocalBluetoothToken;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByTaskId;

  // Builds the three write helpers a single time; they are reused for the life of this object.
  public LocalBluetoothTokenDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Insert with eleven placeholders in a fixed column order, so bind must fill positions 1 to 11
    // in exactly that order. Adding or reordering a column means changing the SQL and every bind
    // index together. OR ABORT makes a constraint violation throw and undo the current statement.
    this.__insertionAdapterOfLocalBluetoothToken = new EntityInsertionAdapter<LocalBluetoothToken>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `LocalBluetoothToken` (`taskId`,`deviceId`,`downloaded`,`driveKey`,`mibCIPU`,`mibUserId`,`provider`,`sessionKey`,`spInfoToken`,`timestamp`,`token`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalBluetoothToken value) {
        // A null field is written as SQL NULL through bindNull instead of being handed to
        // bindString.
        if (value.getTaskId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTaskId());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceId());
        }
        final int _tmp;
        // SQLite has no boolean type, so downloaded is stored as 1 for true and 0 for false; both
        // readers below map it back with != 0.
        _tmp = value.getDownloaded() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getDriveKey() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDriveKey());
        }
        if (value.getMibCIPU() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMibCIPU());
        }
        if (value.getMibUserId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMibUserId());
        }
        if (value.getProvider() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getProvider());
        }
        if (value.getSessionKey() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSessionKey());
        }
        if (value.getSpInfoToken() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getSpInfoToken());
        }
        // timestamp is a primitive long, so unlike the string columns it can never be bound as
        // NULL.
        stmt.bindLong(10, value.getTimestamp());
        if (value.getToken() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getToken());
        }
      }
    };
    this.__updateAdapterOfLocalBluetoothToken = new EntityDeletionOrUpdateAdapter<LocalBluetoothToken>(__db) {
      @Override
      public String createQuery() {
        // taskId is bound twice: once as the new value at position 1 and once as the WHERE key at
        // position 12. Both come from the same getter, so this update never changes a row's
        // taskId. It rewrites the other ten columns of the row whose taskId equals it exactly.
        return "UPDATE OR ABORT `LocalBluetoothToken` SET `taskId` = ?,`deviceId` = ?,`downloaded` = ?,`driveKey` = ?,`mibCIPU` = ?,`mibUserId` = ?,`provider` = ?,`sessionKey` = ?,`spInfoToken` = ?,`timestamp` = ?,`token` = ? WHERE `taskId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalBluetoothToken value) {
        if (value.getTaskId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTaskId());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceId());
        }
        final int _tmp;
        _tmp = value.getDownloaded() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getDriveKey() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDriveKey());
        }
        if (value.getMibCIPU() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMibCIPU());
        }
        if (value.getMibUserId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMibUserId());
        }
        if (value.getProvider() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getProvider());
        }
        if (value.getSessionKey() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSessionKey());
        }
        if (value.getSpInfoToken() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getSpInfoToken());
        }
        stmt.bindLong(10, value.getTimestamp());
        if (value.getToken() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getToken());
        }
        // Position 12 is the WHERE key; a null taskId matches no row, because taskId = NULL is
        // never true in SQL.
        if (value.getTaskId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getTaskId());
        }
      }
    };
    // One compiled DELETE is reused across calls. acquire hands the statement out and release
    // hands it back, so every acquire needs a matching release. The lowercase table name still
    // refers to LocalBluetoothToken, because SQLite table names are case-insensitive.
    this.__preparedStmtOfDeleteByTaskId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Compares with LIKE, not =. In SQLite, LIKE ignores ASCII letter case and treats % and _
        // in the argument as wildcards, so one call can remove more than one row. A null argument
        // makes LIKE yield NULL, which deletes nothing.
        final String _query = "DELETE FROM localbluetoothtoken WHERE taskId LIKE ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final LocalBluetoothToken... localBluetoothTokens) {
    // All tokens are inserted in one transaction. If any insert throws, setTransactionSuccessful
    // is skipped and endTransaction rolls back the rows already written. An empty array simply
    // commits an empty transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocalBluetoothToken.insert(localBluetoothTokens);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateBluetoothToken(final LocalBluetoothToken... localBluetoothTokens) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the update once per token. A token whose taskId matches no row changes
      // nothing and raises no error.
      __updateAdapterOfLocalBluetoothToken.handleMultiple(localBluetoothTokens);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByTaskId(final String taskId) {
    __db.assertNotSuspendingTransaction();
    // The argument is bound before the transaction starts. The statement is released in the
    // finally block after endTransaction, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTaskId.acquire();
    if (taskId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, taskId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByTaskId.release(_stmt);
    }
  }

  @Override
  public List<LocalBluetoothToken> getAll() {
    final String _sql = "SELECT * FROM localbluetoothtoken";
    // Zero argument slots because this SQL has no placeholders. The query object comes from a
    // shared pool and is returned in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A missing column throws
      // IllegalArgumentException rather than letting the loop read the wrong field.
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
      final int _cursorIndexOfDriveKey = CursorUtil.getColumnIndexOrThrow(_cursor, "driveKey");
      final int _cursorIndexOfMibCIPU = CursorUtil.getColumnIndexOrThrow(_cursor, "mibCIPU");
      final int _cursorIndexOfMibUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "mibUserId");
      final int _cursorIndexOfProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "provider");
      final int _cursorIndexOfSessionKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionKey");
      final int _cursorIndexOfSpInfoToken = CursorUtil.getColumnIndexOrThrow(_cursor, "spInfoToken");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      // Presized to the row count; an empty table yields an empty list, never null.
      final List<LocalBluetoothToken> _result = new ArrayList<LocalBluetoothToken>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalBluetoothToken _item;
        final String _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        }
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final boolean _tmpDownloaded;
        final int _tmp;
        // Any nonzero stored value reads as true; for example, 2 gives true and 0 gives false.
        _tmp = _cursor.getInt(_cursorIndexOfDownloaded);
        _tmpDownloaded = _tmp != 0;
        final String _tmpDriveKey;
        if (_cursor.isNull(_cursorIndexOfDriveKey)) {
          _tmpDriveKey = null;
        } else {
          _tmpDriveKey = _cursor.getString(_cursorIndexOfDriveKey);
        }
        final String _tmpMibCIPU;
        if (_cursor.isNull(_cursorIndexOfMibCIPU)) {
          _tmpMibCIPU = null;
        } else {
          _tmpMibCIPU = _cursor.getString(_cursorIndexOfMibCIPU);
        }
        final String _tmpMibUserId;
        if (_cursor.isNull(_cursorIndexOfMibUserId)) {
          _tmpMibUserId = null;
        } else {
          _tmpMibUserId = _cursor.getString(_cursorIndexOfMibUserId);
        }
        final String _tmpProvider;
        if (_cursor.isNull(_cursorIndexOfProvider)) {
          _tmpProvider = null;
        } else {
          _tmpProvider = _cursor.getString(_cursorIndexOfProvider);
        }
        final String _tmpSessionKey;
        if (_cursor.isNull(_cursorIndexOfSessionKey)) {
          _tmpSessionKey = null;
        } else {
          _tmpSessionKey = _cursor.getString(_cursorIndexOfSessionKey);
        }
        final String _tmpSpInfoToken;
        if (_cursor.isNull(_cursorIndexOfSpInfoToken)) {
          _tmpSpInfoToken = null;
        } else {
          _tmpSpInfoToken = _cursor.getString(_cursorIndexOfSpInfoToken);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpToken;
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _tmpToken = null;
        } else {
          _tmpToken = _cursor.getString(_cursorIndexOfToken);
        }
        // Arguments follow the same column order as the insert statement's placeholders.
        _item = new LocalBluetoothToken(_tmpTaskId,_tmpDeviceId,_tmpDownloaded,_tmpDriveKey,_tmpMibCIPU,_tmpMibUserId,_tmpProvider,_tmpSessionKey,_tmpSpInfoToken,_tmpTimestamp,_tmpToken);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on every exit path, including a thrown column lookup, so neither the cursor nor the
      // pooled query is left open.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LocalBluetoothToken findByTaskId(final String taskId) {
    // With LIKE and LIMIT 1, if several taskIds match the pattern only one row is used, and the
    // query sets no order for which one that is.
    final String _sql = "SELECT * FROM localbluetoothtoken WHERE taskId LIKE ? LIMIT 1";
    // One argument slot for the single placeholder; it must be bound before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (taskId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, taskId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
      final int _cursorIndexOfDriveKey = CursorUtil.getColumnIndexOrThrow(_cursor, "driveKey");
      final int _cursorIndexOfMibCIPU = CursorUtil.getColumnIndexOrThrow(_cursor, "mibCIPU");
      final int _cursorIndexOfMibUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "mibUserId");
      final int _cursorIndexOfProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "provider");
      final int _cursorIndexOfSessionKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionKey");
      final int _cursorIndexOfSpInfoToken = CursorUtil.getColumnIndexOrThrow(_cursor, "spInfoToken");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final LocalBluetoothToken _result;
      // moveToFirst returns false when nothing matched, so the method returns null rather than
      // throwing. A null taskId always ends up here, because LIKE NULL matches no row.
      if(_cursor.moveToFirst()) {
        final String _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
        }
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final boolean _tmpDownloaded;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDownloaded);
        _tmpDownloaded = _tmp != 0;
        final String _tmpDriveKey;
        if (_cursor.isNull(_cursorIndexOfDriveKey)) {
          _tmpDriveKey = null;
        } else {
          _tmpDriveKey = _cursor.getString(_cursorIndexOfDriveKey);
        }
        final String _tmpMibCIPU;
        if (_cursor.isNull(_cursorIndexOfMibCIPU)) {
          _tmpMibCIPU = null;
        } else {
          _tmpMibCIPU = _cursor.getString(_cursorIndexOfMibCIPU);
        }
        final String _tmpMibUserId;
        if (_cursor.isNull(_cursorIndexOfMibUserId)) {
          _tmpMibUserId = null;
        } else {
          _tmpMibUserId = _cursor.getString(_cursorIndexOfMibUserId);
        }
        final String _tmpProvider;
        if (_cursor.isNull(_cursorIndexOfProvider)) {
          _tmpProvider = null;
        } else {
          _tmpProvider = _cursor.getString(_cursorIndexOfProvider);
        }
        final String _tmpSessionKey;
        if (_cursor.isNull(_cursorIndexOfSessionKey)) {
          _tmpSessionKey = null;
        } else {
          _tmpSessionKey = _cursor.getString(_cursorIndexOfSessionKey);
        }
        final String _tmpSpInfoToken;
        if (_cursor.isNull(_cursorIndexOfSpInfoToken)) {
          _tmpSpInfoToken = null;
        } else {
          _tmpSpInfoToken = _cursor.getString(_cursorIndexOfSpInfoToken);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpToken;
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _tmpToken = null;
        } else {
          _tmpToken = _cursor.getString(_cursorIndexOfToken);
        }
        _result = new LocalBluetoothToken(_tmpTaskId,_tmpDeviceId,_tmpDownloaded,_tmpDriveKey,_tmpMibCIPU,_tmpMibUserId,_tmpProvider,_tmpSessionKey,_tmpSpInfoToken,_tmpTimestamp,_tmpToken);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list, so no type converters are registered: every column is a string, a long,
  // or the boolean handled by the 1/0 mapping above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
