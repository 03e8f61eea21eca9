/*
 * Runs the home screen: it tracks the 2WIN device connection, checks that app and device versions
 * match, shows the disclaimer, and opens the measurement, browsing and settings screens. Loading
 * is a chain on HomeViewModel. updateData asks for status, onStatusData asks for the version, and
 * onVersionData asks for the disclaimer, with each result coming back through an observed
 * LiveData. Input-config polling starts in onResume and onConnected, and stops on pause, destroy,
 * disconnect, navigation or a needed update; a config it delivers opens MeasurementActivity.
 * needToUpdate, updateApp and waitingForRequest carry state between the callbacks and the card
 * click handlers.
 */
package it.evviria.adaptica.presentation.views.home

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import it.evviria.adaptica.R
import it.evviria.adaptica.baseadaptica.SystemStatusActivity
import it.evviria.adaptica.baseadaptica.SystemStatusViewModel
import it.evviria.adaptica.baseadaptica.data.DisclaimerData
import it.evviria.adaptica.baseadaptica.data.StatusData
import it.evviria.adaptica.baseadaptica.data.VersionData
import it.evviria.adaptica.baseadaptica.dialog.PackageNotInstalledDialog
import it.evviria.adaptica.baseadaptica.dto.InputConfigDTO
import it.evviria.adaptica.baseadaptica.utils.FileUtility
import it.evviria.adaptica.baseapp.alertdialogs.showPositiveDismissErrorAlert
import it.evviria.adaptica.baseapp.alertdialogs.showPositiveErrorAlert
import it.evviria.adaptica.baseapp.observe
import it.evviria.adaptica.browsing.presentation.BrowsingActivity
import it.evviria.adaptica.measurement.presentation.measurement.MeasurementActivity
import it.evviria.adaptica.presentation.dialogs.ChangeAppMeasurementTypeDialog
import it.evviria.adaptica.presentation.dialogs.DisconnectAndConnectToBluetoothDeviceDialog
import it.evviria.adaptica.presentation.dialogs.ScanAndConnectToBluetoothDeviceDialog
import it.evviria.adaptica.presentation.dialogs.ScanBluetoothDeviceDialog
import it.evviria.adaptica.presentation.widget.CardViewImageText
import it.evviria.adaptica.presentation.widget.CustomScrollView
import it.evviria.adaptica.presentation.widget.ScrollViewListener
import it.evviria.adaptica.settings.prersentation.SettingsActivity
import it.evviria.adaptica.utils.isVersionCorrect
import it.evviria.adaptica.utils.toAppVersion
import it.evviria.adaptica.utils.toKaleidosVersion

/**
 * Supplies the layout and view model hooks to SystemStatusActivity and overrides its connection
 * callbacks: onConnected, onDisconnected and onListening.
 */
class HomeActivity: SystemStatusActivity() {

    override val containerId: Int = 0

    override val layoutRes: Int = R.layout.activity_home

    /**
     * The same instance is handed to every dialog opened here, so the dialogs and this screen act
     * on one view model.
     */
    private lateinit var homeViewModel: HomeViewModel

    /**
     * Set in onVersionData when the app and device versions do not match. When true, the measure
     * card is disabled, polling is stopped, and a measure tap shows an update alert.
     */
    internal var needToUpdate = false

    /**
     * True when the app version's ordinal is below the device software's. It chooses between
     * showUpdateApp and showUpdateKaleidos and is only read when needToUpdate is true.
     */
    internal var updateApp = false

    /**
     * Set by onResume when Bluetooth is still listening; onConnected then runs the deferred
     * updateData once and clears the flag.
     */
    private var waitingForRequest = false

    override val baseViewModel: SystemStatusViewModel get() {
        return homeViewModel
    }

    /**
     * Paired with onResume, which restarts polling.
     */
    override fun onPause() {
        super.onPause()
        homeViewModel.stopPollingForInputConfig()
    }

    override fun onDestroy() {
        super.onDestroy()
        homeViewModel.stopPollingForInputConfig()
    }

    override fun setupViews() {
        val oem: String = FileUtility.readLogoFile()
        // homeViewModel is lateinit. baseViewModel and the lifecycle callbacks would throw if
        // they ran before this assignment.
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
        // A delivered last device opens a connect dialog for it. The second callback, which the
        // other observers use for errors, opens the scan dialog instead.
        homeViewModel.connectToLastDeviceLiveData.observe(
            this,
            {
                ScanAndConnectToBluetoothDeviceDialog.newInstance(it).apply {
                    this.homeViewModel = this@HomeActivity.homeViewModel
                    // After a successful connection the status chain is restarted.
                    onConnected = { updateData() }
                }.show(supportFragmentManager, "connect_to_bluetooth_devices_dialog")
            },
            { openScan() }
        )

        homeViewModel.statusLiveData.observe(this, this::onStatusData, this::onError)
        homeViewModel.versionLiveData.observe(this, this::onVersionData, this::onError)
        homeViewModel.disclaimerLiveData.observe(this, this::onGetDisclaimerData, this::onError)
        // Errors on input config are ignored. A delivered config opens MeasurementActivity with
        // that config.
        homeViewModel.inputConfigLiveData.observe(this, this::goToMeasurementActivity, { })
        homeViewModel.setup()

        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
            // Any value other than the two handled names gets the default logo.
            when(oem){
                "Titmus" -> actionBar.setHomeAsUpIndicator(R.drawable.ic_logo3)
                "OEM" -> actionBar.setHomeAsUpIndicator(R.drawable.ic_logo2)
                else -> {
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_logo)
                }
            }
        }

        val measureCard : CardViewImageText = findViewById(R.id.cv_measure)
        // Tapping this card makes the other two unclickable. When the card reports true,
        // measurement opens with no input config and the cards stay locked until onResume.
        // Otherwise the card either shows the disconnected alert, unlocking the cards only when it
        // is dismissed, or shows an update alert and unlocks the cards at once.
        measureCard.onClick{
            findViewById<CardViewImageText>(R.id.cv_browse).isClickable = false
            findViewById<CardViewImageText>(R.id.cv_settings).isClickable = false
            if(it)
                goToMeasurementActivity()
            else{
                if (!needToUpdate) {
                    showAlertDialog {
                        measureCard.isClickable = true
                        findViewById<CardViewImageText>(R.id.cv_browse).isClickable = true
                        findViewById<CardViewImageText>(R.id.cv_settings).isClickable = true

                    }
                }
                else {
                    if (updateApp)
                        showUpdateApp()
                    else
                        showUpdateKaleidos()
                    measureCard.isClickable = true
                    findViewById<CardViewImageText>(R.id.cv_browse).isClickable = true
                    findViewById<CardViewImageText>(R.id.cv_settings).isClickable = true

                }
            }
        }



        // Polling stops before leaving the screen; onResume restarts it and makes the cards
        // clickable again.
        findViewById<CardViewImageText>(R.id.cv_browse).onClick{
            homeViewModel.stopPollingForInputConfig()
            findViewById<CardViewImageText>(R.id.cv_measure).isClickable = false
            findViewById<CardViewImageText>(R.id.cv_settings).isClickable = false
            goToBrowseActivity()
        }

        var settingsCard : CardViewImageText = findViewById(R.id.cv_settings)
        // Unlike the measure card, this path does not consult needToUpdate. On false it shows the
        // disconnected alert, and dismissing it restarts polling and unlocks the cards.
        settingsCard.onClick{
            homeViewModel.stopPollingForInputConfig()
            findViewById<CardViewImageText>(R.id.cv_measure).isClickable = false
            findViewById<CardViewImageText>(R.id.cv_browse).isClickable = false
            if (it)
                goToSettingsActivity()
            else {
                showAlertDialog {
                    homeViewModel.startPollingForInputConfig(this)
                    findViewById<CardViewImageText>(R.id.cv_measure).isClickable = true
                    findViewById<CardViewImageText>(R.id.cv_browse).isClickable = true
                    settingsCard.isClickable = true
                }
            }
        }
        // Disables the container layout before opening the dialog; the dialog's dismiss callback
        // later updates this icon.
        appModality = findViewById<ImageView>(R.id.iv_path).apply{
            setOnClickListener {
                this@HomeActivity.findViewById<ConstraintLayout>(R.id.container_layout).isEnabled= false
                openChangeAppMeasurementTypeDialog()
            }
        }

        bluetoothScan = findViewById<ImageView>(R.id.iv_bluetooth).apply{
            setOnClickListener {
                this@HomeActivity.findViewById<ConstraintLayout>(R.id.container_layout).isEnabled= false
                openScan()
            }
        }
    }

    /**
     * Undoes the card locks set by the click handlers. The status refresh waits for onConnected
     * while the view model reports Bluetooth listening.
     */
    override fun onResume() {
        super.onResume()
        homeViewModel.startPollingForInputConfig(this)
        findViewById<CardViewImageText>(R.id.cv_measure).isClickable = true
        findViewById<CardViewImageText>(R.id.cv_browse).isClickable = true
        findViewById<CardViewImageText>(R.id.cv_settings).isClickable = true
        if (!homeViewModel.isBluetoothListening()) updateData()
        else waitingForRequest = true

    }

    /**
     * Before the first version check, needToUpdate is false, so the measure card is enabled.
     * Polling follows the same flag. Settings is re-enabled, the refresh deferred by onResume
     * runs, and the main container replaces group2.
     */
    override fun onConnected() {
        super.onConnected()
        findViewById<CardViewImageText>(R.id.cv_measure).isEnabled = !needToUpdate
        if(needToUpdate) {
            homeViewModel.stopPollingForInputConfig()
        } else {
            homeViewModel.startPollingForInputConfig(this)
        }

        findViewById<CardViewImageText>(R.id.cv_settings).isEnabled = true

        if (waitingForRequest) {
            waitingForRequest = false
            updateData()
        }
        findViewById<LinearLayout>(R.id.container).visibility = View.VISIBLE
        findViewById<Group>(R.id.group2).visibility = View.GONE


    }


    /**
     * Only measure and settings are disabled; the browse card is left as it was.
     */
    override fun onDisconnected() {
        super.onDisconnected()
        homeViewModel.stopPollingForInputConfig()
        findViewById<CardViewImageText>(R.id.cv_measure).isEnabled = false
        findViewById<CardViewImageText>(R.id.cv_settings).isEnabled = false
        findViewById<LinearLayout>(R.id.container).visibility = View.VISIBLE
        findViewById<Group>(R.id.group2).visibility = View.GONE

    }




    /**
     * Shows group2 in place of the main container; onConnected and onDisconnected swap them back.
     */
    override fun onListening() {
        findViewById<LinearLayout>(R.id.container).visibility = View.GONE
        findViewById<Group>(R.id.group2).visibility = View.VISIBLE
    }

    /**
     * Assigned in setupViews. openChangeAppMeasurementTypeDialog swaps its drawable to show the
     * chosen measurement type.
     */
    private lateinit var appModality : ImageView
    private lateinit var bluetoothScan : ImageView


    /**
     * Starts the status, version and disclaimer chain. It is called from onResume, onConnected and
     * the connect and scan dialogs.
     */
    internal fun updateData() {
        homeViewModel.getStatus()
    }

    /**
     * Passes the status to the base class, then moves the chain on to the version request.
     * Telemetry is sent only when the system returns a WiFi service, which is cast to WifiManager.
     */
    private fun onStatusData(statusData: StatusData) {
        onStatusChanged(
            statusData.statusWifi,
            statusData.statusBattery,
            statusData.statusInstalledPackages,
        )

        homeViewModel.getVersion()

        this.applicationContext.getSystemService(WIFI_SERVICE)?.also {
            homeViewModel.sendTelemetry(
                it as WifiManager,
            )
        }
    }

    private fun onVersionData(versionData: VersionData) {
        // The app and the 2WIN software must be a matching pair; the older side is to be updated.
        val appVersion = packageManager.getPackageInfo(packageName, 0).versionName.toAppVersion()
        val kaleidosVersion = versionData.versionSw.toKaleidosVersion()
        // Example: if isVersionCorrect is false, an app ordinal of 1 and a device ordinal of 2
        // give needToUpdate true and updateApp true, so a measure tap shows showUpdateApp. With
        // the ordinals the other way round, it shows showUpdateKaleidos.
        needToUpdate = !isVersionCorrect(appVersion, kaleidosVersion)
        updateApp = appVersion.ordinal < kaleidosVersion.ordinal
        findViewById<CardViewImageText>(R.id.cv_measure).isEnabled = !needToUpdate
        // Stopping polling also closes the input-config route to MeasurementActivity, matching the
        // disabled card.
        if (needToUpdate) homeViewModel.stopPollingForInputConfig()
        // The disclaimer is requested whether or not an update is needed.
        homeViewModel.getDisclaimer()
        // Testing builds show their version string in a long toast.
        if (versionData.isTesting) {
            showToastMessage(
                this,
                getString(R.string.version_message_internal).format(
                    versionData.versionString
                ),
                Toast.LENGTH_LONG
            )
        }
    }

    /**
     * A new dialog is built for each disclaimer delivered. Declining only dismisses it, while
     * accepting stores the disclaimer version through the view model.
     */
    private fun onGetDisclaimerData(disclaimerData: DisclaimerData) {
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_disclaimer, null)

        // The accept button is enabled only once the box is checked and the text was scrolled to the end
        var isCheckBoxChecked= false
        var isScrollViewAtEnd = false

        dialogView.findViewById<TextView>(R.id.tv_disclaimer_text).text = disclaimerData.disclaimerText

        dialogView.findViewById<CheckBox>(R.id.cb_disclaimer).apply {
            text = disclaimerData.disclaimerCheck
        }

        dialogView.findViewById<CheckBox>(R.id.cb_disclaimer).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                isCheckBoxChecked = isChecked
                // A text too short to scroll is at its end already.
                isScrollViewAtEnd = isScrollViewAtEnd || !dialogView.findViewById<ScrollView>(R.id.sv_scroll_disclaimer).canScrollVertically(1)
                dialogView.findViewById<Button>(R.id.bt_accept).isEnabled = isCheckBoxChecked && isScrollViewAtEnd
            }
        })

        dialogView.findViewById<CustomScrollView>(R.id.sv_scroll_disclaimer).setScrollViewListener(object : ScrollViewListener {
            override fun onScrollChanged(
                scrollView: CustomScrollView,
                x: Int,
                y: Int,
                oldx: Int,
                oldy: Int
            ) {
                // The last child's bottom edge is compared with the bottom of the visible area.
                // Example: a bottom of 2000, a height of 800 and scrollY of 1200 give a diff of 0,
                // so the end is reached; at scrollY 1100 the diff is 100 and it is not.
                val view = scrollView.getChildAt(scrollView.childCount - 1)
                val diff = view.bottom - (scrollView.height + scrollView.scrollY)
                isScrollViewAtEnd = isScrollViewAtEnd || diff <= 0
                // Both conditions are re-checked on every scroll; once the end was reached it
                // stays reached, so scrolling back up never disables the button again.
                dialogView.findViewById<Button>(R.id.bt_accept).isEnabled = isCheckBoxChecked && isScrollViewAtEnd

            }
        })


        builder.setView(dialogView)

        // The button handlers are set after show because they need the returned dialog in order to
        // dismiss it.
        val dialog = builder.show()

        dialogView.findViewById<Button>(R.id.bt_decline).setOnClickListener {
            dialog.dismiss()
        }

        dialogView.findViewById<Button>(R.id.bt_accept).setOnClickListener {
            // A null disclaimer version is stored as -1.
            homeViewModel.setDisclaimerAcc(disclaimerData.disclaimerVersion ?: -1)
            dialog.dismiss()
        }
    }


    /**
     * Used by the status, version and disclaimer observers. Any failure in the chain is logged and
     * reported to the base class as a lost connection.
     */
    private fun onError(t: Throwable) {
        Log.e(TAG, t.message.toString())
        onConnectionStatusChanged(false)
    }


    /**
     * The null default lets the measure card open measurement without a config, while the polling
     * path passes the one it received.
     */
    private fun goToMeasurementActivity(inputConfig: InputConfigDTO? = null) {
        MeasurementActivity.start(this, inputConfig)
    }

    private fun goToBrowseActivity() {
        BrowsingActivity.start(this)
    }

    internal fun goToSettingsActivity() {
        SettingsActivity.start(this)
    }

    /**
     * Picks the internal or the normal version message. Both the button and dismissal run
     * onDismiss after closing the dialog.
     */
    private fun showCurrentVersionDialog(
        versionString: String,
        isInternal: Boolean,
        onDismiss: () -> Unit = {}
    ) {
        showPositiveDismissErrorAlert(
            this,
            "2Win version",
            if (isInternal) {
                getString(R.string.version_message_internal).format(versionString)
            } else {
                getString(R.string.version_message).format(versionString)
            },
            onPositiveClick = { dialog ->
                dialog.dismiss()
                onDismiss()
            },
            onDismissDialog = { dialog ->
                dialog.dismiss()
                onDismiss()
            },
        )
    }

    /**
     * onDismiss runs both on the positive button and on any other dismissal, so a caller's unlock
     * code runs either way.
     */
    internal fun showAlertDialog(onDismiss: () -> Unit) {
        showPositiveDismissErrorAlert(
            this,
            getString(R.string.device_disconnected_title),
            getString(R.string.device_disconnected_message),
            onPositiveClick = { dialog ->
                dialog.dismiss()
                onDismiss()
            },
            onDismissDialog = { dialog ->
                dialog.dismiss()
                onDismiss()
            },
        )
    }

    /**
     * Only informs the user; the button just closes the alert.
     */
    internal fun showUpdateApp() {
        showPositiveErrorAlert(
            this,
            getString(R.string.update_app_title),
            getString(R.string.update_app_message),
            onPositiveClick = { dialog ->
                dialog.dismiss()
            },
        ).show()
    }

    /**
     * Same as showUpdateApp, but with the device software update text.
     */
    internal fun showUpdateKaleidos() {
        showPositiveErrorAlert(
            this,
            getString(R.string.update_kaleidos_title),
            getString(R.string.update_kaleidos_message),
            onPositiveClick = { dialog ->
                dialog.dismiss()
            },
        ).show()
    }

    /**
     * When the dialog closes, the icon shows the solo logo if solo was chosen and the other logo
     * otherwise. A missing package then opens PackageNotInstalledDialog.
     */
    private fun openChangeAppMeasurementTypeDialog() {
        ChangeAppMeasurementTypeDialog.newInstance()
            .apply {
                this.homeViewModel = this@HomeActivity.homeViewModel
                show(supportFragmentManager, "change_app_measurement_type_dialog")
                onDismiss { isSolo, isPackageMissing ->
                    appModality.setImageDrawable(ContextCompat.getDrawable(this@HomeActivity,
                        if (isSolo) R.drawable.ic_logo2wsolo
                        else R.drawable.ic_cr))


                    if (isPackageMissing)
                        PackageNotInstalledDialog
                            .newInstance()
                            .show(supportFragmentManager, "package_not_installed_dialog")
                }
            }
    }

    /**
     * Opened from the Bluetooth icon and when no last device is delivered. A connection made here
     * restarts the status chain.
     */
    private fun openScan() {
        ScanBluetoothDeviceDialog.newInstance()
            .apply {
                setHomeViewModel(homeViewModel)
                show(supportFragmentManager, "scan_bluetooth_devices_dialog")
                onConnect {
                    updateData()
                }
            }
    }

     /**
      * Opens a dialog for the given device name and address. When its connection succeeds, the
      * status chain is restarted.
      */
     fun openDisconnectAndConnectToBluetoothDeviceDialog(name: String, address: String) {
        DisconnectAndConnectToBluetoothDeviceDialog.newInstance(name, address)
            .apply {
                this.homeViewModel = this@HomeActivity.homeViewModel
                onConnected = { updateData() }
            }
            .show(supportFragmentManager, "disconnect_and_connect_to_bluetooth_device_dialog")
    }

    /**
     * Starts HomeActivity from any context with a plain intent that carries no extras.
     */
    companion object {
        fun start(
            context: Context
        ) {
            context.startActivity(Intent(context, HomeActivity::class.java))
        }

        private const val TAG = "HomeActivity"

    }
}
