/*
 * Plugs the CR route into the shared patient data screen. Starting passes the entered name and
 * date of birth straight to the CR measure, and nothing else is collected.
 */
package it.evviria.adaptica.measurement.presentation.measurement.cr_measurement.cr_measurement_patient_data

import it.evviria.adaptica.measurement.presentation.measurement.PatientDataFragment

/**
 * The CR patient data: name and date of birth only.
 */
class CrMeasurementPatientDataFragment : PatientDataFragment() {

    companion object {
        fun newInstance() = CrMeasurementPatientDataFragment()
    }

    override fun goOn(patientName: String, patientDateOfBirth: String) =
        activityCallback.goToCrMeasurementMeasure(patientName, patientDateOfBirth)
}
