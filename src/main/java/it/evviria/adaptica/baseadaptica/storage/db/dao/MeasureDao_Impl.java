/*
 * Implements MeasureDao over a RoomDatabase. The constructor builds one insertion adapter, one
 * deletion adapter and one reusable DELETE statement. Each write method opens its own transaction
 * and commits only if the statement finishes without throwing. The two paged reads return
 * DataSource.Factory objects, whose query and bound argument are fixed when the method is called.
 * Each data source a factory creates pages through that query with LIMIT and OFFSET and turns each
 * page's rows into Measure objects by column name. These sources are invalidated when
 * measure_table changes, and the paging library then asks the factory for a fresh one.
 */
package it.evviria.adaptica.baseadaptica.storage.db.dao;

import android.database.Cursor;
import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import it.evviria.adaptica.baseadaptica.storage.db.entity.Measure;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MeasureDao_Impl implements MeasureDao {
  // Used by both adapters, the shared statement and every paged data source.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Measure> __insertionAdapterOfMeasure;

  private final EntityDeletionOrUpdateAdapter<Measure> __deletionAdapterOfMeasure;

  // A compiled DELETE reused across deleteById calls; each acquire must be paired with a release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public MeasureDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMeasure = new EntityInsertionAdapter<Measure>(__db) {
      @Override
      public String createQuery() {
        // measureId is bound as given, without nullif, so the device's number is kept; an existing
        // row with that id is replaced whole.
        return "INSERT OR REPLACE INTO `measure_table` (`measureId`,`age_range`,`measurement_type`,`exam_date`,`hyperopia`,`myopia`,`astigmatism`,`anisometropia`,`anisocoria`,`gaze`,`exam_result`,`exam_date_long`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Measure value) {
        // Binding order follows the column list above across twelve parameters. ageRange and
        // measurementType are stored as integers; the date text, the six findings and the result
        // are stored as strings.
        stmt.bindLong(1, value.getMeasureId());
        stmt.bindLong(2, value.getAgeRange());
        stmt.bindLong(3, value.getMeasurementType());
        if (value.getExamDate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getExamDate());
        }
        if (value.getHyperopia() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getHyperopia());
        }
        if (value.getMyopia() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMyopia());
        }
        if (value.getAstigmatism() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAstigmatism());
        }
        if (value.getAnisometropia() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAnisometropia());
        }
        if (value.getAnisocoria() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAnisocoria());
        }
        if (value.getGaze() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getGaze());
        }
        if (value.getMeasureResult() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMeasureResult());
        }
        // exam_date_long is the first sort key of both paged queries.
        stmt.bindLong(12, value.getExamDateLong());
      }
    };
    this.__deletionAdapterOfMeasure = new EntityDeletionOrUpdateAdapter<Measure>(__db) {
      @Override
      public String createQuery() {
        // Deletes by measureId alone; the passed measure's other fields play no part.
        return "DELETE FROM `measure_table` WHERE `measureId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Measure value) {
        stmt.bindLong(1, value.getMeasureId());
      }
    };
    // Holds only the SQL text; acquire compiles it when needed and hands back a statement that is
    // reused between calls.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM measure_table WHERE measureId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Measure measure) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Replace on conflict means inserting two measures with the same id keeps only the later
      // one.
      __insertionAdapterOfMeasure.insert(measure);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Measure measure) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Affected rows are not checked; deleting a measure that isn't stored is silent.
      __deletionAdapterOfMeasure.handle(measure);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final long measureId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction opens; the id is its only
    // parameter.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, measureId);
    __db.beginTransaction();
    try {
      // An id with no row deletes zero rows and raises nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returns the statement to the holder after the transaction ends, even if
      // executeUpdateDelete threw, so the next deleteById can reuse it.
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public DataSource.Factory<Integer, Measure> getAllMeasurePaged() {
    final String _sql = "SELECT * FROM measure_table ORDER BY exam_date_long ASC, measureId ASC";
    // Acquired once, with no arguments, when the factory is made, and shared by every data source
    // the factory creates.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, Measure>() {
      @Override
      public LimitOffsetDataSource<Measure> create() {
        // false means pages are not loaded inside a transaction; measure_table is the table whose
        // changes invalidate this source.
        return new LimitOffsetDataSource<Measure>(__db, _statement, false , "measure_table") {
          @Override
          protected List<Measure> convertRows(Cursor cursor) {
            // convertRows receives one page of rows; column positions are resolved for each page
            // before the loop.
            final int _cursorIndexOfMeasureId = CursorUtil.getColumnIndexOrThrow(cursor, "measureId");
            final int _cursorIndexOfAgeRange = CursorUtil.getColumnIndexOrThrow(cursor, "age_range");
            final int _cursorIndexOfMeasurementType = CursorUtil.getColumnIndexOrThrow(cursor, "measurement_type");
            final int _cursorIndexOfExamDate = CursorUtil.getColumnIndexOrThrow(cursor, "exam_date");
            final int _cursorIndexOfHyperopia = CursorUtil.getColumnIndexOrThrow(cursor, "hyperopia");
            final int _cursorIndexOfMyopia = CursorUtil.getColumnIndexOrThrow(cursor, "myopia");
            final int _cursorIndexOfAstigmatism = CursorUtil.getColumnIndexOrThrow(cursor, "astigmatism");
            final int _cursorIndexOfAnisometropia = CursorUtil.getColumnIndexOrThrow(cursor, "anisometropia");
            final int _cursorIndexOfAnisocoria = CursorUtil.getColumnIndexOrThrow(cursor, "anisocoria");
            final int _cursorIndexOfGaze = CursorUtil.getColumnIndexOrThrow(cursor, "gaze");
            final int _cursorIndexOfMeasureResult = CursorUtil.getColumnIndexOrThrow(cursor, "exam_result");
            final int _cursorIndexOfExamDateLong = CursorUtil.getColumnIndexOrThrow(cursor, "exam_date_long");
            // A page with no rows gives an empty list.
            final List<Measure> _res = new ArrayList<Measure>(cursor.getCount());
            while(cursor.moveToNext()) {
              final Measure _item;
              final long _tmpMeasureId;
              _tmpMeasureId = cursor.getLong(_cursorIndexOfMeasureId);
              final int _tmpAgeRange;
              // age_range and measurement_type are read back as ints, matching bindLong on insert;
              // a stored ageRange of -1 comes back unchanged.
              _tmpAgeRange = cursor.getInt(_cursorIndexOfAgeRange);
              final int _tmpMeasurementType;
              _tmpMeasurementType = cursor.getInt(_cursorIndexOfMeasurementType);
              final String _tmpExamDate;
              _tmpExamDate = cursor.getString(_cursorIndexOfExamDate);
              final String _tmpHyperopia;
              _tmpHyperopia = cursor.getString(_cursorIndexOfHyperopia);
              final String _tmpMyopia;
              _tmpMyopia = cursor.getString(_cursorIndexOfMyopia);
              final String _tmpAstigmatism;
              _tmpAstigmatism = cursor.getString(_cursorIndexOfAstigmatism);
              final String _tmpAnisometropia;
              _tmpAnisometropia = cursor.getString(_cursorIndexOfAnisometropia);
              final String _tmpAnisocoria;
              _tmpAnisocoria = cursor.getString(_cursorIndexOfAnisocoria);
              final String _tmpGaze;
              _tmpGaze = cursor.getString(_cursorIndexOfGaze);
              final String _tmpMeasureResult;
              _tmpMeasureResult = cursor.getString(_cursorIndexOfMeasureResult);
              final long _tmpExamDateLong;
              _tmpExamDateLong = cursor.getLong(_cursorIndexOfExamDateLong);
              // Arguments are passed by position in Measure's declaration order, so reordering the
              // entity's fields means changing this call.
              _item = new Measure(_tmpMeasureId,_tmpAgeRange,_tmpMeasurementType,_tmpExamDate,_tmpHyperopia,_tmpMyopia,_tmpAstigmatism,_tmpAnisometropia,_tmpAnisocoria,_tmpGaze,_tmpMeasureResult,_tmpExamDateLong);
              _res.add(_item);
            }
            return _res;
          }
        };
      }
    };
  }

  @Override
  public DataSource.Factory<Integer, Measure> getAllContainsId(final long measureId) {
    // The id is placed between two % wildcards and compared with measureId cast to text, so the
    // match is a substring test on decimal digits.
    final String _sql = "SELECT * FROM measure_table WHERE CAST(measureId AS TEXT) LIKE '%' || ? || '%' ORDER BY exam_date_long ASC, measureId ASC";
    // One bind argument, bound at once; the factory and all its data sources reuse this bound
    // statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A negative id is bound as well; its text keeps the minus sign, so it matches only negative
    // measureIds containing those digits.
    _statement.bindLong(_argIndex, measureId);
    return new DataSource.Factory<Integer, Measure>() {
      @Override
      public LimitOffsetDataSource<Measure> create() {
        // Uses the same page conversion as getAllMeasurePaged; both read the full column set, so
        // any change to Measure's columns must be made in both.
        return new LimitOffsetDataSource<Measure>(__db, _statement, false , "measure_table") {
          @Override
          protected List<Measure> convertRows(Cursor cursor) {
            final int _cursorIndexOfMeasureId = CursorUtil.getColumnIndexOrThrow(cursor, "measureId");
            final int _cursorIndexOfAgeRange = CursorUtil.getColumnIndexOrThrow(cursor, "age_range");
            final int _cursorIndexOfMeasurementType = CursorUtil.getColumnIndexOrThrow(cursor, "measurement_type");
            final int _cursorIndexOfExamDate = CursorUtil.getColumnIndexOrThrow(cursor, "exam_date");
            final int _cursorIndexOfHyperopia = CursorUtil.getColumnIndexOrThrow(cursor, "hyperopia");
            final int _cursorIndexOfMyopia = CursorUtil.getColumnIndexOrThrow(cursor, "myopia");
            final int _cursorIndexOfAstigmatism = CursorUtil.getColumnIndexOrThrow(cursor, "astigmatism");
            final int _cursorIndexOfAnisometropia = CursorUtil.getColumnIndexOrThrow(cursor, "anisometropia");
            final int _cursorIndexOfAnisocoria = CursorUtil.getColumnIndexOrThrow(cursor, "anisocoria");
            final int _cursorIndexOfGaze = CursorUtil.getColumnIndexOrThrow(cursor, "gaze");
            final int _cursorIndexOfMeasureResult = CursorUtil.getColumnIndexOrThrow(cursor, "exam_result");
            final int _cursorIndexOfExamDateLong = CursorUtil.getColumnIndexOrThrow(cursor, "exam_date_long");
            // Rows within a page are ordered by exam_date_long, then measureId, both ascending.
            final List<Measure> _res = new ArrayList<Measure>(cursor.getCount());
            // moveToNext starts before the first row, so each row of the page is visited once.
            while(cursor.moveToNext()) {
              final Measure _item;
              final long _tmpMeasureId;
              _tmpMeasureId = cursor.getLong(_cursorIndexOfMeasureId);
              final int _tmpAgeRange;
              _tmpAgeRange = cursor.getInt(_cursorIndexOfAgeRange);
              final int _tmpMeasurementType;
              _tmpMeasurementType = cursor.getInt(_cursorIndexOfMeasurementType);
              final String _tmpExamDate;
              _tmpExamDate = cursor.getString(_cursorIndexOfExamDate);
              final String _tmpHyperopia;
              _tmpHyperopia = cursor.getString(_cursorIndexOfHyperopia);
              final String _tmpMyopia;
              _tmpMyopia = cursor.getString(_cursorIndexOfMyopia);
              final String _tmpAstigmatism;
              _tmpAstigmatism = cursor.getString(_cursorIndexOfAstigmatism);
              final String _tmpAnisometropia;
              _tmpAnisometropia = cursor.getString(_cursorIndexOfAnisometropia);
              final String _tmpAnisocoria;
              _tmpAnisocoria = cursor.getString(_cursorIndexOfAnisocoria);
              final String _tmpGaze;
              _tmpGaze = cursor.getString(_cursorIndexOfGaze);
              final String _tmpMeasureResult;
              _tmpMeasureResult = cursor.getString(_cursorIndexOfMeasureResult);
              final long _tmpExamDateLong;
              _tmpExamDateLong = cursor.getLong(_cursorIndexOfExamDateLong);
              _item = new Measure(_tmpMeasureId,_tmpAgeRange,_tmpMeasurementType,_tmpExamDate,_tmpHyperopia,_tmpMyopia,_tmpAstigmatism,_tmpAnisometropia,_tmpAnisocoria,_tmpGaze,_tmpMeasureResult,_tmpExamDateLong);
              _res.add(_item);
            }
            return _res;
          }
        };
      }
    };
  }
}
