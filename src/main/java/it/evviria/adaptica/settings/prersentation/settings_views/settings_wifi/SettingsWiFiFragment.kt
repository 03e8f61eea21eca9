/*
 * Shows the device's Wi-Fi state as five rows: status, strength, network name, IP address and
 * network type. Each row reads its data from the shared view model's wiFiStatus. initOperations
 * puts all five rows into loading and fills them from one observation, while a click on a row
 * reloads only that row. The host must call setCallback before onViewCreated runs, because the
 * callback is handed to the view model there. Whenever data arrives, the four detail rows are
 * shown only if the status is WIFI_CONNECTED.
 */
package it.evviria.adaptica.settings.prersentation.settings_views.settings_wifi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.example.settings.R
import it.evviria.adaptica.baseadaptica.data.enum_data.SettingStatus
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus
import it.evviria.adaptica.baseapp.observe
import it.evviria.adaptica.settings.prersentation.SettingsActivityCallback
import it.evviria.adaptica.settings.prersentation.widget.SettingsRowView

/**
 * Holds no row state of its own; every update looks its row up again through requireView, so it
 * works only while the view exists.
 */
class SettingsWiFiFragment : Fragment() {

    /**
     * Takes no arguments, so the host wires the fragment up afterwards through setCallback.
     */
    companion object {
        fun newInstance() = SettingsWiFiFragment()
    }

    private lateinit var settingsWiFiViewModel: SettingsWiFiViewModel
    /**
     * Set only by setCallback. It is read in onViewCreated, so a missing setCallback call makes
     * that read throw UninitializedPropertyAccessException.
     */
    private lateinit var settingsActivityCallback: SettingsActivityCallback


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_wifi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ViewModelProviders.of(this) scopes the view model to this fragment, so later calls here
        // return the same instance.
        settingsWiFiViewModel = ViewModelProviders.of(this).get(SettingsWiFiViewModel::class.java)
        // Needs settingsActivityCallback to be assigned already; see the field above.
        settingsWiFiViewModel.setCallback(settingsActivityCallback)

        // Runs after the view model is ready, because each row's click listener reads
        // settingsWiFiViewModel.wiFiStatus.
        setupViews()
    }

    fun setCallback(settingsActivityCallback: SettingsActivityCallback) {
        this.settingsActivityCallback = settingsActivityCallback
    }

    private fun setupViews() {
        // Unlike the other rows, whose starting value is n/a, the status row starts with the
        // WIFI_OFF label until data arrives.
        with(requireView().findViewById<SettingsRowView>(R.id.srv_wi_fi_status)) {
            setupViews(
                getString(R.string.status_wi_fi),
                getString(WiFiStatus.WIFI_OFF.stringId),
                getString(R.string.refresh_wi_fi_status)
            )
            // The row shows its loading state first and leaves it in onFinishedLoading, which is
            // called by whichever update lambda runs.
            setOnClick(View.OnClickListener {
                onStartedLoading()
                // observe gets the data source, this fragment as owner, a lambda for received data
                // and a second lambda that writes BAD with n/a.
                observe(settingsWiFiViewModel.wiFiStatus,
                    this@SettingsWiFiFragment,
                    { wiFiStatusData ->
                        showWiFiData(wiFiStatusData.statusWifi == WiFiStatus.WIFI_CONNECTED)
                        // Only WIFI_CONNECTED rates as GOOD. For example, WIFI_OFF yields BAD
                        // together with the WIFI_OFF label.
                        updateWiFiStatus(
                            if (wiFiStatusData.statusWifi == WiFiStatus.WIFI_CONNECTED) SettingStatus.GOOD else SettingStatus.BAD,
                            getString(wiFiStatusData.statusWifi.stringId)
                        )
                    },
                    {
                        updateWiFiStatus(
                            SettingStatus.BAD,
                            getString(R.string.na)
                        )
                    }
                )
            })
        }
        with(requireView().findViewById<SettingsRowView>(R.id.srv_wi_fi_strength)) {
            setupViews(
                getString(R.string.wi_fi_strength),
                getString(R.string.na),
                getString(R.string.refresh_wi_fi_status)
            )
            setOnClick(View.OnClickListener {
                onStartedLoading()
                observe(settingsWiFiViewModel.wiFiStatus,
                    this@SettingsWiFiFragment,
                    { wiFiStatusData ->
                        showWiFiData(wiFiStatusData.statusWifi == WiFiStatus.WIFI_CONNECTED)
                        // Strength is rated GOOD whenever data arrives, whatever the connection
                        // state. When not connected, the row is hidden by showWiFiData anyway.
                        updateWiFiStrength(
                            SettingStatus.GOOD,
                            getString(wiFiStatusData.strengthWifi.stringId)
                        )
                    },
                    {
                        updateWiFiStrength(
                            SettingStatus.BAD,
                            getString(R.string.na)
                        )
                    }
                )
            })
        }
        with(requireView().findViewById<SettingsRowView>(R.id.srv_network_name)) {
            setupViews(
                getString(R.string.network_name),
                getString(R.string.na),
                getString(R.string.refresh_wi_fi_status)
            )
            setOnClick(View.OnClickListener {
                onStartedLoading()
                observe(settingsWiFiViewModel.wiFiStatus,
                    this@SettingsWiFiFragment,
                    { wiFiStatusData ->
                        showWiFiData(wiFiStatusData.statusWifi == WiFiStatus.WIFI_CONNECTED)
                        // A null wifiName shows n/a but is still rated GOOD; only the second
                        // lambda rates BAD.
                        updateNetworkName(
                            SettingStatus.GOOD,
                            wiFiStatusData.wifiName ?: getString(R.string.na)
                        )
                    },
                    {
                        updateNetworkName(
                            SettingStatus.BAD,
                            getString(R.string.na)
                        )
                    }
                )
            })
        }
        with(requireView().findViewById<SettingsRowView>(R.id.srv_network_ip)) {
            setupViews(
                getString(R.string.network_ip),
                getString(R.string.na),
                getString(R.string.refresh_wi_fi_status)
            )
            setOnClick(View.OnClickListener {
                onStartedLoading()
                observe(settingsWiFiViewModel.wiFiStatus,
                    this@SettingsWiFiFragment,
                    { wiFiStatusData ->
                        showWiFiData(wiFiStatusData.statusWifi == WiFiStatus.WIFI_CONNECTED)
                        // Same rule as the name row: a null wifiIp falls back to n/a with a GOOD
                        // rating.
                        updateNetworkIp(
                            SettingStatus.GOOD,
                            wiFiStatusData.wifiIp ?: getString(R.string.na)
                        )
                    },
                    {
                        updateNetworkIp(
                            SettingStatus.BAD,
                            getString(R.string.na)
                        )
                    }
                )
            })
        }
        with(requireView().findViewById<SettingsRowView>(R.id.srv_network_type)) {
            setupViews(
                getString(R.string.network_type),
                getString(R.string.na),
                getString(R.string.refresh_wi_fi_status)
            )
            setOnClick(View.OnClickListener {
                onStartedLoading()
                observe(settingsWiFiViewModel.wiFiStatus,
                    this@SettingsWiFiFragment,
                    { wiFiStatusData ->
                        showWiFiData(wiFiStatusData.statusWifi == WiFiStatus.WIFI_CONNECTED)
                        // wifiType is not null-checked here; its stringId is resolved directly.
                        updateNetworkType(
                            SettingStatus.GOOD,
                            getString(wiFiStatusData.wifiType.stringId)
                        )
                    },
                    {
                        updateNetworkType(
                            SettingStatus.BAD,
                            getString(R.string.na)
                        )
                    }
                )
            })
        }
    }

    /**
     * Meant to be called after onViewCreated: requireView throws with no view, and the view model
     * field is set only there. It loads all five rows from a single observation rather than one
     * per row.
     */
    fun initOperations() {
        requireView().findViewById<SettingsRowView>(R.id.srv_wi_fi_status).onStartedLoading()
        requireView().findViewById<SettingsRowView>(R.id.srv_wi_fi_strength).onStartedLoading()
        requireView().findViewById<SettingsRowView>(R.id.srv_network_name).onStartedLoading()
        requireView().findViewById<SettingsRowView>(R.id.srv_network_ip).onStartedLoading()
        requireView().findViewById<SettingsRowView>(R.id.srv_network_type).onStartedLoading()
        // The received-data lambda updates all five rows in the same way the per-row click
        // handlers do, so both paths show the same values.
        observe(settingsWiFiViewModel.wiFiStatus,
            this@SettingsWiFiFragment,
            { wiFiStatusData ->
                showWiFiData(wiFiStatusData.statusWifi == WiFiStatus.WIFI_CONNECTED)
                // showWiFiData runs first, so the detail rows become visible or hidden before
                // their values are written.
                updateWiFiStatus(
                    if (wiFiStatusData.statusWifi == WiFiStatus.WIFI_CONNECTED) SettingStatus.GOOD else SettingStatus.BAD,
                    getString(wiFiStatusData.statusWifi.stringId)
                )
                updateWiFiStrength(
                    SettingStatus.GOOD,
                    getString(wiFiStatusData.strengthWifi.stringId)
                )
                updateNetworkName(
                    SettingStatus.GOOD,
                    wiFiStatusData.wifiName ?: getString(R.string.na)
                )
                updateNetworkIp(
                    SettingStatus.GOOD,
                    wiFiStatusData.wifiIp ?: getString(R.string.na)
                )
                updateNetworkType(
                    SettingStatus.GOOD,
                    getString(wiFiStatusData.wifiType.stringId)
                )
            },
            {
                // In this branch no visibility is changed, so the rows keep whatever visibility
                // they had before.
                updateWiFiStatus(
                    SettingStatus.BAD,
                    getString(R.string.na)
                )
                updateWiFiStrength(
                    SettingStatus.BAD,
                    getString(R.string.na)
                )
                updateNetworkName(
                    SettingStatus.BAD,
                    getString(R.string.na)
                )
                updateNetworkIp(
                    SettingStatus.BAD,
                    getString(R.string.na)
                )
                updateNetworkType(
                    SettingStatus.BAD,
                    getString(R.string.na)
                )
            }
        )
    }

    /**
     * The status row is never hidden. GONE also frees the layout space, so the status row is the
     * only visible row while disconnected.
     */
    internal fun showWiFiData(wiFiConnected: Boolean) {
        requireView().findViewById<SettingsRowView>(R.id.srv_wi_fi_strength).visibility =
            if (wiFiConnected) View.VISIBLE else View.GONE
        requireView().findViewById<SettingsRowView>(R.id.srv_network_name).visibility =
            if (wiFiConnected) View.VISIBLE else View.GONE
        requireView().findViewById<SettingsRowView>(R.id.srv_network_ip).visibility =
            if (wiFiConnected) View.VISIBLE else View.GONE
        requireView().findViewById<SettingsRowView>(R.id.srv_network_type).visibility =
            if (wiFiConnected) View.VISIBLE else View.GONE
    }

    /**
     * Each update method writes the value before calling onFinishedLoading with the rating; the
     * four that follow use the same pattern for their own row.
     */
    internal fun updateWiFiStatus(settingStatus: SettingStatus, wiFiStatus: String) =
        requireView().findViewById<SettingsRowView>(R.id.srv_wi_fi_status).let {
            it.setValue(wiFiStatus)
            it.onFinishedLoading(settingStatus)
        }

    /**
     * Returns whatever the let block yields, which is the result of onFinishedLoading; callers
     * ignore it.
     */
    internal fun updateWiFiStrength(settingStatus: SettingStatus, wiFiStrength: String) =
        requireView().findViewById<SettingsRowView>(R.id.srv_wi_fi_strength).let {
            it.setValue(wiFiStrength)
            it.onFinishedLoading(settingStatus)
        }

    internal fun updateNetworkName(settingStatus: SettingStatus, networkName: String) =
        requireView().findViewById<SettingsRowView>(R.id.srv_network_name).let {
            it.setValue(networkName)
            it.onFinishedLoading(settingStatus)
        }

    internal fun updateNetworkIp(settingStatus: SettingStatus, networkIp: String) =
        requireView().findViewById<SettingsRowView>(R.id.srv_network_ip).let {
            it.setValue(networkIp)
            it.onFinishedLoading(settingStatus)
        }

    /**
     * Last of the five row writers; the rating passed in is decided by the caller, not here.
     */
    internal fun updateNetworkType(settingStatus: SettingStatus, networkType: String) =
        requireView().findViewById<SettingsRowView>(R.id.srv_network_type).let {
            it.setValue(networkType)
            it.onFinishedLoading(settingStatus)
        }
}
