/*
 * Creates and opens the single-table database for LocalBluetoothToken at schema version 2.
 * createOpenHelper gives Room a delegate that builds the tables, drops them, checks them after
 * migration and runs the user callbacks. The invalidation tracker watches that one table.
 * clearAllTables empties it and compacts the file. The DAO is built lazily, once per database
 * instance.
 */
package io.glide.fieldagent.models;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room's implementation of LocalDatabase (looked up by name at run time): the schema of
 * LocalBluetoothToken at version 2, and the DAO over it.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalDatabase_Impl extends LocalDatabase {
  // Volatile, so the double-checked creation in localBluetoothTokenDao publishes a fully built DAO
  // to other threads.
  private volatile LocalBluetoothTokenDao _localBluetoothTokenDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Room compares the identity hash stored on disk with the ones passed to this helper. This
    // tells it whether the on-disk schema matches version 2 or needs migrating.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LocalBluetoothToken` (`taskId` TEXT NOT NULL, `deviceId` TEXT, `downloaded` INTEGER NOT NULL, `driveKey` TEXT, `mibCIPU` TEXT, `mibUserId` TEXT, `provider` TEXT, `sessionKey` TEXT, `spInfoToken` TEXT, `timestamp` INTEGER NOT NULL, `token` TEXT, PRIMARY KEY(`taskId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema hash in Room's own bookkeeping table; the hash must equal the one
        // handed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"22a2c9fba22728864146e78eb49f7af9\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `LocalBluetoothToken`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker is initialised before user callbacks run,
        // so callbacks can already use the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Room drops its FTS sync triggers before a migration runs; this schema has no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The expected table is described column by column. The boolean marks NOT NULL, and the
        // number is the column's place in the primary key (1 for taskId, 0 elsewhere).
        final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(11);
        _columns.put("taskId", new TableInfo.Column("taskId", "TEXT", true, 1));
        _columns.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0));
        _columns.put("downloaded", new TableInfo.Column("downloaded", "INTEGER", true, 0));
        _columns.put("driveKey", new TableInfo.Column("driveKey", "TEXT", false, 0));
        _columns.put("mibCIPU", new TableInfo.Column("mibCIPU", "TEXT", false, 0));
        _columns.put("mibUserId", new TableInfo.Column("mibUserId", "TEXT", false, 0));
        _columns.put("provider", new TableInfo.Column("provider", "TEXT", false, 0));
        _columns.put("sessionKey", new TableInfo.Column("sessionKey", "TEXT", false, 0));
        _columns.put("spInfoToken", new TableInfo.Column("spInfoToken", "TEXT", false, 0));
        _columns.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        _columns.put("token", new TableInfo.Column("token", "TEXT", false, 0));
        final TableInfo _info = new TableInfo("LocalBluetoothToken", _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(_db, "LocalBluetoothToken");
        // After a migration, any difference in the columns' names, types, nullability or primary
        // key stops the open with this exception instead of using a table that does not match.
        if (! _info.equals(_existing)) {
          throw new IllegalStateException("Migration didn't properly handle LocalBluetoothToken(io.glide.fieldagent.models.LocalBluetoothToken).\n"
                  + " Expected:\n" + _info + "\n"
                  + " Found:\n" + _existing);
        }
      }
    }, "22a2c9fba22728864146e78eb49f7af9", "22a2c9fba22728864146e78eb49f7af9");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The database file is named by configuration.name; a null name gives an in-memory database.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // With no FTS shadow tables and no views, the tracker only watches LocalBluetoothToken.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "LocalBluetoothToken");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the delete, checkpoint and VACUUM below are blocking disk
    // work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `LocalBluetoothToken`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs even when the delete fails, folding the WAL into the main file before
      // VACUUM.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LocalBluetoothTokenDao localBluetoothTokenDao() {
    // Fast path without locking; the check inside the synchronized block stops two threads from
    // building two DAOs.
    if (_localBluetoothTokenDao != null) {
      return _localBluetoothTokenDao;
    } else {
      synchronized(this) {
        if(_localBluetoothTokenDao == null) {
          _localBluetoothTokenDao = new LocalBluetoothTokenDao_Impl(this);
        }
        return _localBluetoothTokenDao;
      }
    }
  }
}
