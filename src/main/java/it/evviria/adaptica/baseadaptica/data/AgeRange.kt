package it.evviria.adaptica.baseadaptica.data

/**
 * The six age buckets of dateOfBirthCalc, in its order; the ordinal is what measure_table stores.
 */
enum class AgeRange(val range: String) {
    RANGE_0("0 - 2.5"),
    RANGE_1("2.5 - 4"),
    RANGE_2("4 - 15"),
    RANGE_3("15 - 50"),
    RANGE_4("50 - 60"),
    RANGE_5("> 60")
}
