/*
 * Sets up the 2WIN result screen on top of MeasureResultFragment. It copies age range and measure
 * type from its arguments into the shared result view model. It then adds observers for device
 * status, the saved picture and the AI pupils reply, before the base observers. When the picture
 * arrives, the photo library button is shown, and if AI is available and the device is online,
 * sendPupils runs. Its reply or failure fills tv_pupils.
 */
package it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.normal_measurement_measure_result

import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import it.evviria.adaptica.baseadaptica.data.AgeRange
import it.evviria.adaptica.baseadaptica.data.MeasureType
import it.evviria.adaptica.baseapp.observe
import it.evviria.adaptica.measurement.R
import it.evviria.adaptica.measurement.presentation.measurement.MeasureResultFragment
import it.evviria.adaptica.measurement.presentation.measurement.ageRange
import it.evviria.adaptica.measurement.presentation.measurement.measureType
import it.evviria.adaptica.measurement.presentation.measurement.measurementArguments
import it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.NormalMeasurementActivityCallback
import kotlinx.android.synthetic.main.fragment_measurement_result.*

/**
 * The 2WIN result: the device's status (status bar, or its error dialog), the result with its
 * screening outcome, and the picture, which opens the photo library and, with the AI package and
 * the network, goes to the AI service.
 */
class NormalMeasurementMeasureResultFragment : MeasureResultFragment() {

    companion object {
        fun newInstance(ageRange: AgeRange, measureType: MeasureType, patientName: String, patientDateOfBirth: String) =
            NormalMeasurementMeasureResultFragment().apply {
                // All four values are stored, unlike the CR route, so the ageRange and measureType
                // extensions can be read.
                arguments = measurementArguments(patientName, patientDateOfBirth, ageRange, measureType)
            }
    }

    private val activityCallback: NormalMeasurementActivityCallback
        get() = activity as NormalMeasurementActivityCallback

    override fun onStartView() {
        super.onStartView()
        // onMeasurementResult reads these to judge thresholds and write the report. A null
        // ageRange would make it save the measure as a CR one.
        resultViewModel.ageRange = ageRange
        resultViewModel.measureType = measureType
    }

    override fun onInitObservers() {
        // Status failures go to showError; successes only update the status bar.
        resultViewModel.statusLiveData.observe(viewLifecycleOwner, { status ->
            activityCallback.onSystemStatusChanged(status.statusWifi, status.statusBattery, status.statusInstalledPackages)
        }, ::showError)
        // Posted only after the picture is saved. A redelivered value after view recreation calls
        // sendPupils again, which returns early once a send has started.
        resultViewModel.imageLiveData.observe(viewLifecycleOwner, Observer { (measureId, measureImage) ->
            bt_photo_library.isVisible = true
            bt_photo_library.setOnClickListener { activityCallback.goToNormalMeasurementPhotoLibrary(measureId, measureImage) }
            // Both gates are checked each time a picture arrives; when either is false, no request
            // is made.
            if (resultViewModel.isAIAvailable && activityCallback.isInternetAvailable()) resultViewModel.sendPupils(measureImage)
        })
        resultViewModel.pupilsLiveData.observe(viewLifecycleOwner, { pupils ->
            tv_pupils.isVisible = true
            // The eight values come in the order the string resource expects: the right eye's
            // four, then the left eye's four.
            tv_pupils.text = getString(
                R.string.pupils_response,
                pupils.cr, pupils.kr, pupils.nr, pupils.nRight, pupils.cl, pupils.kl, pupils.nl, pupils.nLeft
            )
        }, {
            // Any failure of the AI call shows the same fixed message.
            tv_pupils.isVisible = true
            tv_pupils.setText(R.string.pupils_error)
        })
        // Called last, so the base observers are registered after the ones above.
        super.onInitObservers()
    }

    // Routed to the 2WIN request; the view model ignores any call after the first.
    override fun requestResult() = resultViewModel.requestMeasurementResult()
}
