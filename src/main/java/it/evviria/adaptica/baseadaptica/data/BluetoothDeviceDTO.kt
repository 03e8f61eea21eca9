package it.evviria.adaptica.baseadaptica.data

import java.io.Serializable

/**
 * A 2WIN device as the dialogs list it, keyed by its MAC address.
 */
data class BluetoothDeviceDTO(
    val macAddress: String,
    val name: String,
    var isConnected: Boolean = false
) : Serializable
