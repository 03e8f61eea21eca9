package it.evviria.adaptica.baseadaptica.storage.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A 2WIN device this app has connected to; lastConnection orders them, newest first.
 */
@Entity(tableName = "devices_table")
data class DevicesAssociated(
    @PrimaryKey(autoGenerate = true) val deviceId: Long = 0,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "mac_address") val macAddress: String,
    @ColumnInfo(name = "time_stamp") val lastConnection: Long
)
