/*
 * Builds the app's single Room database over Measure and DevicesAssociated, with column
 * conversions from DoublesConverter, and hands out its two DAOs. getDatabase creates one shared
 * instance the first time it is asked, under a lock. The builder gets a migration for each step
 * from version 1 up to 4, so an install at any earlier version upgrades in place one step at a
 * time. Room refuses to open a stored database whose version has no migration path to the current
 * one.
 */
package it.evviria.adaptica.baseadaptica.storage.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.baseadaptica.storage.dir.StorageUtil
import it.evviria.adaptica.baseadaptica.storage.db.dao.DevicesAssociatedDao
import it.evviria.adaptica.baseadaptica.storage.db.dao.MeasureDao
import it.evviria.adaptica.baseadaptica.storage.db.entity.DevicesAssociated
import it.evviria.adaptica.baseadaptica.storage.db.entity.Measure

/**
 * Raising the version requires a matching Migration added in getDatabase; with exportSchema false
 * no schema file is written for migration tests.
 */
@Database(entities = [Measure::class, DevicesAssociated::class], version = 4,exportSchema = false)
@TypeConverters(DoublesConverter::class)
abstract class AdapticaRoomDatabase : RoomDatabase() {
    abstract fun measureDao(): MeasureDao
    abstract fun devicesDao(): DevicesAssociatedDao
    companion object{
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // This SQL must match the DevicesAssociated entity exactly, or Room's schema check
                // fails on open.
                database.execSQL(
                    "CREATE TABLE `devices_table` (`deviceId` INTEGER NOT NULL, `name` TEXT NOT NULL, `mac_address` TEXT NOT NULL, `time_stamp` INTEGER NOT NULL, PRIMARY KEY(`deviceId`))"
                )
            }
        }
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            // Existing rows get -1 in exam_date_long; the default is what lets SQLite add a NOT
            // NULL column to a table that already has rows.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "ALTER TABLE `measure_table` ADD COLUMN `exam_date_long` INTEGER DEFAULT -1 NOT NULL"
                )
            }
        }

        // The schema is unchanged; stored files are moved to the new location
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            // Runs when a version-3 database is first opened, on whichever thread triggers that
            // open, and before any DAO query returns.
            override fun migrate(database: SupportSQLiteDatabase) {
                StorageUtil.migrateOldFiles()
            }
        }


        /**
         * Volatile makes one thread's write visible to the unlocked first read in getDatabase on
         * other threads.
         */
        @Volatile private var instance: AdapticaRoomDatabase? = null

        fun getDatabase(context: Context): AdapticaRoomDatabase {
            return instance ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                this.instance?.let { return it }
                // The file name fixes the on-disk database that every version and migration works
                // on.
                val instance = Room.databaseBuilder(context, AdapticaRoomDatabase::class.java, "adaptica_db.db")
                    .addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_2_3)
                    .addMigrations(MIGRATION_3_4)
                    .build()
                this.instance = instance
                instance
            }
        }
    }
}
