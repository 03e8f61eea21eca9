package it.evviria.adaptica.baseadaptica.data.enum_data

/**
 * Security of a network in the device's scan list; only OPEN needs no password.
 */
enum class WiFiProtection {
    OPEN,
    WEP,
    WPA,
    WPA2
}
