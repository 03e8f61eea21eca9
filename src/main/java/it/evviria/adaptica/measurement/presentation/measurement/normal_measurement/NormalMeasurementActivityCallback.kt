/*
 * Declares what the normal-measurement screens need from their activity. It exposes the shared
 * MeasurementViewModel, navigation to the next steps, and an internet-availability check, on top
 * of the system-status callbacks it inherits.
 */
package it.evviria.adaptica.measurement.presentation.measurement.normal_measurement

import it.evviria.adaptica.baseadaptica.SystemStatusActivityCallback
import it.evviria.adaptica.baseadaptica.data.AgeRange
import it.evviria.adaptica.baseadaptica.data.MeasureImage
import it.evviria.adaptica.baseadaptica.data.MeasureType
import it.evviria.adaptica.measurement.presentation.measurement.MeasurementViewModel

interface NormalMeasurementActivityCallback: SystemStatusActivityCallback {

    val viewModel: MeasurementViewModel

    //region Navigation
    fun goToCrApp(patientName: String, patientDateOfBirth: String)
    fun goToNormalMeasurementMeasure(ageRange: AgeRange, measureType: MeasureType, patientName: String, patientDateOfBirth: String)
    /**
     * Unlike the other navigation methods, takes a measurement number and images instead of
     * patient details.
     */
    fun goToNormalMeasurementPhotoLibrary(measurementNumber: Long, measureImages: MeasureImage)
    fun goToNormalMeasurementResult(ageRange: AgeRange, measureType: MeasureType, patientName: String, patientDateOfBirth: String)
    //endregion

    fun isInternetAvailable(): Boolean
}
