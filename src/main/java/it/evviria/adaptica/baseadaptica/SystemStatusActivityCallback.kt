package it.evviria.adaptica.baseadaptica

import it.evviria.adaptica.baseadaptica.data.enum_data.BatteryLevel
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus

/**
 * What a screen's fragments ask of the SystemStatusActivity hosting them: the status bar and going
 * back.
 */
interface SystemStatusActivityCallback {
    fun onBluetoothConnectionStatusChanged(isConnected: Boolean)
    fun onSystemStatusChanged(statusWifi: WiFiStatus, statusBattery: BatteryLevel, installedPackages: List<Int>)
    fun goBack()
}
