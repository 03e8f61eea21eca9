package it.evviria.adaptica.baseadaptica.data

/**
 * Which eyes a measure covers; the ordinal is what measure_table stores.
 */
enum class MeasureType {
    BINOCULAR,
    RIGHT_EYE,
    LEFT_EYE
}
