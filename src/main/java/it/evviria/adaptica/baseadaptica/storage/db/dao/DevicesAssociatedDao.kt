/*
 * Declares blocking Room access to devices_table: reads sorted by time_stamp, newest first, plus
 * insert, update and delete by the entity's deviceId key.
 */
package it.evviria.adaptica.baseadaptica.storage.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import it.evviria.adaptica.baseadaptica.storage.db.entity.DevicesAssociated

@Dao
interface DevicesAssociatedDao {

    /**
     * Returns null on an empty table; rows with equal time_stamp leave the pick to SQLite.
     */
    @Query("SELECT * FROM devices_table ORDER BY time_stamp DESC LIMIT 1")
    fun getLastDevice(): DevicesAssociated?

    @Query("SELECT * FROM devices_table ORDER BY time_stamp DESC")
    fun getAllDevices(): List<DevicesAssociated>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(device: DevicesAssociated)

    @Update
    fun update(device: DevicesAssociated)

    @Delete
    fun delete(device: DevicesAssociated)
}
