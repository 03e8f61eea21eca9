package it.evviria.adaptica.baseadaptica.data.enum_data

/**
 * Outcome a settings row shows once it stops loading.
 */
enum class SettingStatus {
    GOOD,
    BAD
}
