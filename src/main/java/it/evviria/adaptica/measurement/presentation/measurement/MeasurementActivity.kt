/*
 * Runs the measurement flow as one activity that swaps fragments in a single container. It starts
 * with the patient-data screen of the modality stored in preferences, then moves between measure,
 * result and photo-library screens when fragments call the two callback interfaces. A
 * MeasurementViewModel holds the last input config, which comes first from start's intent extra
 * and may later be replaced by onConfigFileLoad. Its connectivity LiveData keeps the
 * isInternetAvailable flag current for fragments to query. A device disconnection shows an alert
 * that closes the activity.
 */
package it.evviria.adaptica.measurement.presentation.measurement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.baseadaptica.SystemStatusActivity
import it.evviria.adaptica.baseadaptica.SystemStatusViewModel
import it.evviria.adaptica.baseadaptica.data.AgeRange
import it.evviria.adaptica.baseadaptica.data.MeasureImage
import it.evviria.adaptica.baseadaptica.data.MeasureType
import it.evviria.adaptica.baseadaptica.data.enum_data.BatteryLevel
import it.evviria.adaptica.baseadaptica.data.enum_data.MeasureModality
import it.evviria.adaptica.baseadaptica.data.enum_data.WiFiStatus
import it.evviria.adaptica.baseadaptica.dto.InputConfigDTO
import it.evviria.adaptica.baseadaptica.utils.FileUtility
import it.evviria.adaptica.baseapp.BaseFragment
import it.evviria.adaptica.baseapp.alertdialogs.showPositiveDismissErrorAlert
import it.evviria.adaptica.measurement.R
import it.evviria.adaptica.measurement.presentation.measurement.cr_measurement.CrMeasurementActivityCallback
import it.evviria.adaptica.measurement.presentation.measurement.cr_measurement.cr_measurement_measure.CrMeasurementMeasureFragment
import it.evviria.adaptica.measurement.presentation.measurement.cr_measurement.cr_measurement_measure_result.CrMeasurementMeasureResultFragment
import it.evviria.adaptica.measurement.presentation.measurement.cr_measurement.cr_measurement_patient_data.CrMeasurementPatientDataFragment
import it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.NormalMeasurementActivityCallback
import it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.normal_measurement_measure_result.NormalMeasurementMeasureResultFragment
import it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.normal_measurement_patient_data.NormalMeasurementPatientDataFragment
import it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.normal_measurement_photo_library.NormalMeasurementPhotoLibraryFragment
import it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.normal_measurerment_measure.NormalMeasurementMeasureFragment

class MeasurementActivity :
    SystemStatusActivity(),
    NormalMeasurementActivityCallback,
    CrMeasurementActivityCallback {

    override val layoutRes: Int = R.layout.activity_container
    override val containerId: Int = R.id.container

    /**
     * Assigned only in setupViews; onCreate's body reads it right after super.onCreate, and any
     * read before the assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var measurementViewModel: MeasurementViewModel
    /**
     * Hands the base activity the same instance that viewModel exposes below.
     */
    override val baseViewModel: SystemStatusViewModel
        get() = measurementViewModel

    /**
     * Holds the last value emitted by isInternetAvailableLiveData, and stays false until the first
     * emission arrives.
     */
    private var isInternetAvailable: Boolean = false

    companion object {
        const val LAST_FETCHED_INPUT_CONFIG_EXTRA = "LAST_FETCHED_INPUT_CONFIG"

        /**
         * onCreate reads the config back with getSerializableExtra. When it is null, no extra is
         * put and the nullable cast there yields null.
         */
        fun start(context: Context, lastFetchedInputConfig: InputConfigDTO?) {
            with(Intent(context, MeasurementActivity::class.java)) {
                lastFetchedInputConfig?.let { this.putExtra(LAST_FETCHED_INPUT_CONFIG_EXTRA, it) }
                context.startActivity(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the fragment manager restores the existing fragments, so the first
        // screen is added only on first creation. The when has no else, so a new MeasureModality
        // value would fail to compile until it gets a branch.
        if (savedInstanceState == null) {
            val firstFragment: BaseFragment = when (AdapticaPreferences.readMeasureModality()) {
                MeasureModality.MODALITY_2WIN -> NormalMeasurementPatientDataFragment.newInstance()
                MeasureModality.MODALITY_CR_APP -> CrMeasurementPatientDataFragment.newInstance()
            }
            // The patient-data screen is the root and is not put on the back stack.
            switchFragment(firstFragment, addToBackStack = false)

        }

        // Only on first creation; after recreation the view model keeps the config, which
        // onConfigFileLoad may have replaced.
        if (savedInstanceState == null) measurementViewModel.setLastFetchedInputConfig(intent.getSerializableExtra(LAST_FETCHED_INPUT_CONFIG_EXTRA) as InputConfigDTO?)
        // Bound to this activity's lifecycle, so updates stop once it is destroyed.
        measurementViewModel.isInternetAvailableLiveData.observe(this, Observer { isConnected -> isInternetAvailable = isConnected })
        measurementViewModel.listenConnectionStatus()
    }

    override fun setupViews() {
        typeLogo = FileUtility.readLogoFile()
        // ViewModelProviders returns the same instance across configuration changes, which is why
        // the config is only set on first creation.
        measurementViewModel = ViewModelProviders.of(this)[MeasurementViewModel::class.java]
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
            // Two specific logo values pick alternate home indicators; any other value falls back
            // to ic_logo.
            when (this.typeLogo) {
                "OEM" -> {
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_logo2)
                }
                "Titmus" -> {
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_logo3)
                }
                else -> {
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_logo)
                }
            }
        }
    }

    /**
     * super.onBackPressed runs once for each attached fragment that is not a
     * NormalMeasurementMeasureFragment. When that measuring fragment is the only one attached, no
     * call is made and back does nothing. With no fragments attached, nothing runs either.
     */
    override fun onBackPressed() {
        val currentFragments: List<Fragment> = supportFragmentManager.fragments
        for (fragment in currentFragments) {
            when (fragment) {
                is NormalMeasurementMeasureFragment -> {
                    // Back navigation is ignored while measuring
                }
                else -> {
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * =================================
     * === NormalMeasurementActivityCallback overrides
     * =================================
     */

    override fun goToNormalMeasurementMeasure(
        ageRange: AgeRange,
        measureType: MeasureType,
        patientName: String,
        patientDateOfBirth: String
    ) {
        // Opens the measuring screen without adding it to the back stack, so back cannot return to
        // patient data from here.
        switchFragment(

            NormalMeasurementMeasureFragment.newInstance(ageRange, measureType, patientName, patientDateOfBirth),
            addToBackStack = false
        )
    }

    /**
     * The result screen also stays off the back stack.
     */
    override fun goToNormalMeasurementResult(ageRange: AgeRange, measureType: MeasureType, patientName: String, patientDateOfBirth: String) {
        switchFragment(
            NormalMeasurementMeasureResultFragment.newInstance(ageRange, measureType, patientName, patientDateOfBirth),
            addToBackStack = false
        )
    }

    override fun goToNormalMeasurementPhotoLibrary(measurementNumber: Long, measureImages: MeasureImage) {
        // This is the only screen change here that passes addToBackStack = true, so back can pop
        // the photo library.
        switchFragment(
            NormalMeasurementPhotoLibraryFragment.newInstance(
                measurementNumber,
                measureImages
            ), addToBackStack = true
        )
    }

    /**
     * =================================
     * === CrMeasurementActivityCallback overrides
     * =================================
     */

    override fun goToCrApp(patientName: String, patientDateOfBirth: String) {
        // The view with id iv_path from the base module must be in the current hierarchy;
        // otherwise the call on the null lookup result throws.
        findViewById<ImageView>(it.evviria.adaptica.baseadaptica.R.id.iv_path).setImageDrawable(
            ContextCompat.getDrawable(
                this,
                it.evviria.adaptica.baseadaptica.R.drawable.ic_cr
            )
        )
        goToCrMeasurementMeasure(patientName, patientDateOfBirth)
    }

    override fun goToCrMeasurementMeasure(patientName: String, patientDateOfBirth: String) {
        // The positional false is addToBackStack, matching the normal flow.
        switchFragment(CrMeasurementMeasureFragment.newInstance(patientName, patientDateOfBirth), false)
    }

    override fun goToCrMeasurementResult(patientName: String, patientDateOfBirth: String) {
        switchFragment(CrMeasurementMeasureResultFragment.newInstance(patientName, patientDateOfBirth), false)
    }

    /**
     * =================================
     * === Other methods
     * =================================
     */

    fun onConfigFileLoad(config: InputConfigDTO?) {
        // Replaces the config held by the view model, so getLastReadInputConfig returns this value
        // from then on, even after recreation.
        measurementViewModel.setLastFetchedInputConfig(config)
    }

    override fun onDisconnected() {
        super.onDisconnected()
        Log.d("TEST", "DISCONNECTED")
        // Both the positive button and any other dismissal finish the activity, so every way of
        // closing the alert ends the measurement screen.
        showPositiveDismissErrorAlert(
            this,
            title = getString(R.string.device_disconnected_title),
            message = getString(R.string.device_disconnected_message),
            onPositiveClick = { it.dismiss(); finish() },
            onDismissDialog = { it.dismiss(); finish() }
        )
    }

    fun getLastReadInputConfig(): InputConfigDTO? = measurementViewModel.getLastFetchedInputConfig()

    override fun onBluetoothConnectionStatusChanged(isConnected: Boolean) {
        // Forwards to the base activity's handler unchanged.
        onConnectionStatusChanged(isConnected)
    }

    override fun onSystemStatusChanged(statusWifi: WiFiStatus, statusBattery: BatteryLevel, installedPackages: List<Int>) {
        // Forwards wifi, battery and package status to the base activity's handler unchanged.
        onStatusChanged(statusWifi, statusBattery, installedPackages)
    }

    override fun isInternetAvailable(): Boolean = isInternetAvailable

    override fun goBack() {
        // Routed through onBackPressed, so the guard for the measuring fragment also applies to
        // callback-driven back navigation.
        onBackPressed()
    }

    override val viewModel: MeasurementViewModel get() = measurementViewModel

}
