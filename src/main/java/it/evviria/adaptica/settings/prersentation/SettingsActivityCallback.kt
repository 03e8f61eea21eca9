/*
 * Adds two things to the system-status callback: access to the shared SettingsViewModel, and a
 * request to show the shut-down dialog for a named device.
 */
package it.evviria.adaptica.settings.prersentation

import it.evviria.adaptica.baseadaptica.SystemStatusActivityCallback

interface SettingsActivityCallback : SystemStatusActivityCallback {
    fun onGetSettingsViewModel(): SettingsViewModel
    fun onShowShutDownBluetoothDeviceDialog(_2WinName: String)
}
