/*
 * Builds the CR measure screen from name and date of birth alone. It supplies the parameters
 * MeasureFragment sends to the device. When the measure ends, it moves to the CR result with the
 * same patient data.
 */
package it.evviria.adaptica.measurement.presentation.measurement.cr_measurement.cr_measurement_measure

import it.evviria.adaptica.baseadaptica.data.MeasureParametersData
import it.evviria.adaptica.baseadaptica.data.MeasureType
import it.evviria.adaptica.measurement.presentation.measurement.MeasureFragment
import it.evviria.adaptica.measurement.presentation.measurement.cr_measurement.CrMeasurementActivityCallback
import it.evviria.adaptica.measurement.presentation.measurement.measurementArguments
import it.evviria.adaptica.measurement.presentation.measurement.patientDateOfBirth
import it.evviria.adaptica.measurement.presentation.measurement.patientName

/**
 * The CR measuring screen. A CR measure's parameters carry age range -1, the mark a saved CR
 * measure carries too.
 */
class CrMeasurementMeasureFragment : MeasureFragment() {

    companion object {
        /**
         * The arguments carry no age range or measure type, so the ageRange and measureType
         * extensions must not be read here.
         */
        fun newInstance(patientName: String, patientDateOfBirth: String) =
            CrMeasurementMeasureFragment().apply { arguments = measurementArguments(patientName, patientDateOfBirth) }
    }

    /**
     * A fresh object is built on each read. The type is always BINOCULAR's ordinal, whatever the
     * user picked elsewhere.
     */
    override val measureParameters: MeasureParametersData
        get() = MeasureParametersData(-1, MeasureType.BINOCULAR.ordinal, patientName, patientDateOfBirth)

    /**
     * The activity must implement CrMeasurementActivityCallback.
     */
    override fun onMeasureEnded() =
        (activity as CrMeasurementActivityCallback).goToCrMeasurementResult(patientName, patientDateOfBirth)
}
