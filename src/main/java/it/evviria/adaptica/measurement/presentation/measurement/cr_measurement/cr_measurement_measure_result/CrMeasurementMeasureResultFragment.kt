package it.evviria.adaptica.measurement.presentation.measurement.cr_measurement.cr_measurement_measure_result

import it.evviria.adaptica.measurement.presentation.measurement.MeasureResultFragment
import it.evviria.adaptica.measurement.presentation.measurement.measurementArguments

/**
 * The CR result: asks the device for the CR result and saves it as a CR measure (no age range).
 */
class CrMeasurementMeasureResultFragment : MeasureResultFragment() {

    companion object {
        fun newInstance(patientName: String, patientDateOfBirth: String) =
            CrMeasurementMeasureResultFragment().apply { arguments = measurementArguments(patientName, patientDateOfBirth) }
    }

    override fun requestResult() = resultViewModel.requestCrMeasurementResult()
}
