/*
 * Hosts the settings screens in one container and shares a single SettingsViewModel with fragments
 * and dialogs through SettingsActivityCallback. The base class gets the layout, container id and
 * view model from the overridden properties. Bluetooth and system status events are forwarded to
 * the base handlers. On disconnection, a shown shut-down dialog is dismissed and the screen
 * closes; otherwise an alert appears and closing it also goes back. Listening stops in onDestroy.
 */
package it.evviria.adaptica.settings.prersentation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModelProviders
import com.example.settings.R
import it.evviria.adaptica.baseadaptica.SystemStatusActivity
import it.evviria.adaptica.baseadaptica.SystemStatusViewModel
import it.evviria.adaptica.baseadaptica.data.enum_data.BatteryLevel
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus
import it.evviria.adaptica.baseadaptica.utils.FileUtility
import it.evviria.adaptica.baseapp.alertdialogs.showPositiveDismissErrorAlert
import it.evviria.adaptica.settings.prersentation.dialog.ConnectToWiFiDialog
import it.evviria.adaptica.settings.prersentation.dialog.ShutDownBluetoothDeviceDialog
import it.evviria.adaptica.settings.prersentation.settings_views.SettingsFragment
import it.evviria.adaptica.settings.prersentation.settings_views.settings_wifi_list.SettingsWiFiListViewModel

class SettingsActivity : SystemStatusActivity(), SettingsActivityCallback {

    private lateinit var settingsViewModel: SettingsViewModel
    /**
     * Set when the shut-down dialog is shown and never cleared here, so it decides which branch
     * onDisconnected takes.
     */
    private var shutDownBluetoothDeviceDialog: ShutDownBluetoothDeviceDialog? = null

    companion object {
        fun start(context: Context) {
            Intent(context, SettingsActivity::class.java).apply {
                context.startActivity(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The provider is scoped to this activity, so the same instance survives configuration
        // changes.
        settingsViewModel = ViewModelProviders.of(this).get(SettingsViewModel::class.java)

        // Add fragment only if the view is newly created
        if (savedInstanceState == null)
            switchFragment(SettingsFragment.newInstance(), false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, including configuration changes.
        settingsViewModel.stopListening()
    }

    override val baseViewModel: SystemStatusViewModel
        get() = settingsViewModel

    override val layoutRes: Int get() = R.layout.activity_container

    override val containerId: Int get() = R.id.container


    override fun setupViews() {
        // typeLogo picks the up-indicator icon, and any value other than "OEM" or "Titmus" gets
        // the default logo.
        typeLogo = FileUtility.readLogoFile()
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
            when (typeLogo) {
                "OEM" -> setHomeAsUpIndicator(R.drawable.ic_logo2)
                "Titmus" -> setHomeAsUpIndicator(R.drawable.ic_logo3)
                else -> setHomeAsUpIndicator(R.drawable.ic_logo)
            }
        }
        setTitle(getString(R.string.settings))
    }

    override fun onDisconnected() {
        super.onDisconnected()
        Log.d("TEST", "DISCONNECTED")
        // After a shut-down request, the disconnection is treated as expected: the dialog closes
        // and the screen goes back with no alert.
        shutDownBluetoothDeviceDialog?.let {
            it.dismiss()
            goBack()
        }
            ?: showPositiveDismissErrorAlert(
                this@SettingsActivity,
                getString(R.string.device_disconnected_title),
                getString(R.string.device_disconnected_message),
                onPositiveClick = {
                    it.dismiss()
                    onBackPressed()
                },
                onDismissDialog = {
                    it.dismiss()
                    onBackPressed()
                }
            )
    }

    /**
     * Fragments get the activity's shared instance and not a fresh one.
     */
    override fun onGetSettingsViewModel(): SettingsViewModel = settingsViewModel

    override fun onShowShutDownBluetoothDeviceDialog(_2WinName: String) {
        shutDownBluetoothDeviceDialog = ShutDownBluetoothDeviceDialog.newInstance(_2WinName).apply {
            // The dialog gets the view model before show, so it can use it once it appears.
            this.settingsViewModel = this@SettingsActivity.settingsViewModel
            show(this@SettingsActivity.supportFragmentManager, "shut_down_bluetooth_device_dialog")
        }
    }

    fun openDialog(
        settingsWiFiListViewModel: SettingsWiFiListViewModel,
        wifiName: String,
        wifiPassword: String
    ) {
        val connectToWiFiDialog = ConnectToWiFiDialog.newInstance(wifiName, wifiPassword)
        // The dialog gets the caller's list view model, not the activity's own.
        connectToWiFiDialog.settingsWiFiListViewModel = settingsWiFiListViewModel
        connectToWiFiDialog.show(
            supportFragmentManager,
            "scan_bluetooth_devices_dialog"
        )
    }

    override fun onBluetoothConnectionStatusChanged(isConnected: Boolean) {
        // Forwards to the base class handler.
        onConnectionStatusChanged(isConnected)
    }

    override fun onSystemStatusChanged(
        statusWifi: WiFiStatus,
        statusBattery: BatteryLevel,
        installedPackages: List<Int>
    ) {
        // Forwards to the base class handler.
        onStatusChanged(statusWifi, statusBattery, installedPackages)
    }

    override fun goBack() {
        onBackPressed()
    }
}
