/*
 * Wraps BluetoothSerialManager for the view models and turns each BluetoothDevice into a
 * BluetoothDeviceDTO whose name falls back to the MAC address. The last connected device lives in
 * the companion object and is shared by every instance, while the scan flag and the status
 * subscription belong to each instance. connect records the device, disconnect clears it, and
 * connectedDevice returns it only while the manager reports the link as up.
 */
package it.evviria.adaptica.baseadaptica.model.repository

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import io.reactivex.disposables.Disposable
import it.evviria.adaptica.baseadaptica.bluetooth.BluetoothSerialManager
import it.evviria.adaptica.baseadaptica.data.BluetoothDeviceDTO
import it.evviria.adaptica.baseadaptica.data.enum_data.BluetoothState
import it.evviria.utils.safeDispose
import java.util.concurrent.TimeUnit

/**
 * The view models' access to the Bluetooth link: scanning for 2WIN devices, connecting to one by
 * MAC address, disconnecting it, and following the link state.
 */
class BluetoothRepository(private val manager: BluetoothSerialManager = BluetoothSerialManager.getInstance()) {

    /**
     * Holds at most one status subscription; a new getBluetoothStatus call disposes the previous
     * one first.
     */
    private var statusDisposable: Disposable? = null
    /**
     * Lets cancelOperations stop a scan only when this instance started it. The flag is cleared
     * once the scan completes.
     */
    private var isScanning = false

    fun scan(onDeviceFound: (BluetoothDeviceDTO) -> Unit, onScanComplete: () -> Unit) {
        isScanning = true
        // Scans for SCAN_DURATION seconds, which is 12, with the manager filtering devices by
        // DEVICE_ALIAS.
        manager.scanAllDevicesFilteredByAlias(DEVICE_ALIAS, SCAN_DURATION, TimeUnit.SECONDS, {
            onDeviceFound(BluetoothDeviceDTO(it.address, it.name ?: it.address))
        }, {
            isScanning = false
            onScanComplete()
        })
    }

    fun connect(macAddress: String, onConnected: (BluetoothDeviceDTO) -> Unit, onConnectingError: (Throwable) -> Unit) {
        // A malformed MAC address makes getRemoteDevice throw here, before onConnectingError can
        // be called.
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)
        manager.connect(device, {
            lastConnected = device
            onConnected(BluetoothDeviceDTO(device.address, device.name ?: device.address, true))
        }, onConnectingError)
    }

    /**
     * Disconnects the device this app connected last; without one nothing is posted.
     */
    fun disconnect(postDisconnectedDevice: (BluetoothDeviceDTO) -> Unit) {
        // connectedDevice is also null when the link has already dropped; then disconnectFrom is
        // not called.
        connectedDevice?.let { device ->
            manager.disconnectFrom(device) {
                lastConnected = null
                postDisconnectedDevice(BluetoothDeviceDTO(device.address, device.name ?: device.address))
            }
        }
    }

    fun cancelOperations() {
        if (isScanning) {
            isScanning = false
            manager.stopScan()
        }
        // Runs even when nothing was scanning, so any pending connect attempt is stopped as well.
        manager.stopConnect()
    }

    fun isListening(): Boolean = manager.isListening()

    fun getBluetoothStatus(onStatus: (BluetoothState) -> Unit) {
        statusDisposable.safeDispose()
        statusDisposable = manager.getBluetoothState().subscribe(onStatus)
    }

    fun stopListeningBluetoothStatus() = statusDisposable.safeDispose()

    companion object {
        private const val DEVICE_ALIAS = "2WIN"
        private const val SCAN_DURATION = 12L

        // Volatile so that a write made in a connect or disconnect callback is seen by reads on
        // other threads.
        @Volatile
        private var lastConnected: BluetoothDevice? = null

        /** The device the link is up with, shared by every repository as the link itself is. */
        val connectedDevice: BluetoothDevice?
            get() = lastConnected?.takeIf { BluetoothSerialManager.getInstance().isConnected() }
    }
}
