/*
 * Builds the concrete database with two tables, measure_table and devices_table, at schema version
 * 4. createOpenHelper wraps a delegate that creates, drops and checks the tables in a callback and
 * hands it to the configured open-helper factory. onOpen stores the opened database and starts the
 * invalidation tracker, which watches the same two tables. clearAllTables empties both tables in
 * one transaction and then compacts the file. Each DAO accessor builds its DAO once, on first use,
 * and then returns that same instance.
 */
package it.evviria.adaptica.baseadaptica.storage.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import it.evviria.adaptica.baseadaptica.storage.db.dao.DevicesAssociatedDao;
import it.evviria.adaptica.baseadaptica.storage.db.dao.DevicesAssociatedDao_Impl;
import it.evviria.adaptica.baseadaptica.storage.db.dao.MeasureDao;
import it.evviria.adaptica.baseadaptica.storage.db.dao.MeasureDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public final class AdapticaRoomDatabase_Impl extends AdapticaRoomDatabase {
  /**
   * Cached DAO, built on first call to measureDao; volatile so a thread reading it outside the
   * lock sees a fully built object.
   */
  private volatile MeasureDao _measureDao;

  private volatile DevicesAssociatedDao _devicesAssociatedDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 4 is the schema version; the first string equals the value createAllTables
    // stores in room_master_table, so a database written by this schema passes the helper's
    // identity check.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // measureId is a plain INTEGER primary key with no AUTOINCREMENT, so the caller sets ids,
        // while devices_table below uses AUTOINCREMENT for deviceId.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `measure_table` (`measureId` INTEGER NOT NULL, `age_range` INTEGER NOT NULL, `measurement_type` INTEGER NOT NULL, `exam_date` TEXT NOT NULL, `hyperopia` TEXT NOT NULL, `myopia` TEXT NOT NULL, `astigmatism` TEXT NOT NULL, `anisometropia` TEXT NOT NULL, `anisocoria` TEXT NOT NULL, `gaze` TEXT NOT NULL, `exam_result` TEXT NOT NULL, `exam_date_long` INTEGER NOT NULL, PRIMARY KEY(`measureId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `devices_table` (`deviceId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `mac_address` TEXT NOT NULL, `time_stamp` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with the fixed id 42 keeps at most one identity row, overwritten on
        // each create.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9f5ea23f6b65b79a709f01f0f2f911f1\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two data tables are dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `measure_table`");
        _db.execSQL("DROP TABLE IF EXISTS `devices_table`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, so the loop is skipped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker starts and callbacks run, so both can use the open
        // database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shape of measure_table; the last Column argument is the position in the primary
        // key, 1 for measureId and 0 for every other column.
        final HashMap<String, TableInfo.Column> _columnsMeasureTable = new HashMap<String, TableInfo.Column>(12);
        _columnsMeasureTable.put("measureId", new TableInfo.Column("measureId", "INTEGER", true, 1));
        _columnsMeasureTable.put("age_range", new TableInfo.Column("age_range", "INTEGER", true, 0));
        _columnsMeasureTable.put("measurement_type", new TableInfo.Column("measurement_type", "INTEGER", true, 0));
        _columnsMeasureTable.put("exam_date", new TableInfo.Column("exam_date", "TEXT", true, 0));
        _columnsMeasureTable.put("hyperopia", new TableInfo.Column("hyperopia", "TEXT", true, 0));
        _columnsMeasureTable.put("myopia", new TableInfo.Column("myopia", "TEXT", true, 0));
        _columnsMeasureTable.put("astigmatism", new TableInfo.Column("astigmatism", "TEXT", true, 0));
        _columnsMeasureTable.put("anisometropia", new TableInfo.Column("anisometropia", "TEXT", true, 0));
        _columnsMeasureTable.put("anisocoria", new TableInfo.Column("anisocoria", "TEXT", true, 0));
        _columnsMeasureTable.put("gaze", new TableInfo.Column("gaze", "TEXT", true, 0));
        _columnsMeasureTable.put("exam_result", new TableInfo.Column("exam_result", "TEXT", true, 0));
        _columnsMeasureTable.put("exam_date_long", new TableInfo.Column("exam_date_long", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMeasureTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMeasureTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMeasureTable = new TableInfo("measure_table", _columnsMeasureTable, _foreignKeysMeasureTable, _indicesMeasureTable);
        final TableInfo _existingMeasureTable = TableInfo.read(_db, "measure_table");
        // Any difference in a column's name, type, nullability or key position from the live table
        // throws, giving both shapes in the message.
        if (! _infoMeasureTable.equals(_existingMeasureTable)) {
          throw new IllegalStateException("Migration didn't properly handle measure_table(it.evviria.adaptica.baseadaptica.storage.db.entity.Measure).\n"
                  + " Expected:\n" + _infoMeasureTable + "\n"
                  + " Found:\n" + _existingMeasureTable);
        }
        // Same check for devices_table: four non-null columns with deviceId as the only key
        // column.
        final HashMap<String, TableInfo.Column> _columnsDevicesTable = new HashMap<String, TableInfo.Column>(4);
        _columnsDevicesTable.put("deviceId", new TableInfo.Column("deviceId", "INTEGER", true, 1));
        _columnsDevicesTable.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsDevicesTable.put("mac_address", new TableInfo.Column("mac_address", "TEXT", true, 0));
        _columnsDevicesTable.put("time_stamp", new TableInfo.Column("time_stamp", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDevicesTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDevicesTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDevicesTable = new TableInfo("devices_table", _columnsDevicesTable, _foreignKeysDevicesTable, _indicesDevicesTable);
        final TableInfo _existingDevicesTable = TableInfo.read(_db, "devices_table");
        if (! _infoDevicesTable.equals(_existingDevicesTable)) {
          throw new IllegalStateException("Migration didn't properly handle devices_table(it.evviria.adaptica.baseadaptica.storage.db.entity.DevicesAssociated).\n"
                  + " Expected:\n" + _infoDevicesTable + "\n"
                  + " Found:\n" + _existingDevicesTable);
        }
      }
    }, "9f5ea23f6b65b79a709f01f0f2f911f1", "913c4c13da8685f7e294523c48427b5a");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration decides how the file is opened; this method only supplies
    // name and callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Writes to these two tables trigger change notifications to observers.
    return new InvalidationTracker(this, "measure_table","devices_table");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or, on failure,
      // neither.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `measure_table`");
      _db.execSQL("DELETE FROM `devices_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so the checkpoint happens even when a delete fails; it flushes the
      // write-ahead log into the main file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open on this database.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MeasureDao measureDao() {
    // Double-checked locking: a set field returns without locking; otherwise the null test is
    // repeated under the lock. If two threads both see null, the first builds the DAO and the
    // second finds it set and returns the same instance.
    if (_measureDao != null) {
      return _measureDao;
    } else {
      synchronized(this) {
        if(_measureDao == null) {
          _measureDao = new MeasureDao_Impl(this);
        }
        return _measureDao;
      }
    }
  }

  @Override
  public DevicesAssociatedDao devicesDao() {
    // Same one-time creation as measureDao, guarded by the same lock on this database object.
    if (_devicesAssociatedDao != null) {
      return _devicesAssociatedDao;
    } else {
      synchronized(this) {
        if(_devicesAssociatedDao == null) {
          _devicesAssociatedDao = new DevicesAssociatedDao_Impl(this);
        }
        return _devicesAssociatedDao;
      }
    }
  }
}
