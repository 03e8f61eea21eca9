/*
 * Implements DevicesAssociatedDao over a RoomDatabase by binding SQL statements by hand. The
 * constructor builds three write adapters once. Each pairs a fixed SQL text with a bind step that
 * copies entity fields into numbered parameters. Each write runs in its own transaction, which
 * commits only if the statement completes. Reads take a pooled query, walk the cursor, build
 * DevicesAssociated objects column by column, and close the cursor and release the query in a
 * finally block. Column names used here, such as time_stamp for lastConnection, must match the
 * entity's column names.
 */
package it.evviria.adaptica.baseadaptica.storage.db.dao;

import android.database.Cursor;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import it.evviria.adaptica.baseadaptica.storage.db.entity.DevicesAssociated;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DevicesAssociatedDao_Impl implements DevicesAssociatedDao {
  // Shared by every adapter and method; all statements and transactions run on this database.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DevicesAssociated> __insertionAdapterOfDevicesAssociated;

  private final EntityDeletionOrUpdateAdapter<DevicesAssociated> __deletionAdapterOfDevicesAssociated;

  private final EntityDeletionOrUpdateAdapter<DevicesAssociated> __updateAdapterOfDevicesAssociated;

  public DevicesAssociatedDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Parameter order in bind must follow the INSERT text's column list: deviceId, name,
    // mac_address, time_stamp.
    this.__insertionAdapterOfDevicesAssociated = new EntityInsertionAdapter<DevicesAssociated>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a deviceId of 0 into NULL, so SQLite assigns a fresh id to an unsaved
        // device; any other id replaces the row that already has it.
        return "INSERT OR REPLACE INTO `devices_table` (`deviceId`,`name`,`mac_address`,`time_stamp`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DevicesAssociated value) {
        stmt.bindLong(1, value.getDeviceId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getMacAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMacAddress());
        }
        stmt.bindLong(4, value.getLastConnection());
      }
    };
    // Deletes by primary key only; the passed device's other fields are ignored.
    this.__deletionAdapterOfDevicesAssociated = new EntityDeletionOrUpdateAdapter<DevicesAssociated>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `devices_table` WHERE `deviceId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DevicesAssociated value) {
        stmt.bindLong(1, value.getDeviceId());
      }
    };
    this.__updateAdapterOfDevicesAssociated = new EntityDeletionOrUpdateAdapter<DevicesAssociated>(__db) {
      @Override
      public String createQuery() {
        // The fifth parameter is the WHERE key and the first writes the same deviceId back, so a
        // device with no matching row changes nothing.
        return "UPDATE OR ABORT `devices_table` SET `deviceId` = ?,`name` = ?,`mac_address` = ?,`time_stamp` = ? WHERE `deviceId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DevicesAssociated value) {
        stmt.bindLong(1, value.getDeviceId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getMacAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMacAddress());
        }
        stmt.bindLong(4, value.getLastConnection());
        stmt.bindLong(5, value.getDeviceId());
      }
    };
  }

  @Override
  public void insert(final DevicesAssociated device) {
    // Checks that the database is not inside a suspending transaction before this blocking write.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDevicesAssociated.insert(device);
      // Marks the transaction for commit; if insert throws, this is skipped and endTransaction
      // rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final DevicesAssociated device) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of affected rows, which is discarded, so deleting a device that
      // isn't stored is silent.
      __deletionAdapterOfDevicesAssociated.handle(device);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final DevicesAssociated device) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDevicesAssociated.handle(device);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DevicesAssociated getLastDevice() {
    final String _sql = "SELECT * FROM devices_table ORDER BY time_stamp DESC LIMIT 1";
    // Takes a query with zero bind arguments from a shared pool; it must be released in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before any row is read; a missing column
      // throws instead of reading the wrong field.
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "mac_address");
      final int _cursorIndexOfLastConnection = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
      final DevicesAssociated _result;
      // LIMIT 1 leaves at most one row; an empty table goes to the else branch and returns null.
      if(_cursor.moveToFirst()) {
        final long _tmpDeviceId;
        _tmpDeviceId = _cursor.getLong(_cursorIndexOfDeviceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpMacAddress;
        _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        final long _tmpLastConnection;
        _tmpLastConnection = _cursor.getLong(_cursorIndexOfLastConnection);
        _result = new DevicesAssociated(_tmpDeviceId,_tmpName,_tmpMacAddress,_tmpLastConnection);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs whether or not reading succeeded, so the cursor is closed and the query goes back to
      // the pool on every path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DevicesAssociated> getAllDevices() {
    final String _sql = "SELECT * FROM devices_table ORDER BY time_stamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "mac_address");
      final int _cursorIndexOfLastConnection = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
      // Sized to the row count up front; an empty table gives an empty list, never null.
      final List<DevicesAssociated> _result = new ArrayList<DevicesAssociated>(_cursor.getCount());
      // Rows arrive newest time_stamp first, and the list keeps that order.
      while(_cursor.moveToNext()) {
        final DevicesAssociated _item;
        final long _tmpDeviceId;
        _tmpDeviceId = _cursor.getLong(_cursorIndexOfDeviceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpMacAddress;
        _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        final long _tmpLastConnection;
        _tmpLastConnection = _cursor.getLong(_cursorIndexOfLastConnection);
        _item = new DevicesAssociated(_tmpDeviceId,_tmpName,_tmpMacAddress,_tmpLastConnection);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
