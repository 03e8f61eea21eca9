/*
 * Hosts the measurement list screen inside a single fragment container. On first creation it shows
 * BrowsingFragment. setupViews gets the BrowsingViewModel, picks the toolbar home icon from the
 * logo type that FileUtility reads, sets the title and calls setup on the ViewModel with the
 * application. Bluetooth and system status events go on to the base activity's handlers, and
 * fragments reach the ViewModel through onGetBrowseViewModel.
 */
package it.evviria.adaptica.browsing.presentation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import it.evviria.adaptica.baseadaptica.SystemStatusActivity
import it.evviria.adaptica.baseadaptica.SystemStatusViewModel
import it.evviria.adaptica.baseadaptica.data.enum_data.BatteryLevel
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus
import it.evviria.adaptica.baseadaptica.utils.FileUtility
import it.evviria.adaptica.browsing.R

class BrowsingActivity : SystemStatusActivity(), BrowsingActivityCallback {

    private lateinit var browsingViewModel: BrowsingViewModel

    override val baseViewModel: SystemStatusViewModel get() = browsingViewModel

    override val layoutRes: Int get() = R.layout.activity_container
    override val containerId: Int get() = R.id.container

    override fun onGetBrowseViewModel(): BrowsingViewModel = browsingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means the activity is being recreated and the fragment manager
        // restores the existing fragment, so adding one again would stack a second copy.
        if (savedInstanceState == null) {
            switchFragment(BrowsingFragment.newInstance(), false)
        }
    }

    override fun setupViews() {
        this.typeLogo = FileUtility.readLogoFile()

        // baseViewModel and onGetBrowseViewModel read this lateinit field, so they throw
        // UninitializedPropertyAccessException if called before this assignment.
        browsingViewModel = ViewModelProviders.of(this).get(BrowsingViewModel::class.java)

        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setDisplayShowTitleEnabled(true)
        // For example, typeLogo "OEM" uses ic_logo2, "Titmus" uses ic_logo3, and any other value
        // falls back to ic_logo.
        when (typeLogo) {
            "OEM" -> this.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_logo2)
            "Titmus" -> this.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_logo3)
            else -> this.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_logo)
        }
        this.title = getString(R.string.list_of_measurements)
        // Must follow the assignment above, because it builds allMeasurePaged, which is lateinit
        // in the ViewModel.
        browsingViewModel.setup(application)
    }

    override fun onBluetoothConnectionStatusChanged(isConnected: Boolean) {
        this.onConnectionStatusChanged(isConnected)
    }

    override fun onSystemStatusChanged(
        statusWifi: WiFiStatus,
        statusBattery: BatteryLevel,
        installedPackages: List<Int>
    ) {
        this.onStatusChanged(statusWifi, statusBattery, installedPackages)
    }

    override fun goBack() = finish()

    companion object {
        fun start(context: Context){
            val intent = Intent(context, BrowsingActivity::class.java)
            context.startActivity(intent)
        }
    }
}
