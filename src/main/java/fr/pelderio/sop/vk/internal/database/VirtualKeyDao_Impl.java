/*
 * Maps VirtualKey objects and session-data records to and from SQL rows. The constructor builds
 * one Room adapter per write; each adapter holds its SQL text and binds an entity's fields to
 * numbered parameters. The public write methods wrap one adapter call in begin, mark-successful
 * and end, so a throwing write rolls back. Every VirtualKey read goes through queryVirtualKeys,
 * which maps columns by name; single-row lookups take its first element or null. Insert and update
 * of session data share bindSessionData, so their first five parameters keep the same column
 * order. Every method first asserts that the caller is not inside a suspending transaction.
 */
package fr.pelderio.sop.vk.internal.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.internal.VirtualKeySessionSw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes the `VirtualKey` and `sessiondata` rows (schema in VirtualKeyDb_Impl) through
 * the shared RoomDatabase. Each write runs in its own transaction; every statement and cursor is
 * released in a finally block.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VirtualKeyDao_Impl implements VirtualKeyDao {
  // The one database that every adapter, shared statement and query in this class runs on.
  private final RoomDatabase __db;

  // Binds all 19 VirtualKey columns; each bind position must match the column's place in the
  // INSERT's column list.
  private final EntityInsertionAdapter<VirtualKey> __insertionAdapterOfVirtualKey;

  // INSERT OR REPLACE: a row that clashes on a unique constraint is replaced instead of the insert
  // failing, so insert also serves as overwrite.
  private final EntityInsertionAdapter<VirtualKeySessionSw.SessionData> __insertionAdapterOfSessionData;

  // Deletes by id alone; no other field of the VirtualKey passed in is read.
  private final EntityDeletionOrUpdateAdapter<VirtualKey> __deletionAdapterOfVirtualKey;

  private final EntityDeletionOrUpdateAdapter<VirtualKeySessionSw.SessionData> __deletionAdapterOfSessionData;

  // UPDATE OR ABORT: a constraint clash aborts the statement, the exception leaves update before
  // setTransactionSuccessful, and the transaction rolls back.
  private final EntityDeletionOrUpdateAdapter<VirtualKeySessionSw.SessionData> __updateAdapterOfSessionData;

  // A reusable statement for deleteVirtualKey; each acquire must be matched by a release, which
  // that method does in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteVirtualKey;

  public VirtualKeyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVirtualKey = new EntityInsertionAdapter<VirtualKey>(__db) {
      @Override
      public String createQuery() {
        // A key stored again under the same id replaces the old row.
        return "INSERT OR REPLACE INTO `VirtualKey` (`id`,`rev`,`name`,`description`,`token`,`jti`,`carId`,`rightId`,`nbf`,`exp`,`endRight`,`carPublicKeyJwk`,`userKeyId`,`identityKeyStartTime`,`identityKeyPeriod`,`identityKeys`,`identityKeyFirst`,`logToken`,`flags`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VirtualKey value) {
        // Long fields are bound directly; strings and blobs go through null checks so a null field
        // is stored as SQL NULL.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getRev());
        bindString(stmt, 3, value.getName());
        bindString(stmt, 4, value.getDescription());
        bindString(stmt, 5, value.getToken());
        bindString(stmt, 6, value.getJti());
        bindString(stmt, 7, value.getCarId());
        bindString(stmt, 8, value.getRightId());
        stmt.bindLong(9, value.getNbf());
        stmt.bindLong(10, value.getExp());
        stmt.bindLong(11, value.getEndRight());
        bindString(stmt, 12, value.getCarPublicKeyJwk());
        stmt.bindLong(13, value.getUserKeyId());
        stmt.bindLong(14, value.getIdentityKeyStartTime());
        stmt.bindLong(15, value.getIdentityKeyPeriod());
        // Both identity-key blobs may be null; they are stored as NULL and read back as null by
        // getBlob.
        if (value.getIdentityKeys() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindBlob(16, value.getIdentityKeys());
        }
        if (value.getIdentityKeyFirst() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindBlob(17, value.getIdentityKeyFirst());
        }
        bindString(stmt, 18, value.getLogToken());
        stmt.bindLong(19, value.getFlags());
      }
    };
    this.__insertionAdapterOfSessionData = new EntityInsertionAdapter<VirtualKeySessionSw.SessionData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `sessiondata` (`vkId`,`state`,`spSeqCounter`,`carSeqCounter`,`btAddress`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VirtualKeySessionSw.SessionData value) {
        bindSessionData(stmt, value);
      }
    };
    this.__deletionAdapterOfVirtualKey = new EntityDeletionOrUpdateAdapter<VirtualKey>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `VirtualKey` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VirtualKey value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfSessionData = new EntityDeletionOrUpdateAdapter<VirtualKeySessionSw.SessionData>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `sessiondata` WHERE `vkId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VirtualKeySessionSw.SessionData value) {
        stmt.bindLong(1, value.vkId);
      }
    };
    this.__updateAdapterOfSessionData = new EntityDeletionOrUpdateAdapter<VirtualKeySessionSw.SessionData>(__db) {
      @Override
      public String createQuery() {
        // Parameter 6 is the row's key, bound from the same vkId as parameter 1.
        return "UPDATE OR ABORT `sessiondata` SET `vkId` = ?,`state` = ?,`spSeqCounter` = ?,`carSeqCounter` = ?,`btAddress` = ? WHERE `vkId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VirtualKeySessionSw.SessionData value) {
        bindSessionData(stmt, value);
        stmt.bindLong(6, value.vkId);
      }
    };
    // Same SQL as the deletion adapter, but driven by a bare id, so a row can be deleted without
    // building a VirtualKey.
    this.__preparedStmtOfDeleteVirtualKey = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `VirtualKey` WHERE `id` = ?";
      }
    };
  }

  // Turns a null string into SQL NULL; a null field therefore comes back as null from getString.
  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  // Fills parameters 1 to 5 in the column order shared by the sessiondata INSERT and the SET part
  // of the UPDATE; both adapters depend on this order.
  private static void bindSessionData(SupportSQLiteStatement stmt, VirtualKeySessionSw.SessionData value) {
    stmt.bindLong(1, value.vkId);
    stmt.bindLong(2, value.state);
    stmt.bindLong(3, value.spSeqCounter);
    stmt.bindLong(4, value.carSeqCounter);
    bindString(stmt, 5, value.btAddress);
  }

  @Override
  public void insert(final VirtualKey vk) {
    // If the adapter throws, setTransactionSuccessful is skipped, and endTransaction then rolls
    // the insert back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfVirtualKey.insert(vk);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final VirtualKey vk) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfVirtualKey.handle(vk);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteVirtualKey(final long vkId) {
    __db.assertNotSuspendingTransaction();
    // The id is bound before the transaction opens; the finally block returns the statement even
    // when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteVirtualKey.acquire();
    _stmt.bindLong(1, vkId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteVirtualKey.release(_stmt);
    }
  }

  @Override
  public VirtualKey[] loadAllActiveVirtualKey() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `VirtualKey`", 0);
    return queryVirtualKeys(_statement).toArray(new VirtualKey[0]);
  }

  @Override
  public VirtualKey[] getAllVirtualKeyForRight(final String rightId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `VirtualKey` WHERE `rightId` = ?", 1);
    // A null rightId matches no row.
    if (rightId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, rightId);
    }
    return queryVirtualKeys(_statement).toArray(new VirtualKey[0]);
  }

  @Override
  public VirtualKey getVirtualKey(final String token) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `VirtualKey` WHERE `token` = ? LIMIT 1", 1);
    if (token == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, token);
    }
    final List<VirtualKey> _result = queryVirtualKeys(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public VirtualKey getVirtualKey(final long vkId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `VirtualKey` WHERE `id` = ? LIMIT 1", 1);
    _statement.bindLong(1, vkId);
    final List<VirtualKey> _result = queryVirtualKeys(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  // Runs the prepared query, resolves each column index by name, and builds one VirtualKey per
  // row. getColumnIndexOrThrow throws if the result lacks a column.
  private List<VirtualKey> queryVirtualKeys(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRev = CursorUtil.getColumnIndexOrThrow(_cursor, "rev");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfJti = CursorUtil.getColumnIndexOrThrow(_cursor, "jti");
      final int _cursorIndexOfCarId = CursorUtil.getColumnIndexOrThrow(_cursor, "carId");
      final int _cursorIndexOfRightId = CursorUtil.getColumnIndexOrThrow(_cursor, "rightId");
      final int _cursorIndexOfNbf = CursorUtil.getColumnIndexOrThrow(_cursor, "nbf");
      final int _cursorIndexOfExp = CursorUtil.getColumnIndexOrThrow(_cursor, "exp");
      final int _cursorIndexOfEndRight = CursorUtil.getColumnIndexOrThrow(_cursor, "endRight");
      final int _cursorIndexOfCarPublicKeyJwk = CursorUtil.getColumnIndexOrThrow(_cursor, "carPublicKeyJwk");
      final int _cursorIndexOfUserKeyId = CursorUtil.getColumnIndexOrThrow(_cursor, "userKeyId");
      final int _cursorIndexOfIdentityKeyStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "identityKeyStartTime");
      final int _cursorIndexOfIdentityKeyPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "identityKeyPeriod");
      final int _cursorIndexOfIdentityKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "identityKeys");
      final int _cursorIndexOfIdentityKeyFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "identityKeyFirst");
      final int _cursorIndexOfLogToken = CursorUtil.getColumnIndexOrThrow(_cursor, "logToken");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      // The list is presized to the cursor's row count, so a full table scan does not grow it step
      // by step.
      final List<VirtualKey> _result = new ArrayList<VirtualKey>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // getString and getBlob give null for NULL columns; argument order follows the
        // VirtualKey constructor.
        _result.add(new VirtualKey(_cursor.getLong(_cursorIndexOfId), _cursor.getInt(_cursorIndexOfRev),
            _cursor.getString(_cursorIndexOfName), _cursor.getString(_cursorIndexOfDescription),
            _cursor.getString(_cursorIndexOfToken), _cursor.getString(_cursorIndexOfJti),
            _cursor.getString(_cursorIndexOfCarId), _cursor.getString(_cursorIndexOfRightId),
            _cursor.getLong(_cursorIndexOfNbf), _cursor.getLong(_cursorIndexOfExp),
            _cursor.getLong(_cursorIndexOfEndRight), _cursor.getString(_cursorIndexOfCarPublicKeyJwk),
            _cursor.getInt(_cursorIndexOfUserKeyId), _cursor.getLong(_cursorIndexOfIdentityKeyStartTime),
            _cursor.getInt(_cursorIndexOfIdentityKeyPeriod), _cursor.getBlob(_cursorIndexOfIdentityKeys),
            _cursor.getBlob(_cursorIndexOfIdentityKeyFirst), _cursor.getString(_cursorIndexOfLogToken),
            _cursor.getInt(_cursorIndexOfFlags)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(final VirtualKeySessionSw.SessionData data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSessionData.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final VirtualKeySessionSw.SessionData data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSessionData.handle(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public VirtualKeySessionSw.SessionData getVirtualKeySessionData(final long vkId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `sessiondata` WHERE `vkId` = ? LIMIT 1", 1);
    _statement.bindLong(1, vkId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfVkId = CursorUtil.getColumnIndexOrThrow(_cursor, "vkId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfSpSeqCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "spSeqCounter");
      final int _cursorIndexOfCarSeqCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "carSeqCounter");
      final int _cursorIndexOfBtAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "btAddress");
      final VirtualKeySessionSw.SessionData _result;
      if (_cursor.moveToFirst()) {
        _result = new VirtualKeySessionSw.SessionData(_cursor.getLong(_cursorIndexOfVkId),
            _cursor.getInt(_cursorIndexOfState), _cursor.getInt(_cursorIndexOfSpSeqCounter),
            _cursor.getInt(_cursorIndexOfCarSeqCounter), _cursor.getString(_cursorIndexOfBtAddress));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(final VirtualKeySessionSw.SessionData data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfSessionData.handle(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Room reads this list of type converters; it is empty because every column maps to a plain
  // long, int, string or blob.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
