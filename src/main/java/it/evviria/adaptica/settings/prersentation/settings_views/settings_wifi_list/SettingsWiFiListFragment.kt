package it.evviria.adaptica.settings.prersentation.settings_views.settings_wifi_list

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.settings.R
import com.google.android.material.textfield.TextInputEditText

import it.evviria.adaptica.baseadaptica.data.WiFiListData
import it.evviria.adaptica.baseadaptica.data.WiFiStatusData
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiProtection
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus
import it.evviria.adaptica.baseadaptica.model.data.WiFiDataModel
import it.evviria.adaptica.baseapp.observe
import it.evviria.adaptica.settings.prersentation.SettingsActivity
import it.evviria.adaptica.settings.prersentation.SettingsActivityCallback
import it.evviria.adaptica.settings.prersentation.adapters.WiFiListAdapter
import it.evviria.adaptica.settings.prersentation.widget.SettingsRowSwitchView

class SettingsWiFiListFragment : Fragment(), WiFiListAdapter.OnConnectionClicked {

    companion object {
        fun newInstance() = SettingsWiFiListFragment()
    }

    /**
     * View-Model
     */
    private lateinit var settingsWiFiListViewModel: SettingsWiFiListViewModel
    /**
     * Callback to communicate with the main Activity
     */
    private lateinit var settingsActivityCallback: SettingsActivityCallback
    /**
     * Adapter to show the list of wifi available
     */
    private lateinit var wifiListAdapter: WiFiListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_wi_fi_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        settingsWiFiListViewModel = ViewModelProviders.of(this).get(SettingsWiFiListViewModel::class.java)
        // settingsActivityCallback is lateinit, so setCallback must be called before the view is
        // created or this access throws.
        settingsWiFiListViewModel.setCallback(settingsActivityCallback)
        setupViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Relies on onViewCreated having assigned the view-model, since the field is lateinit.
        settingsWiFiListViewModel.deleteWiFiRequest()
    }

    override fun onConnectionClicked(wifi: WiFiDataModel) {
        //If the wifi is open connect directly, else show a dialog to insert the password first
        if (wifi.protection == WiFiProtection.OPEN) {
            val settingsActivity = requireActivity() as SettingsActivity
            // Open networks are joined with an empty password and no prompt.
            settingsActivity.openDialog(settingsWiFiListViewModel, wifi.name, "")
        } else {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(getString(R.string.network_password))
            // The dialog attaches the inflated view itself, so no parent is passed here.
            val dialogViewInput = LayoutInflater.from(context).inflate(R.layout.dialog_password_wifi, null)
            builder.setView(dialogViewInput)
            builder.setIcon(R.drawable.ic_key)

            builder.setPositiveButton(getString(R.string.confirm)) { dialogPwd, _ ->
                val etPwd = dialogViewInput.findViewById<TextInputEditText>(R.id.etPwd)
                // The text is read only when confirm is pressed and is passed on as typed, even if
                // empty.
                val password = etPwd.text.toString()
                dialogPwd.dismiss()
                val settingsActivity = requireActivity() as SettingsActivity
                settingsActivity.openDialog(settingsWiFiListViewModel, wifi.name, password)
            }
            builder.setNegativeButton(getString(R.string.cancel)) { dialogPwd, _ ->
                dialogPwd.cancel()
            }
            builder.show()
        }
    }

    /**
     * Set callback passed to the view-model
     */
    fun setCallback(settingsActivityCallback: SettingsActivityCallback) {
        this.settingsActivityCallback = settingsActivityCallback
    }

    /**
     * Start loading:
     * 1 - Observe wifi status, on error turn the switch off
     * 2 - Observe wifi power
     * 3 - Observe wifi list
     * then request the wifi status
     */
    fun initOperations() {
        // Needs the fragment's view, so call this only after onViewCreated.
        requireView().findViewById<SettingsRowSwitchView>(R.id.srsv_wifi).onStartedLoading()
        hideWiFiListSection()

        observe(settingsWiFiListViewModel.wifiStatusLiveData, this, ::onWiFiStatus, {
            requireView().findViewById<SettingsRowSwitchView>(R.id.srsv_wifi).setValue(false)
        })

        // Power results go through onWiFiStatus too, so turning WiFi on refreshes the switch and
        // requests the list.
        // A failed power change puts the switch back and ends its loading.
        observe(settingsWiFiListViewModel.wifiPowerLiveData, this, ::onWiFiStatus, {
            requireView().findViewById<SettingsRowSwitchView>(R.id.srsv_wifi).apply {
                setValue(!isChecked())
                onFinishedLoading()
            }
        })

        // A failed list request ends the refresh and hides the list section.
        observe(settingsWiFiListViewModel.wifiListLiveData, this, ::updateWiFiList, {
            requireView().findViewById<SettingsRowSwitchView>(R.id.srsv_wifi).onFinishedRefreshing()
            hideWiFiListSection()
        })

        settingsWiFiListViewModel.getWiFiStatus()
    }

    /**
     * Setup WiFi list adapter
     */
    private fun setupViews() {
        wifiListAdapter = WiFiListAdapter(this)
        val rvWiFiList = requireView().findViewById<RecyclerView>(R.id.rv_wi_fi_list)
        rvWiFiList.layoutManager = LinearLayoutManager(activity)
        rvWiFiList.adapter = wifiListAdapter
        rvWiFiList.addItemDecoration(
            DividerItemDecoration(rvWiFiList.context, DividerItemDecoration.VERTICAL)
        )
    }


    /**
     * Set the switch listeners: a value change starts or stops the wifi power,
     * a click refreshes the wifi list.
     * Update the switch from the wifi status and, if wifi is on, request the wifi list.
     */
    private fun onWiFiStatus(wifiStatusData: WiFiStatusData) {
        val row = requireView().findViewById<SettingsRowSwitchView>(R.id.srsv_wifi)

        // The switch listeners are attached here, after a status has arrived, rather than in
        // setupViews, and are set again on each status update.
        row.setOnChangeListener {
            hideWiFiListSection()
            row.onStartedLoading()
            // it is the new switch value, so the same call turns power on or off.
            settingsWiFiListViewModel.setWiFiPower(it)
        }
        row.setOnClick(View.OnClickListener {
            row.onStartedRefreshing()
            hideWiFiList()
            showWiFiListSection()
            settingsWiFiListViewModel.getWiFiNList()
        })

        // Any status other than WIFI_OFF counts as on.
        val checked = when (wifiStatusData.statusWifi) {
            //Wifi disabled
            WiFiStatus.WIFI_OFF -> {
                false
            }
            else -> {
                true
            }
        }
        row.setValue(checked)
        row.onFinishedLoading()

        // When WiFi is on, the adapter gets the current connection before the list request goes
        // out.
        if (row.isChecked()){
            row.onStartedRefreshing()
            wifiListAdapter.setCurrentWiFiConnection(wifiStatusData)
            // This shows the progress bar until updateWiFiList hides it.
            showWiFiListSection()
            settingsWiFiListViewModel.getWiFiNList()
        }
    }

    /**
     * Observer list of wifi
     * Set wifi list to adapter
     */
    private fun updateWiFiList(wiFiListData: WiFiListData) {
        requireView().findViewById<SettingsRowSwitchView>(R.id.srsv_wifi).onFinishedRefreshing()
        // A list that arrives after the switch was turned off is dropped, and the section stays
        // hidden.
        if (requireView().findViewById<SettingsRowSwitchView>(R.id.srsv_wifi).isChecked()) {
            showWiFiList()

            // An empty scan shows the "no WiFi found" text instead of an empty RecyclerView.
            if (wiFiListData.wifiList.wifiDataList.isNotEmpty()) {
                showList(true)
                wifiListAdapter.setWiFiList(wiFiListData.wifiList.wifiDataList)
            } else {
                showList(false)
            }
        }
    }

    /**
     * Show the WiFi list found
     */
    private fun showList(isVisible: Boolean) {
        // The list and the empty-result text are never visible together.
        requireView().findViewById<RecyclerView>(R.id.rv_wi_fi_list).visibility = if(isVisible) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tv_no_wi_fi_found).visibility = if(isVisible) View.GONE else View.VISIBLE
    }

    /**
     * Show the WiFi list section
     */
    internal fun showWiFiListSection() {
        // The RecyclerView is left as it is; showWiFiList or showList decides its visibility
        // later.
        requireView().findViewById<View>(R.id.divider).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.pb_wi_fi_list).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_no_wi_fi_found).visibility = View.GONE
    }

    /**
     * Hide the WiFi list section
     */
    internal fun hideWiFiListSection() {
        requireView().findViewById<View>(R.id.divider).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.pb_wi_fi_list).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rv_wi_fi_list).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_no_wi_fi_found).visibility = View.GONE
    }

    /**
     * Show the WiFi list
     */
    private fun showWiFiList() {
        requireView().findViewById<ProgressBar>(R.id.pb_wi_fi_list).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rv_wi_fi_list).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_no_wi_fi_found).visibility = View.GONE
    }

    /**
     * Hide the WiFi list
     */
    internal fun hideWiFiList() {
        // The progress bar stays visible in place of the list while a refresh is pending.
        requireView().findViewById<ProgressBar>(R.id.pb_wi_fi_list).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rv_wi_fi_list).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_no_wi_fi_found).visibility = View.GONE
    }
}
