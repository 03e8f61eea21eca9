/*
 * Declares Room access to measure_table: paged reads oldest first, with measureId breaking date
 * ties, a paged substring search over ids, a replace-on-conflict insert, and deletes by entity or
 * by id.
 */
package it.evviria.adaptica.baseadaptica.storage.db.dao

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import it.evviria.adaptica.baseadaptica.storage.db.entity.Measure

@Dao
interface MeasureDao {

    /** Oldest first: the browse list is laid out reversed, so the newest shows at the top. */
    @Query("SELECT * FROM measure_table ORDER BY exam_date_long ASC, measureId ASC")
    fun getAllMeasurePaged(): DataSource.Factory<Int, Measure>

    /**
     * Matches ids whose decimal text contains the searched number: searching 12 finds 12, 112 and
     * 1205.
     */
    @Query("SELECT * FROM measure_table WHERE CAST(measureId AS TEXT) LIKE '%' || :measureId || '%' ORDER BY exam_date_long ASC, measureId ASC")
    fun getAllContainsId(measureId: Long): DataSource.Factory<Int, Measure>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(measure: Measure)

    @Delete
    fun delete(measure: Measure)

    @Query("DELETE FROM measure_table WHERE measureId = :measureId")
    fun deleteById(measureId: Long)
}
