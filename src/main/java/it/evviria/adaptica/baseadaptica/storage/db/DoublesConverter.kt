package it.evviria.adaptica.baseadaptica.storage.db

import androidx.room.TypeConverter

/**
 * Room converter between a list of doubles and its comma-separated text.
 */
class DoublesConverter {

    @TypeConverter
    fun fromDoubles(values: List<Double>): String = values.joinToString(",")

    @TypeConverter
    fun toDoubles(value: String): List<Double> = if (value.isEmpty()) listOf() else value.split(",").map { it.toDouble() }
}
