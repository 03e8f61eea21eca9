package it.evviria.adaptica.baseadaptica.storage.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A saved measure. measureId is the device's measurement number, not generated here. ageRange and
 * measurementType are AgeRange and MeasureType ordinals, ageRange -1 marking a CR measure; the six
 * findings hold their threshold text and measureResult the flags extractResultAsString gives.
 */
@Entity(tableName = "measure_table")
data class Measure(
    @PrimaryKey val measureId: Long,
    @ColumnInfo(name = "age_range") val ageRange: Int,
    @ColumnInfo(name = "measurement_type") val measurementType: Int,
    @ColumnInfo(name = "exam_date") val examDate: String,
    @ColumnInfo(name = "hyperopia") val hyperopia: String,
    @ColumnInfo(name = "myopia") val myopia: String,
    @ColumnInfo(name = "astigmatism") val astigmatism: String,
    @ColumnInfo(name = "anisometropia") val anisometropia: String,
    @ColumnInfo(name = "anisocoria") val anisocoria: String,
    @ColumnInfo(name = "gaze") val gaze: String,
    @ColumnInfo(name = "exam_result") val measureResult: String,
    @ColumnInfo(name = "exam_date_long") val examDateLong: Long
)
