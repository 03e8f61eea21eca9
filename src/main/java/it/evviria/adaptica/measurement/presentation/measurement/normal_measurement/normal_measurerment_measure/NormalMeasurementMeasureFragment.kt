/*
 * Builds the measuring screen of a normal measurement from the patient and measure values packed
 * by measurementArguments. The ageRange, measureType, patientName and patientDateOfBirth helpers
 * read those values back. When the measure ends, the same four values go to the host activity,
 * which opens the result. Creating the fragment without newInstance leaves those reads without
 * arguments.
 */
package it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.normal_measurerment_measure

import it.evviria.adaptica.baseadaptica.data.AgeRange
import it.evviria.adaptica.baseadaptica.data.MeasureParametersData
import it.evviria.adaptica.baseadaptica.data.MeasureType
import it.evviria.adaptica.measurement.presentation.measurement.MeasureFragment
import it.evviria.adaptica.measurement.presentation.measurement.ageRange
import it.evviria.adaptica.measurement.presentation.measurement.measureType
import it.evviria.adaptica.measurement.presentation.measurement.measurementArguments
import it.evviria.adaptica.measurement.presentation.measurement.normal_measurement.NormalMeasurementActivityCallback
import it.evviria.adaptica.measurement.presentation.measurement.patientDateOfBirth
import it.evviria.adaptica.measurement.presentation.measurement.patientName

/**
 * The 2WIN measuring screen; MeasurementActivity ignores back while it is shown.
 */
class NormalMeasurementMeasureFragment : MeasureFragment() {

    companion object {
        fun newInstance(ageRange: AgeRange, measureType: MeasureType, patientName: String, patientDateOfBirth: String) =
            NormalMeasurementMeasureFragment().apply {
                arguments = measurementArguments(patientName, patientDateOfBirth, ageRange, measureType)
            }
    }

    /**
     * Built anew on each read. The enums are passed as ordinals, so reordering the constants of
     * AgeRange or MeasureType changes the numbers sent.
     */
    override val measureParameters: MeasureParametersData
        get() = MeasureParametersData(ageRange.ordinal, measureType.ordinal, patientName, patientDateOfBirth)

    /**
     * The cast throws ClassCastException when the host activity does not implement
     * NormalMeasurementActivityCallback.
     */
    override fun onMeasureEnded() = (activity as NormalMeasurementActivityCallback)
        .goToNormalMeasurementResult(ageRange, measureType, patientName, patientDateOfBirth)
}
