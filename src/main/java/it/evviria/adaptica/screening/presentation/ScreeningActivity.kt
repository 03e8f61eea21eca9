package it.evviria.adaptica.screening.presentation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import it.evviria.adaptica.baseadaptica.SystemStatusActivity
import it.evviria.adaptica.baseadaptica.SystemStatusViewModel
import it.evviria.adaptica.baseadaptica.data.enum_data.BatteryLevel
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus
import it.evviria.adaptica.screening.R

/**
 * The activity hosting the list of measurements.
 */
class ScreeningActivity: SystemStatusActivity(), ScreeningActivityCallback {

    private lateinit var screeningViewModel: ScreeningViewModel

    private val csvMap = ArrayList<Map<String, String>>()

    private var contatore = 0

    companion object {
        /**
         * Start the [ScreeningActivity]
         *
         * @param context The context used to start the activity.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, ScreeningActivity::class.java))
        }
    }


    override fun onGetScreeningViewModel(): ScreeningViewModel {
        return screeningViewModel
    }

    /**
     * Call when the activity is created; shows the screening fragment on first creation
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored state means the fragment manager has already re-added the fragment, so it is
        // added only on first creation to avoid a duplicate.
        if (savedInstanceState == null)
            switchFragment(ScreeningFragment.newInstance(), false)
    }

    /**
     * Clears the CSV map
     */
    override fun onResume() {
        super.onResume()
        csvMap.clear()
    }

    /**
     * Return the layout's id of the fragment container.
     */
    override val layoutRes: Int get() {
        return R.layout.activity_container
    }

    /**
     * Return the ID of the activity's fragment container.
     */
    override val containerId: Int get() {
        return R.id.container
    }

    /**
     * Equal to [onConnectionStatusChanged]
     */
    override fun onBluetoothConnectionStatusChanged(isConnected: Boolean) {
        onConnectionStatusChanged(isConnected)
    }

    /**
     * Equal to [onStatusChanged]
     */
    override fun onSystemStatusChanged(
        statusWifi: WiFiStatus,
        statusBattery: BatteryLevel,
        installedPackages: List<Int>
    ) {
        onStatusChanged(statusWifi, statusBattery, installedPackages)
    }

    override val baseViewModel: SystemStatusViewModel get() {
        return screeningViewModel
    }

    /**
     * Callback when pressing the back button
     */
    override fun goBack() {
        finish()
    }

    /**
     * Set-up all the views (in this class, in the activity_container, the toolbar)
     */
    override fun setupViews() {
        // On first run the key is written with the current value, 0, and every later run reads the
        // stored value back.
        val pref = getSharedPreferences("adaptica", Context.MODE_PRIVATE)
        if (!pref.contains("contatore")) {
            pref.edit().putInt("contatore", contatore).apply()
        } else {
            contatore = pref.getInt("contatore", 0)
        }
        // The view model is assigned here, so onGetScreeningViewModel and baseViewModel throw if
        // they are called before setupViews has run.
        screeningViewModel = ViewModelProviders.of(this).get(ScreeningViewModel::class.java)
        supportActionBar?.apply {
            this.setDisplayHomeAsUpEnabled(true)
            this.setDisplayShowTitleEnabled(true)

            // Bounds are inclusive: 30 gives ic_logo2 and 31 gives ic_logo3, while 61 or any
            // negative value falls through to ic_logo.
            when {
                contatore.isInRange(0, 30) -> {
                    this.setHomeAsUpIndicator(R.drawable.ic_logo2)
                }
                contatore.isInRange(31, 60) -> {
                    this.setHomeAsUpIndicator(R.drawable.ic_logo3)
                }
                else -> {
                    this.setHomeAsUpIndicator(R.drawable.ic_logo)
                }
            }
        }
        title = getString(R.string.list_of_measurements)
        // Must come after the view model is obtained, since setup initialises its repository and
        // paged list.
        screeningViewModel.setup(application)
    }

    /**
     * Inclusive on both ends, and always false when min is greater than max.
     */
    private fun Int.isInRange(min: Int, max: Int) : Boolean{
        return (min <= this) && (max >= this)
    }
}
