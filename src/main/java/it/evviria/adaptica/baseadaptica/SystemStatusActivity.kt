/*
 * Abstract base activity for the status bar showing the Bluetooth, Wi-Fi, battery and cloud icons.
 * The Bluetooth icon follows the subclass view model's state LiveData, which is re-observed on
 * every resume. The Wi-Fi, battery and cloud icons change when the subclass calls onStatusChanged
 * or onConnectionStatusChanged. A tap counter on the battery icon switches a logo mode that
 * FileUtility persists, and the font scale is pinned to 1 before the base activity is created.
 */
package it.evviria.adaptica.baseadaptica

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import it.evviria.adaptica.baseadaptica.bluetooth.BluetoothStateCallback
import it.evviria.adaptica.baseadaptica.data.enum_data.BatteryLevel
import it.evviria.adaptica.baseadaptica.data.enum_data.BluetoothState
import it.evviria.adaptica.baseadaptica.data.enum_data.MeasureModality
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus
import it.evviria.adaptica.baseadaptica.dialog.CloudPackageIstalledDialog
import it.evviria.adaptica.baseadaptica.dialog.PackageNotInstalledDialog
import it.evviria.adaptica.baseadaptica.utils.FileUtility
import it.evviria.adaptica.baseapp.BaseActivity

abstract class SystemStatusActivity : BaseActivity(), BluetoothStateCallback {

    /**
     * Supplied by the subclass; it must be ready by onCreate, because the cloud click listener and
     * onResume both read it.
     */
    abstract val baseViewModel: SystemStatusViewModel

    /**
     * Loaded from the logo file in onCreate and changed only by setImage.
     */
    lateinit var typeLogo: String
    /**
     * Counts taps on the battery icon. It starts at the threshold of the stored mode, so further
     * taps continue from the current mode.
     */
    private var counter = 0
    lateinit var cloudConnection: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        val configuration = resources.configuration
        // Pinned before super.onCreate, so the forced scale is already in effect when the base
        // activity runs.
        adjustFontScale(configuration)
        super.onCreate(savedInstanceState)
        defineTypeLogo()
        // The views looked up here must already be inflated when super.onCreate returns; otherwise
        // the lookup yields null and apply throws.
        findViewById<ImageView>(R.id.iv_path).apply {
            // MODALITY_2WIN shows the solo logo; every other modality shows ic_cr.
            if (AdapticaPreferences.readMeasureModality() == MeasureModality.MODALITY_2WIN) {
                setImageDrawable(
                    ContextCompat.getDrawable(
                        this@SystemStatusActivity,
                        R.drawable.ic_logo2wsolo
                    )
                )
            } else {
                setImageDrawable(
                    ContextCompat.getDrawable(
                        this@SystemStatusActivity,
                        R.drawable.ic_cr
                    )
                )
            }
        }
        findViewById<ImageView>(R.id.iv_cloud).apply {
            setOnClickListener {
                // Checked on each click, so the dialog reflects the view model's current state,
                // not the state at creation.
                if (!baseViewModel.isAIAvailable) {
                    PackageNotInstalledDialog
                        .newInstance()
                        .show(
                            supportFragmentManager,
                            "package_not_installed_dialog"
                        )
                } else {
                    CloudPackageIstalledDialog.newInstance()
                        .show(
                            supportFragmentManager,
                            "cloud_package_installed_dialog"
                        )
                }
            }
        }.let {
            // cloudConnection refers to the same view that received the listener above.
            cloudConnection = it
        }
    }

    override fun onResume() {
        super.onResume()

        baseViewModel.bluetoothStateLiveData.apply {
            // The observer of an earlier resume is dropped, so each state is handled once.
            removeObservers(this@SystemStatusActivity)
            observe(this@SystemStatusActivity, Observer {
                // A null state is ignored; every non-null state maps to one callback.
                it?.let {
                    when (it) {
                        BluetoothState.DISCONNECTED -> onDisconnected()
                        BluetoothState.SCANNING -> onScanning()
                        BluetoothState.CONNECTING -> onConnecting()
                        BluetoothState.CONNECTED -> onConnected()
                        BluetoothState.LISTENING -> onListening()
                    }
                }
            })
        }

        // Called after the observer is attached, on every resume.
        baseViewModel.observeBluetoothState()
    }

    /**
     * Null shows the disabled icon. False also resets the Wi-Fi and battery icons to off/unknown
     * and installs the battery tap listener. True changes only the Bluetooth icon, so a tap
     * listener installed by an earlier disconnect stays.
     */
    protected fun onConnectionStatusChanged(isBluetoothConnected: Boolean?) {
        if (isBluetoothConnected != null) {
            findViewById<ImageView>(R.id.iv_bluetooth).apply {
                setImageDrawable(
                    ContextCompat.getDrawable(
                        this@SystemStatusActivity,
                        if (!isBluetoothConnected) R.drawable.ic_bluetooth_not_connected else R.drawable.ic_bluetooth_connected
                    )
                )
            }
            if (!isBluetoothConnected) {
                findViewById<ImageView>(R.id.iv_signal).apply {
                    setImageDrawable(
                        ContextCompat.getDrawable(
                            this@SystemStatusActivity,
                            R.drawable.ic_signal_wifi_off
                        )
                    )
                }

                findViewById<ImageView>(R.id.iv_battery).apply {
                    setImageDrawable(
                        ContextCompat.getDrawable(
                            this@SystemStatusActivity,
                            R.drawable.ic_battery_unknown
                        )
                    )
                }

                //listener lungo per impostare adaptica mode
                findViewById<ImageView>(R.id.iv_battery).setOnClickListener {
                    // Tap 20 selects Titmus, tap 40 selects OEM, and tap 60 selects Adaptica and
                    // restarts the count. For example, starting from 20 (stored Titmus), twenty
                    // more taps reach 40 and switch to OEM.
                    counter++;
                    if (counter == 60) {
                        setImage(0)
                        counter = 0
                    } else if (counter == 40) {
                        setImage(2)
                    } else if (counter == 20) {
                        setImage(1)
                    }
                }
            }
        } else {
            findViewById<ImageView>(R.id.iv_bluetooth).apply {
                setImageDrawable(
                    ContextCompat.getDrawable(
                        this@SystemStatusActivity,
                        R.drawable.ic_bluetooth_disabled
                    )
                )
            }
        }
    }

    override fun onDisconnected() = onConnectionStatusChanged(false)

    override fun onScanning() = showBluetoothSearching()

    /**
     * Connecting and listening leave every icon as it is.
     */
    override fun onConnecting() {}

    override fun onConnected() = onConnectionStatusChanged(true)

    override fun onListening() {}

    /**
     * Any value other than 1 or 2 gives Adaptica. The new mode is shown in a toast and written to
     * the logo file, which defineTypeLogo reads on the next creation.
     */
    private fun setImage(value: Int) {
        when (value) {
            1 -> typeLogo = "Titmus"
            2 -> typeLogo = "OEM"
            else -> typeLogo = "Adaptica"
        }
        Toast.makeText(
            this@SystemStatusActivity.applicationContext,
            "Mode changed: $typeLogo",
            Toast.LENGTH_LONG
        ).show()
        FileUtility.writeLogoFile(typeLogo)
    }

    /**
     * Aligns the counter with the stored mode: Titmus gives 20, OEM gives 40, anything else 0. The
     * next 20 taps then reach the following mode.
     */
    private fun defineTypeLogo() {
        FileUtility.createLogoFile()
        Log.d("App", "già presente il file")
        typeLogo = FileUtility.readLogoFile()
        counter = when (typeLogo) {
            "Titmus" -> 20
            "OEM" -> 40
            else -> {
                0
            }
        }
        Log.d("App", typeLogo)
    }

    private fun showBluetoothSearching() {
        findViewById<ImageView>(R.id.iv_bluetooth).apply {
            setImageDrawable(
                ContextCompat.getDrawable(
                    this@SystemStatusActivity,
                    R.drawable.ic_bluetooth_searching
                )
            )
        }
    }

    /**
     * Maps each status to an icon. The when blocks cover every listed enum value, so adding a
     * WiFiStatus or BatteryLevel value requires a branch here.
     */
    protected fun onStatusChanged(
        wiFiStatus: WiFiStatus,
        batteryLevel: BatteryLevel,
        installedPackages: List<Int>
    ) {
        findViewById<ImageView>(R.id.iv_signal).apply {
            setImageDrawable(
                ContextCompat.getDrawable(
                    this@SystemStatusActivity,
                    when (wiFiStatus) {
                        WiFiStatus.WIFI_OFF -> R.drawable.ic_signal_wifi_off
                        // Off, on-but-unconnected and connection error all share the Wi-Fi-off
                        // icon.
                        WiFiStatus.WIFI_ON_UNCONNECTED -> R.drawable.ic_signal_wifi_off
                        WiFiStatus.WIFI_CONNECTING -> R.drawable.ic_signal_wifi_0
                        WiFiStatus.WIFI_CONNECTED -> R.drawable.ic_signal_wifi_4
                        WiFiStatus.WIFI_AD_HOC -> R.drawable.ic_signal_wifi_2
                        WiFiStatus.WIFI_CONNECTION_ERROR -> R.drawable.ic_signal_wifi_off
                    }
                )
            )
        }

        findViewById<ImageView>(R.id.iv_battery).apply {
            setImageDrawable(
                ContextCompat.getDrawable(
                    this@SystemStatusActivity,
                    when (batteryLevel) {
                        BatteryLevel.LEVEL_000 -> R.drawable.ic_battery_alert
                        BatteryLevel.LEVEL_020 -> R.drawable.ic_battery_20
                        BatteryLevel.LEVEL_040 -> R.drawable.ic_battery_50
                        BatteryLevel.LEVEL_060 -> R.drawable.ic_battery_60
                        BatteryLevel.LEVEL_080 -> R.drawable.ic_battery_80
                        BatteryLevel.LEVEL_100 -> R.drawable.ic_battery_full
                        BatteryLevel.LEVEL_UNKNOWN -> R.drawable.ic_battery_unknown
                    }
                )
            )
        }

        // The cloud icon shows as available only if the value 0x11 appears anywhere in
        // installedPackages; duplicates change nothing, and an empty list gives the off icon.
        var cloudAvailable = false

        installedPackages.forEach {
            if (it == 0x11) {
                cloudAvailable = true
            }
        }

        findViewById<ImageView>(R.id.iv_cloud).apply {
            setImageDrawable(
                ContextCompat.getDrawable(
                    this@SystemStatusActivity,
                    if (cloudAvailable) R.drawable.ic_cloud else R.drawable.ic_cloud_off
                )
            )
        }
    }

    private fun adjustFontScale(configuration: Configuration) {
        // This ignores the user's system font size, and scaledDensity is set equal to density. For
        // example, density 2.0 gives scaledDensity 2.0 even with a 1.3 font setting.
        configuration.fontScale = 1f
        val metrics = resources.displayMetrics
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // getMetrics fills the resources' own DisplayMetrics object in place before it is passed
        // to updateConfiguration.
        wm.defaultDisplay.getMetrics(metrics)
        metrics.scaledDensity = configuration.fontScale * metrics.density
        baseContext.resources.updateConfiguration(configuration, metrics)
    }
}
