/*
 * Builds a version 1 measure database by hand with raw SQL and plants a report in the old PDF
 * folder. It then opens the file through Room with the migrations that reflection reads from
 * AdapticaRoomDatabase. The test checks the migrated measure rows, an empty devices table, and the
 * report moved to where StorageUtil now looks. The load helper pages up to 100 measures
 * synchronously out of a DataSource.Factory.
 */
package it.evviria.adaptica.baseadaptica.storage.db

import android.os.Environment
import androidx.paging.DataSource
import androidx.paging.PositionalDataSource
import androidx.room.Room
import androidx.room.migration.Migration
import com.example.baseadaptica.storage.dir.StorageUtil
import it.evviria.adaptica.baseadaptica.storage.db.entity.Measure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** A version 1 database and its files brought to version 4 (search and delete by id: BrowsingTest). */
@RunWith(RobolectricTestRunner::class)
class MeasureDatabaseTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Casts the factory's source to PositionalDataSource and keeps what onResult delivers; the
     * list stays empty if the callback has not run before loadRange returns.
     */
    private fun DataSource.Factory<Int, Measure>.load(): List<Measure> {
        var measures = listOf<Measure>()
        (create() as PositionalDataSource<Measure>).loadRange(PositionalDataSource.LoadRangeParams(0, 100),
            object : PositionalDataSource.LoadRangeCallback<Measure>() {
                override fun onResult(data: List<Measure>) { measures = data }
            })
        return measures
    }

    /** On a database file of its own, so the app's shared instance stays as it is. */
    @Test
    fun version1DatabaseMigratesKeepingItsMeasuresAndMovesTheOldReports() {
        // A report for measure 7 in the old folder, which the migration is expected to move to
        // StorageUtil.getPdfFile(7, "5").
        val oldReport = File(Environment.getExternalStorageDirectory(), "Adaptica/PDF/7_5.pdf")
        oldReport.parentFile!!.mkdirs()
        oldReport.writeText("report")
        app.openOrCreateDatabase("version1.db", 0, null).apply {
            execSQL("CREATE TABLE `measure_table` (`measureId` INTEGER NOT NULL, `age_range` INTEGER NOT NULL, `measurement_type` INTEGER NOT NULL, `exam_date` TEXT NOT NULL, `hyperopia` TEXT NOT NULL, `myopia` TEXT NOT NULL, `astigmatism` TEXT NOT NULL, `anisometropia` TEXT NOT NULL, `anisocoria` TEXT NOT NULL, `gaze` TEXT NOT NULL, `exam_result` TEXT NOT NULL, PRIMARY KEY(`measureId`))")
            execSQL("INSERT INTO measure_table VALUES (7, 2, 0, 'day', 'h', 'm', 'a', 'am', 'ac', 'g', '101010')")
            // The SQLite user version of 1 makes Room treat the file as version 1 and apply the
            // migrations from there.
            version = 1
            close()
        }
        // the app's migrations are private to AdapticaRoomDatabase's companion
        val migrations = AdapticaRoomDatabase::class.java.declaredFields.filter { Migration::class.java.isAssignableFrom(it.type) }
            .map { it.isAccessible = true; it.get(null) as Migration }
        // Same file name as the one written above, so Room opens and migrates it rather than
        // creating a fresh schema; every static Migration-typed field is added, however many there
        // are.
        val db = Room.databaseBuilder(app, AdapticaRoomDatabase::class.java, "version1.db")
            .addMigrations(*migrations.toTypedArray()).allowMainThreadQueries().build()

        // The twelfth constructor argument, which has no column in the version 1 table, comes back
        // as -1 after migration.
        assertEquals(listOf(Measure(7, 2, 0, "day", "h", "m", "a", "am", "ac", "g", "101010", -1)), db.measureDao().getAllMeasurePaged().load())
        assertEquals(emptyList<Any>(), db.devicesDao().getAllDevices())
        assertFalse(oldReport.exists())
        assertEquals("report", StorageUtil.getPdfFile(7, "5").readText())
        db.close()
    }
}
