/*
 * Connects the result view model to the result layout. onStartView gives the view model the
 * patient details and the activity's last read input configuration. onInitObservers wires the
 * result and error paths, then asks for the result. An error is shown at most once per code in a
 * row, using the code kept in the view model.
 */
package it.evviria.adaptica.measurement.presentation.measurement

import android.graphics.Color
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProviders
import it.evviria.adaptica.baseadaptica.error_data.ErrorDeserialization
import it.evviria.adaptica.baseadaptica.error_data.ErrorEnumData
import it.evviria.adaptica.baseapp.BaseFragment
import it.evviria.adaptica.baseapp.alertdialogs.showPositiveDismissErrorAlert
import it.evviria.adaptica.baseapp.observe
import it.evviria.adaptica.measurement.R
import it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.normal_measurement_measure_result.NormalMeasurementMeasureResultViewModel
import kotlinx.android.synthetic.main.fragment_measurement_result.*

/**
 * The result screen of both measurements: asks for the result once (requestResult), then shows the
 * saved measure, its drawing and screening outcome. An error, whose message is its ErrorEnumData
 * code, shows the title and message ErrorDeserialization gives it.
 */
abstract class MeasureResultFragment : BaseFragment() {

    protected lateinit var resultViewModel: NormalMeasurementMeasureResultViewModel

    protected abstract fun requestResult()

    override fun getLayout(): Int = R.layout.fragment_measurement_result

    override fun onStartView() {
        resultViewModel = ViewModelProviders.of(this)[NormalMeasurementMeasureResultViewModel::class.java].apply {
            patientName = this@MeasureResultFragment.patientName
            patientDateOfBirth = this@MeasureResultFragment.patientDateOfBirth
            // The host must be a MeasurementActivity; any other host makes this cast throw.
            lastReadInputConfig = (activity as MeasurementActivity).getLastReadInputConfig()
        }
    }

    override fun onInitView() {
        // A transparent background lets the layout show through the drawing's empty areas.
        wv_result.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onInitObservers() {
        resultViewModel.measureResultLiveData.observe(viewLifecycleOwner, { result ->
            pb_loading.isVisible = false
            tv_measure_info.text = listOf(
                getString(R.string.report_measure, result.measure.measureId),
                getString(R.string.report_date, result.measure.examDate)
            ).joinToString("\n")
            wv_result.loadDataWithBaseURL(null, result.svg, "image/svg+xml", "utf-8", null)
            tv_screening_result.text = result.screeningLines.joinToString("\n")
        }, ::showError)
        // Runs after the observer is attached, each time the view is created.
        requestResult()
    }

    protected fun showError(error: Throwable) {
        // A missing or non-numeric message, such as "timeout", falls back to the UNKNOWN code.
        val errorCode = error.message?.toIntOrNull() ?: ErrorEnumData.UNKNOWN.errorDataValue
        // The view model keeps the last shown code and outlives the view, so the same error
        // delivered again, for example to a recreated view, opens no second alert.
        if (errorCode == resultViewModel.examErrorCode) return
        resultViewModel.examErrorCode = errorCode
        val errorData = ErrorDeserialization.errorDeserialization(errorCode)
        showPositiveDismissErrorAlert(
            requireContext(),
            title = getString(errorData.title),
            message = getString(errorData.message),
            onPositiveClick = { it.dismiss() },
            onDismissDialog = { it.dismiss() }
        )
    }
}
