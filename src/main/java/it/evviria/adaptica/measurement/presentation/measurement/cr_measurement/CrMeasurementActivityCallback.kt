package it.evviria.adaptica.measurement.presentation.measurement.cr_measurement

import it.evviria.adaptica.baseadaptica.SystemStatusActivityCallback
import it.evviria.adaptica.measurement.presentation.measurement.MeasurementViewModel

/**
 * What the CR measurement's screens ask of the activity hosting them, besides the status bar.
 */
interface CrMeasurementActivityCallback : SystemStatusActivityCallback {

    val viewModel: MeasurementViewModel

    //region Navigation
    fun goToCrMeasurementMeasure(patientName: String, patientDateOfBirth: String)
    fun goToCrMeasurementResult(patientName: String, patientDateOfBirth: String)
    //endregion
}
