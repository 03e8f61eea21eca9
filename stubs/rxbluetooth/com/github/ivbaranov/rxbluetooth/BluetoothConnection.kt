// Stand-in for the RxBluetooth library (com.github.ivbaranov), which no registry here serves:
// only the members BluetoothSerialManager calls, done with Android's own Bluetooth API.
package com.github.ivbaranov.rxbluetooth

import android.bluetooth.BluetoothSocket
import java.io.IOException

class BluetoothConnection(socket: BluetoothSocket?) {

    private val socket: BluetoothSocket = socket ?: throw IllegalArgumentException("Socket cannot be null")

    /** Writes the bytes to the socket; false when the write fails. */
    fun send(bytes: ByteArray): Boolean =
        try {
            socket.outputStream.write(bytes)
            socket.outputStream.flush()
            true
        } catch (e: IOException) {
            false
        }
}
