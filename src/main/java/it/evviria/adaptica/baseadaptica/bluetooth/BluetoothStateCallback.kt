package it.evviria.adaptica.baseadaptica.bluetooth

/**
 * One call per BluetoothState a screen observes.
 */
interface BluetoothStateCallback {
    fun onDisconnected()
    fun onScanning()
    fun onConnecting()
    fun onConnected()
    fun onListening()
}
