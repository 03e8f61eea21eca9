package it.evviria.adaptica.baseadaptica.data.enum_data

/**
 * The link states BluetoothSerialManager publishes.
 */
enum class BluetoothState {
    DISCONNECTED,
    SCANNING,
    CONNECTING,
    CONNECTED,
    LISTENING
}
