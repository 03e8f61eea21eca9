// Stand-in for the RxBluetooth library (com.github.ivbaranov), which no registry here serves:
// only the members BluetoothSerialManager calls, done with Android's own Bluetooth API.
package com.github.ivbaranov.rxbluetooth

import android.bluetooth.BluetoothAdapter
import android.content.Context

class RxBluetooth(@Suppress("UNUSED_PARAMETER") context: Context) {

    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /** Starts a device discovery; the found devices arrive as ACTION_FOUND broadcasts. */
    fun startDiscovery(): Boolean = bluetoothAdapter?.startDiscovery() ?: false

    fun cancelDiscovery(): Boolean = bluetoothAdapter?.cancelDiscovery() ?: false
}
