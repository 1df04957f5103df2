/*
 * Concrete Room database behind VirtualKeyDb. createOpenHelper wires a RoomOpenHelper whose
 * delegate creates, drops and checks the VirtualKey and sessiondata tables at schema version 10,
 * and stores an identity hash in room_master_table. createInvalidationTracker registers both
 * tables for change notifications, and clearAllTables empties them in one transaction.
 * virtualKeyDao creates the DAO on first use and reuses it after that.
 */
package fr.pelderio.sop.vk.internal.database;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class VirtualKeyDb_Impl extends VirtualKeyDb {
  // volatile makes the unlocked first read in virtualKeyDao see a fully constructed DAO that
  // another thread published.
  private volatile VirtualKeyDao _virtualKeyDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 10 is the schema version compared with the version on disk. Of the two strings passed after
    // the delegate, the first equals the hash written into room_master_table by createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(10) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Primitive-backed columns are NOT NULL, while TEXT and BLOB columns may be null. id is a
        // plain primary key with no autoincrement, so callers supply it. The column map in
        // validateMigration must match this statement exactly.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VirtualKey` (`id` INTEGER NOT NULL, `rev` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `token` TEXT, `jti` TEXT, `carId` TEXT, `rightId` TEXT, `nbf` INTEGER NOT NULL, `exp` INTEGER NOT NULL, `endRight` INTEGER NOT NULL, `carPublicKeyJwk` TEXT, `userKeyId` INTEGER NOT NULL, `identityKeyStartTime` INTEGER NOT NULL, `identityKeyPeriod` INTEGER NOT NULL, `identityKeys` BLOB, `identityKeyFirst` BLOB, `logToken` TEXT, `flags` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sessiondata` (`vkId` INTEGER NOT NULL, `state` INTEGER NOT NULL, `spSeqCounter` INTEGER NOT NULL, `carSeqCounter` INTEGER NOT NULL, `btAddress` TEXT, PRIMARY KEY(`vkId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single hash row, however often tables are
        // created.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"5bcf756e2f269df580f4c52d69739e6a\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; room_master_table survives and is overwritten by
        // the next createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `VirtualKey`");
        _db.execSQL("DROP TABLE IF EXISTS `sessiondata`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks stays null when no callback was added to the builder, hence the check.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The opened database is stored and the tracker initialised before user callbacks run, so
        // those callbacks can already query through this instance.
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
        // Clears FTS sync triggers before migrating; this schema has no FTS tables, since the
        // shadow-table map is empty.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected schema and compares it with what TableInfo.read finds on disk. The
        // Column arguments are name, type, NOT NULL, and primary-key position (1 marks the key
        // column, 0 the others).
        final HashMap<String, TableInfo.Column> _columnsVirtualKey = new HashMap<String, TableInfo.Column>(19);
        _columnsVirtualKey.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsVirtualKey.put("rev", new TableInfo.Column("rev", "INTEGER", true, 0));
        _columnsVirtualKey.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsVirtualKey.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsVirtualKey.put("token", new TableInfo.Column("token", "TEXT", false, 0));
        _columnsVirtualKey.put("jti", new TableInfo.Column("jti", "TEXT", false, 0));
        _columnsVirtualKey.put("carId", new TableInfo.Column("carId", "TEXT", false, 0));
        _columnsVirtualKey.put("rightId", new TableInfo.Column("rightId", "TEXT", false, 0));
        _columnsVirtualKey.put("nbf", new TableInfo.Column("nbf", "INTEGER", true, 0));
        _columnsVirtualKey.put("exp", new TableInfo.Column("exp", "INTEGER", true, 0));
        _columnsVirtualKey.put("endRight", new TableInfo.Column("endRight", "INTEGER", true, 0));
        _columnsVirtualKey.put("carPublicKeyJwk", new TableInfo.Column("carPublicKeyJwk", "TEXT", false, 0));
        _columnsVirtualKey.put("userKeyId", new TableInfo.Column("userKeyId", "INTEGER", true, 0));
        _columnsVirtualKey.put("identityKeyStartTime", new TableInfo.Column("identityKeyStartTime", "INTEGER", true, 0));
        _columnsVirtualKey.put("identityKeyPeriod", new TableInfo.Column("identityKeyPeriod", "INTEGER", true, 0));
        _columnsVirtualKey.put("identityKeys", new TableInfo.Column("identityKeys", "BLOB", false, 0));
        _columnsVirtualKey.put("identityKeyFirst", new TableInfo.Column("identityKeyFirst", "BLOB", false, 0));
        _columnsVirtualKey.put("logToken", new TableInfo.Column("logToken", "TEXT", false, 0));
        _columnsVirtualKey.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVirtualKey = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVirtualKey = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVirtualKey = new TableInfo("VirtualKey", _columnsVirtualKey, _foreignKeysVirtualKey, _indicesVirtualKey);
        final TableInfo _existingVirtualKey = TableInfo.read(_db, "VirtualKey");
        // Example: if a migration left flags nullable, the notNull flags differ, equals returns
        // false, and opening fails with both schemas in the message.
        if (! _infoVirtualKey.equals(_existingVirtualKey)) {
          throw new IllegalStateException("Migration didn't properly handle VirtualKey(fr.pelderio.sop.vk.VirtualKey).\n"
                  + " Expected:\n" + _infoVirtualKey + "\n"
                  + " Found:\n" + _existingVirtualKey);
        }
        final HashMap<String, TableInfo.Column> _columnsSessiondata = new HashMap<String, TableInfo.Column>(5);
        _columnsSessiondata.put("vkId", new TableInfo.Column("vkId", "INTEGER", true, 1));
        _columnsSessiondata.put("state", new TableInfo.Column("state", "INTEGER", true, 0));
        _columnsSessiondata.put("spSeqCounter", new TableInfo.Column("spSeqCounter", "INTEGER", true, 0));
        _columnsSessiondata.put("carSeqCounter", new TableInfo.Column("carSeqCounter", "INTEGER", true, 0));
        _columnsSessiondata.put("btAddress", new TableInfo.Column("btAddress", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSessiondata = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSessiondata = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSessiondata = new TableInfo("sessiondata", _columnsSessiondata, _foreignKeysSessiondata, _indicesSessiondata);
        final TableInfo _existingSessiondata = TableInfo.read(_db, "sessiondata");
        if (! _infoSessiondata.equals(_existingSessiondata)) {
          throw new IllegalStateException("Migration didn't properly handle sessiondata(fr.pelderio.sop.vk.internal.VirtualKeySessionSw.SessionData).\n"
                  + " Expected:\n" + _infoSessiondata + "\n"
                  + " Found:\n" + _existingSessiondata);
        }
      }
    }, "5bcf756e2f269df580f4c52d69739e6a", "f56d2beb7a4b8723e2513cd9025745e7");
    // configuration.name carries the "virtualkey" file name set in VirtualKeyDb.getInstance.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views exist, so both maps are empty; only the two table names are
    // observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "VirtualKey","sessiondata");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `VirtualKey`");
      _db.execSQL("DELETE FROM `sessiondata`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after endTransaction so the deletions are written from the WAL into
      // the main file. VACUUM is skipped while an outer transaction is still open, because SQLite
      // rejects VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public VirtualKeyDao virtualKeyDao() {
    // Fast path without locking; the second null check under the lock stops two threads each
    // creating a DAO.
    if (_virtualKeyDao != null) {
      return _virtualKeyDao;
    } else {
      synchronized(this) {
        if(_virtualKeyDao == null) {
          _virtualKeyDao = new VirtualKeyDao_Impl(this);
        }
        return _virtualKeyDao;
      }
    }
  }
}
