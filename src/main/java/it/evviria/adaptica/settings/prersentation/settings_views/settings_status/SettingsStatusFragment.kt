package it.evviria.adaptica.settings.prersentation.settings_views.settings_status

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.example.settings.R
import it.evviria.adaptica.baseadaptica.data.enum_data.BatteryLevel
import it.evviria.adaptica.baseadaptica.data.enum_data.SettingStatus
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus
import it.evviria.adaptica.baseapp.observe
import it.evviria.adaptica.settings.prersentation.SettingsActivityCallback
import it.evviria.adaptica.settings.prersentation.settings_views.SettingsFragmentCallback
import it.evviria.adaptica.settings.prersentation.widget.SettingsRowPowerView
import it.evviria.adaptica.settings.prersentation.widget.SettingsRowView

/**
 * Shows status rows (Wi-Fi, battery, kaleidos), version rows and a power row. The host must call
 * setCallbacks before the view is created.
 */
class SettingsStatusFragment : Fragment() {

    companion object {
        /**
         * Takes no callbacks. setCallbacks has to follow, before onViewCreated, or the lateinit
         * callback fields throw UninitializedPropertyAccessException there.
         */
        fun newInstance() = SettingsStatusFragment()
    }

    private lateinit var settingsStatusViewModel: SettingsStatusViewModel
    /**
     * Set only through setCallbacks. A fragment the framework recreates with the no-arg
     * constructor has neither callback until setCallbacks is called again.
     */
    private lateinit var settingsActivityCallback: SettingsActivityCallback
    private lateinit var settingsFragmentCallback: SettingsFragmentCallback

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_settings_status, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ViewModelProviders.of(this) scopes the model to this fragment, so it can outlive the
        // view. Callbacks are pushed into it on every view creation, so it always holds the ones
        // set last.
        settingsStatusViewModel = ViewModelProviders.of(this)
            .get(SettingsStatusViewModel::class.java).apply {
                setCallbacks(
                    settingsActivityCallback,
                    settingsFragmentCallback
                )
            }
        // setupViews puts titles and placeholder values first. initOperations then switches the
        // info rows to loading and requests data.
        setupViews()
        initOperations()
    }

    /**
     * Sets the callbacks.
     * @param settingsActivityCallback = Settings Activity callback
     * @param settingsFragmentCallback = Settings Fragment callback
     * */
    fun setCallbacks(
        settingsActivityCallback: SettingsActivityCallback,
        settingsFragmentCallback: SettingsFragmentCallback
    ) {
        this.settingsActivityCallback = settingsActivityCallback
        this.settingsFragmentCallback = settingsFragmentCallback
    }

    /**
     * Puts the seven info rows into loading, attaches both observers, then starts one request for
     * status and version. statusLiveData finishes the Wi-Fi, battery and kaleidos rows;
     * versionLiveData finishes the four version rows. Every row leaves loading through either
     * block, because both end in an update function.
     */
    fun initOperations() {
        requireView().findViewById<SettingsRowView>(R.id.srv_wifi)
            .onStartedLoading()
        requireView().findViewById<SettingsRowView>(R.id.srv_battery)
            .onStartedLoading()
        requireView().findViewById<SettingsRowView>(R.id.srv_kaleidos)
            .onStartedLoading()
        requireView().findViewById<SettingsRowView>(R.id.srv_version_software)
            .onStartedLoading()
        requireView().findViewById<SettingsRowView>(R.id.srv_version_hardware)
            .onStartedLoading()
        requireView().findViewById<SettingsRowView>(R.id.srv_pr)
            .onStartedLoading()
        requireView().findViewById<SettingsRowView>(R.id.srv_serial_number)
            .onStartedLoading()
        // Wi-Fi is GOOD only when WIFI_CONNECTED. Battery and kaleidos are always GOOD in this
        // block, whatever their value. The second block marks all three BAD with the n/a text.
        // Observers of an earlier call are dropped, so each result is handled once.
        settingsStatusViewModel.statusLiveData.removeObservers(this)
        settingsStatusViewModel.versionLiveData.removeObservers(this)
        settingsStatusViewModel.statusLiveData.observe(this, { statusData ->
            val wifiSetting =
                if (statusData.statusWifi == WiFiStatus.WIFI_CONNECTED) SettingStatus.GOOD else SettingStatus.BAD
            val wifiStatus = getString(statusData.statusWifi.stringId)
            updateSrvWiFiView(wifiSetting, wifiStatus)
            // update battery level
            val batteryStatus = getString(statusData.statusBattery.stringId)
            updateSrvBatteryView(SettingStatus.GOOD, batteryStatus)
            // update kaleidos
            updateSrvKaleidosView(SettingStatus.GOOD, statusData.statusKaleidos.toString())
        }, {
            updateSrvWiFiView(SettingStatus.BAD, getString(R.string.na))
            updateSrvBatteryView(SettingStatus.BAD, getString(R.string.na))
            updateSrvKaleidosView(SettingStatus.BAD, getString(R.string.na))
        })
        settingsStatusViewModel.versionLiveData.observe(this, { versionData ->
            updateSrvVersionSoftware(SettingStatus.GOOD, versionData.versionSw)
            updateSrvVersionHardware(SettingStatus.GOOD, versionData.versionHw)
            updateSrvVersionPr(SettingStatus.GOOD, versionData.versionPr)
            updateSrvSerialNumber(SettingStatus.GOOD, versionData.versionSerialN)
            // initCompleted is signalled only here, after version data arrives. Status results and
            // the version failure block never call it.
            settingsFragmentCallback.initCompleted()
        }, {
            updateSrvVersionSoftware(SettingStatus.BAD, getString(R.string.na))
            updateSrvVersionHardware(SettingStatus.BAD, getString(R.string.na))
            updateSrvVersionPr(SettingStatus.BAD, getString(R.string.na))
            updateSrvSerialNumber(SettingStatus.BAD, getString(R.string.na))
        })
        // Both observers are attached before the request is started.
        settingsStatusViewModel.getStatusAndVersion()
    }

    /**
     * Each info row gets a title, a placeholder value and a refresh click. A click puts only that
     * row back into loading and updates only that row. Status rows re-read status, version rows
     * re-read version.
     */
    private fun setupViews() {
        // setup wifi srv
        requireView().findViewById<SettingsRowView>(R.id.srv_wifi)
            .apply {
                setupViews(
                    title = getString(R.string.wi_fi),
                    value = getString(WiFiStatus.WIFI_OFF.stringId),
                    subtitle = getString(R.string.refresh_status)
                )
                setOnClick(View.OnClickListener {
                    onStartedLoading()
                    // Only the Wi-Fi row is updated from this result, although it also carries
                    // battery and kaleidos.
                    settingsStatusViewModel.status.observe(this@SettingsStatusFragment, {
                        val wifiSetting =
                            if (it.statusWifi == WiFiStatus.WIFI_CONNECTED) SettingStatus.GOOD else SettingStatus.BAD
                        val wifiStatus = getString(it.statusWifi.stringId)
                        updateSrvWiFiView(wifiSetting, wifiStatus)
                    }, {
                        updateSrvWiFiView(SettingStatus.BAD, getString(R.string.na))
                    })
                })
            }
        // setup battery level srv
        requireView().findViewById<SettingsRowView>(R.id.srv_battery)
            .apply {
                setupViews(
                    title = getString(R.string.battery),
                    value = getString(BatteryLevel.LEVEL_UNKNOWN.stringId),
                    subtitle = getString(R.string.refresh_status)
                )
                setOnClick(View.OnClickListener {
                    onStartedLoading()
                    settingsStatusViewModel.status.observe(this@SettingsStatusFragment, {
                        // GOOD for any battery level, matching initOperations.
                        updateSrvBatteryView(
                            SettingStatus.GOOD,
                            getString(it.statusBattery.stringId)
                        )
                    }, {
                        updateSrvBatteryView(SettingStatus.BAD, getString(R.string.na))
                    })
                })
            }
        // setup kaleidos state srv
        requireView().findViewById<SettingsRowView>(R.id.srv_kaleidos)
            .apply {
                setupViews(
                    title = getString(R.string.kaleidos),
                    value = getString(R.string.na),
                    subtitle = getString(R.string.refresh_status)
                )
                setOnClick(View.OnClickListener {
                    onStartedLoading()
                    settingsStatusViewModel.status.observe(this@SettingsStatusFragment, {
                        updateSrvKaleidosView(
                            SettingStatus.GOOD,
                            it.statusKaleidos.toString()
                        )
                    }, {
                        updateSrvKaleidosView(SettingStatus.BAD, getString(R.string.na))
                    })
                })
            }
        // setup firmware software srv
        requireView().findViewById<SettingsRowView>(R.id.srv_version_software)
            .apply {
                setupViews(
                    title = getString(R.string.version_sw),
                    value = getString(R.string.na),
                    subtitle = getString(R.string.refresh_version)
                )
                setOnClick(View.OnClickListener {
                    onStartedLoading()
                    settingsStatusViewModel.version.observe(this@SettingsStatusFragment, {
                        updateSrvVersionSoftware(SettingStatus.GOOD, it.versionSw)
                    }, {
                        updateSrvVersionSoftware(SettingStatus.BAD, getString(R.string.na))
                    })
                })
            }
        // setup firmware hardware srv
        requireView().findViewById<SettingsRowView>(R.id.srv_version_hardware)
            .apply {
                setupViews(
                    title = getString(R.string.version_hw),
                    value = getString(R.string.na),
                    subtitle = getString(R.string.refresh_version)
                )
                setOnClick(View.OnClickListener {
                    onStartedLoading()
                    settingsStatusViewModel.version.observe(this@SettingsStatusFragment, {
                        updateSrvVersionHardware(SettingStatus.GOOD, it.versionHw)
                    }, {
                        updateSrvVersionHardware(SettingStatus.BAD, getString(R.string.na))
                    })
                })
            }
        // setup app_pr srv
        requireView().findViewById<SettingsRowView>(R.id.srv_pr)
            .apply {
                setupViews(
                    title = getString(R.string.version_pr),
                    value = getString(R.string.na),
                    subtitle = getString(R.string.refresh_version)
                )
                setOnClick(View.OnClickListener {
                    onStartedLoading()
                    settingsStatusViewModel.version.observe(this@SettingsStatusFragment, {
                        updateSrvVersionPr(SettingStatus.GOOD, it.versionPr)
                    }, {
                        updateSrvVersionPr(SettingStatus.BAD, getString(R.string.na))
                    })
                })
            }
        // setup app serial_number srv
        requireView().findViewById<SettingsRowView>(R.id.srv_serial_number)
            .apply {
                setupViews(
                    title = getString(R.string.serial_number),
                    value = getString(R.string.na),
                    subtitle = getString(R.string.refresh_version)
                )
                setOnClick(View.OnClickListener {
                    onStartedLoading()
                    settingsStatusViewModel.version.observe(this@SettingsStatusFragment, {
                        updateSrvSerialNumber(SettingStatus.GOOD, it.versionSerialN)
                    }, {
                        updateSrvSerialNumber(SettingStatus.BAD, getString(R.string.na))
                    })
                })
            }

        // setup power off kaleidos srv
        requireView().findViewById<SettingsRowPowerView>(R.id.srpv_system)
            .setOnClick(onClick = View.OnClickListener {
                // A short click sends SHUT_DOWN and ignores the result. Both blocks are empty and
                // this row has no loading state.
                settingsStatusViewModel
                    .setPower(SettingsRowPowerView.SettingsPower.SHUT_DOWN)
                    .observe(this@SettingsStatusFragment, { }, { })
            }, onLongPressed = View.OnClickListener {
                // A long press hands over to the activity's shutdown dialog, passing
                // device2WinName as it stands.
                settingsActivityCallback
                    .onShowShutDownBluetoothDeviceDialog(settingsStatusViewModel.device2WinName)
            })
    }

    /**
     * Updates the srv wifi with a new given [wifiValue] and [settingStatus].
     * @param settingStatus the status to be updated
     * @param wifiValue the wifi value to be updated
     * */
    internal fun updateSrvWiFiView(settingStatus: SettingStatus, wifiValue: String) {
        // requireView throws IllegalStateException once the view is destroyed, so this and the
        // other update functions only work while the view exists.
        requireView().findViewById<SettingsRowView>(R.id.srv_wifi).apply {
            // The text is set before onFinishedLoading ends the loading state with settingStatus.
            // The other update functions keep the same order.
            setValue(wifiValue)
            onFinishedLoading(settingStatus)
        }
    }

    /**
     * Updates the srv battery levels with a new given [batteryValue] and [settingStatus].
     * @param settingStatus the status to be updated
     * @param batteryValue the value to be updated
     * */
    internal fun updateSrvBatteryView(settingStatus: SettingStatus, batteryValue: String) {
        requireView().findViewById<SettingsRowView>(R.id.srv_battery).apply {
            setValue(batteryValue)
            onFinishedLoading(settingStatus)
        }
    }

    /**
     * Updates the srv kaleidos status with a new given [settingStatus] and
     * [kaleidosValue].
     * @param settingStatus the status to be updated
     * @param kaleidosValue the status value to be updated
     * */
    internal fun updateSrvKaleidosView(
        settingStatus: SettingStatus,
        kaleidosValue: String
    ) {
        requireView().findViewById<SettingsRowView>(R.id.srv_kaleidos).apply {
            setValue(kaleidosValue)
            onFinishedLoading(settingStatus)
        }
    }

    /**
     * Updates the srv software version with a new given
     * [versionSoftwareValue] and [settingStatus].
     * @param settingStatus the status to be updated
     * @param versionSoftwareValue the software version to be updated
     * */
    internal fun updateSrvVersionSoftware(
        settingStatus: SettingStatus,
        versionSoftwareValue: String
    ) {
        requireView().findViewById<SettingsRowView>(R.id.srv_version_software).apply {
            setValue(versionSoftwareValue)
            onFinishedLoading(settingStatus)
        }
    }

    /**
     * Updates the srv version hardware status with a new given [versionHardwareValue]
     * and [settingStatus].
     * @param settingStatus the status to be updated
     * @param versionHardwareValue the status value to be updated
     * */
    internal fun updateSrvVersionHardware(
        settingStatus: SettingStatus,
        versionHardwareValue: String
    ) {
        requireView().findViewById<SettingsRowView>(R.id.srv_version_hardware).apply {
            setValue(versionHardwareValue)
            onFinishedLoading(settingStatus)
        }
    }

    /**
     * Updates the srv application pr status with a new given [versionPrValue] and
     * [settingStatus].
     * @param settingStatus the status to be updated
     * @param versionPrValue the status value to be updated
     * */
    internal fun updateSrvVersionPr(settingStatus: SettingStatus, versionPrValue: String) {
        requireView().findViewById<SettingsRowView>(R.id.srv_pr).apply {
            setValue(versionPrValue)
            onFinishedLoading(settingStatus)
        }
    }

    /**
     * Updates the srv application serialN with a new given [serialNumberValue] and
     * [settingStatus].
     * @param settingStatus the status to be updated
     * @param serialNumberValue the status value to be updated
     * */
    internal fun updateSrvSerialNumber(
        settingStatus: SettingStatus,
        serialNumberValue: String
    ) {
        requireView().findViewById<SettingsRowView>(R.id.srv_serial_number).apply {
            setValue(serialNumberValue)
            onFinishedLoading(settingStatus)
        }
    }
}
